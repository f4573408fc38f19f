/*
 * Keeps one shared TemplateConfig: the first getConfig call reads it as Gson JSON from private
 * SharedPreferences, or builds defaults, and caches it in the singleton. Later calls skip storage
 * and saveConfig replaces the cache.
 */
package com.aldanor.widererp.templates;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class TemplateManager {

    private static final String PREF_NAME = "TemplatePrefs";
    private static final String KEY_CONFIG = "TemplateConfig_Global";

    private static TemplateManager instance;
    private TemplateConfig currentConfig;
    private Gson gson;

    private TemplateManager() {
        gson = new Gson();
    }

    public static synchronized TemplateManager getInstance() {
        if (instance == null) {
            instance = new TemplateManager();
        }
        return instance;
    }

    /**
     * The context is used only on the first call; afterwards the cached object is returned, so
     * edits to it reach every caller before saving. Defaults built when nothing is stored are not
     * written until saveConfig runs.
     */
    public TemplateConfig getConfig(Context context) {
        if (currentConfig != null) return currentConfig;

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_CONFIG, null);

        if (json != null) {
            currentConfig = gson.fromJson(json, TemplateConfig.class);
            currentConfig.initializeDefaults(); // Ensure any missing field keys are populated
        } else {
            currentConfig = new TemplateConfig();
        }
        return currentConfig;
    }

    public void saveConfig(Context context, TemplateConfig config) {
        this.currentConfig = config;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String json = gson.toJson(config);
        editor.putString(KEY_CONFIG, json);
        // apply() writes in the background; the cache set above is returned immediately.
        editor.apply();
    }
}
