/*
 * Feeds a push intent through PushListenerService and checks the two ways it is handled, chosen by
 * whether the app process counts as foreground. In the foreground the service opens MainActivity
 * with the sender and the data Bundle; in the background it posts notification 0, whose tap intent
 * carries the message and whose delete intent reports the dismissal to Qt. It also checks the
 * order in which the message text is looked up, and that a dismissal broadcast arriving with no
 * MainActivity completes.
 */
package com.meldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

public class PushListenerServiceTest extends ScarletTestCase {

    /**
     * Builds a receive intent with "from" and "default" extras, runs the service once, then drains
     * the main looper so queued analytics events reach Qt.
     */
    private void receive(String from, String message) {
        Robolectric.buildActivity(MainActivity.class).setup();   // analytics reach Qt through it
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("from", from).putExtra("default", message);
        Robolectric.buildService(PushListenerService.class, push).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void inTheForegroundAPushOpensTheMainScreenWithItsData() {
        receive("sender", "Hi");

        assertTrue(qt().contains("queueJavaEvent(Push Notification Received, push_notification_message, Hi)"));
        // In the foreground the push opens MainActivity directly with the sender and the whole
        // data Bundle.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(PushListenerService.ACTION_SNS_NOTIFICATION_FOREGROUND, opened.getAction());
        assertEquals("sender", opened.getStringExtra(PushListenerService.INTENT_SNS_NOTIFICATION_FROM));
        assertEquals("Hi", opened.getBundleExtra(PushListenerService.INTENT_SNS_NOTIFICATION_DATA).getString("default"));
    }

    @Test
    public void inTheBackgroundAPushIsNotifiedAndItsDismissalTold() throws Exception {
        // Listing this process with cached importance makes the service treat the app as being in
        // the background.
        ActivityManager.RunningAppProcessInfo cached = new ActivityManager.RunningAppProcessInfo(
            app.getPackageName(), android.os.Process.myPid(), null);
        cached.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
            .setProcesses(Collections.singletonList(cached));

        receive("sender", "Hi");

        // In the background no activity is started; the push is posted as a notification titled
        // with the app name instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(shown).getContentTitle());
        assertEquals("Hi", shadowOf(shown).getContentText());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PushListenerService.ACTION_SNS_NOTIFICATION_BACKGROUND, tap.getAction());
        assertEquals("Hi", tap.getStringExtra(PushListenerService.NOTIFICATION_MESSAGE_EXTRA));

        // Sending the delete intent, as the system does when the notification is swiped away, must
        // queue the dismissed event.
        shown.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(qt().contains("queueJavaEvent(Push Notification Dismissed, push_notification_message, Hi)"));
    }

    @Test
    public void aDismissalInAFreshProcessIsBroadcastWithoutAFailure() {
        // No MainActivity is set up here; the test passes as long as delivering the broadcast does
        // not throw.
        app.sendBroadcast(new Intent(app, PushListenerService.NotificationDismissedReceiver.class)
            .putExtra(PushListenerService.NOTIFICATION_MESSAGE_EXTRA, "Hi"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theMessageComesFromDefaultThenMessageElseIsEmpty() {
        Bundle data = new Bundle();
        // An empty bundle gives "", and "message" is used when there is no "default" key; a
        // "default" key that is present wins even when its value is null, giving null.
        assertEquals("", PushListenerService.getMessage(data));
        data.putString("message", "from message");
        assertEquals("from message", PushListenerService.getMessage(data));
        data.putString("default", null);
        assertNull(PushListenerService.getMessage(data));
    }
}
