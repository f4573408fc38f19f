/*
 * Shows each field key with its FieldConfig as a row in a RecyclerView, with a label, a short
 * style summary and a visibility checkbox. Ticking the box writes the new value straight into the
 * FieldConfig held in the list and then reports it to the listener, while tapping the row reports
 * that field. The list is kept as passed in, so the adapter reads whatever the caller's list
 * holds.
 */
package com.aldanor.widererp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldanor.widererp.templates.FieldConfig;

import java.util.List;
import java.util.Map;

public class FieldSettingsAdapter extends RecyclerView.Adapter<FieldSettingsAdapter.ViewHolder> {

    private List<Map.Entry<String, FieldConfig>> fieldList;
    private OnFieldClickListener listener;

    public interface OnFieldClickListener {
        void onFieldClick(String key, FieldConfig config);
        void onVisibilityToggle(String key, FieldConfig config, boolean isVisible);
    }

    public FieldSettingsAdapter(List<Map.Entry<String, FieldConfig>> fieldList, OnFieldClickListener listener) {
        this.fieldList = fieldList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_field_config, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Map.Entry<String, FieldConfig> entry = fieldList.get(position);
        String key = entry.getKey();
        FieldConfig config = entry.getValue();

        // A null or empty label falls back to the map key.
        String label = (config.getLabel() != null && !config.getLabel().isEmpty()) ? config.getLabel() : key;
        holder.tvLabel.setText(label);

        StringBuilder desc = new StringBuilder();
        // Alignment 0 is Left, 1 is Center and any other value is Right; for example alignment 2,
        // bold and font size 3 give "Right, Bold, Big".
        if (config.getAlignment() == 0) desc.append("Left");
        else if (config.getAlignment() == 1) desc.append("Center");
        else desc.append("Right");
        
        if (config.isBold()) desc.append(", Bold");
        // Font sizes other than 1, 2 or 3 add nothing to the summary.
        if (config.getFontSize() == 3) desc.append(", Big");
        else if (config.getFontSize() == 2) desc.append(", Tall");
        else if (config.getFontSize() == 1) desc.append(", Wide");
        holder.tvDesc.setText(desc.toString());

        // Handle Checkbox separate from click
        holder.cbVisible.setOnCheckedChangeListener(null); // Clear previous to avoid loops
        // Holders are recycled, so without clearing first, setChecked would fire the listener left
        // from an earlier row and write this value into that row's config.
        holder.cbVisible.setChecked(config.isVisible());
        holder.cbVisible.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The config is changed in place before the listener hears about it.
            config.setVisible(isChecked);
            if (listener != null) listener.onVisibilityToggle(key, config, isChecked);
        });

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onFieldClick(key, config);
        });
    }

    @Override
    public int getItemCount() {
        return fieldList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvLabel, tvDesc;
        CheckBox cbVisible;

        public ViewHolder(View itemView) {
            super(itemView);
            tvLabel = itemView.findViewById(R.id.tv_field_label);
            tvDesc = itemView.findViewById(R.id.tv_field_desc);
            cbVisible = itemView.findViewById(R.id.cb_visible);
        }
    }
}
