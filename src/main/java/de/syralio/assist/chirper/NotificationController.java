/*
 * Keeps one ongoing notification, id 1337, that shows a title, message and icon. Tapping it brings
 * the activity back to the top. Swiping it away fires the action_close_app broadcast, which
 * CloseAppReceiver turns into destroy() and a call to the CloseAppEventListener. The notification
 * object is built only in enableServiceRunningNotification, so title and message must be set
 * before that call; later changes apply only at the next enable.
 */
package de.syralio.assist.chirper;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * Creates and updates notifications.
 */
public class NotificationController {
    private NotificationManager notificationManager;
    private Activity activity;
    CloseAppReceiver closeAppReceiver;
    private Notification notificationBarNotification;
    /**
     * A fixed id means notify and cancel address the same entry, and a second enable replaces the
     * entry rather than adding one.
     */
    private static int NOTIFICATION_BAR_NOTIFICATION_ID = 1337;
    private String title = "ASSIST locating service running";
    private String message = "Tap opens app. Swipe closes app";

    private int  ledOn, ledOff;
    private CloseAppEventListener closeAppEventListener = null;

    private int notificationIcon;
    private static final int DEFAULT_ICON = R.drawable.notification;
    private int color = Color.argb(255, 23, 189, 230);                  ///< color of led notification

    public interface CloseAppEventListener {
        public void onAppExit();
    }

    public NotificationController(Activity activity) {
        this(activity, false);
    }

    public NotificationController(Activity activity, boolean showForegroundNotification) {
        this(activity, showForegroundNotification, DEFAULT_ICON);
    }

    /**
     * The icon is stored for the notification, whether it is shown at once or enabled later.
     */
    public NotificationController(Activity activity, boolean showForegroundNotification, int androidResourceIdForNotificationIcon) {
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        this.activity = activity;
        notificationIcon = androidResourceIdForNotificationIcon;

        // The icon has to be stored before this runs, because the notification is built right
        // away.
        if (showForegroundNotification) {
            enableServiceRunningNotification();
        }
    }

    private void initNotificationBarNotification() {
        Intent closeIntent = new Intent("action_close_app");
        // FLAG_CANCEL_CURRENT drops any earlier close intent, so only the newest one can reach the
        // receiver.
        PendingIntent pendingIntentCloseApp = PendingIntent.getBroadcast(activity, 0, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent notificationIntent = new Intent(activity.getApplicationContext(), activity.getClass());
        // SINGLE_TOP together with CLEAR_TOP returns to the running activity instead of stacking a
        // new copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // An id that fails the check falls back to DEFAULT_ICON.
        int notificationIconOrDefault = isResourceIdInResources(notificationIcon) ? notificationIcon : DEFAULT_ICON;
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(activity.getApplicationContext())
                .setSmallIcon(notificationIconOrDefault)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(pendingIntentCloseApp);
        notificationBarNotification = builder.build();
    }

    /**
     * True only when the id resolves to a drawable that also decodes as a bitmap. getDrawable
     * throws for unknown ids, and decodeResource yields null for drawables that aren't bitmaps,
     * such as vector or XML ones. Any exception counts as false.
     */
    private boolean isResourceIdInResources(int androidResourceId) {
        try
        {
            Drawable draw = activity.getResources().getDrawable(androidResourceId);
            Bitmap src = BitmapFactory.decodeResource(activity.getResources(), androidResourceId);
            if (src != null)
                return true;

        }
        catch (Exception e) { }

        return false;
    }

    private void startNotificationBarNotification(){
        // Does nothing until initNotificationBarNotification has built the notification.
        if (notificationBarNotification != null)
            notificationManager.notify(NOTIFICATION_BAR_NOTIFICATION_ID, notificationBarNotification);
    }

    private void stopNotificationBarNotification(){
        notificationManager.cancel(NOTIFICATION_BAR_NOTIFICATION_ID);
    }

    /**
     * Can run more than once. The receiver field is cleared whether unregistering works or throws,
     * so a later enable registers a fresh receiver.
     */
    public void destroy() {
        Log.d("FC1", "Destroy");
        stopNotificationBarNotification();
        try {
            if (closeAppReceiver != null) {
                activity.unregisterReceiver(closeAppReceiver);
                closeAppReceiver = null;
            }
        } catch (java.lang.IllegalArgumentException exception) {
            Log.i("NotificationController", "closeAppReceiver is already unregistered");
            closeAppReceiver = null;
        }
    }

    public void enableServiceRunningNotification() {
        initNotificationBarNotification();
        initLedNotification();
        startNotificationBarNotification();

        // The null check keeps repeated enables from registering the receiver twice.
        if (closeAppReceiver == null) {
            closeAppReceiver = new CloseAppReceiver();
            activity.registerReceiver(closeAppReceiver, new IntentFilter("action_close_app"));
        }
    }

    public class CloseAppReceiver extends BroadcastReceiver {

        /**
         * Runs when the notification is swiped away. destroy cancels the notification and
         * unregisters this receiver before the listener is told.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("FC1", "onReceive");
            destroy();

            if (closeAppEventListener != null)
                closeAppEventListener.onAppExit();
        }
    }

    public void initLedNotification() {
        initLedNotification(Color.argb(255, 23, 189, 230));
    }

    public void initLedNotification(int color) {
        // Defaults are 2000 ms on and 100 ms off.
        initLedNotification(color, 2000, 100);
    }

    // set LED parameters
    public void initLedNotification(int color, int ledOn, int ledOff) {
        if (notificationBarNotification != null) {
            notificationBarNotification.ledARGB = color;
            notificationBarNotification.flags = Notification.FLAG_SHOW_LIGHTS;
            notificationBarNotification.ledOnMS = ledOn;  //Set led blink
            notificationBarNotification.ledOffMS = ledOff;  //Set led blink
        }
    }

    public NotificationController setTitle(String title) {
        this.title = title;
        return this;
    }

    public NotificationController setMessage(String message) {
        this.message = message;
        return this;
    }

    /*
        Add listener to fire when app exits
     */
    public NotificationController setCloseAppEventListener(NotificationController.CloseAppEventListener closeAppEventListener) {
        this.closeAppEventListener = closeAppEventListener;
        return this;
    }
}
