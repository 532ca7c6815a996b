package de.syralio.assist.chirper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Menu;
import android.widget.Toast;

public class WakeLockSwitchController extends SwitchController {
    /**
     * Initialize a new Wake Lock Switch Controller
     */
    public static void load(final Menu menu, final SharedPreferences settings, final Activity activity) {
        // The listener routes every state change of the R.id.wakelock_enabled switch to toggleUi,
        // so the wake lock and the toast always follow the switch.
        load(menu, settings, activity, R.id.wakelock_enabled, new Listener() {
            @Override
            public void onEvent(boolean state, Activity activity) {
                toggleUi(state, activity);
            }
        });
    }

    /**
     * Save the wake-lock state
     */
    public static void save(final Menu menu, SharedPreferences.Editor editor) {
        // Uses the same menu id as load, so the saved state is the one restored.
        save(menu, editor, R.id.wakelock_enabled);
    }

    /**
     * On state change, enable or disable our wake lock
     * @param state the new state of the Switch
     */
    public static void toggleUi(final boolean state, final Activity activity){
        WakeLockController.toggle(state, activity);

        // Tell user about this
        Toast.makeText(activity, (state ? "En" : "Dis") + "ables app running in background", Toast.LENGTH_SHORT).show();
    }
}
