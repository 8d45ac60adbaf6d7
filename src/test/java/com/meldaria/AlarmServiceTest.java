/*
 * Checks AlarmService both as the target of a fired alarm and as a sound preview started from
 * MainActivity. Each test runs the service with the intent Robolectric recorded as started, then
 * inspects its private MediaPlayer through reflection, the audio focus request, the next started
 * activity and the wake lock. The fired case also advances the looper to watch the volume ramp.
 */
package com.meldaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class AlarmServiceTest extends ScarletTestCase {

    /**
     * Creates the service and starts it with the given intent, passing no flags and start id 1.
     */
    private AlarmService run(Intent intent) {
        return Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Reads the private m_mediaPlayer field and checks the player is started, looping and on the
     * alarm stream; the expected data source is derived from the raw resource's start offset,
     * which is how the shadow player records a resource source.
     */
    private void assertLoops(AlarmService service, int sound) throws Exception {
        Field field = AlarmService.class.getDeclaredField("m_mediaPlayer");
        field.setAccessible(true);
        MediaPlayer playing = (MediaPlayer) field.get(service);
        ShadowMediaPlayer player = shadowOf(playing);
        long offset = app.getResources().openRawResourceFd(sound).getStartOffset();
        assertEquals(DataSource.toDataSource("offset " + offset), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(playing.isLooping());
        assertEquals(AudioManager.STREAM_ALARM, player.getTheAudioStreamType());
    }

    @Test
    public void aFiredAlarmWakesPlaysRampsAndOpensTheAlarmScreen() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(7);
        // Starting at 0 means the later check at 7 can only pass if the service raises the volume
        // itself.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        name(2, "$Get up");
        Alarm alarm = alarm(2, 6, 30, 0x7F, 0);   // volume 12, sound 1
        AlarmReceiver.setAlarm(app, alarm, false, false);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Firing the scheduled entry makes the receiver hold a wake lock and start AlarmService;
        // the service does not run until run() below.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();

        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());

        // Running the service must play the chosen sound, take alarm-stream focus, open the alarm
        // screen with the same alarm bytes and name, and release the wake lock.
        AlarmService service = run(started);
        assertLoops(service, R.raw.audio_1);
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(audio).getLastAudioFocusRequest().streamType);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertArrayEquals(alarm.toBytes(), screen.getByteArrayExtra("com.meldaria.alarm"));
        assertEquals("Get up", screen.getStringExtra("com.meldaria.alarm.name"));
        assertFalse(wakeLock.isHeld());

        // Advancing five seconds lets the ramp's delayed steps run until the stream reaches its
        // maximum of 7.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void aSoundPreviewPlaysWithoutAScreenAndStops() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Previewing sound 1 starts the service with an alarm of id 0, and the player must still
        // be fed from audio_1.
        main.startAlarm(1);
        shadowOf(app).getNextStoppedService();   // the preview stops any earlier one first
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(0, Alarm.fromBytes(started.getByteArrayExtra("com.meldaria.alarm")).id);

        AlarmService service = run(started);
        assertLoops(service, R.raw.audio_1);
        // A preview opens no alarm screen and requests no audio focus.
        assertNull(shadowOf(app).getNextStartedActivity());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertNull(shadowOf(audio).getLastAudioFocusRequest());

        main.stopAlarm();
        assertEquals(AlarmService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
