/*
 * Shows a list of printer devices in a RecyclerView, one inflated row per DeviceItem with its
 * name, identifier and a tinted status icon, and hands the tapped item to the supplied listener.
 * The adapter reads the list it was given by reference, so updateList must be called to swap in
 * new data and redraw the rows.
 */
package com.aldanor.widererp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PrinterDeviceAdapter extends RecyclerView.Adapter<PrinterDeviceAdapter.ViewHolder> {
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it directly, so it
     * must stay non-null.
     */
    private List<DeviceItem> devices;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(DeviceItem device);
    }

    public static class DeviceItem {
        String name;
        String identifier;
        boolean isConnected;

        public DeviceItem(String name, String identifier, boolean isConnected) {
            this.name = name;
            this.identifier = identifier;
            this.isConnected = isConnected;
        }
    }

    public PrinterDeviceAdapter(List<DeviceItem> devices, OnItemClickListener listener) {
        this.devices = devices;
        this.listener = listener;
    }

    public void updateList(List<DeviceItem> newDevices) {
        this.devices = newDevices;
        // Redraws every row, since no per-item change information is kept.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_printer_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DeviceItem item = devices.get(position);
        holder.tvName.setText(item.name);
        holder.tvInfo.setText(item.identifier); // Always show identifier
        
        // The tint is set on every bind because rows are recycled, so a row that last showed a
        // connected device must be reset.
        holder.imgStatus.setColorFilter(item.isConnected ? 0xFF4CAF50 : 0xFFF44336); // Green or Red
        
        // The lambda captures this bind's item, so a recycled row reports the device it currently
        // shows.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Looks up the three views once per inflated row, so binding only sets their contents.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvInfo;
        ImageView imgStatus;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_device_name);
            tvInfo = itemView.findViewById(R.id.tv_device_info);
            imgStatus = itemView.findViewById(R.id.img_status);
        }
    }
}
