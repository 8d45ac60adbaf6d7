/*
 * Receives alarm-related broadcasts and turns the stored alarm list into AlarmManager entries and
 * notifications. Boot and time-zone broadcasts decode the Base64 blob under "alarms" in the
 * "scarlet" preferences (a 24-byte header, a 4-byte count, then 8-byte little-endian Alarm
 * records) and re-arm each record through setAlarm. Alarm broadcasts hold a static partial wake
 * lock and forward the intent to AlarmService, while reminder broadcasts post a notification and,
 * for one-shot reminders, disable the stored record through unsetAlarm. setAlarm registers one
 * PendingIntent per weekday and keeps a single status notification under id 0, and the wake lock
 * stays held until releaseWakeLock is called.
 */
package com.meldaria;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

// Java component that handles alarm and reminder notification intents
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Static because Android creates a new receiver object for each broadcast; the lock is made
     * once per process and shared with releaseWakeLock. Wake locks count references by default, so
     * each acquire in onReceive is balanced only by its own release.
     */
    private static PowerManager.WakeLock m_wakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Scarlet.tts", "AlarmReceiver onReceive: " + intent);

        String action = intent.getAction();
        if(action.equals("android.media.VOLUME_CHANGED_ACTION")) {
            MainActivity.notifyVolumeChanged();
        } else if(action.equals("android.intent.action.BOOT_COMPLETED") ||
                action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            // Re-schedule our alarms into the system timer
            Log.d("Scarlet.tts", "Device rebooted or time changed; rescheduling alarms...");
            SharedPreferences preferences =
                context.getSharedPreferences("scarlet", Context.MODE_PRIVATE);
            // unsetAlarm rewrites this same blob, so a one-shot reminder it disabled is read back
            // here with enabled false and only has its intents cancelled.
            ByteBuffer data = ByteBuffer.wrap(Base64.decode(preferences.getString("alarms", ""), Base64.DEFAULT));
            // Must be little-endian, the order Alarm.toBytes writes, or every record field would
            // decode from swapped bytes.
            data.order(ByteOrder.LITTLE_ENDIAN);
            rescheduleAlarms(context, data);
        }

        // These checks are separate ifs, but each action string can match only one branch.
        if (action.equals("com.meldaria.alarm")) {
            if(m_wakeLock == null) {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "com.meldaria.AlarmReceiver");
            }
            Log.d("Scarlet.tts", "acquiring AlarmReceiver wake lock");
            // Acquired without a timeout, so the CPU stays awake until releaseWakeLock releases
            // it.
            m_wakeLock.acquire();

            // Copying keeps the action and the extras written by setAlarm (the packed alarm and
            // its display name) while redirecting delivery to AlarmService.
            Intent alarmIntent = new Intent(intent);
            alarmIntent.setClass(context, AlarmService.class);
            context.startService(alarmIntent);
        }

        if (action.equals("com.meldaria.reminder")) {
            // The extra holds the 8 bytes written by Alarm.toBytes in setAlarm.
            Alarm alarm = Alarm.fromBytes(intent.getByteArrayExtra("com.meldaria.alarm"));

            // A zero day mask marks a one-shot reminder; unsetAlarm stores it as disabled and
            // cancels its pending intents, so a reboot does not re-arm it.
            if (alarm.days == 0) {
                // Remove a non-repeating reminder from the list of scheduled alarms
                unsetAlarm(context, alarm);
            }

            MainActivity.handleReminderLaunched(alarm.id);

            SharedPreferences preferences =
                context.getSharedPreferences("scarlet", Context.MODE_PRIVATE);
            // Names are stored per alarm under "alarms/<id>/name"; only a leading "$" marks text
            // to show, which is shown without it, e.g. "$Call home" gives "Call home", and any
            // other name gives empty text.
            String entryName = preferences.getString("alarms/" + alarm.id + "/name", "");
            String text;
            if (entryName.startsWith("$")) {
                text = entryName.substring(1);
            }
            else {
                text = "";
            }

            // Set the alarm stream volume, capped at the stream maximum
            AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // The stored volume is 4 bits (0 to 15); e.g. a volume of 12 on a stream whose maximum
            // is 7 sets 7. The change applies to the whole alarm stream, not only this
            // notification.
            int volume = Math.min(alarm.volume, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM));
            audio.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);

            // Tapping the notification opens MainActivity with the session action; its
            // PendingIntent uses the alarm id as request code, so each reminder gets its own.
            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setAction("com.meldaria.session");
            NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The sound is the raw resource named "audio_" plus the sound index, or "audio_-1"
            // when sound is off, referenced in the URI by its numeric resource id and played on
            // the alarm stream.
            Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle("scarlet reminder")
                .setContentText(text)
                .setSmallIcon(R.drawable.reminder)
                .setSound(Uri.parse("android.resource://" + context.getPackageName() +
                    "/raw/" + context.getResources().getIdentifier(
                        "audio_" + (alarm.soundEnabled ? alarm.soundIndex : -1),
                        "raw",
                        context.getPackageName()
                    )),
                    AudioManager.STREAM_ALARM
                )
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(PendingIntent.getActivity(
                    context, alarm.id, launchIntent, 0));
            Notification n = builder.build();
            // Auto-cancel removes the notification once the user taps it.
            n.flags |= Notification.FLAG_AUTO_CANCEL;

            // Android 5.0 (Lollipop) and up support additional future-proof features.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                n.color = Color.rgb(247,87,87);
                n.visibility = Notification.VISIBILITY_PUBLIC;
                n.category = Notification.CATEGORY_ALARM;
            }

            // Using the alarm id as notification id makes a later firing of the same reminder
            // replace the earlier one instead of stacking.
            nm.notify(alarm.id, n);
        }
    }

    public static void releaseWakeLock()
    {
        Log.d("Scarlet.tts", "releasing AlarmReceiver wake lock: " + m_wakeLock);
        // The isHeld check makes a call with no lock, or with the lock already released, do
        // nothing.
        if(m_wakeLock != null && m_wakeLock.isHeld()) {
            m_wakeLock.release();
        }
    }
    
    // Only data of at least 32 bytes (header, count and one alarm) is parsed
    private static void rescheduleAlarms(Context context, ByteBuffer data) {
        // Any read failure, such as trailing bytes shorter than one 8-byte record, throws out of
        // the loop and is logged below; alarms already passed to setAlarm stay scheduled.
        try {
            if (data.hasRemaining() && data.limit() >= 32) {
                // Skip the 24-byte header
                byte[] metadata = new byte[24];
                data.get(metadata);

                // The count is only logged; the loop below runs until the buffer is empty,
                // whatever the count says.
                int count = data.getInt();
                Log.d("Scarlet.tts", "Scheduling alarms: " + count);
                // Only the alarm that fires next posts the status bar notification
                Alarm next = null;
                while(data.hasRemaining()) {
                    Alarm a = new Alarm(data);
                    // Each record is armed with notify false so the status notification is not
                    // rebuilt per alarm; a disabled record gets triggerAt 0, which only cancels
                    // its seven day intents.
                    setAlarm(context, a, false, false);
                    // Keeps the enabled alarm (not reminder) with the smallest nextTrigger; on a
                    // tie the earlier record wins because the comparison is strict.
                    if (a.enabled && a.isAlarm && (next == null || nextTrigger(a) < nextTrigger(next))) {
                        next = a;
                    }
                }
                if (next != null) {
                    // Arming the chosen alarm a second time repeats the same cancel-and-set of its
                    // intents and, with notify true, posts the status notification for it.
                    setAlarm(context, next, false, true);
                }
                else {
                    // cancel the status bar notification as there are no alarms
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
                }
            }
        }
        catch (Exception ex) {
            Log.e("Scarlet.tts", "Failed to parse alarms from SharedPreferences", ex);
        }
    }
    
    // The time setAlarm arms an enabled alarm for: its time of day, then on to the first selected
    // day of a recurring alarm
    private static long nextTrigger(Alarm alarm) {
        // Starts from now and reuses setTimeOfDay so the result matches the triggerAt setAlarm
        // computes.
        Calendar calendar = new GregorianCalendar();
        setTimeOfDay(calendar, alarm);
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7, and (d + 5) % 7 maps it to Monday=0 through
        // Sunday=6, the bit order of the days mask. E.g. days 0b0000101 (Monday and Wednesday)
        // with the time falling on a Tuesday: bit 1 is clear, so one day is added to reach
        // Wednesday, where bit 2 is set. A positive byte has one of the seven bits set, so the
        // loop adds at most six days.
        while (alarm.days > 0 && (alarm.days & 1 << (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7) == 0) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    // Set the time of day; roll over to tomorrow if it has already passed
    private static void setTimeOfDay(Calendar calendar, Alarm alarm) {
        Calendar now = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, alarm.hours);
        calendar.set(Calendar.MINUTE, alarm.minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Seconds and milliseconds are zeroed first, so an alarm for the current minute counts as
        // passed: at 07:30:15 an alarm for 07:30 becomes 07:30:00 tomorrow. Adding a calendar day
        // keeps the wall-clock time across daylight saving changes.
        if (calendar.before(now)) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Arms or cancels one alarm: computes triggerAt, then for each of the seven weekdays cancels
     * and, if due, re-sets a per-day PendingIntent, and with notify updates the status
     * notification.
     */
    public static void setAlarm(Context context, Alarm alarm, boolean snooze, boolean notify) {

        // Stays 0 for a disabled alarm that is not being snoozed; every later step treats 0 as
        // cancel only.
        long triggerAt = 0;
        if (alarm.enabled || snooze) {
            Calendar calendar = new GregorianCalendar();      // right now
            calendar.setLenient(true);

            if (snooze) {
                // Add the snooze time to the current system time
                calendar.add(Calendar.MINUTE, alarm.snooze);
            }
            else {
                setTimeOfDay(calendar, alarm);
            }

            triggerAt = calendar.getTimeInMillis();
        }

        SharedPreferences preferences =
            context.getSharedPreferences("scarlet", Context.MODE_PRIVATE);
        String entryName = preferences.getString("alarms/" + alarm.id + "/name", "");
        String entryText;
        if (entryName.startsWith("$")) {
            entryText = entryName.substring(1);
        }
        else {
            entryText = "";
        }

        try {
            AlarmManager alarmManager =
                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_FROM_BACKGROUND);
            // The action decides which branch of onReceive handles the broadcast: AlarmService for
            // alarms, the notification path for reminders.
            intent.setAction(alarm.isAlarm ? "com.meldaria.alarm" : "com.meldaria.reminder");
            // The packed record lets onReceive rebuild a reminder with Alarm.fromBytes without
            // reading its fields from preferences.
            intent.putExtra("com.meldaria.alarm", alarm.toBytes());
            intent.putExtra("com.meldaria.alarm.name", entryText);
            Log.i("Scarlet.tts",
                "Setting alarm " + alarm.id +
                " for " + triggerAt +
                " with volume " + alarm.volume +
                " and soundIndex " + alarm.soundIndex);

            // Calendar at the trigger time, used to find its day of the week and each day's
            // trigger time (whole calendar days keep the time of day across daylight saving changes)
            Calendar lookahead = new GregorianCalendar();      // right now
            lookahead.setTime(new Date(triggerAt));
            lookahead.setLenient(true);

            // Calculate sch-specific day of the week (Monday is 0)
            int dayOfWeek = (lookahead.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // Ends up as the earliest scheduled trigger time
            long dayAdjustedTrigger = triggerAt;
            // Loop for a week ahead, from the last day back to the trigger day
            lookahead.add(Calendar.DAY_OF_MONTH, 6);
            // lookahead starts six days after the trigger and steps back one day per pass, so at
            // each bitShift it sits on the date whose weekday is bitShift % 7, and the last date
            // set is the earliest. E.g. a Wednesday (2) trigger with days Monday and Friday covers
            // next Tuesday down to Wednesday; Monday (trigger + 5) and Friday (trigger + 2) are
            // set, leaving dayAdjustedTrigger on Friday.
            for(int bitShift=dayOfWeek+6; bitShift>=dayOfWeek; --bitShift) {
                int mask = 1 << (bitShift % 7);
                // The id fits in the low 28 bits, so the weekday above it gives seven distinct
                // request codes per alarm, e.g. id 5 on Wednesday gives 0x20000005.
                // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent with this
                // intent's.
                PendingIntent sender = PendingIntent.getBroadcast(
                    context,
                    // ((bitShift % 7) << 28) creates day-specific requestCode in upper 4 bits
                    ((bitShift % 7) << 28) | alarm.id,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Remove any pending intent for this day
                alarmManager.cancel(sender);

                // With triggerAt 0 all seven day intents are cancelled and nothing is set, leaving
                // dayAdjustedTrigger at 0.
                if (triggerAt > 0) {
                    // Recurring alarms use their own days; one-shot alarms and
                    // snoozes fire only on the trigger day
                    int activeDays = (alarm.days > 0 && !snooze) ? alarm.days : (1 << dayOfWeek);
                    // For a one-shot alarm or snooze the only mask is the trigger day, which
                    // matches only on the last pass, when lookahead equals triggerAt.
                    if ((activeDays & mask) == mask) {
                        dayAdjustedTrigger = lookahead.getTimeInMillis();
                        Log.i("com.meldaria.alarm", "Setting an alarm for " + new Date(dayAdjustedTrigger));
                        // Alarms go through setAlarmClock, which the system treats as a
                        // user-visible alarm clock, with the same broadcast as its show intent;
                        // reminders use setExact, and before KitKat plain set fired at the exact
                        // time.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && alarm.isAlarm) {
                            AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(dayAdjustedTrigger, sender);
                            alarmManager.setAlarmClock(clockInfo, sender);
                        }
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, dayAdjustedTrigger, sender);
                        }
                        else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, dayAdjustedTrigger, sender);
                        }
                    }

                    // Stepping back one day keeps lookahead on the date for the next, lower
                    // bitShift.
                    lookahead.add(Calendar.DAY_OF_MONTH, -1);
                }
            }

            // Log the next system alarm clock
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // getNextAlarmClock reports the next alarm clock across the system, not only this
                // app's.
                AlarmManager.AlarmClockInfo clockInfo = alarmManager.getNextAlarmClock();
                if (clockInfo != null) {
                    Date displayTime = new Date(clockInfo.getTriggerTime());
                    Log.i("com.meldaria.alarm", "The next alarm will fire: " + displayTime);
                }
            }

            // Only alarms set or cancel the status bar notification; reminders leave it as it is
            if (notify && alarm.isAlarm) {
                NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // True only when triggerAt was 0, since any armed day replaces the positive
                // initial triggerAt with another positive time.
                if (dayAdjustedTrigger <= 0) {
                    nm.cancel(0);   // cancel the status bar notification as there are no alarms

                }
                else {
                    Date display = new Date(dayAdjustedTrigger);
                    // Both formats use the default locale, giving text such as "Friday at 7:30AM".
                    DateFormat dayFormat = new SimpleDateFormat("EEEE 'at' h:mma");
                    DateFormat timeFormat = new SimpleDateFormat("h:mma");
                    Intent scheduleIntent = new Intent(context, MainActivity.class);
                    scheduleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    scheduleIntent.setAction("com.meldaria.schedule");
                    scheduleIntent.putExtra("com.meldaria.alarm", alarm.id);
                    scheduleIntent.putExtra("applicationArguments", "com.meldaria.schedule " + Integer.toString(alarm.id));
                    String dayText;
                    if (snooze) {
                        dayText = "You snoozed Scarlet until " + timeFormat.format(display);
                    }
                    else {
                        dayText = "You set Scarlet for " + dayFormat.format(display);
                    }
                    PendingIntent pin = PendingIntent.getActivity(
                        context, alarm.id, scheduleIntent, 0);
                    // Ongoing, so the user cannot swipe it away; it is replaced under id 0 by the
                    // next alarm set or removed by cancel(0).
                    Notification.Builder builder = new Notification.Builder(context)
                        .setOngoing(true)
                        .setContentTitle("Scarlet Alarm")
                        .setContentText(dayText)
                        .setWhen(dayAdjustedTrigger)
                        .setSmallIcon(R.drawable.alarm)
                        .setContentIntent(pin);
                    Notification n = builder.build();

                    // Android 5.0 (Lollipop) and up support additional future-proof features.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        n.priority = Notification.PRIORITY_MIN;
                        n.color = Color.rgb(247, 87, 87);
                        n.visibility = Notification.VISIBILITY_PUBLIC;
                        n.category = Notification.CATEGORY_ALARM;
                    }

                    // Id 0 is the single status slot shared with the cancel(0) calls in
                    // rescheduleAlarms and above.
                    nm.notify(0, n);
                }
            }
        }
        catch (Exception ex) {
            Log.e("Scarlet.tts", "Failure in AlarmReceiver", ex);
        }
    }

    /**
     * Finds the stored record whose id matches, disables it, cancels its intents through setAlarm
     * and writes the updated blob back; only the id of the passed alarm is used.
     */
    @SuppressLint("CommitPrefEdits")
    public static void unsetAlarm(Context context, Alarm alarm) {
        boolean found = false;
        try {
            SharedPreferences preferences =
                context.getSharedPreferences("scarlet", Context.MODE_PRIVATE);

            ByteBuffer data = ByteBuffer.wrap(Base64.decode(preferences.getString("alarms", ""), Base64.DEFAULT));
            data.order(ByteOrder.LITTLE_ENDIAN);

            // Data shorter than the 28-byte header and count throws on read and is logged by the
            // catch below.
            if (data.hasRemaining()) {
                // Skip the 24-byte header
                byte[] metadata = new byte[24];
                data.get(metadata);
                int count = data.getInt();
                Log.d("Scarlet.tts", "Searching from " + count + " alarms");

                // If the blob holds fewer bytes than count records need, nothing is changed; extra
                // bytes are allowed and scanned too.
                if (data.remaining() < count * 8) {
                    Log.w("Scarlet.tts",
                        "Not attempting to unset alarm; data is not the expected length (expected: " +
                        count + ", received: " + data.remaining() + ")");
                }
                else {
                    // Stops at the first matching id; later records with the same id stay as they
                    // are.
                    while(data.hasRemaining() && !found) {
                        // Mark the start of this alarm so it can be
                        // overwritten in place if it matches
                        data.mark();

                        Alarm current = new Alarm(data);
                        // Disabling before setAlarm gives triggerAt 0, so all seven day intents
                        // are cancelled, and with notify true an alarm-type record also clears
                        // status notification 0. The mark and reset pair then overwrites exactly
                        // the 8 bytes just read.
                        if(current.id == alarm.id) {
                            // Ensure that there's no accidental rescheduling
                            current.enabled = false;
                            // Ensure that any pending intents are cleared up so
                            // that data integrity is maintained
                            setAlarm(context, current, false, true);

                            // Return to the start of this alarm
                            data.reset();

                            // Overwrite the stored alarm with the disabled one
                            data.put(current.toBytes());
                            found = true;
                        }
                    }

                    if (!found) {
                        Log.w("Scarlet.tts", "Failed to unset alarm " + alarm.id);
                    }
                    else {
                        // Only persist to disk if a change was necessary
                        SharedPreferences.Editor editor = preferences.edit();
                        // data.array() is the whole decoded array, header and count included, so
                        // the entire blob is re-encoded with only the one record changed.
                        editor.putString("alarms",
                            Base64.encodeToString(data.array(), Base64.DEFAULT));
                        // commit writes synchronously before returning, unlike apply.
                        editor.commit();
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.e("com.meldaria.alarm", "Failed to parse alarms from SharedPreferences", ex);
        }
    }
}
