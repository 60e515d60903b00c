/*
 * Helpers for LPN-coded pallet put-away work: pulling an LPN out of a scanned payload, telling
 * whether task details carry an LPN, building a lot and expiry caption, and routing to a put-away
 * screen. The routing fetches a task's details through V5TaskApi.GetDetails behind a progress
 * dialog. It then opens the pickup screen for the first detail whose picked quantity in base units
 * is still short, or the placement screen otherwise. The fetched list is read from the static
 * V5TaskApi.taskDetails, not from a callback argument.
 */
package com.telnolor.adgwmsapp.utils;

import android.app.Activity;
import android.content.Intent;

import com.telnolor.adgwmsapp.activities.v5.tasks.putaway.PutAwayTaskPickupActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.putaway.PutAwayTaskPlacementActivity;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.models.v5.V5TaskExecution;
import com.telnolor.adgwmsapp.models.v5.V5TaskHeader;
import com.telnolor.adgwmsapp.repository.Repository;

import java.util.List;

import org.json.JSONObject;

public final class PalletQrHelper {

    private PalletQrHelper() {
    }

    /**
     * Accepts plain text or a JSON object; keys lpn, LPN and lpn_code are tried in that order and
     * the first non-blank one wins, so {"lpn":" P-1 "} yields "P-1". Null gives an empty string.
     */
    public static String extractLpn(String rawScan) {
        if (rawScan == null) {
            return "";
        }
        String clean = rawScan.trim();
        if (clean.startsWith("{") && clean.endsWith("}")) {
            try {
                JSONObject obj = new JSONObject(clean);
                String value = obj.optString("lpn", "");
                if (value.isEmpty()) value = obj.optString("LPN", "");
                if (value.isEmpty()) value = obj.optString("lpn_code", "");
                if (!value.trim().isEmpty()) {
                    return value.trim();
                }
            } catch (Exception ignored) {
            }
        }
        // Malformed JSON, or an object with none of the keys, falls through to the trimmed scan
        // itself.
        return clean;
    }

    public static boolean isPalletDetail(V5TaskDetail detail) {
        return detail != null && detail.LpnCode != null && !detail.LpnCode.trim().isEmpty();
    }

    /**
     * True as soon as any one detail has a non-blank LpnCode; a null or empty list gives false.
     */
    public static boolean isPalletTask(List<V5TaskDetail> details) {
        if (details == null || details.isEmpty()) {
            return false;
        }
        for (V5TaskDetail d : details) {
            if (isPalletDetail(d)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blank fields count as absent. With both present the text reads "🧪 Lote: <lot>  •  Vence:
     * <expiry>"; with neither, a fixed closed-pallet caption is returned.
     */
    public static String formatPalletLotInfo(V5TaskDetail detail) {
        if (detail == null) return "";
        boolean hasLot = detail.LotCode != null && !detail.LotCode.trim().isEmpty();
        boolean hasExp = detail.ExpiryDate != null && !detail.ExpiryDate.trim().isEmpty();
        if (!hasLot && !hasExp) {
            return "Sin Lote • Tarima cerrada LPN";
        }
        StringBuilder sb = new StringBuilder();
        if (hasLot) {
            sb.append("🧪 Lote: ").append(detail.LotCode.trim());
        }
        if (hasExp) {
            if (sb.length() > 0) sb.append("  •  ");
            sb.append("Vence: ").append(detail.ExpiryDate.trim());
        }
        return sb.toString();
    }

    public static void openPutAwayTask(Activity activity, V5TaskHeader task, int fallbackUserId) {
        if (activity == null || task == null) return;
        // The task's assigned user wins when positive; OriginWarehouseCode is passed as the
        // warehouse.
        int uid = task.AssignedUserId > 0 ? task.AssignedUserId : fallbackUserId;
        openPutAwayTask(activity, task.Id, task.TaskType, task.CompanyCode, task.OriginWarehouseCode, uid);
    }

    public static void openPutAwayTask(Activity activity, int taskId, String taskType, String companyCode, String warehouseCode, int userId) {
        // Returns without any UI when activity is null or taskId is not positive.
        if (activity == null || taskId <= 0) return;

        int finalUserId = userId;
        // A non-positive userId falls back to the saved user; if that is missing or also
        // non-positive, the value stays as passed.
        if (finalUserId <= 0) {
            User saved = User.readUser();
            if (saved != null && saved.UserId > 0) finalUserId = saved.UserId;
        }

        // A new effectively final copy is needed because the lambda below cannot capture
        // finalUserId, which is reassigned.
        int currentUserId = finalUserId;
        String finalTaskType = (taskType == null || taskType.isEmpty()) ? "PUTAWAY" : taskType;
        // Shown before the request; both callbacks given to GetDetails hide it.
        Repository.showProgressDialog("Cargando...", "Consultando estado de tarea PutAway.");

        V5TaskApi.GetDetails(
                taskId,
                () -> {
                    Repository.hideProgressDialog();

                    // Primer detalle con recogida (PICKUP) pendiente; si no hay, se pasa a la ubicación.
                    List<V5TaskDetail> details = V5TaskApi.taskDetails;
                    V5TaskDetail pendingPickupDetail = null;

                    if (details != null) {
                        for (V5TaskDetail d : details) {
                            // Factor from the detail's unit to base units; zero or negative is
                            // treated as 1.
                            double red = d.ItemReduce > 0 ? d.ItemReduce : 1;
                            double pickedBase = 0;

                            if (d.Executions != null) {
                                for (V5TaskExecution ex : d.Executions) {
                                    if ("PICKUP".equalsIgnoreCase(ex.StepType)) {
                                        pickedBase += (ex.ProcessedQuantity * red);
                                    }
                                }
                            }

                            // Example: ItemReduce 12, ExpectedQuantity 5 and ExpectedBaseQuantity
                            // 0 give expBase 60; PICKUP executions of 2 and 2 give pickedBase 48,
                            // so the detail is still pending. Other step types are not counted.
                            double expBase = d.ExpectedBaseQuantity > 0 ? d.ExpectedBaseQuantity : (d.ExpectedQuantity * red);

                            // The 0.0001 slack keeps floating-point sums equal to the target from
                            // counting as short; the loop keeps scanning but only the first short
                            // detail is kept.
                            if (pickedBase < expBase - 0.0001 && pendingPickupDetail == null) {
                                pendingPickupDetail = d;
                            }
                        }
                    }

                    if (pendingPickupDetail != null) {
                        Intent intent = new Intent(activity, PutAwayTaskPickupActivity.class);
                        intent.putExtra("taskId", taskId);
                        intent.putExtra("detailId", pendingPickupDetail.Id);
                        intent.putExtra("taskType", finalTaskType);
                        intent.putExtra("companyCode", companyCode != null ? companyCode : "");
                        intent.putExtra("warehouseCode", warehouseCode != null ? warehouseCode : "");
                        intent.putExtra("userId", currentUserId);
                        intent.putExtra("productReference", pendingPickupDetail.ProductReference);
                        intent.putExtra("productName", pendingPickupDetail.ProductName);
                        intent.putExtra("expectedQuantity", pendingPickupDetail.ExpectedQuantity);
                        intent.putExtra("originLocationId", pendingPickupDetail.OriginLocationExpectedId);
                        intent.putExtra("originLocationName", pendingPickupDetail.OriginLocationExpectedName);
                        intent.putExtra("idUnit", String.valueOf(pendingPickupDetail.IdUnit));
                        intent.putExtra("itemUnit", pendingPickupDetail.ItemUnit != null ? pendingPickupDetail.ItemUnit : "UND");
                        intent.putExtra("itemReduce", pendingPickupDetail.ItemReduce > 0 ? pendingPickupDetail.ItemReduce : 1.0);
                        intent.putExtra("expectedBaseQuantity", pendingPickupDetail.ExpectedBaseQuantity);
                        intent.putExtra("processedBaseQuantity", pendingPickupDetail.ProcessedBaseQuantity);
                        intent.putExtra("lpnCode", pendingPickupDetail.LpnCode);
                        // PalletId is boxed; null is sent as 0.
                        intent.putExtra("palletId", pendingPickupDetail.PalletId != null ? pendingPickupDetail.PalletId.intValue() : 0);
                        intent.putExtra("lotCode", pendingPickupDetail.LotCode);
                        intent.putExtra("expiryDate", pendingPickupDetail.ExpiryDate);
                        // currentItem is always 1 and totalItems the full detail count, even when
                        // earlier details are already picked.
                        intent.putExtra("currentItem", 1);
                        intent.putExtra("totalItems", details != null ? details.size() : 1);
                        activity.startActivity(intent);
                    } else {
                        // Reached when details is null or no detail is short; this intent carries
                        // no taskType or detail fields.
                        Intent intent = new Intent(activity, PutAwayTaskPlacementActivity.class);
                        intent.putExtra("taskId", taskId);
                        intent.putExtra("companyCode", companyCode != null ? companyCode : "");
                        intent.putExtra("warehouseCode", warehouseCode != null ? warehouseCode : "");
                        intent.putExtra("userId", currentUserId);
                        activity.startActivity(intent);
                    }
                },
                Repository::hideProgressDialog
        );
    }
}
