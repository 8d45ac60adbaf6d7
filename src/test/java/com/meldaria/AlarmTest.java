/*
 * Round-trips Alarm through its eight-byte form and checks that shorter input decodes to nothing.
 */
package com.meldaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AlarmTest extends ScarletTestCase {

    @Test
    public void bytesKeepAllElevenFieldsInTheLittleEndianLayout() {
        // The two alarms give each boolean opposite values, so a field dropped or swapped in the
        // round trip shows up as a toString mismatch.
        Alarm full = new Alarm(0x0ABCDEF, (byte) 9, (byte) 21, true, (byte) 23, (byte) 59,
            (byte) 0x55, (byte) 31, false, true, false);
        assertEquals(full.toString(), Alarm.fromBytes(full.toBytes()).toString());

        Alarm other = new Alarm(5, (byte) 3, (byte) 0, false, (byte) 7, (byte) 30,
            (byte) 1, (byte) 0, true, false, true);
        assertEquals(other.toString(), Alarm.fromBytes(other.toBytes()).toString());
        // id 5, volume 3 | days 1, snooze on, 07:30, an alarm
        assertArrayEquals(new byte[] {5, 0, 0, 0x30, (byte) 0x81, 0, 0x38, (byte) 0x9E}, other.toBytes());
    }

    @Test
    public void fewerThanEightBytesGiveNoAlarm() {
        // Seven bytes, one short of the eight the layout needs, must give null instead of
        // throwing.
        assertNull(Alarm.fromBytes(new byte[7]));
    }
}
