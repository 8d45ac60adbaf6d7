package com.meldaria;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

// Entry point for Java side of Scarlet alarm and reminder.
public class AlarmActivity extends QtActivity {

    private static AlarmActivity self = null;
    
    private Alarm alarm = null;
    private String alarmName = null;

    private static native void alarmChanged();

    public AlarmActivity() {
        self = this;
    }

    private void initializeAlarm() {
        byte[] alarmBytes = getIntent().getByteArrayExtra("com.meldaria.alarm");
        alarm = Alarm.fromBytes(alarmBytes);
        Log.i("com.meldaria.alarm", "Initialized " + alarm);

        if (alarm.id > 0 && alarm.days == 0) {
            // Remove the alarm from the list of scheduled alarms immediately
            Log.i("com.meldaria.alarm", "Unsetting a non-repeating alarm: " + alarm.id);
            alarm.enabled = false;
            AlarmReceiver.unsetAlarm(getApplicationContext(), alarm);
        }
        
        alarmName = getIntent().getStringExtra("com.meldaria.alarm.name");
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        initializeAlarm();
        alarmChanged();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeAlarm();

        // The hardware volume keys adjust the alarm stream
        setVolumeControlStream(AudioManager.STREAM_ALARM);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.addFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ensure that the alarm Activity is actually destroyed when
        // it finishes in order to free up the memory from the
        // separate (slave) Qt application.
        QtApplication.m_delegateObject = null;
        if (self == this) {
            self = null;
        }
    }

    // Stops the audible alarm/reminder from playing
    public void stop() {
        stopService(new Intent(getApplicationContext(), AlarmService.class));
    }

    // Snoozes the alarm under the current configuration
    public void snooze() {
        stop();
        Log.i("com.meldaria.alarm",
            "Snoozing alarm id " + alarm.id + " for " + alarm.snooze + " minutes");
        AlarmReceiver.setAlarm(getApplicationContext(), alarm, true, true);
    }

    // Start Scarlet session after an alarm
    public void startScarlet() {
        // Disable the alarm, cancelling its pending occurrences
        alarm.enabled = false;
        AlarmReceiver.setAlarm(getApplicationContext(), alarm, false, true);

        // For repeating alarms, schedule the next occurrence of the
        // alarm immediately; this ensures that there will be a next
        // alarm scheduled, even if the user kills the application.
        if (alarm.id > 0 && alarm.days != 0) {
            alarm.enabled = true;
            AlarmReceiver.setAlarm(getApplicationContext(), alarm, false, true);
        }
        
        // Send the intent to start the audible alarm
        Intent alarmIntent = new Intent(getApplicationContext(), AlarmService.class);
        alarmIntent.setAction("com.meldaria.alarm");
        // A blank alarm with a soundIndex of 0 is passed to the audio service
        Alarm loopAlarm = new Alarm();
        loopAlarm.soundIndex = 0;
        alarmIntent.putExtra("com.meldaria.alarm", loopAlarm.toBytes());
        startService(alarmIntent);

        // Send the intent to open a Scarlet session
        final Intent scarletIntent = new Intent(getApplicationContext(), MainActivity.class);
        scarletIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_NO_ANIMATION |
            Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        scarletIntent.setAction("com.meldaria.session");
        scarletIntent.putExtra("com.meldaria.alarm", alarm.id);
        scarletIntent.putExtra("applicationArguments", "com.meldaria.session");
        startActivity(scarletIntent);

        // Close the alarm/reminder activity
        finish();
    }

    // JNI-exported function which returns the alarm as an encoded Alarm
    public byte[] getAlarm() {
        return alarm.toBytes();
    }
    
    // JNI-exported function that returns the name of the event
    public String getAlarmName() {
        return alarmName;
    }

    // JNI-exported function that moves the alarm activity's task to the background
    public static void sendToBackground() {
        if(self != null)
        {
            self.moveTaskToBack(true);
        }
    }
}
