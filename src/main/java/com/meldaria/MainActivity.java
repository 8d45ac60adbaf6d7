/*
 * Connects a Qt app's Android activity to its native code. Android events go to the static native
 * callbacks at the end: location fixes, audio focus changes, push notifications, alarm and
 * reminder intents and analytics broadcasts. Qt in turn calls the instance methods for volume,
 * audio focus, notification cancelling and the preview alarm service. onCreate stores the instance
 * in a static field that the static helpers check before calling native code, registers the
 * analytics receiver, starts push registration off the main thread and picks a location provider.
 * onResume starts location updates and acts on the current intent's action, and onPause and
 * onDestroy undo that setup.
 */
package com.meldaria;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.push.PushManager;

import org.qtproject.qt5.android.QtLayout;

public class MainActivity extends QtActivity
{
    /*******************************************************************************************************************
     * Audio focus states passed to audioFocusChanged.
    */
    public static final int AUDIOFOCUS_GAIN = 1;
    /**
     * Permanent loss; the caller should stop playback rather than pause.
     */
    public static final int AUDIOFOCUS_LOSS = 2;
    /**
     * Covers both transient losses, including the one where ducking is allowed.
     */
    public static final int AUDIOFOCUS_LOSS_TEMP = 3;

    /* ****************************************************************************************************************/

    private static final int LOCATION_MIN_TIME = 1000 * 60 * 5; // 5 mins
    /**
     * Used twice: as the minimum distance in the location update request, and as the threshold
     * updateLocation applies before reporting a fix.
     */
    private static final int LOCATION_MIN_DIST = 100;  // 100 meters

    /**
     * The last fix passed to updateLocation, reported or not; updateLocation measures the next fix
     * against it.
     */
    private static Location m_location;
    /**
     * Static so the static listener and helpers can reach it. It stays null when the location
     * service is unavailable, and each user checks for that.
     */
    private static LocationManager m_locationManager;
    private static final LocationListener m_locationListener = new LocationListener() {

        @Override public void onLocationChanged(Location location) {
            // Guards the native call for the case where no location manager was obtained.
            if (m_locationManager != null) {
                Log.i("Scarlet.tts", "location changed: " +
                        location.getLongitude() + ", " + location.getLatitude());
                updateLocation(location);
            }
        }

        @Override public void onProviderDisabled(String s) { Log.i("Scarlet.tts", "provider disabled: " + s); }
        @Override public void onProviderEnabled(String s)  { Log.i("Scarlet.tts", "provider enabled: " + s); }
        @Override public void onStatusChanged(String s, int i, Bundle bundle) {
            Log.i("Scarlet.tts", "provider status changed: " + s + i);
        }
    };
    /**
     * Chosen once in onCreate and used by onResume. It stays null if no location manager exists or
     * getBestProvider finds no provider, and then no updates are requested.
     */
    private String m_bestProvider;

    /**
     * Set only when the content view's first child is a QtLayout; qtInitializationReady uses it to
     * reveal the UI.
     */
    private QtLayout m_layout;

    /**
     * Set in onCreate before the base class starts; the static helpers use it to skip native calls
     * when no activity exists in this process yet.
     */
    private static MainActivity m_instance;

    private PushManager pushManager;
    /**
     * Registered on the local broadcast manager in onCreate and unregistered in onDestroy, so it
     * only sees broadcasts sent inside this process.
     */
    private BroadcastReceiver analyticsBroadcastReceiver = new AnalyticsBroadcastReceiver();
    /**
     * Matches ACTION_ANALYTICS_EVENT, the action PushListenerService puts on its analytics
     * broadcasts.
     */
    private IntentFilter broadcastIntentFilter = new IntentFilter("analytics");

    private static void sendAnalyticsEvent(String eventType) {
        // Convenience overload for events without a key/value pair; it passes nulls for both.
        sendAnalyticsEvent(eventType, null, null);
    }

    private static void sendAnalyticsEvent(String eventType, String eventKey, String eventValue) {
        // Without an activity the event is logged as an error and dropped, not queued.
        if (m_instance != null) {
            Log.d("scarlet.analytics", "sending Analytics event from Java");
            queueJavaEvent(eventType, eventKey, eventValue);
        } else {
            Log.e("scarlet.analytics", "no instance, can't send analytics event");
        }
    }

    public static class AnalyticsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The three extras are the ones PushListenerService.sendAnalyticsEvent writes; a
            // missing extra arrives here as null.
            String eventType = intent.getStringExtra(PushListenerService.INTENT_ANALYTICS_EVENT_TYPE);
            String eventKey = intent.getStringExtra(PushListenerService.INTENT_ANALYTICS_EVENT_KEY);
            String eventValue = intent.getStringExtra(PushListenerService.INTENT_ANALYTICS_EVENT_VALUE);
            Log.d("PushNotifications", "Received Analytics Broadcast: " + eventType);
            sendAnalyticsEvent(eventType, eventKey, eventValue);
        }
    }

    private final AudioManager.OnAudioFocusChangeListener m_audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.i("Scarlet.tts", "Audio focus change: " + focusChange);
            // Translates the platform's focus codes into this class's own 1–3 constants. Any other
            // code, such as a transient gain, is logged but not forwarded.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioFocusChanged(AUDIOFOCUS_GAIN);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioFocusChanged(AUDIOFOCUS_LOSS);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    audioFocusChanged(AUDIOFOCUS_LOSS_TEMP);
                    break;
            }
        }
    };

    public static void notifyVolumeChanged() {
        // Calls into native code only after onCreate has stored an instance in this process.
        if (m_instance != null) {
            volumeChanged();
        }
    }

    // **************************************************************************************** QT Activity overrides ****

    @SuppressWarnings("UnusedDeclaration")
    private void throwException() {
        Log.d("Scarlet.tts", "throwing exception");
        throw new RuntimeException("test error");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets the next onResume read the action and extras of the
        // intent that re-launched the activity.
        setIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only an int extra counts. onResume removes the extra once it has read it, so a later
        // onCreate with the same intent shows the splash theme again.
        boolean startedViaAlarm = getIntent().getIntExtra("com.meldaria.alarm", -1) != -1;
        if (!startedViaAlarm) {
            // The theme is set before super.onCreate so it applies to the window the base class
            // creates.
            setTheme(R.style.splash_theme);
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        m_instance = this;
        // Appended before super.onCreate runs, so the server address from resources is already in
        // the string when the base class starts.
        ENVIRONMENT_VARIABLES += "SERVER_URL=" + getString(R.string.server);

        super.onCreate(savedInstanceState);

        // Registered before any push work starts, so analytics broadcasts sent during startup
        // reach the native queue.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(analyticsBroadcastReceiver, broadcastIntentFilter);

        AWSMobileClient.initializeMobileClientIfNecessary(getApplicationContext());
        pushManager = AWSMobileClient.defaultMobileClient().getPushManager();

        // enable push notifications to run on the main screen
        // note the delay there: we don't care about the result
        // but we clearly don't want it to block anything...
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String error = null;
                pushManager.registerDevice();
                if (pushManager.isRegistered()) {
                    try {
                        // Fixed to true here, so a registered device is always enabled and
                        // subscribed to the default topic.
                        boolean pushEnabled = true;
                        pushManager.setPushEnabled(pushEnabled);
                        if (pushEnabled) {
                            pushManager.subscribeToTopic(pushManager.getDefaultTopic());
                        }
                    } catch (AmazonClientException ace) {
                        Log.e("PushNotifications", "Failed to change push notification status", ace);
                        error = ace.getMessage();
                    }
                } else {
                    error = "Failed to register for push notifications.";
                }
                return error;
            }

            @Override
            protected void onPostExecute(String error) {
                // A null result means success; failures are only logged, and nothing retries.
                if (error != null) {
                    Log.e("PushNotifications", "Failed to update notification status due to " + error);
                }
            }
        }.execute();

        PushManager.setPushStateListener(new PushManager.PushStateListener() {
            @Override
            public void onPushStateChange(final PushManager pushManager, final boolean enabled) {
                Log.d("PushNotifications", "Push Notifications Enabled = " + enabled);
            }
        });

        // Control the global stream for volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // figure out the location manager
        m_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (m_locationManager != null) {
            Location l = null;
            // Walks only the enabled providers and stops at the first one with a cached fix. An
            // exception from one provider, for example a missing permission, is logged and the
            // loop moves on to the next.
            for (String provider : m_locationManager.getProviders(true)) {
                try {
                    l = m_locationManager.getLastKnownLocation(provider);
                    if (l != null) break;  // good location found, proceed with updating
                } catch (Exception e) {
                    Log.e("Scarlet.tts", "Error asking for last known location", e);
                }
            }
            // With no cached fix nothing is reported here; m_location stays as it was until
            // onResume or the listener supplies a fix.
            if (l != null) {
                Log.w("Scarlet.tts", "Location found using passive locator");
                updateLocation(l);
            }

            Criteria c = new Criteria();
            c.setPowerRequirement(Criteria.POWER_LOW);
            c.setAccuracy(Criteria.ACCURACY_COARSE);
            c.setAltitudeRequired(false);
            c.setBearingRequired(false);
            c.setCostAllowed(true);
            c.setSpeedRequired(false);

            // Passing false lets a disabled provider be chosen as well; onResume uses the result
            // for both the last known fix and the update request.
            m_bestProvider = m_locationManager.getBestProvider(c, false);
        } else {
            // still need to update location so it's at least initialized
            Log.w("Scarlet.tts", "LocationManager unavailable");
            // With no location manager, native code receives 0, 0 as its initial position.
            updateLocation(null);
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // Takes the first child of the window's content frame and acts only when it is the Qt
        // layout.
        View l = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (l instanceof QtLayout) {
            m_layout = (QtLayout) l;

            // keep the Qt layout hidden until qtInitializationReady shows it again
            m_layout.setVisibility(View.INVISIBLE);
            // A zero-by-zero SurfaceView is attached to the hidden layout; its fixed size keeps it
            // from taking any visible area.
            SurfaceView tmpSurfaceView =  new SurfaceView(this);
            tmpSurfaceView.getHolder().setFixedSize(0, 0);
            m_layout.addView(tmpSurfaceView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The return value is not used; only the call itself is made here.
        AWSMobileClient.defaultMobileClient();

        if (m_locationManager != null && m_bestProvider != null) {
            // make sure to start monitoring for location updates again
            updateLocation(m_locationManager.getLastKnownLocation(m_bestProvider));
            Log.d("Scarlet.tts", "Requesting location updates");
            // Updates arrive at most every 300000 ms and only after 100 m of movement; onPause
            // removes this registration.
            m_locationManager.requestLocationUpdates(m_bestProvider, LOCATION_MIN_TIME, LOCATION_MIN_DIST, m_locationListener);
        }

        try {
            Intent intent = getIntent();
            String action = intent.getAction();
            if(action != null) {
                if (action.equals("com.meldaria.session")) {
                    // a session just ended
                    intent.setAction(null);
                    // Gives -1 when the intent carries no int under this key.
                    int sessionId = intent.getIntExtra("com.meldaria.alarm", -1);
                    intent.removeExtra("com.meldaria.alarm");
                    alarmEnded(sessionId);
                } else if ( action.equals(PushListenerService.ACTION_SNS_NOTIFICATION_FOREGROUND) ) {
                    Log.d( "PushNotifications", "Received notification while in foreground. " +
                            "Display it in a toast message." );
                    Bundle extras = intent.getBundleExtra( PushListenerService.INTENT_SNS_NOTIFICATION_DATA );
                    // Uses the notification bundle's "default" string if present, otherwise its
                    // "message" string, otherwise an empty string.
                    String message = PushListenerService.getMessage( extras );
                    Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
                    sendAnalyticsEvent("Saw Push Notification in Foreground", PushListenerService.NOTIFICATION_MESSAGE_KEY, message);
                } else if (action.equals(PushListenerService.ACTION_SNS_NOTIFICATION_BACKGROUND)) {
                    // Set by PushListenerService when it builds the notification shown while the
                    // app was in the background, so this branch runs when the user taps that
                    // notification.
                    String message = intent.getStringExtra(PushListenerService.NOTIFICATION_MESSAGE_EXTRA);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    sendAnalyticsEvent("Accepted Push Notification", PushListenerService.NOTIFICATION_MESSAGE_KEY, message);
                } else if (action.equals("com.meldaria.schedule")) {
                    int sessionId = intent.getIntExtra("com.meldaria.alarm", -1);
                    intent.removeExtra("com.meldaria.alarm");
                    // Cleared for the same reason as the session case, so alarmSelected runs once
                    // per delivered intent.
                    intent.setAction(null);
                    Log.i("Scarlet.tts", "Opening alarm: " + sessionId);
                    alarmSelected(sessionId);
                }
            }
        } catch (Exception ex) {
            // All intent handling shares this catch, so any failure is only logged and onResume
            // still completes.
            Log.e("Scarlet.tts", "Exception in onResume: " + ex.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so leaving this activity never plays a transition animation.
        suppressActivityTransitionFlickering();

        // don't keep monitoring location updates in the background
        if (m_locationManager != null) {
            // Pairs with the request in onResume; the same listener object must be passed so its
            // registration is found.
            m_locationManager.removeUpdates(m_locationListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("Scarlet.tts", "Stopping...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Releases focus held through the same listener that requestAudioFocus registered.
        am.abandonAudioFocus(m_audioFocusListener);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(analyticsBroadcastReceiver);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // ****************************************************************************************************************/

    /** Starts the alarm service to play an alarm to preview. */
    public void startAlarm(int sessionSoundIndex) {
        // Stopping any running preview first means only one preview service plays at a time.
        stopAlarm();

        Log.i("Scarlet.tts", "Starting preview alarm for sound index " + sessionSoundIndex);

        Intent service = new Intent(getApplicationContext(), AlarmService.class);
        service.setAction("com.meldaria.alarm");

        // create a dummy alarm with about the right settings for what is needed, the static preview
        Alarm alarm = new Alarm();
        // The cast keeps only the low eight bits, so index 130 would be stored as -126.
        alarm.soundIndex = (byte) sessionSoundIndex;
        // The serialized alarm travels under the same string the action uses.
        service.putExtra("com.meldaria.alarm", alarm.toBytes());
        startService(service);
    }

    /** Stops the preview alarm service */
    public void stopAlarm() {
        Intent service = new Intent(getApplicationContext(), AlarmService.class);
        // Stopping a service that is not running has no effect, so startAlarm can call this
        // unconditionally.
        stopService(service);
    }

    /*** Audio / Location helper functions that are easier to do in Java */
    public int getStreamVolume(int type) {
        // The type is one of the AudioManager stream constants, such as STREAM_MUSIC.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamVolume(type);
    }
    public void setStreamVolume(int type, int volume) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // With no flags, the change shows no volume panel and plays no sound.
        am.setStreamVolume(type, volume, 0 /* no flags */);
    }
    public int getStreamMaxVolume(int type) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamMaxVolume(type);
    }

    public static void updateLocation(Location location) {
        if (location == null) {
            Log.d("Scarlet.tts", "Null location received, zeroing location");
            // Native code receives 0, 0, and m_location becomes null below, so the next real fix
            // is reported without a distance check.
            locationChanged(0, 0);
        } else if (m_location == null) {
            Log.d("Scarlet.tts", "No previous location stored, updating location");
            locationChanged(location.getLongitude(), location.getLatitude());
        } else {
            // check if the new location is sufficiently far from the old one
            // this hopefully considerably reduces the number of location changes
            float[] results = new float[1];
            // The distance is measured from the previous received fix, not from the last reported
            // one.
            Location.distanceBetween(m_location.getLatitude(), m_location.getLongitude(),
                    location.getLatitude(), location.getLongitude(), results);
            Log.d("Scarlet.tts", "Distance between consecutive locations: " + results[0] + "m");
            // only update location if it's changed more than X meters, to prevent getting spammy
            if (LOCATION_MIN_DIST <= results[0]) {
                Log.d("Scarlet.tts", "Threshold reached, updating location");
                locationChanged(location.getLongitude(), location.getLatitude());
            }
        }
        // The fix is stored even when it was not reported, so the next comparison starts from it.
        m_location = location;
    }

    // Returns true if the network location provider is disabled. Otherwise false.
    public static boolean getIsNetworkLocationProviderDisabled() {
        boolean isDisabled = false;
        // Returns false both when there is no location manager and when the lookup throws, so
        // false means "not known to be disabled".
        if (m_locationManager != null) {
            try {
                if (!m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    isDisabled = true;
                }
            } catch (Exception e) {
                Log.e("com.meldaria.main", "Error looking up the network location provider", e);
            }
        }
        return isDisabled;
    }

    // message when you click a notification
    public static void handleReminderLaunched(int id) {
        if (m_instance != null) {
            // Like the other static helpers, this calls native code only once an activity exists.
            reminderLaunched(id);
        }
    }

    public void cancelNotification(int id) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id must match the one used when posting; PushListenerService posts its notifications
        // with id 0.
        notificationManager.cancel(id);
    }

    public boolean requestAudioFocus() {
        // request audio focus for playback
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Later focus changes reach m_audioFocusListener, which forwards them through
        // audioFocusChanged.
        int result = am.requestAudioFocus(m_audioFocusListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        // True only when focus is granted at once; any other result gives false.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The same listener object identifies the focus request to release.
        audioManager.abandonAudioFocus(m_audioFocusListener);
    }

    /*** Visibility fixes ***/

    public void qtInitializationReady() {
        // Visibility is forced to be INVISIBLE in onContentChanged,
        // so here it is made visible again after a slight delay
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs on the main thread because the Handler uses the main looper, so the
                // caller may be on any thread.
                m_layout.setVisibility(View.VISIBLE);
            }
        }, 200);
    }

    /**
     * Passing 0 for both animations disables the enter and exit transitions.
     */
    public void suppressActivityTransitionFlickering() {
        // Disables the activity transition animation to minimize flickering
        overridePendingTransition(0, 0);
    }

    /** Callbacks to Qt informing it of new information */
    public static native void alarmEnded(int alarmId);
    public static native void alarmSelected(int alarmId);
    /**
     * Longitude comes first, matching every call in this class.
     */
    public static native void locationChanged(double longitude, double latitude);
    public static native void volumeChanged();
    /**
     * Receives only AUDIOFOCUS_GAIN, AUDIOFOCUS_LOSS or AUDIOFOCUS_LOSS_TEMP.
     */
    public static native void audioFocusChanged(int focusState);
    public static native void reminderLaunched(int id);
    /**
     * The key and value may be null, as in the one-argument sendAnalyticsEvent overload.
     */
    public static native void queueJavaEvent(String eventType, String eventKey, String eventValue);
    public static native void quit();

}
