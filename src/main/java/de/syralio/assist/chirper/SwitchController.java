/*
 * Saves and restores the checked state of menu items in SharedPreferences, keyed by the item's
 * resource id written as a decimal string. load flips an item through MenuItemController only when
 * the stored value differs, and then calls the optional listener with the new state.
 */
package de.syralio.assist.chirper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

public class SwitchController {
    public interface Listener {
        void onEvent(boolean checked, Activity activity);
    }

    public static void load(Menu menu, SharedPreferences settings, Activity activity, int id) {
        load(menu, settings, activity, id, null);
    }

    public static void load(Menu menu, SharedPreferences settings, Activity activity, int id, Listener listener) {
        // With no stored entry, the item keeps its current state and no listener runs.
        if (settings.contains(Integer.toString(id)) == false)
            return;

        if (menu != null && menu.findItem(id) != null) {
            MenuItem it = menu.findItem(id);
            boolean checked = settings.getBoolean(Integer.toString(id), false);
            if (checked != it.isChecked()) {
                MenuItemController.togglesSwitch(it);

                if (listener != null)
                    listener.onEvent(it.isChecked(), activity);
            }
        }
    }

    public static void save(Menu menu, SharedPreferences.Editor edit, int id) {
        if (menu != null && menu.findItem(id) != null) {
            MenuItem it = menu.findItem(id);
            edit.putBoolean(Integer.toString(id), it.isChecked());
        }
    }


}
