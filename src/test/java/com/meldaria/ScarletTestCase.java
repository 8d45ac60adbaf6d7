/*
 * Base class for the Robolectric tests: before each test it clears static fields of the app
 * classes and of LocalBroadcastManager by reflection, and fixes the media player shadow's answers.
 * The helpers then let a test arrange and check state. One helper writes an alarm list into the
 * "scarlet" preferences. It is Base64 text of little-endian bytes: a 24-byte header left zero, an
 * int count, then 8 bytes per alarm. Another helper decodes that list, and others give the
 * scheduled alarms and the messages logged under the "Qt" tag.
 */
package com.meldaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

// One Robolectric configuration for every test, so the Qt stand-in binds to one sandbox.
@RunWith(RobolectricTestRunner.class)
public abstract class ScarletTestCase {

    protected Application app;

    /**
     * Nulls the app's cached instance, location, wake lock and context fields so none of them
     * carry over from an earlier test.
     */
    @Before
    public void resetStaticState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (String name : new String[] {"m_instance", "m_location", "m_locationManager"}) {
            setStatic(MainActivity.class, name, null);
        }
        setStatic(AlarmReceiver.class, "m_wakeLock", null);
        setStatic(AlarmActivity.class, "self", null);
        setStatic(PushListenerService.class, "mContext", null);
        // LocalBroadcastManager keeps its singleton in mInstance, bound to the context it was
        // first built with. Clearing it makes the next getInstance build one on this test's
        // application.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // Host facts: media info for every source, and a source named by its offset in the apk
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Turns each file-descriptor source into the key "offset " plus its offset, so sounds at
        // different offsets in the apk stay distinct.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
    }

    /**
     * A renamed field makes getDeclaredField throw here, which fails every test in the before
     * step.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected List<ScheduledAlarm> armed() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    // What reached the Qt side
    protected static List<String> qt() {
        // Keeps the log order, so tests can compare the exact sequence of calls.
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Qt")) {
            calls.add(item.msg);
        }
        return calls;
    }

    // Stores the alarm list as the Qt side writes it: header, count, alarms
    protected void store(int count, Alarm... alarms) {
        // Two alarms give 28 + 16 = 44 bytes. The count is written apart from the alarms, so a
        // test can store a count that does not match them.
        ByteBuffer data = ByteBuffer.allocate(28 + 8 * alarms.length).order(ByteOrder.LITTLE_ENDIAN);
        data.position(24);
        data.putInt(count);
        for (Alarm alarm : alarms) {
            data.put(alarm.toBytes());
        }
        storeRaw(data.array());
    }

    protected void storeRaw(byte[] data) {
        app.getSharedPreferences("scarlet", Context.MODE_PRIVATE).edit()
            .putString("alarms", Base64.encodeToString(data, Base64.DEFAULT)).commit();
    }

    protected String storedText() {
        return app.getSharedPreferences("scarlet", Context.MODE_PRIVATE).getString("alarms", "");
    }

    protected List<Alarm> stored() {
        // Skips the header and count and reads whole 8-byte records only. Trailing bytes fewer
        // than 8 are dropped, and the stored count is not checked.
        ByteBuffer data = ByteBuffer.wrap(Base64.decode(storedText(), Base64.DEFAULT));
        data.order(ByteOrder.LITTLE_ENDIAN).position(28);
        List<Alarm> alarms = new ArrayList<>();
        while (data.remaining() >= 8) {
            byte[] alarm = new byte[8];
            data.get(alarm);
            alarms.add(Alarm.fromBytes(alarm));
        }
        return alarms;
    }

    protected void name(int id, String name) {
        // The key is built from the id, so id 3 gives "alarms/3/name".
        app.getSharedPreferences("scarlet", Context.MODE_PRIVATE).edit()
            .putString("alarms/" + id + "/name", name).commit();
    }

    // id, time, days (Monday is bit 0), snooze minutes; enabled, an alarm, volume 12, sound 1
    protected static Alarm alarm(int id, int hours, int minutes, int days, int snooze) {
        // The argument after snooze is true only when snooze is above zero, so snooze 0 gives
        // false.
        return new Alarm(id, (byte) 12, (byte) 1, true, (byte) hours, (byte) minutes,
            (byte) days, (byte) snooze, snooze > 0, true, true);
    }
}
