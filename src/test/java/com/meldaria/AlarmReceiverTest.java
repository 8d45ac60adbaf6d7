/*
 * Exercises AlarmReceiver against Robolectric's shadow AlarmManager and NotificationManager.
 * setAlarm arms one entry per selected weekday, or a single one for a one-shot or a snooze, and
 * posts or cancels the ongoing notification with id 0; unsetAlarm disables the stored copy and
 * disarms it. Broadcasts for boot, time zone change, a fired alarm and a volume change are checked
 * for rearming, notifying and reaching Qt. Trigger times are read back in the default time zone,
 * so a test that changes the zone must restore it.
 */
package com.meldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class AlarmReceiverTest extends ScarletTestCase {

    private AlarmManager alarmManager;
    private NotificationManager notifications;

    /**
     * Fetched before each test because Robolectric gives every test a fresh application and fresh
     * system services.
     */
    @Before
    public void services() {
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reads a trigger time in the current default zone, so hour and weekday come out as the device
     * would show them.
     */
    private static Calendar at(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    @Test
    public void setAlarmArmsEachSelectedWeekdayAndPostsTheOngoingNotification() {
        long now = System.currentTimeMillis();
        AlarmReceiver.setAlarm(app, alarm(3, 6, 45, 1 | 4, 0), false, true);   // Monday, Wednesday

        Set<Integer> days = new HashSet<>();
        long earliest = Long.MAX_VALUE;
        for (ScheduledAlarm scheduled : armed()) {
            Calendar trigger = at(scheduled.triggerAtTime);
            assertEquals(6, trigger.get(Calendar.HOUR_OF_DAY));
            assertEquals(45, trigger.get(Calendar.MINUTE));
            // Each trigger must lie within the next seven days; for mask 1 | 4 that is one 6:45
            // entry on the coming Monday and one on the coming Wednesday.
            assertTrue(scheduled.triggerAtTime > now && scheduled.triggerAtTime <= now + 7 * 86400000L);
            days.add(trigger.get(Calendar.DAY_OF_WEEK));
            earliest = Math.min(earliest, scheduled.triggerAtTime);
        }
        assertEquals(Set.of(Calendar.MONDAY, Calendar.WEDNESDAY), days);
        assertEquals(2, armed().size());

        // Notification 0 is the ongoing notice; its text names the earliest of the armed triggers
        // in the form "Monday at 6:45AM".
        Notification shown = shadowOf(notifications).getNotification(0);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("You set Scarlet for " + new SimpleDateFormat("EEEE 'at' h:mma").format(new Date(earliest)),
            shadowOf(shown).getContentText());
        // Tapping the notice opens MainActivity with the schedule action and the alarm's id.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.meldaria.schedule", tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(3, tap.getIntExtra("com.meldaria.alarm", -1));
    }

    @Test
    public void aOneShotTimeAlreadyPastRollsToTomorrowOnly() {
        // A time one minute in the past forces the rollover: with days mask 0 the only entry must
        // be the same hour and minute tomorrow, on a whole minute.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.MINUTE, -1);
        AlarmReceiver.setAlarm(app,
            alarm(4, expected.get(Calendar.HOUR_OF_DAY), expected.get(Calendar.MINUTE), 0, 0), false, false);

        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        expected.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(1, armed().size());
        assertEquals(expected.getTimeInMillis(), armed().get(0).triggerAtTime);
    }

    @Test
    public void eachDayKeepsTheTimeOfDayAcrossADaylightSavingChange() {
        // Saved so the finally block can put it back; later tests read trigger hours in the real
        // zone.
        TimeZone zone = TimeZone.getDefault();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 3);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 3);
        try {
            // A zero-offset zone whose daylight period runs from three days ahead to three months
            // ahead (day-of-week 0 means an exact day of month), so some of the seven daily noon
            // triggers fall after the switch and each must still read 12 o'clock.
            TimeZone.setDefault(new SimpleTimeZone(0, "Shifting", start.get(Calendar.MONTH),
                start.get(Calendar.DAY_OF_MONTH), 0, 0, end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 0, 0));
            AlarmReceiver.setAlarm(app, alarm(7, 12, 0, 0x7F, 0), false, false);

            assertEquals(7, armed().size());
            for (ScheduledAlarm scheduled : armed()) {
                assertEquals(12, at(scheduled.triggerAtTime).get(Calendar.HOUR_OF_DAY));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aSnoozeFiresOnceSnoozeMinutesAhead() {
        long now = System.currentTimeMillis();
        // With the snooze flag set, an all-week alarm still gives one entry 9 minutes out, and the
        // notice says when the snooze ends in h:mma form.
        AlarmReceiver.setAlarm(app, alarm(5, 6, 0, 0x7F, 9), true, true);

        assertEquals(1, armed().size());
        assertEquals(now + 9 * 60000, armed().get(0).triggerAtTime, 5000);
        assertEquals("You snoozed Scarlet until " + new SimpleDateFormat("h:mma").format(
            new Date(armed().get(0).triggerAtTime)),
            shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
    }

    @Test
    public void aDisabledAlarmDisarmsAllDaysAndCancelsTheNotification() {
        Alarm alarm = alarm(6, 6, 0, 0x7F, 0);
        AlarmReceiver.setAlarm(app, alarm, false, true);
        assertEquals(7, armed().size());

        // Clearing enabled on the same object and calling setAlarm again must remove all seven
        // entries and notification 0.
        alarm.enabled = false;
        AlarmReceiver.setAlarm(app, alarm, false, true);
        assertTrue(armed().isEmpty());
        assertNull(shadowOf(notifications).getNotification(0));
    }

    @Test
    public void unsetAlarmDisablesTheStoredCopyInPlaceAndDisarmsIt() {
        Alarm keep = alarm(1, 7, 0, 1, 0);
        Alarm gone = alarm(2, 8, 0, 0, 0);
        store(2, keep, gone);
        // The second alarm is armed so unsetAlarm has something to cancel.
        AlarmReceiver.setAlarm(app, gone, false, false);

        AlarmReceiver.unsetAlarm(app, gone);

        // Applied to the local copy so its toString equals what the second stored entry should now
        // read; the first entry must be unchanged.
        gone.enabled = false;
        assertEquals(keep.toString(), stored().get(0).toString());
        assertEquals(gone.toString(), stored().get(1).toString());
        assertTrue(armed().isEmpty());
    }

    @Test
    public void unsetAlarmChangesNothingForAnUnknownIdOrShortData() {
        // An id that is not stored must leave the stored text exactly as it was.
        store(1, alarm(1, 7, 0, 1, 0));
        String before = storedText();
        AlarmReceiver.unsetAlarm(app, alarm(9, 7, 0, 1, 0));
        assertEquals(before, storedText());

        store(3, alarm(1, 7, 0, 1, 0), alarm(2, 8, 0, 1, 0));   // count larger than the data
        before = storedText();
        AlarmReceiver.unsetAlarm(app, alarm(1, 7, 0, 1, 0));
        assertEquals(before, storedText());

        storeRaw(new byte[12]);
        AlarmReceiver.unsetAlarm(app, alarm(1, 7, 0, 1, 0));
        assertTrue(armed().isEmpty());
    }

    @Test
    public void rebootAndTimeZoneChangeRearmEveryStoredAlarmAndNotifyTheNextOne() {
        // One and two hours ahead keep both one-shots in the future; the count of 4 is two entries
        // for the Monday and Tuesday alarm plus one per one-shot, and the disabled all-week alarm
        // adds none.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.HOUR_OF_DAY, 1);
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 2);
        Alarm disabled = alarm(4, 9, 0, 0x7F, 0);
        disabled.enabled = false;
        store(4, alarm(1, 7, 0, 1 | 2, 0), alarm(2, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), 0, 0),
            alarm(3, later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE), 0, 0), disabled);

        // Every armed PendingIntent is cancelled first, so the count of 4 comes from this
        // broadcast alone.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIMEZONE_CHANGED}) {
            for (ScheduledAlarm scheduled : armed()) {
                alarmManager.cancel(scheduled.operation);
            }
            app.sendBroadcast(new Intent(action));
            // Delivers the broadcast to the receiver on the main looper before the checks.
            ShadowLooper.idleMainLooper();
            assertEquals(action, 4, armed().size());
            // The ongoing notice's when must equal the soonest scheduled trigger among the four.
            assertEquals(action, shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime,
                shadowOf(notifications).getNotification(0).when);
        }
    }

    @Test
    public void rebootWithShortDataArmsNothing() {
        storeRaw(new byte[30]);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTrue(armed().isEmpty());
    }

    @Test
    public void aFiredReminderIsUnsetReachesQtSetsTheVolumeAndNotifiesLeavingTheAlarmNotification() {
        // A MainActivity is set up first so there is a Qt side to receive reminderLaunched.
        Robolectric.buildActivity(MainActivity.class).setup();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The check below expects the alarm stream at 7, the maximum set here.
        shadowOf(audio).setStreamMaxVolume(7);
        Alarm reminder = alarm(4, 10, 0, 0, 0);
        // With isAlarm false the alarm is a reminder, posted under its own id 4 with its name
        // minus the leading "$".
        reminder.isAlarm = false;
        store(1, reminder);
        name(4, "$Take the pills");
        AlarmReceiver.setAlarm(app, reminder, false, false);
        // The reminder's entry is captured before an all-week alarm is set with notify on, so
        // notification 0 belongs to alarm 8 afterwards and firing the reminder must leave it
        // there.
        ScheduledAlarm fires = armed().get(0);
        AlarmReceiver.setAlarm(app, alarm(8, 6, 0, 0x7F, 0), false, true);

        shadowOf(alarmManager).fireAlarm(fires);
        ShadowLooper.idleMainLooper();

        assertFalse(stored().get(0).enabled);
        assertEquals(8, shadowOf(shadowOf(notifications).getNotification(0).contentIntent)
            .getSavedIntent().getIntExtra("com.meldaria.alarm", -1));
        assertTrue(qt().contains("reminderLaunched(4)"));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        Notification shown = shadowOf(notifications).getNotification(4);
        assertEquals("Take the pills", shadowOf(shown).getContentText());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.meldaria.session", tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void aVolumeChangeReachesQt() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Sent with a MainActivity present; the volume change must be forwarded to Qt once the
        // looper runs.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        ShadowLooper.idleMainLooper();
        assertTrue(qt().contains("volumeChanged()"));
    }
}
