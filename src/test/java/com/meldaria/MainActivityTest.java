/*
 * Launches MainActivity under Robolectric and checks what it hands to the Qt side, which the test
 * base records as text calls such as "locationChanged(...)". The tests cover the start arguments
 * and environment, the splash theme and the delayed reveal of the Qt layout, alarm ids from
 * launching intents, push messages, location fixes, volume and audio focus helpers, cancelling
 * notifications and analytics broadcasts. Most tests build the activity with setup() and then
 * drive pause, newIntent and resume through the ActivityController.
 */
package com.meldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivityTest extends ScarletTestCase {

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Takes longitude first, the same order the locationChanged text shows.
     */
    private static Location at(double longitude, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        return location;
    }

    @Test
    public void launchStartsQtWithTheServerAndShowsItsLayoutAfterReady() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A last known GPS fix set before launch must reach Qt as the second call, right after
        // startApplication.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(2.35, 48.85));

        MainActivity activity = launch();

        // The launch intent carries no arguments, so they are empty, and the environment is
        // QtActivity's default followed by SERVER_URL from the server string resource.
        assertTrue(qt().contains("startApplication(, QT_USE_ANDROID_NATIVE_DIALOGS=1\tSERVER_URL="
            + app.getString(R.string.server) + ")"));
        assertEquals("locationChanged(2.350000, 48.850000)", qt().get(1));
        assertEquals(R.style.splash_theme, activity.getThemeResId());
        View layout = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The layout stays invisible until 200 ms after qtInitializationReady; advancing 199 ms
        // and then 1 ms pins that delay exactly.
        assertEquals(View.INVISIBLE, layout.getVisibility());
        activity.qtInitializationReady();
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, layout.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, layout.getVisibility());

        // Polls up to 50 × 100 ms = 5 s for three PushManager log entries, then checks they arrive
        // in order.
        for (int i = 0; i < 50 && ShadowLog.getLogsForTag("PushManager").size() < 3; i++) {
            Thread.sleep(100);   // registration runs on AsyncTask's background thread
        }
        List<String> push = Arrays.asList("registerDevice()", "setPushEnabled(true)", "subscribeToTopic(default)");
        for (int i = 0; i < push.size(); i++) {
            assertEquals(push.get(i), ShadowLog.getLogsForTag("PushManager").get(i).msg);
        }
    }

    @Test
    public void aLaunchByAnAlarmSkipsTheSplashHandsItsIdToQtAndDropsTheExtra() {
        // Both alarm actions skip the splash theme and drop the extra once the id is handed on.
        for (String action : new String[] {"com.meldaria.session", "com.meldaria.schedule"}) {
            Intent intent = new Intent(action).setClass(app, MainActivity.class).putExtra("com.meldaria.alarm", 3);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

            assertNotEquals(R.style.splash_theme, activity.getThemeResId());
            assertFalse(activity.getIntent().hasExtra("com.meldaria.alarm"));
        }
        // The session action reports alarmEnded and the schedule action alarmSelected.
        assertTrue(qt().contains("alarmEnded(3)"));
        assertTrue(qt().contains("alarmSelected(3)"));
    }

    @Test
    public void resumeHandsTheAlarmActionsToQtOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // After handing the id on, the intent's action is cleared to null, so a further resume
        // reports nothing again.
        controller.pause().newIntent(new Intent("com.meldaria.session").putExtra("com.meldaria.alarm", 7)).resume();
        assertTrue(qt().contains("alarmEnded(7)"));
        assertNull(controller.get().getIntent().getAction());

        controller.pause().newIntent(new Intent("com.meldaria.schedule").putExtra("com.meldaria.alarm", 5)).resume();
        assertTrue(qt().contains("alarmSelected(5)"));
        assertNull(controller.get().getIntent().getAction());

        // Without the extra the id reaches Qt as -1.
        controller.pause().newIntent(new Intent("com.meldaria.session")).resume();
        assertTrue(qt().contains("alarmEnded(-1)"));
    }

    @Test
    public void resumeShowsPushMessagesAndTellsAnalytics() {
        Bundle data = new Bundle();
        data.putString("message", "Hello");
        // A foreground push carries its message inside the data Bundle, while a tapped background
        // notification carries it directly; both show a toast and queue an analytics event under a
        // different event name.
        Intent foreground = new Intent(PushListenerService.ACTION_SNS_NOTIFICATION_FOREGROUND)
            .putExtra(PushListenerService.INTENT_SNS_NOTIFICATION_DATA, data);
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, foreground).setup();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertTrue(qt().contains("queueJavaEvent(Saw Push Notification in Foreground, push_notification_message, Hello)"));

        controller.pause().newIntent(new Intent(PushListenerService.ACTION_SNS_NOTIFICATION_BACKGROUND)
            .putExtra(PushListenerService.NOTIFICATION_MESSAGE_EXTRA, "Tapped")).resume();
        assertEquals("Tapped", ShadowToast.getTextOfLatestToast());
        assertTrue(qt().contains("queueJavaEvent(Accepted Push Notification, push_notification_message, Tapped)"));
    }

    @Test
    public void locationUpdatesRunWhileResumedForwardFirstFixesAndMovesOf100mAndTellTheNetworkState() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Exactly one listener is registered while the activity is resumed.
        List<LocationListener> listeners = shadowOf(locations).getLocationUpdateListeners();
        assertEquals(1, listeners.size());

        // Clears the log so qt() lists only the calls made below.
        ShadowLog.clear();
        LocationListener listener = listeners.get(0);
        // Distance is measured from the previous fix received, not the last one forwarded: the
        // third fix is 120 m from the first yet dropped, and the fourth, 113 m on, is forwarded; a
        // null location reaches Qt as 0, 0.
        listener.onLocationChanged(at(0, 0));
        listener.onLocationChanged(at(0, 0.00054));    // 60 m
        listener.onLocationChanged(at(0, 0.00108));    // 60 m from the last fix
        listener.onLocationChanged(at(0, 0.0021));     // 113 m from the last fix
        MainActivity.updateLocation(null);
        assertEquals(Arrays.asList("locationChanged(0.000000, 0.000000)",
            "locationChanged(0.000000, 0.002100)", "locationChanged(0.000000, 0.000000)"), qt());

        // Pausing removes the listener, so no fixes arrive in the background.
        controller.pause();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // The flag follows the network provider's enabled state live, with no extra call in
        // between.
        assertTrue(MainActivity.getIsNetworkLocationProviderDisabled());   // Robolectric's default
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertFalse(MainActivity.getIsNetworkLocationProviderDisabled());
    }

    @Test
    public void volumeHelpersReadAndSetTheGivenStream() {
        MainActivity activity = launch();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The helpers act on whichever stream they are given, here the alarm stream.
        activity.setStreamVolume(AudioManager.STREAM_ALARM, 4);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(4, activity.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
            activity.getStreamMaxVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void audioFocusIsTakenGivenUpAndItsChangesReachQt() {
        MainActivity activity = launch();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(activity.requestAudioFocus());
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Focus is requested on the music stream, unlike AlarmService, which uses the alarm
        // stream.
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);

        ShadowLog.clear();
        // Five changes give four calls: GAIN is 1, LOSS is 2, both transient losses are 3, and
        // GAIN_TRANSIENT sends nothing.
        for (int change : new int[] {AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT}) {
            listener.onAudioFocusChange(change);
        }
        assertEquals(Arrays.asList("audioFocusChanged(1)", "audioFocusChanged(2)",
            "audioFocusChanged(3)", "audioFocusChanged(3)"), qt());

        // Abandoning must pass the same listener used for the request, and a failed request makes
        // requestAudioFocus return false.
        activity.abandonAudioFocus();
        assertSame(listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(activity.requestAudioFocus());
    }

    @Test
    public void cancelNotificationRemovesIt() {
        MainActivity activity = launch();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(9, new Notification.Builder(app).setSmallIcon(R.drawable.alarm).build());
        activity.cancelNotification(9);
        assertNull(shadowOf(notifications).getNotification(9));
    }

    @Test
    public void analyticsBroadcastsReachQtOnceAfterTheScreenIsRecreated() {
        // recreate() destroys and rebuilds the activity; the event reaching Qt exactly once shows
        // that the old instance's receiver no longer delivers it.
        Robolectric.buildActivity(MainActivity.class).setup().recreate();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("analytics")
            .putExtra(PushListenerService.INTENT_ANALYTICS_EVENT_TYPE, "type")
            .putExtra(PushListenerService.INTENT_ANALYTICS_EVENT_KEY, "key")
            .putExtra(PushListenerService.INTENT_ANALYTICS_EVENT_VALUE, "value"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, Collections.frequency(qt(), "queueJavaEvent(type, key, value)"));
    }
}
