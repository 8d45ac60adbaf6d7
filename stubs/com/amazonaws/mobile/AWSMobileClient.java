// Stand-in for the push registration service's mobile client (not served here): one client
// per process, holding its PushManager.
package com.amazonaws.mobile;

import android.content.Context;

import com.amazonaws.mobile.push.PushManager;

public class AWSMobileClient {

    private static AWSMobileClient instance;

    private final PushManager pushManager = new PushManager();

    public static void initializeMobileClientIfNecessary(Context context) {
        if (instance == null) {
            instance = new AWSMobileClient();
        }
    }

    public static AWSMobileClient defaultMobileClient() {
        return instance;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
