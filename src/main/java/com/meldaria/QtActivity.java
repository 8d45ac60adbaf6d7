package com.meldaria;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtLayout;

// Hosts the Qt application: lays out its QtLayout and starts it with the environment
// and the intent's "applicationArguments".
public class QtActivity extends Activity {

    static {
        System.loadLibrary("scarlet");
    }

    // Tab-separated NAME=VALUE entries handed to the Qt application
    protected String ENVIRONMENT_VARIABLES = "QT_USE_ANDROID_NATIVE_DIALOGS=1\t";

    private static native void startApplication(String arguments, String environment);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QtApplication.m_delegateObject = this;
        setContentView(new QtLayout(this));

        String arguments = getIntent().getStringExtra("applicationArguments");
        startApplication(arguments == null ? "" : arguments, ENVIRONMENT_VARIABLES);
    }
}
