/*
 * Shows the pallets built for one reception task and lets the operator edit a pallet's quantity,
 * reprint its label or dismantle it. The list is fetched through V5PalletApi.GetPallets into the
 * shared pallets list and drawn by the inner adapter. Three int fields each hold one pallet id:
 * the pallet being edited, the pallet waiting for dismantle confirmation, and the pallet waiting
 * on a server call, with 0 meaning none. The adapter reads these fields on every bind, and each
 * button changes them and then calls notifyDataSetChanged so all rows redraw. A successful edit or
 * dismantle reloads the whole list from the server.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.reception;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.v5.V5PalletApi;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v5.V5Pallet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pantalla de palets generados por el task.
 *
 * Muestra cada palet con su estado de ciclo de vida:
 *   · EN RAMPA  → el operario puede editar la cantidad, reimprimir o desarmar.
 *   · UBICADO / EN_PUTAWAY → solo se puede reimprimir la etiqueta.
 */
public class ReceptionPalletsActivity extends BaseActivity {

    /**
     * Read from the "TASK_ID" extra and sent to GetPallets. It stays 0 if the extras are missing.
     */
    private int taskId;
    /**
     * Sent with UpdateQuantity and Dismantle. It comes from the "UserId" extra, or from the stored
     * user when that extra gives 0.
     */
    private int userId;
    /**
     * Used only in the subtitle text. The empty default keeps the subtitle readable when no
     * document number arrives.
     */
    private String docNumber = "";

    private TextView tvSubtitle;
    private TextView tvMessage;
    private TextView tvEmpty;
    private RecyclerView rvPallets;

    /**
     * Backs the adapter's rows by position. Each successful load clears it and refills it, so row
     * indexes are only valid until the next reload.
     */
    private final List<V5Pallet> pallets = new ArrayList<>();
    private PalletAdapter adapter;

    // Control de UI compartido entre el adaptador y las acciones.
    private int editingPalletId = 0;          // palet con edición de cantidad abierta
    /**
     * Set by the first tap on Desarmar and cleared by the second tap, by the edit button, or by a
     * tap on another pallet's Desarmar.
     */
    private int confirmDismantleId = 0;       // palet a la espera de confirmar el desarme
    /**
     * Only one pallet can be marked busy at a time. Every success and error path sets it back to
     * 0, either directly or through loadPallets.
     */
    private int busyPalletId = 0;             // palet con una llamada en curso

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reception_pallets);

        // With no extras, taskId stays 0 and the request is still sent with it.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            taskId    = extras.getInt("TASK_ID", 0);
            userId    = extras.getInt("UserId", 0);
            docNumber = extras.getString("DocNumber", "");
        }
        if (userId == 0 && User.readUser() != null)
            userId = User.readUser().UserId;

        tvSubtitle = findViewById(R.id.tvPalletsSubtitle);
        tvMessage  = findViewById(R.id.tvPalletsMessage);
        tvEmpty    = findViewById(R.id.tvPalletsEmpty);
        rvPallets  = findViewById(R.id.rvPallets);

        ImageButton btnClose = findViewById(R.id.btnClose);
        if (btnClose != null) btnClose.setOnClickListener(v -> finish());

        Button btnBack = findViewById(R.id.btnBackToReception);
        if (btnBack != null) btnBack.setOnClickListener(v -> finish());

        adapter = new PalletAdapter();
        rvPallets.setLayoutManager(new LinearLayoutManager(this));
        rvPallets.setAdapter(adapter);

        // The list shows no rows until the first GetPallets callback arrives.
        loadPallets();
    }

    // =========================================================
    // CARGA
    // =========================================================

    private void loadPallets() {
        V5PalletApi.GetPallets(taskId, new V5PalletApi.Callback<List<V5Pallet>>() {
            // Replaces the list instead of merging it. It clears the busy marker here because save
            // and dismantle only clear it by reloading.
            public void onSuccess(List<V5Pallet> d, String m) {
                pallets.clear();
                pallets.addAll(d);
                busyPalletId = 0;
                refreshUi();
            }
            // On error the previous list stays on screen. Only the busy marker is cleared so the
            // buttons turn back on, which is why a plain notify is enough without refreshUi.
            public void onError(String msg) {
                busyPalletId = 0;
                showMessage("❌ " + msg, true);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Adds up all quantities for the subtitle. For example, pallets of 10 and 2.5 give 12.5, shown
     * as "12.50" by fmt.
     */
    private void refreshUi() {
        double total = 0;
        for (V5Pallet p : pallets) total += p.Quantity;
        tvSubtitle.setText("Orden " + docNumber + " · " + pallets.size()
                + " palets · " + fmt(total) + " unidades");
        tvEmpty.setVisibility(pallets.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a new rounded banner each time, red for errors and green otherwise. A new message
     * replaces the one shown before.
     */
    private void showMessage(String txt, boolean isError) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(isError ? "#FEE2E2" : "#DCFCE7"));
        bg.setStroke(2, Color.parseColor(isError ? "#FCA5A5" : "#86EFAC"));
        bg.setCornerRadius(24);
        tvMessage.setBackground(bg);
        tvMessage.setTextColor(Color.parseColor(isError ? "#991B1B" : "#166534"));
        tvMessage.setText(txt);
        tvMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Whole numbers print without decimals, so 12.0 gives "12". Other values get two decimals with
     * a dot, so 2.5 gives "2.50". Locale.US keeps the dot whatever the device language.
     */
    private static String fmt(double v) {
        return v == (long) v ? String.valueOf((long) v) : String.format(Locale.US, "%.2f", v);
    }

    /**
     * Compares without regard to case. Any other status, null included, counts as still on the
     * ramp (EN RAMPA).
     */
    private static boolean isPlaced(V5Pallet p) {
        return "UBICADO".equalsIgnoreCase(p.Status) || "EN_PUTAWAY".equalsIgnoreCase(p.Status);
    }

    /**
     * Turns a yyyy-MM-dd prefix into dd/MM/yyyy and ignores anything after the tenth character.
     * Null or shorter strings come back unchanged.
     */
    private static String toDisplay(String iso) {
        if (iso == null || iso.length() < 10) return iso;
        return iso.substring(8, 10) + "/" + iso.substring(5, 7) + "/" + iso.substring(0, 4);
    }

    // =========================================================
    // ADAPTADOR
    // =========================================================

    private class PalletAdapter extends RecyclerView.Adapter<PalletAdapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_reception_pallet, parent, false));
        }

        @Override
        public void onBindViewHolder(VH h, int position) {
            // The per-row flags come from comparing this pallet's Id with the three shared ids.
            V5Pallet p = pallets.get(position);
            boolean placed = isPlaced(p);
            boolean editing    = editingPalletId == p.Id;
            boolean confirming = confirmDismantleId == p.Id;
            boolean busy       = busyPalletId == p.Id;

            h.tvLpn.setText("📦 " + p.LpnCode);

            // Placed pallets show either UBICADO or EN PUTAWAY, and all others show EN RAMPA.
            h.tvStatus.setText(placed
                    ? ("UBICADO".equalsIgnoreCase(p.Status) ? "UBICADO" : "EN PUTAWAY")
                    : "EN RAMPA");
            h.tvStatus.setTextColor(Color.parseColor(placed ? "#92400E" : "#166534"));

            h.tvProduct.setText((p.ProductReference != null ? p.ProductReference : "")
                    + " · " + (p.ProductName != null ? p.ProductName : ""));

            StringBuilder info = new StringBuilder();
            info.append("Cantidad: ").append(fmt(p.Quantity)).append(" ")
                    .append(p.ItemUnit != null ? p.ItemUnit : "");
            // The expiry date is shown only when a lot code is also present.
            if (p.LotCode != null && !p.LotCode.isEmpty()) {
                info.append("  ·  Lote ").append(p.LotCode);
                if (p.ExpiryDate != null && !p.ExpiryDate.isEmpty())
                    info.append("  ·  Vence ").append(toDisplay(p.ExpiryDate));
            }
            h.tvQtyInfo.setText(info.toString());

            // With no recommended location the text is set to empty, which also clears leftover
            // text from a recycled row.
            h.tvDest.setText((p.RecommendedLocationCode != null && !p.RecommendedLocationCode.isEmpty())
                    ? "Destino sugerido: " + p.RecommendedLocationCode : "");

            // ---- visibilidad de bloques ----
            h.layoutEdit.setVisibility(editing ? View.VISIBLE : View.GONE);
            h.layoutActions.setVisibility(editing ? View.GONE : View.VISIBLE);
            // Fills the editor with the current quantity each time the row is bound while editing.
            if (editing) h.etEditQty.setText(fmt(p.Quantity));

            // ---- habilitar acciones según estado ----
            h.btnEdit.setEnabled(!placed && !busy);
            h.btnDismantle.setEnabled(!placed && !busy);
            h.btnReprint.setEnabled(!busy);

            // The confirming state turns the button solid red and changes its text to ask for
            // confirmation.
            h.btnDismantle.setText(confirming ? "⚠️ ¿Seguro?" : "🗑️ Desarmar");
            h.btnDismantle.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(
                    confirming ? "#DC2626" : "#FECACA")));
            h.btnDismantle.setTextColor(Color.parseColor(confirming ? "#FFFFFF" : "#991B1B"));

            // ---- listeners ----
            h.btnEdit.setOnClickListener(v -> {
                // Opening the editor also cancels any pending dismantle confirmation.
                editingPalletId = p.Id;
                confirmDismantleId = 0;
                notifyDataSetChanged();
            });

            h.btnCancel.setOnClickListener(v -> {
                editingPalletId = 0;
                notifyDataSetChanged();
            });

            h.btnSave.setOnClickListener(v -> {
                double q;
                // Text that will not parse shows an error and sends no request.
                try { q = Double.parseDouble(h.etEditQty.getText().toString().trim()); }
                catch (Exception ex) { showMessage("❌ Cantidad inválida.", true); return; }
                // A value of 0 or less, such as "0", is rejected, and the message points the
                // operator to Desarmar.
                if (q <= 0) { showMessage("❌ La cantidad debe ser mayor a 0. Para quitar el palet use Desarmar.", true); return; }
                busyPalletId = p.Id;
                notifyDataSetChanged();
                V5PalletApi.UpdateQuantity(p.Id, q, userId, new V5PalletApi.Callback<Void>() {
                    public void onSuccess(Void d, String m) {
                        // The editor is closed only on success. On error it stays open with the
                        // typed value so the operator can retry.
                        editingPalletId = 0;
                        showMessage("✅ Cantidad actualizada", false);
                        loadPallets();
                    }
                    public void onError(String msg) {
                        busyPalletId = 0;
                        showMessage("❌ " + msg, true);
                        notifyDataSetChanged();
                    }
                });
            });

            h.btnReprint.setOnClickListener(v -> {
                busyPalletId = p.Id;
                notifyDataSetChanged();
                // A reprint does not change the data, so on success the list is redrawn but not
                // reloaded.
                V5PalletApi.Reprint(p.Id, new V5PalletApi.Callback<Void>() {
                    public void onSuccess(Void d, String m) {
                        busyPalletId = 0;
                        showMessage("🖨️ Etiqueta enviada a imprimir", false);
                        notifyDataSetChanged();
                    }
                    public void onError(String msg) {
                        busyPalletId = 0;
                        showMessage("❌ " + msg, true);
                        notifyDataSetChanged();
                    }
                });
            });

            h.btnDismantle.setOnClickListener(v -> {
                // The first tap on a pallet asks for confirmation. A first tap on a different
                // pallet moves the confirmation to that pallet.
                if (confirmDismantleId != p.Id) {
                    confirmDismantleId = p.Id;   // 1er toque: pedir confirmación
                    notifyDataSetChanged();
                    return;
                }
                // The confirmation is cleared before the call, so the normal button comes back
                // whether the call succeeds or fails.
                confirmDismantleId = 0;           // 2do toque: ejecutar
                busyPalletId = p.Id;
                notifyDataSetChanged();
                V5PalletApi.Dismantle(p.Id, userId, new V5PalletApi.Callback<Void>() {
                    public void onSuccess(Void d, String m) {
                        // The busy marker is cleared by the reload's own callbacks.
                        showMessage("✅ Palet desarmado; la cantidad volvió a pendiente.", false);
                        loadPallets();
                    }
                    public void onError(String msg) {
                        busyPalletId = 0;
                        showMessage("❌ " + msg, true);
                        notifyDataSetChanged();
                    }
                });
            });
        }

        @Override
        public int getItemCount() { return pallets.size(); }

        /**
         * Looks up each row's views once, when the holder is created, so binding only sets their
         * values.
         */
        class VH extends RecyclerView.ViewHolder {
            final TextView tvLpn, tvStatus, tvProduct, tvQtyInfo, tvDest;
            final View layoutEdit, layoutActions;
            final EditText etEditQty;
            final Button btnSave, btnCancel, btnEdit, btnReprint, btnDismantle;

            VH(View item) {
                super(item);
                tvLpn       = item.findViewById(R.id.tvPalletLpn);
                tvStatus    = item.findViewById(R.id.tvPalletStatus);
                tvProduct   = item.findViewById(R.id.tvPalletProduct);
                tvQtyInfo   = item.findViewById(R.id.tvPalletQtyInfo);
                tvDest      = item.findViewById(R.id.tvPalletDest);
                layoutEdit  = item.findViewById(R.id.layoutEditQty);
                layoutActions = item.findViewById(R.id.layoutActions);
                etEditQty   = item.findViewById(R.id.etEditQty);
                btnSave     = item.findViewById(R.id.btnSaveQty);
                btnCancel   = item.findViewById(R.id.btnCancelEdit);
                btnEdit     = item.findViewById(R.id.btnEditQty);
                btnReprint  = item.findViewById(R.id.btnReprint);
                btnDismantle = item.findViewById(R.id.btnDismantle);
            }
        }
    }
}
