/*
 * Lets the user edit print layout settings for each field and save them as the template
 * configuration. onCreate loads the stored config; if it has no fields, it is replaced by a new
 * TemplateConfig, which is saved at once. The fields are then listed sorted by key. Tapping a row
 * opens a dialog whose Apply writes the visibility, bold, alignment and size codes into that
 * field's FieldConfig and refreshes the list. Nothing reaches storage until Save, which writes the
 * whole config through TemplateManager and closes the screen.
 */
package com.aldanor.widererp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldanor.widererp.templates.FieldConfig;
import com.aldanor.widererp.templates.TemplateConfig;
import com.aldanor.widererp.templates.TemplateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class TemplateSettingsActivity extends AppCompatActivity {
    private TemplateManager templateManager;
    private TemplateConfig currentConfig;
    private RecyclerView recyclerFields;
    private List<Map.Entry<String, FieldConfig>> fieldList;
    private FieldSettingsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_settings);

        templateManager = TemplateManager.getInstance();
        currentConfig = templateManager.getConfig(this);

        // Ensure default config if first time
        if (currentConfig.getFields().isEmpty()) {
            currentConfig = new TemplateConfig();
            templateManager.saveConfig(this, currentConfig);
        }

        recyclerFields = findViewById(R.id.recycler_fields);
        recyclerFields.setLayoutManager(new LinearLayoutManager(this));

        loadFields();

        findViewById(R.id.btn_save_template).setOnClickListener(v -> saveSettings());
    }

    /**
     * The map entries are copied into a list and sorted, so the order shown does not depend on the
     * map's own order. Keys compare with String.compareTo, which is case-sensitive: "Total" sorts
     * before "header" because uppercase letters have lower code points.
     */
    private void loadFields() {
        Map<String, FieldConfig> map = currentConfig.getFields();
        fieldList = new ArrayList<>(map.entrySet());

        // Sort fields by key
        Collections.sort(fieldList, new Comparator<Map.Entry<String, FieldConfig>>() {
            @Override
            public int compare(Map.Entry<String, FieldConfig> o1, Map.Entry<String, FieldConfig> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });

        adapter = new FieldSettingsAdapter(fieldList, new FieldSettingsAdapter.OnFieldClickListener() {
            @Override
            public void onFieldClick(String key, FieldConfig config) {
                showEditDialog(key, config);
            }

            @Override
            public void onVisibilityToggle(String key, FieldConfig config, boolean isVisible) {
            }
        });
        recyclerFields.setAdapter(adapter);
    }

    /**
     * The dialog widgets are filled from config. Any alignment other than 1 or 2 shows as left,
     * and any size outside 1 to 3 shows as normal. For example, an alignment of 5 opens with Left
     * checked and is stored as 0 after Apply.
     */
    private void showEditDialog(String key, FieldConfig config) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_field_edit, null);
        builder.setView(view);

        TextView title = view.findViewById(R.id.tv_dialog_title);
        CheckBox cbVisible = view.findViewById(R.id.cb_dialog_visible);
        RadioGroup rgAlign = view.findViewById(R.id.rg_alignment);
        CheckBox cbBold = view.findViewById(R.id.cb_dialog_bold);
        RadioGroup rgSize = view.findViewById(R.id.rg_size);

        // Initialize with current values
        title.setText("Edit: " + key);
        cbVisible.setChecked(config.isVisible());
        cbBold.setChecked(config.isBold());

        // Alignment: 0 = left, 1 = center, 2 = right
        if (config.getAlignment() == 1)
            rgAlign.check(R.id.rb_center);
        else if (config.getAlignment() == 2)
            rgAlign.check(R.id.rb_right);
        else
            rgAlign.check(R.id.rb_left);

        // Font size: 0 = normal, 1 = wide, 2 = tall, 3 = big
        if (config.getFontSize() == 3)
            rgSize.check(R.id.rb_big);
        else if (config.getFontSize() == 2)
            rgSize.check(R.id.rb_tall);
        else if (config.getFontSize() == 1)
            rgSize.check(R.id.rb_wide);
        else
            rgSize.check(R.id.rb_normal);

        // Apply changes config in place and redraws every row; Cancel closes the dialog and leaves
        // config unchanged.
        builder.setPositiveButton("Apply", (dialog, which) -> {
            config.setVisible(cbVisible.isChecked());
            config.setBold(cbBold.isChecked());

            int alignId = rgAlign.getCheckedRadioButtonId();
            if (alignId == R.id.rb_center)
                config.setAlignment(1);
            else if (alignId == R.id.rb_right)
                config.setAlignment(2);
            else
                config.setAlignment(0);

            int sizeId = rgSize.getCheckedRadioButtonId();
            if (sizeId == R.id.rb_big)
                config.setFontSize(3);
            else if (sizeId == R.id.rb_tall)
                config.setFontSize(2);
            else if (sizeId == R.id.rb_wide)
                config.setFontSize(1);
            else
                config.setFontSize(0);

            adapter.notifyDataSetChanged();
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Saves currentConfig as it stands, including every edit applied in the dialogs, then finishes
     * the activity.
     */
    private void saveSettings() {
        templateManager.saveConfig(this, currentConfig);
        Toast.makeText(this, "Configuration Saved", Toast.LENGTH_SHORT).show();
        finish();
    }
}
