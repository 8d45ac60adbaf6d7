/*
 * Drives AlarmActivity through Robolectric with intents shaped like the ones it is opened with,
 * and checks what each user action does to the stored alarms, the AlarmManager entries,
 * AlarmService and the Qt side. Each test arranges state through the ScarletTestCase helpers,
 * opens the screen, and asserts on the stored list, the armed alarms and the recorded Qt calls.
 */
package com.meldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AlarmActivityTest extends ScarletTestCase {

    /**
     * Carries the action and both extras the activity reads: the alarm's serialized bytes and the
     * name it shows.
     */
    private Intent opening(Alarm alarm, String name) {
        return new Intent(app, AlarmActivity.class).setAction("com.meldaria.alarm")
            .putExtra("com.meldaria.alarm", alarm.toBytes())
            .putExtra("com.meldaria.alarm.name", name);
    }

    /**
     * setup() runs create, start and resume, so everything onCreate does has already happened when
     * a test inspects the activity.
     */
    private ActivityController<AlarmActivity> open(Alarm alarm) {
        return Robolectric.buildActivity(AlarmActivity.class, opening(alarm, "Get up")).setup();
    }

    @Test
    public void aOneShotAlarmIsUnsetOnOpenAndAnswersTheQtSide() {
        Alarm alarm = alarm(6, 7, 0, 0, 0);
        store(1, alarm);

        AlarmActivity activity = open(alarm).get();
        // A one-shot alarm (days mask 0) has its stored copy disabled as soon as it is opened,
        // while the activity still hands the full alarm and its name to Qt.
        assertFalse(stored().get(0).enabled);
        assertEquals(6, Alarm.fromBytes(activity.getAlarm()).id);
        assertEquals("Get up", activity.getAlarmName());

        AlarmActivity.sendToBackground();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void stopSilencesAndSnoozeRearmsSnoozeMinutesAhead() {
        AlarmActivity activity = open(alarm(7, 7, 0, 0x7F, 9)).get();

        // Stop and snooze are each expected to stop AlarmService, read back in order from the
        // stopped-service queue.
        activity.stop();
        assertEquals(AlarmService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());

        long now = System.currentTimeMillis();
        activity.snooze();
        assertEquals(AlarmService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, armed().size());
        // With snooze set to 9 there must be exactly one entry about 9 × 60000 = 540000 ms after
        // now; the 5000 ms tolerance covers the time spent inside snooze.
        assertEquals(now + 9 * 60000, armed().get(0).triggerAtTime, 5000);
    }

    @Test
    public void startScarletRearmsARepeatingAlarmLoopsSoundZeroAndOpensTheSession() {
        AlarmActivity activity = open(alarm(8, 7, 0, 1 | 16, 0)).get();   // Monday, Friday

        activity.startScarlet();

        // Two entries, one for each selected weekday (Monday and Friday), show the repeating alarm
        // was rearmed.
        assertEquals(2, armed().size());
        Intent sound = shadowOf(app).getNextStartedService();
        // The service started here gets a copy of the alarm with sound index 0, whatever sound the
        // opened alarm had.
        assertEquals(0, Alarm.fromBytes(sound.getByteArrayExtra("com.meldaria.alarm")).soundIndex);
        Intent session = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), session.getComponent().getClassName());
        assertEquals("com.meldaria.session", session.getAction());
        // The session intent carries only the alarm id as an int, and the same action string is
        // also passed as the Qt start argument.
        assertEquals(8, session.getIntExtra("com.meldaria.alarm", -1));
        assertEquals("com.meldaria.session", session.getStringExtra("applicationArguments"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startScarletLeavesAOneShotAlarmDisarmed() {
        Alarm alarm = alarm(9, 7, 0, 0, 0);
        AlarmReceiver.setAlarm(app, alarm, false, false);
        open(alarm).get().startScarlet();
        // A one-shot alarm armed beforehand must end with no scheduled entry once startScarlet
        // runs.
        assertTrue(armed().isEmpty());
    }

    @Test
    public void aNewIntentReadsTheNewAlarmAndTellsQt() {
        ActivityController<AlarmActivity> controller = open(alarm(10, 7, 0, 1, 0));

        // newIntent goes to the live activity instead of building a new one, so these checks prove
        // onNewIntent replaces both the alarm and its name and tells Qt.
        controller.newIntent(opening(alarm(11, 8, 0, 1, 0), "Again"));

        assertEquals(11, Alarm.fromBytes(controller.get().getAlarm()).id);
        assertEquals("Again", controller.get().getAlarmName());
        assertTrue(qt().contains("alarmChanged()"));
    }
}
