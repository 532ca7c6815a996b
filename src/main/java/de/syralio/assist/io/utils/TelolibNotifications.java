package de.syralio.assist.io.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import de.syralio.assist.R;

/** Manages the notifications that are needed by the library. This includes showing
 * and hiding the status bar notification and its LED settings.
 *
 */
public class TelolibNotifications {
    private static final int DEFAULT_ICON = R.drawable.notification_icon;
    /**
     * Every constructor overwrites this before any notify or cancel, and both calls must use the
     * same value.
     */
    private int NOTIFICATION_BAR_NOTIFICATION_ID = 2703;
    private int notificationIcon;
    private Notification notificationBarNotification;
    private NotificationCompat.Builder notificationBuilder = null;
    private Context context;
    private NotificationManager notificationManager;
    private Class activityClass;

    /** Constructor that uses {@link #TelolibNotifications(Class activityClass, Application application,
     * boolean serviceNotification, int notificationIcon)} with {@code serviceNotification = false} and
     * the default {@code notificationIcon}.
     *
     * @param activityClass needed to provide the specific activity start
     * @param application provides relevant context information
     */
    public TelolibNotifications(Class activityClass, Application application) {
        this(activityClass, application, false);
    }

    /** Constructor that uses {@link #TelolibNotifications(Class activityClass, Application application,
     * boolean serviceNotification, int notificationIcon)} with the default {@code notificationIcon}.
     *
     * @param activityClass needed to provide the specific activity start
     * @param application provides relevant context information
     * @param serviceNotification set this true if this library is running in a service
     */
    public TelolibNotifications(Class activityClass, Application application, boolean serviceNotification) {
        this(activityClass, application, serviceNotification, DEFAULT_ICON);
    }

    /** Constructor that takes all parameters without using defaults and will start the notification
     * bar notification immediately if {@code serviceNotification} is true.
     *
     * @param activityClass specific activity that is started when the notification bar notification
     *                      is clicked
     * @param application provides relevant context information
     * @param serviceNotification set this true if this library is running in a service
     * @param notificationIcon resource id for the icon
     */
    public TelolibNotifications(Class activityClass, Application application, boolean serviceNotification, int notificationIcon) {
        context = application.getApplicationContext();
        this.activityClass = activityClass;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SyralioAppVersion syralioAppVersion = new SyralioAppVersion(context);
        // notification id derived from app and library version
        NOTIFICATION_BAR_NOTIFICATION_ID = (syralioAppVersion.getAppVersion() + syralioAppVersion.getLibraryVersion() + R.string.app_name).hashCode();
        // If this is false, notificationIcon stays 0. Later builds then fall back to DEFAULT_ICON,
        // because resource id 0 fails the lookup in isResourceIdInResources.
        if (serviceNotification) {
            // Notification specific to the use of the library in a service running in the "background"
            // build and start the notification immediately
            this.notificationIcon = notificationIcon;
            // The build must come first, because the LED fields are set on the built Notification
            // and then posted.
            buildNotificationBarNotification();
            initLedNotification();
            startNotificationBarNotification();
        }

        // Lifecycle callbacks exist from API 14 on. Below that, the notification is never
        // cancelled automatically.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            initLifeCycleListener(application);
        }

    }

    private void buildNotificationBarNotification() {
        initNotificationBarNotification();
        notificationBarNotification = notificationBuilder.build();
    }

    private void initLedNotification() {
        if (notificationBarNotification != null) {
            // The colour is fully opaque. The light is on for 2000 ms and off for 100 ms in each
            // cycle.
            notificationBarNotification.ledARGB = Color.argb(255, 23, 189, 230);
            // Assignment replaces every flag the builder set, leaving FLAG_SHOW_LIGHTS as the only
            // one.
            notificationBarNotification.flags = Notification.FLAG_SHOW_LIGHTS;
            notificationBarNotification.ledOnMS = 2000;
            notificationBarNotification.ledOffMS = 100;
        }

    }

    @TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void initLifeCycleListener(Application application) {
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // This runs when any activity of the application is destroyed; only
                    // activityClass's ends the notification.
                    if (activityClass.isInstance(activity)) stopNotificationBarNotification();
                }
            });
        }
    }

    private void initNotificationBarNotification() {
        // This broadcast is sent when the user swipes the notification away. FLAG_CANCEL_CURRENT
        // cancels the previous PendingIntent, so only the newest one fires.
        Intent stopBroadcast = new Intent("action_close_app");
        PendingIntent pintentStop = PendingIntent.getBroadcast(context, 0,stopBroadcast,PendingIntent.FLAG_CANCEL_CURRENT);
        Intent i = new Intent(context, activityClass);
        // Together with CLEAR_TOP, this brings an existing instance of the activity to the front
        // instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code 0 and replaces its extras.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        int icon = DEFAULT_ICON;
        if (isResourceIdInResources(notificationIcon)) {
            icon = notificationIcon;
        }
        notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle("ASSIST locating service running")
                .setContentText("Tap opens app \nSwipe closes app")
                .setContentIntent(contentPendingIntent)
                .setDeleteIntent(pintentStop);
    }

    /**
     * This returns true only if the id resolves as a drawable and also decodes as a bitmap.
     * Non-bitmap drawables make decodeResource return null and are rejected, as are missing ids,
     * which throw.
     */
    private boolean isResourceIdInResources(int id) {
        try {
            context.getResources().getDrawable(id);
            if (BitmapFactory.decodeResource(context.getResources(), id) != null) {
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private void startNotificationBarNotification() {
        if (notificationBarNotification != null) {
            // Posting with the same id replaces the notification already shown instead of adding a
            // second one.
            notificationManager.notify(NOTIFICATION_BAR_NOTIFICATION_ID, notificationBarNotification);
        }
    }

    private void stopNotificationBarNotification() {
        notificationManager.cancel(NOTIFICATION_BAR_NOTIFICATION_ID);
    }

    /** Reinitializes the notification message.
     */
    public void enableServiceRunningNotification() {
        // This path sets no LED fields.
        buildNotificationBarNotification();
        startNotificationBarNotification();
    }

    /** Called if notification icon should change.
     *
     * @param id resource id of connected icon
     */
    public void updateIcon(int id) {
        // Below M, only the stored Notification object changes. The new icon appears the next time
        // it is posted.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            // Without the service notification there is nothing to change.
            if (notificationBarNotification != null) notificationBarNotification.icon = id;
        } else if (notificationBuilder != null) {
            // create a new notification if the target device is running Android 6 or up.
            initNotificationBarNotification();
            notificationBuilder.setSmallIcon(id);
            notificationBarNotification = notificationBuilder.build();
            initLedNotification();
            notificationManager.notify(NOTIFICATION_BAR_NOTIFICATION_ID, notificationBarNotification);
        }
    }
}
