package com.meldaria;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Alarm {
    /* Implements an alarm, as loaded from the alarm vector datatype
     *
     * The general layout is as follows:
     *    bit offset   bit width     field
     *    0            28            id
     *    28           4             volume
     *    32           7             days of the week
     *    39           1             snooze enabled
     *    40           5             snooze length (minutes)
     *    45           5             sound index
     *    50           1             sound enabled
     *    51           5             hour
     *    56           6             minute
     *    62           1             enabled
     *    63           1             alarm (true); reminder (false)
     */
    public int id                   = 0;        // id of the alarm
    public byte volume              = 0;        // alarm volume

    public byte soundIndex          = 1;        // audio file index
    public boolean soundEnabled     = false;

    public byte hours               = 0;        // hour to trigger the alarm
    public byte minutes             = 0;        // minute to trigger the alarm
    public byte days                = 0;        // week day(s) for recurring alarms

    // NOTE: Snooze length has a maximum of 31 minutes
    public byte snooze              = 0;        // snooze length in minutes
    public boolean snoozeEnabled    = false;

    public boolean enabled          = false;    // scheduled after boot?
    public boolean isAlarm          = false;    // alarm (true); reminder (false)

    // Create an empty Alarm
    public Alarm()
    {
    }

    // Create a fully-specified Alarm
    public Alarm(
        int id,
        byte volume,
        byte soundIndex,
        boolean soundEnabled,
        byte hours,
        byte minutes,
        byte days,
        byte snooze,
        boolean snoozeEnabled,
        boolean enabled,
        boolean isAlarm)
    {
        this.id = id;
        this.volume = volume;
        this.soundIndex = soundIndex;
        this.soundEnabled = soundEnabled;
        this.hours = hours;
        this.minutes = minutes;
        this.days = days;
        this.snooze = snooze;
        this.snoozeEnabled = snoozeEnabled;
        this.enabled = enabled;
        this.isAlarm = isAlarm;
    }

    // Create an Alarm by reading an 8-byte section from an input bytebuffer
    public Alarm(ByteBuffer data) throws Exception
    {
        if (data.remaining() < 8) {
            throw new Exception(
                "There is not enough data available in the ByteBuffer " +
                "for it to contain an alarm.");
        }

        int field = data.getInt();
        id = field & 0x0FFFFFFF;
        volume = (byte)((field & 0xF0000000) >> 28 & 0x0F);
        Log.d("Scarlet.tts", "Read alarm with id of " + id);
        Log.d("Scarlet.tts", "    volume is " + volume);

        field = data.getInt();
        snoozeEnabled = (field & 0x00000080) != 0;
        days = (byte)(field & 0x0000007F);
        Log.d("Scarlet.tts", "    days is " + days);
        Log.d("Scarlet.tts", "    snoozeEnabled is " + snoozeEnabled);
        snooze = (byte)((field & 0x00001F00) >> 8 & 0x1F);
        Log.d("Scarlet.tts", "    snooze is " + snooze);
        soundIndex = (byte)((field & 0x0003E000) >> 13  & 0x3F);
        Log.d("Scarlet.tts", "    soundIndex is " + soundIndex);
        soundEnabled = (field & 0x00040000) != 0;
        Log.d("Scarlet.tts", "    soundEnabled is " + soundEnabled);
        hours = (byte)((field & 0x00F80000) >> 19 & 0x1F);
        Log.d("Scarlet.tts", "    hours is " + hours);
        minutes = (byte)((field & 0x3F000000) >> 24 & 0x3F);
        Log.d("Scarlet.tts", "    minutes is " + minutes);
        enabled = (field & 0x40000000) != 0;
        isAlarm = (field & 0x80000000) != 0;
        Log.d("Scarlet.tts", "    enabled is " + enabled);
        Log.d("Scarlet.tts", "    isAlarm is " + isAlarm);
    }

    // Convenience function to return an Alarm from an 8-byte array
    public static Alarm fromBytes(byte[] data)
    {
        Alarm alarm = null;

        try {
            ByteBuffer message = ByteBuffer.wrap(data);
            message.order(ByteOrder.LITTLE_ENDIAN);
            alarm = new Alarm(message);
        }
        catch (Exception ex) {
            Log.e("Scarlet.tts", "Error creating Alarm", ex);
        }

        return alarm;
    }

    // Convert the Alarm into a 8 byte array for storage in the alarms vector
    public byte[] toBytes()
    {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Field 1
        buffer.putInt(id | volume << 28);

        // Field 2
        buffer.putInt(
            (snooze << 8 | days) |
            (snoozeEnabled ? 0x80 : 0) |
            soundIndex << 13 |
            (soundEnabled ? 0x40000 : 0) |
            hours << 19 |
            minutes << 24 |
            (enabled ? 0x40000000 : 0) |
            (isAlarm ? Integer.MIN_VALUE : 0));

        return buffer.array();
    }

    @Override
    public String toString()
    {
        return "Alarm { " +
            "id: " + id + ", " +
            "volume: " + volume + ", " +
            "soundIndex: " + soundIndex + ", " +
            "soundEnabled: " + soundEnabled + ", " +
            "hours: " + hours + ", " +
            "minutes: " + minutes + ", " +
            "days: " + days + ", " +
            "snooze: " + snooze + ", " +
            "snoozeEnabled: " + snoozeEnabled + ", " +
            "enabled: " + enabled + ", " +
            "isAlarm: " + isAlarm + " }";
    }
}
