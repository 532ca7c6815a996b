/*
 * Turns a numeric feedback action into a short toast showing the matching string resource, and
 * unknown action codes show nothing. Callers pass one of the action constants below, together with
 * a context that both resolves the string and displays the toast.
 */
package de.syralio.telocatesyncmodule.utils;

import android.content.Context;
import android.widget.Toast;

import de.syralio.telocatesyncmodule.R;

public class UserInterfaceUtils {
    private static final String MAIN_DISPLAY_DEFAULT_TEXT = "<b>This is where the " +
            "answer packets will be " +
            "displayed.</b><br/><br/>";

    //User feedback actions
    public static final int ACTION_START_SYNCHRONIZATION = 0;
    /**
     * Each action constant has its own case in giveFeedback, so a new action needs both a constant
     * and a case.
     */
    public static final int ACTION_STOP_SYNCHRONIZATION = 1;
    public static final int ACTION_CLEAR_MAIN_DISPLAY = 2;
    public static final int ACTION_ALREADY_STARTED = 3;
    public static final int ACTION_ALREADY_STOPPED = 4;
    public static final int ACTION_LOGGING_SUCCESFUL = 5;
    public static final int ACTION_WRITE_EXTERNAL_DENIED = 6;


    public static void giveFeedback(Context context, int action) {
        // Zero is only a placeholder, because every path that reaches the toast assigns a real
        // resource ID first.
        int stringResID = 0;

        switch (action) {
            case ACTION_START_SYNCHRONIZATION:
                stringResID = R.string.started_synchronization_feedback_message;
                break;
            case ACTION_STOP_SYNCHRONIZATION:
                stringResID = R.string.stoped_synchronization_feedback_message;
                break;
            case ACTION_CLEAR_MAIN_DISPLAY:
                stringResID = R.string.cleared_screen_feedback_message;
                break;
            case ACTION_ALREADY_STARTED:
                stringResID = R.string.sync_already_started_feedback_message;
                break;
            case ACTION_ALREADY_STOPPED:
                stringResID = R.string.sync_already_stoped_feedback_message;
                break;
            case ACTION_LOGGING_SUCCESFUL:
                stringResID = R.string.logging_succesful_feedback_message;
                break;
            case ACTION_WRITE_EXTERNAL_DENIED:
                stringResID = R.string.permission_write_external_denied_feedback_message;
                break;
            // An unrecognised code such as 7 or -1 returns here, so no toast with an empty or
            // missing resource is shown.
            default:
                return;
        }
        // The message text is resolved through the given context before the toast is built, so the
        // context must be non-null.
        Toast.makeText(context, context.getString(stringResID), Toast.LENGTH_SHORT).show();
    }
}
