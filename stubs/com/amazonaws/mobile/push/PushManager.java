// Stand-in for the push registration service's PushManager (not served here): no server,
// the registration is kept in memory, and each change is logged.
package com.amazonaws.mobile.push;

import android.util.Log;

public class PushManager {

    public interface PushStateListener {
        void onPushStateChange(PushManager pushManager, boolean enabled);
    }

    private static final String TAG = "PushManager";
    private static PushStateListener stateListener;

    private boolean registered = false;

    public static void setPushStateListener(PushStateListener listener) {
        stateListener = listener;
    }

    public void registerDevice() {
        registered = true;
        Log.i(TAG, "registerDevice()");
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setPushEnabled(boolean enabled) {
        Log.i(TAG, "setPushEnabled(" + enabled + ")");
        if (stateListener != null) {
            stateListener.onPushStateChange(this, enabled);
        }
    }

    public String getDefaultTopic() {
        return "default";
    }

    public void subscribeToTopic(String topic) {
        Log.i(TAG, "subscribeToTopic(" + topic + ")");
    }
}
