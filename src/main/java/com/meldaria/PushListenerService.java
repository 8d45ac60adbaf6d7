package com.meldaria;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.List;

/**
 * Receives push messages. It shows a system notification when the app is in the background, or
 * hands the data to MainActivity in the foreground.
 */
public class PushListenerService extends GcmListenerService {

    private static final String LOG_TAG = PushListenerService.class.getSimpleName();

    public static final String ACTION_SNS_NOTIFICATION_FOREGROUND = "sns-notification-foreground";
    public static final String INTENT_SNS_NOTIFICATION_FROM = "from";
    public static final String INTENT_SNS_NOTIFICATION_DATA = "data";

    public static String getMessage(Bundle data) {
        // If a push notification is sent as plain text, then the message appears in data.getString("default").
        // Otherwise, it appears in data.getString("message").
        String message;
        // The "default" key wins even if its value is null. With neither key present, the result
        // is an empty string.
        if (data.containsKey("default")) {
            message = data.getString("default");
        } else {
            message = data.getString("message", "");
        }

        return message;
    }

    public static final String ACTION_SNS_NOTIFICATION_BACKGROUND = "sns-notification-background";
    public static final String NOTIFICATION_MESSAGE_EXTRA = "NotificationMessage";

    private static boolean isForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        String packageName = context.getPackageName();
        // A process counts when its name contains the package name, so secondary processes such as
        // "com.meldaria:x" also count.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == appProcess.importance &&
                    appProcess.processName.contains(packageName)) {
                return true;
            }
        }
        return false;
    }

    private void displayNotification(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        // An existing MainActivity receives the intent through onNewIntent instead of a new
        // instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(ACTION_SNS_NOTIFICATION_BACKGROUND);
        intent.putExtra(NOTIFICATION_MESSAGE_EXTRA, message);
        // Time-based request codes keep each notification's pending intents separate under
        // FLAG_UPDATE_CURRENT. Two notifications in the same millisecond share one.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // If they close it out cuz they're bored of it, notify analytics!
        Intent dismissedIntent = new Intent(this, NotificationDismissedReceiver.class);
        dismissedIntent.putExtra(PushListenerService.NOTIFICATION_MESSAGE_EXTRA, message);
        // It shares requestID with the content intent without clashing, because broadcast and
        // activity pending intents are kept apart.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(this, requestID, dismissedIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.reminder)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(deleteIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 0 means each new notification replaces the previous one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * The application context, kept for the static analytics helper. The first created service or
     * dismissal receiver sets it.
     */
    private static Context mContext = null;

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if ( mContext == null ) {
            mContext = getApplicationContext();
        }
    }

    /**
     * Hands the notification to MainActivity while the app is running in the foreground.
     *
     * @param from indicates the source sender ID of the message
     * @param data data bundle
     */
    private void broadcast(final String from, final Bundle data) {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setAction( ACTION_SNS_NOTIFICATION_FOREGROUND );
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_TASK_ON_HOME );
        intent.putExtra( INTENT_SNS_NOTIFICATION_FROM, from );
        intent.putExtra( INTENT_SNS_NOTIFICATION_DATA, data );
        mContext.startActivity( intent );
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     * @tutorial Checks whether app is running in the foreground or background. If the app is running in background,
               use the notification manager to alert the user. Otherwise, the app is running in the foreground and
               the data is handed to MainActivity.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        final String message = getMessage(data);

        Log.d(LOG_TAG, "From: " + from);
        Log.d(LOG_TAG, "Message: " + message);

        // Logged for every message, before it is routed to the foreground or background path.
        sendAnalyticsEvent("Push Notification Received", NOTIFICATION_MESSAGE_KEY, message);

        // If the application is in the foreground, hand the notification to the activity.
        // If the application is in background, use the notification manager to alert the user.
        if ( isForeground( this ) ) {
            Log.d( LOG_TAG, "Handling notification in foreground" );
            broadcast( from, data );
        } else {
            Log.d( LOG_TAG, "Handling notification in background" );
            displayNotification(message);
        }
    }

    /**
     * Must equal the IntentFilter action registered in MainActivity.
     */
    public static final String ACTION_ANALYTICS_EVENT = "analytics";
    public static final String INTENT_ANALYTICS_EVENT_TYPE = "analytics-event-type";
    public static final String INTENT_ANALYTICS_EVENT_KEY = "analytics-event-key";
    public static final String INTENT_ANALYTICS_EVENT_VALUE = "analytics-event-value";
    public static final String NOTIFICATION_MESSAGE_KEY = "push_notification_message";

    private static void sendAnalyticsEvent(String eventType, String eventKey, String eventValue) {
        Log.d(LOG_TAG, "Broadcasting Analytics Event");
        Intent intent = new Intent();
        intent.setAction(ACTION_ANALYTICS_EVENT);
        intent.putExtra(INTENT_ANALYTICS_EVENT_TYPE, eventType);
        intent.putExtra(INTENT_ANALYTICS_EVENT_KEY, eventKey);
        intent.putExtra(INTENT_ANALYTICS_EVENT_VALUE, eventValue);
        // A local broadcast reaches only receivers in this process.
        LocalBroadcastManager.getInstance(PushListenerService.getContext()).sendBroadcast(intent);
    }

    public static class NotificationDismissedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Received Broadcast of Dismissed Notification");
            // The service may not have run in this process yet
            if ( mContext == null ) {
                mContext = context.getApplicationContext();
            }
            String message = intent.getStringExtra(NOTIFICATION_MESSAGE_EXTRA);
            // A dismissal is reported as an analytics event carrying the original message text.
            sendAnalyticsEvent("Push Notification Dismissed", NOTIFICATION_MESSAGE_KEY, message);
        }
    }
}
