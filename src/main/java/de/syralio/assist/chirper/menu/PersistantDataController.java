/*
 * Copies the two flags of the shared UISettings instance to and from SharedPreferences under fixed
 * keys. Call setup first: while storage is null, loadSettings and saveSettings both throw
 * NullPointerException.
 */
package de.syralio.assist.chirper.menu;

import android.content.SharedPreferences;

public class PersistantDataController {
    private static final String prefKeyGc = "GoldCodeParams";
    private static final String prefKeyQs = "syralio_uisettings_key_quick";
    private SharedPreferences storage = null;

    /**
     * Load UI settings into the global state
     */
    public void loadSettings() {
        UISettings settings = UISettings.getInstance();

        // A missing key falls back to the flag's current value, so a first run keeps the defaults.
        settings.ENABLE_GC = storage.getBoolean(prefKeyGc, settings.ENABLE_GC);
        settings.ENABLE_QUICKLOAD = storage.getBoolean(prefKeyQs, settings.ENABLE_QUICKLOAD);
    }

    /**
     * Save UI settings across phone reboots
     */
    public void saveSettings() {
        UISettings settings = UISettings.getInstance();

        SharedPreferences.Editor editor = storage.edit();
        editor.putBoolean(prefKeyGc, settings.ENABLE_GC);
        editor.putBoolean(prefKeyQs, settings.ENABLE_QUICKLOAD);
        editor.apply();
    }

    /**
     * Set the SharedPreferences used as storage
     */
    public PersistantDataController setup(SharedPreferences sharedPreferences) {
        storage = sharedPreferences;
        return this;
    }
}
