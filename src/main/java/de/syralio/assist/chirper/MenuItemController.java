/*
 * Wires the navigation drawer and its menu to MainActivity through static state. init stores the
 * activity and the NavigationView, so it must run before the other methods, because onGcChecked,
 * onSwitchChecked and togglesSwitch use them directly. Clicks on menu items and on layout views go
 * either to DialogFactory or to MainActivity setters. togglesSwitch keeps the switch drawn inside
 * each menu item in step with the item's checked flag. The gold code setting travels both ways:
 * the layout switch calls onGcChecked, and selecting the menu item flips the layout switch.
 */
package de.syralio.assist.chirper;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import de.syralio.assist.chirper.menu.DialogFactory;
import de.syralio.assist.chirper.menu.UISettings;

public class MenuItemController {
    private static NavigationView navigationView = null;
    private static MainActivity activity = null;

    /**
     * Returns null until init has found a NavigationView in the layout.
     */
    public static Menu getMenu() {
        if (navigationView != null)
            return navigationView.getMenu();
        return null;
    }

    public static void init(MainActivity mainActivity) {
        activity = mainActivity;

        // Show Main Layout and Navigation Drawer
        activity.setContentView(R.layout.left_menu_main);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        navigationView = (NavigationView) activity.findViewById(R.id.nav_view);

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
            }
        };

        // Without a DrawerLayout no listener is attached, but syncState still updates the toolbar
        // toggle.
        if (drawer != null)
            drawer.setDrawerListener(toggle);
        toggle.syncState();

        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(mainActivity);
            initLeftMenuSwitches(navigationView.getMenu());
        }
    }

    /**
     * Every change of the layout switch, whether made by the user or by setGoldCodeSwitch, runs
     * onGcChecked. That method flips the menu item and passes its new state to the activity.
     */
    public static void initGoldCodeSwitch(MainActivity mainActivity) {
        Switch goldCodeSwitch = (Switch) mainActivity.findViewById(R.id.goldcode_switch);

        goldCodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onGcChecked();
            }
        });
    }

    /**
     * Sets the gold code and quickload items, and their embedded switches, from UISettings. Items
     * missing from the menu are skipped.
     */
    public static void initLeftMenuSwitches(Menu menu) {
        MenuItem menuGc = menu.findItem(R.id.gc_enabled);
        if (menuGc != null)
            togglesSwitch(menuGc, UISettings.getInstance().ENABLE_GC);

        MenuItem menuQuickload = menu.findItem(R.id.menu_quickload_enabled);
        if (menuQuickload != null)
            togglesSwitch(menuQuickload, UISettings.getInstance().ENABLE_QUICKLOAD);
    }

    public static void onGcChecked() {
        MenuItem it = navigationView.getMenu().findItem(R.id.gc_enabled);
        if (it != null) {
            togglesSwitch(it);
            activity.setGoldCodeSwitch(it.isChecked());
        }
    }

    /**
     * Returns true only for the stream selection and license entries. The other handled entries
     * break out of the switch and return false, as do unknown ids.
     */
    public static boolean onItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_open_directory:
                DialogFactory.onOpenDirectoryClicked(activity);
                break;
            case R.id.gc_enabled:
                // Flips the switch, whose listener moves the item along with it.
                activity.setGoldCodeSwitch(!item.isChecked());
                break;
            case R.id.menu_quickload_enabled:
                // Flips the item first, so that UISettings and the activity both receive its new
                // checked state.
                togglesSwitch(item);
                UISettings.getInstance().ENABLE_QUICKLOAD = item.isChecked();
                activity.setQuickload(item.isChecked());
                break;
            case R.id.open_soundAnalyzer:
                DialogFactory.onSoundAnalyzerClicked(activity);
                break;
            case R.id.action_streams:
                DialogFactory.onStreamSelectionClicked(activity);
                return true;
            case R.id.licenses:
                DialogFactory.createLicenseDialog(activity);
                return true;
        }

        return false;
    }

    public static boolean onSwitchChecked(int itemId) {
        MenuItem it = navigationView.getMenu().findItem(itemId);
        return (it != null) ? it.isChecked() : false;
    }

    /**
     * Handles clicks on layout views: either stream view opens stream selection, and the email
     * text, title or logo open the email action. Any other id returns false.
     */
    public static boolean onViewSelected(View v) {
        switch(v.getId()) {
            case R.id.stream_selected:
            case R.id.stream_title:
                DialogFactory.onStreamSelectionClicked(activity);
                return true;

            case R.id.email_text:
            case R.id.email_title:
            case R.id.logo:
                DialogFactory.onEmailClicked(activity);
                return true;
        }

        return false;
    }

    public static void togglesSwitch(MenuItem menuItem) {
        togglesSwitch(menuItem, !menuItem.isChecked());
    }

    /**
     * Looks for the switch first among the activity's views by the item's id, then in the item's
     * action view. When that view is a LinearLayout, its first child is used, and only a
     * SwitchCompat there is set. The item's own checked flag is set in every case, so callers can
     * read the new state from item.isChecked().
     */
    public static void togglesSwitch(MenuItem menuItem, boolean isChecked) {
        View sw = activity.findViewById(menuItem.getItemId());
        if (sw == null)
            sw = menuItem.getActionView();

        if (sw != null && sw instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) sw;
            if (layout.getChildCount() > 0)
                sw = layout.getChildAt(0);

            if (sw != null && sw instanceof SwitchCompat) {
                SwitchCompat swc = (SwitchCompat) sw;
                swc.setChecked(isChecked);
            }
        }

        menuItem.setChecked(isChecked);
    }
}
