/*
 * Plays an alarm sound as a started service. The start intent carries a serialized Alarm, and its
 * soundIndex picks a raw audio resource that one MediaPlayer per service instance loops on the
 * alarm stream. Alarms with a positive id also take audio focus and fade the alarm stream volume
 * up through an ObjectAnimator that calls setVolume. For those alarms the service also keeps the
 * CPU awake while playing, opens AlarmActivity and releases the receiver's wake lock. Other
 * alarms, such as previews, only play. Destroying the service abandons focus and releases the
 * player.
 */
package com.meldaria;

import android.animation.ObjectAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

public class AlarmService extends Service {
    /**
     * Created with the service instance and reused by every start command; onDestroy releases it,
     * so it must not be used after that.
     */
    private final MediaPlayer m_mediaPlayer = new MediaPlayer();
    private ObjectAnimator m_volumeAnimator;

    @Override
    public void onCreate() {
        super.onCreate();
        m_volumeAnimator = new ObjectAnimator();
        // With this service as target and the property name "volume", the animator finds
        // setVolume(int) by reflection and calls it on each frame of the 5000 ms run.
        m_volumeAnimator.setTarget(this);
        m_volumeAnimator.setPropertyName("volume");
        m_volumeAnimator.setDuration(5000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!intent.getAction().equals("com.meldaria.alarm")) {
            Log.e("Scarlet.tts", "Unexpected action delivered to AlarmService: " + intent.getAction());
            return START_NOT_STICKY;
        }

        // Clears any sound from an earlier start command so a repeated alarm replaces it; reset
        // returns the player to the idle state that setDataSource requires.
        m_mediaPlayer.stop();
        m_mediaPlayer.reset();

        m_mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("Scarlet.tts", "MediaPlayer error: " + what + ", " + extra);
                // Returning true marks the error as handled, so the player does not go on to call
                // a completion listener.
                return true;
            }
        });
        m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        m_mediaPlayer.setLooping(true);

        // load the actual alarm spec from the intent
        Alarm alarm = Alarm.fromBytes(intent.getByteArrayExtra("com.meldaria.alarm"));
        Log.d("Scarlet.tts", "Loaded alarm: " + alarm);

        // start playing the alarm
        try {
            Log.i("Scarlet.tts", "Playing alarm sound index: " + alarm.soundIndex);
            Resources res = getResources();
            // Looks the resource up by the name audio_ followed by the index, e.g. soundIndex 3
            // resolves audio_3.
            AssetFileDescriptor soundData = res.openRawResourceFd(
                    res.getIdentifier("audio_" + alarm.soundIndex, "raw", getPackageName()));
            m_mediaPlayer.setDataSource(soundData.getFileDescriptor(), soundData.getStartOffset(), soundData.getLength());
            // The player keeps its own copy of the descriptor
            soundData.close();
            // Synchronous prepare; an IOException here ends the command without playing anything.
            m_mediaPlayer.prepare();
        } catch (IOException e) {
            Log.e("Scarlet.tts", "MediaPlayer exception", e);
            return START_NOT_STICKY;
        }

        if (alarm.id > 0) {
            // request Audio Focus for ALARM streams so no other app interferes
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Request audio focus for playback
            int result = am.requestAudioFocus(m_audioFocusListener,
                    // Use the alarm stream
                    AudioManager.STREAM_ALARM,
                    // Request permanent focus
                    AudioManager.AUDIOFOCUS_GAIN);
            Log.d("com.meldaria.alarm", "Alarm stream audio focus request result: " + result);

            // start the animator for the volume (it isn't dependent on starting the alarm)
            int targetVolume = Math.min(alarm.volume, am.getStreamMaxVolume(AudioManager.STREAM_ALARM));
            // Starts at 1 unless the target is 0, which gives a flat 0-to-0 ramp; e.g. volume 9
            // with a stream maximum of 7 clamps to 7 and fades 1 to 7 over five seconds.
            m_volumeAnimator.setIntValues(targetVolume == 0 ? 0 : 1, targetVolume);
            m_volumeAnimator.start();

            m_mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            m_mediaPlayer.start();

            // make sure the alarm page is brought to foreground
            AlarmActivity.sendToBackground();

            Intent activityIntent  = new Intent(getApplicationContext(), AlarmActivity.class);
            activityIntent.setAction("com.meldaria.alarm");
            activityIntent.putExtra("com.meldaria.alarm", intent.getByteArrayExtra("com.meldaria.alarm"));
            activityIntent.putExtra("com.meldaria.alarm.name", intent.getStringExtra("com.meldaria.alarm.name"));
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(activityIntent);

            // we're now done with the wake lock! release it so it doesn't suck!
            AlarmReceiver.releaseWakeLock();
        } else {
            // An id that is not above zero plays at the current alarm stream volume with no focus
            // request, fade, wake mode or activity.
            m_mediaPlayer.start();
        }

        // Not sticky: if the process is killed, the system does not recreate the service to replay
        // the alarm.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(m_audioFocusListener);

        m_mediaPlayer.stop();
        m_mediaPlayer.reset();
        m_mediaPlayer.release();

        super.onDestroy();
    }

    private final AudioManager.OnAudioFocusChangeListener m_audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.w("com.meldaria.alarm", "Audio focus change: " + focusChange);
        }
    };

    /** Setter for android while animating */
    public void setVolume(int volume) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
        if (volume != currentVolume) {
            // Skips the call when the stream already has this level, because an int animator
            // repeats values over many frames; e.g. a 1 to 7 ramp has only seven distinct levels.
            // Flags 0 shows no volume UI.
            am.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
        }
    }
}
