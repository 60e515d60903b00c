/*
 * Shows put-away tasks as selectable rows. set copies the given tasks into the adapter's own list
 * and redraws everything, and clear empties it. onBindViewHolder fills id, date and status, and
 * colors the accent bar and status chip by whether the status is PENDIENTE. Tapping a row hands
 * its task to the ActionCallback given through setCallback.
 */
package com.telnolor.adgwmsapp.adapters.v5;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayTask;

import java.util.ArrayList;
import java.util.List;

public class V5PutAwayTaskAdapter extends RecyclerView.Adapter<V5PutAwayTaskAdapter.ViewHolder> {

    public interface ActionCallback {
        void onSelect(V5PutAwayTask task);
    }

    private final Context context;
    private final List<V5PutAwayTask> tasks = new ArrayList<>();
    private ActionCallback callback;

    public V5PutAwayTaskAdapter(Context context) {
        this.context = context;
    }

    public void setCallback(ActionCallback callback) {
        this.callback = callback;
    }

    /**
     * A null argument just empties the list. The entries are copied, so the caller's list can
     * change later without affecting the rows.
     */
    public void set(List<V5PutAwayTask> data) {
        tasks.clear();
        if (data != null) {
            tasks.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        tasks.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_putaway_task, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        V5PutAwayTask t = tasks.get(position);
        // %d needs an integral Id; an Id of 42 shows as "#42".
        holder.taskId.setText(String.format("#%d", t.Id));
        holder.taskDate.setText(t.Date != null ? t.Date : "");
        holder.taskStatus.setText(t.Status != null ? t.Status : "");

        // Determine colors based on status
        boolean isPending = "PENDIENTE".equalsIgnoreCase(t.Status);
        // Pending tasks, matched ignoring case, get the pending colors. Any other status, null
        // included, gets the success colors on both the bar and the chip.
        int accentColor = context.getResources().getColor(
                isPending ? R.color.putaway_pending : R.color.putaway_success, context.getTheme());
        holder.accentBar.setBackgroundColor(accentColor);

        int statusBg = context.getResources().getColor(
                isPending ? R.color.putaway_pending_bg : R.color.putaway_success_bg, context.getTheme());
        int statusText = context.getResources().getColor(
                isPending ? R.color.putaway_pending : R.color.putaway_success, context.getTheme());
        holder.taskStatus.setBackgroundColor(statusBg);
        holder.taskStatus.setTextColor(statusText);

        // Captures the task bound here. The listener is replaced on each bind, and without a
        // callback the tap does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (callback != null) {
                callback.onSelect(t);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        View accentBar;
        TextView taskId;
        TextView taskDate;
        TextView taskStatus;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            accentBar = itemView.findViewById(R.id.accent_bar);
            taskId = itemView.findViewById(R.id.task_id_text);
            taskDate = itemView.findViewById(R.id.task_date_text);
            taskStatus = itemView.findViewById(R.id.task_status_chip);
        }
    }
}
