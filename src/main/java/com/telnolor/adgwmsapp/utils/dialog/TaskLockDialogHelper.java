package com.telnolor.adgwmsapp.utils.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.v5.ActiveTaskSummary;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.models.v5.V5TaskExecution;
import com.telnolor.adgwmsapp.models.v5.V5TaskHeader;
import com.telnolor.adgwmsapp.utils.Sound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper para mostrar dialogs de bloqueo de tareas (no puedes procesar
 * lecturas porque hay otra tarea activa en curso).
 *
 * Este helper NO contiene lógica de navegación: solo muestra el dialog
 * y delega el callback al caller cuando el user decide "Continuar Tarea #X".
 */
public class TaskLockDialogHelper {

    /**
     * Muestra el dialog "Tarea en Curso Obligatoria" para el dashboard.
     *
     * @param activity Contexto
     * @param activeTask Tarea activa (null → se muestra "TAREA" con id 0)
     * @param progressPct Porcentaje de avance (si activeTask != null, se puede calcular con calculateTaskProgress)
     * @param onContinueTask Qué hacer cuando eligen "Continuar Tarea #X"
     * @param onDismiss Qué hacer si cierran con "Cerrar"
     */
    public static void showDashboardTaskLockedDialog(
            final Activity activity,
            final V5TaskHeader activeTask,
            final int progressPct,
            final Runnable onContinueTask,
            final Runnable onDismiss) {

        // Returns silently, with neither callback run, when there is no activity or it is
        // finishing.
        if (activity == null || activity.isFinishing()) return;

        // The text is built before switching threads, so the method can be called from any thread.
        // A null task yields "TAREA" with id 0 and no document suffix.
        final String taskType = (activeTask != null && activeTask.TaskType != null) ? activeTask.TaskType : "TAREA";
        final String doc = (activeTask != null && activeTask.DocNumber != null && !activeTask.DocNumber.isEmpty())
                ? (" - #" + activeTask.DocNumber) : "";
        final int taskId = (activeTask != null) ? activeTask.Id : 0;

        final String message = "Tienes la Tarea #" + taskId + " (" + taskType + doc + ") iniciada al " + progressPct + "%.\n\n"
                + "Debes finalizarla antes de iniciar una nueva tarea.";

        // Runs at once when already on the UI thread; otherwise it is posted to it.
        activity.runOnUiThread(() -> {
            // Failures while building or showing the dialog are printed, not thrown, and no
            // callback runs in that case.
            try {
                new MaterialAlertDialogBuilder(activity)
                        .setTitle("⚠️ Tarea en Curso Obligatoria")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("Continuar Tarea #" + taskId + " ▶", (dialog, which) -> {
                            dialog.dismiss();
                            if (onContinueTask != null) onContinueTask.run();
                        })
                        .setNegativeButton("Cerrar", (dialog, which) -> {
                            dialog.dismiss();
                            if (onDismiss != null) onDismiss.run();
                        })
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Muestra el dialog de bloqueo "Inside-Task" (lectura bloqueada porque
     * hay otra tarea activa en curso).
     */
    public static void showInsideTaskBlockedDialog(
            final Activity activity,
            final String message,
            final Runnable onDismiss) {

        if (activity == null || activity.isFinishing()) return;

        // Vibración + sonido
        try {
            // The sound and the 400 ms vibration are best-effort. Any failure is ignored so the
            // dialog still shows.
            Sound.notification();
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(400);
        } catch (Exception ignored) {}

        final String title = "🛑 Lectura Bloqueada";
        final String msg = (message != null && !message.isEmpty())
                ? message
                : "No puedes procesar lecturas en esta tarea porque tienes otra tarea activa en curso.\n\nDebes finalizarla antes de iniciar otra tarea.";

        activity.runOnUiThread(() -> {
            try {
                // The dialog is not cancelable, so the user must pick a button. "Salir" finishes
                // the activity and does not run onDismiss.
                new MaterialAlertDialogBuilder(activity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton("Salir", (dialog, which) -> {
                            dialog.dismiss();
                            activity.finish();
                        })
                        .setNegativeButton("Cerrar", (dialog, which) -> {
                            dialog.dismiss();
                            if (onDismiss != null) onDismiss.run();
                        })
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Conveniencia: chequea si hay otra tarea activa y muestra el dialog de bloqueo si
     * corresponde. Devuelve true si se mostró el dialog (caller debe abortar el procesamiento).
     */
    public static boolean checkAndShowInsideTaskBlocked(
            final Activity activity,
            final int currentTaskId,
            final Runnable onDismiss) {

        // Reads the shared static summary. There is no block when the summary is missing, reports
        // no active task, has no valid id, or points at the current task.
        if (V5TaskApi.activeTaskSummary == null) return false;
        if (!V5TaskApi.activeTaskSummary.HasActiveTask) return false;
        if (V5TaskApi.activeTaskSummary.ActiveTaskId <= 0) return false;
        if (V5TaskApi.activeTaskSummary.ActiveTaskId == currentTaskId) return false;

        // Hay otra tarea activa con mayor prioridad o avance → bloquear
        final ActiveTaskSummary active = V5TaskApi.activeTaskSummary;
        final String doc = (active.DocNumber != null && !active.DocNumber.isEmpty())
                ? (" - #" + active.DocNumber) : "";
        final String msg = "No puedes procesar lecturas en esta tarea.\n\n"
                + "Tienes la Tarea #" + active.ActiveTaskId
                + " (" + active.TaskType + doc + ") activa con mayor prioridad o avance ("
                + active.ProgressPercentage + "%).\n\n"
                + "Debes finalizarla antes de continuar con otra.";

        // Returns true even when the activity is null or finishing and no dialog appears, so
        // callers still abort.
        showInsideTaskBlockedDialog(activity, msg, onDismiss);
        return true;
    }

    // ════════════════════════════════════════════════════════════════
    //  UTILIDADES INDEPENDIENTES DE CONTEXTO
    // ════════════════════════════════════════════════════════════════

    /**
     * Calcula el % de avance de una tarea según su tipo.
     */
    public static int calculateTaskProgress(final V5TaskHeader task) {
        if (task == null) return 0;

        double totalExpected = 0;
        double totalPlaced = 0;
        double totalPicked = 0;

        if (task.Details != null) {
            for (V5TaskDetail d : task.Details) {
                if (d == null) continue;
                totalExpected += d.ExpectedQuantity;

                if (d.Executions != null) {
                    for (V5TaskExecution ex : d.Executions) {
                        if (ex == null) continue;
                        // Only PICKUP steps count as picked. Every other step type, including
                        // null, counts as placed.
                        if ("PICKUP".equalsIgnoreCase(ex.StepType)) {
                            totalPicked += ex.ProcessedQuantity;
                        } else {
                            totalPlaced += ex.ProcessedQuantity;
                        }
                    }
                }
            }
        }

        // No details or a zero expected quantity gives 0%, which also avoids dividing by zero.
        if (totalExpected <= 0) return 0;

        final String taskType = (task.TaskType != null) ? task.TaskType.toUpperCase().trim() : "";
        boolean usesBridgeProgress = "PUTAWAY".equalsIgnoreCase(taskType)
                || "PICKING".equalsIgnoreCase(taskType)
                || "PICKING_ORDER".equalsIgnoreCase(taskType)
                || "WAVE".equalsIgnoreCase(taskType)
                || "OLA".equalsIgnoreCase(taskType)
                || "TRANSFER_DISPATCH".equalsIgnoreCase(taskType)
                || "LOCATION_TRANSFER".equalsIgnoreCase(taskType)
                || "INTERNAL_TRANSFER".equalsIgnoreCase(taskType);

        // Bridge task types average pick and place, each capped at 100. For example, expected 10,
        // picked 10, placed 4 gives (100 + 40) / 2 = 70.
        if (usesBridgeProgress) {
            double pickPct = Math.min(100, (totalPicked / totalExpected) * 100);
            double placePct = Math.min(100, (totalPlaced / totalExpected) * 100);
            return (int) Math.round((pickPct + placePct) / 2);
        }
        // Other types use the placed quantity only, capped at 100. For example, expected 8, placed
        // 2 gives 25.
        return (int) Math.min(100, Math.round((totalPlaced / totalExpected) * 100));
    }

    /**
     * Identifica UNA sola tarea como "primaria activa" en una lista de tareas:
     *   - Status = IN_PROGRESS/EN_PROCESO/etc (en curso)
     *   - O bien, cualquier tarea con progreso > 0%
     *   - Ordenadas por (1) mayor Priority, (2) mayor progreso %, (3) Date, (4) ID
     *   - Devuelve la más relevante.
     *
     * @return la tarea primaria activa, o null si no hay ninguna en curso.
     */
    public static V5TaskHeader findPrimaryActiveTask(final List<V5TaskHeader> tasks) {
        if (tasks == null || tasks.isEmpty()) return null;

        final List<V5TaskHeader> activeList = new ArrayList<>();
        for (V5TaskHeader t : tasks) {
            // Tasks without a positive Id are skipped.
            if (t == null || t.Id <= 0) continue;

            final String tt = (t.TaskType != null) ? t.TaskType.toUpperCase().trim() : "";
            // Excluir las tareas de inventario
            if ("INVENTORY_COUNT".equals(tt) || "PHYSICAL_INVENTORY".equals(tt)) continue;

            // A missing status counts as pending, so such a task is active only if it has
            // progress.
            final String statusStr = (t.Status != null) ? t.Status.toUpperCase().trim() : "PENDIENTE";
            boolean isCompleted = "COMPLETED".equals(statusStr) || "COMPLETADO".equals(statusStr) ||
                    "CANCELADO".equals(statusStr) || "CANCELLED".equals(statusStr);
            if (isCompleted) continue;

            boolean isInProgress = "IN_PROGRESS".equals(statusStr) || "INICIADO".equals(statusStr) ||
                    "PARCIAL".equals(statusStr) || "EN_PROCESO".equals(statusStr);

            // A task with any progress counts as active even when its status is pending.
            int pct = calculateTaskProgress(t);
            boolean hasProgress = pct > 0;

            if (isInProgress || hasProgress) {
                activeList.add(t);
            }
        }

        if (activeList.isEmpty()) return null;
        if (activeList.size() == 1) return activeList.get(0);

        // Ordenar por prioridad desc → progreso desc → Date asc → ID asc
        Collections.sort(activeList, (t1, t2) -> {
            // A Priority of 0 or below counts as 2, and higher numbers sort first.
            int p1 = t1.Priority > 0 ? t1.Priority : 2;
            int p2 = t2.Priority > 0 ? t2.Priority : 2;
            int cmp = Integer.compare(p2, p1);
            if (cmp != 0) return cmp;

            int pct1 = calculateTaskProgress(t1);
            int pct2 = calculateTaskProgress(t2);
            cmp = Integer.compare(pct2, pct1);
            if (cmp != 0) return cmp;

            // Menor "Date" (más antigua) = primero
            if (t1.Date != null && t2.Date != null && !t1.Date.isEmpty() && !t2.Date.isEmpty()) {
                cmp = t1.Date.compareTo(t2.Date);
                if (cmp != 0) return cmp;
            }

            return Integer.compare(t1.Id, t2.Id);
        });

        return activeList.get(0);
    }
}
