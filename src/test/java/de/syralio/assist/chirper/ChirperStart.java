/*
 * Starts the signal app's MainActivity under Robolectric from main through JUnitCore and prints
 * what its screen shows. main starts a StorePage for the version given as first argument, or a
 * default, and passes its URL through a system property, because JUnitCore gives the test no
 * arguments. The test waits for the update check's dialog, then prints the dialog if there is one,
 * the title, the visible views under R.id.main and the drawer menu. print walks the view tree
 * depth first.
 */
package de.syralio.assist.chirper;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import de.syralio.standin.StorePage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the signal app (MainActivity under Robolectric, its store page from stubs/) and prints
 * what its screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ChirperStart {
    public static void main(String[] args) throws Exception {
        StorePage store = new StorePage(args.length > 0 ? args[0] : "1.0-beta");
        System.setProperty("syralio.store.url", store.url());
        int failures = JUnitCore.runClasses(ChirperStart.class).getFailureCount();
        // Stopped before System.exit, which ends the JVM.
        store.stop();
        System.exit(failures);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the update check answers from the store page in the background
        for (int i = 0; i < 30 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Having no dialog is also a normal outcome, so nothing fails here.
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            System.out.println("== dialog " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + ": "
                    + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        System.out.println("== " + activity.getTitle());
        print(activity.findViewById(R.id.main), "");
        Menu menu = MenuItemController.getMenu();
        System.out.println("== drawer");
        for (int i = 0; i < menu.size(); i++) {
            // Items with an action view are toggles and print their checked state; others print
            // their title only.
            System.out.println("  " + menu.getItem(i).getTitle() + (menu.getItem(i).getActionView() != null
                    ? (menu.getItem(i).isChecked() ? " [on]" : " [off]") : ""));
        }
    }

    private static void print(View view, String indent) {
        // Returning here also skips every child of a hidden view.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id have an empty name, which the branches below leave out.
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // CompoundButton and EditText are both TextViews, so they must be tested before the
        // TextView branch.
        if (view instanceof CompoundButton) {
            System.out.println(indent + name + ": " + ((CompoundButton) view).getText()
                    + (((CompoundButton) view).isChecked() ? " [on]" : " [off]"));
        } else if (view instanceof EditText) {
            System.out.println(indent + ((EditText) view).getHint() + " (" + name + "): " + ((EditText) view).getText());
        } else if (view instanceof TextView) {
            System.out.println(indent + (name.isEmpty() ? "" : name + ": ") + ((TextView) view).getText());
        } else if (!name.isEmpty() && !(view instanceof ViewGroup)) {
            System.out.println(indent + name + " (" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
