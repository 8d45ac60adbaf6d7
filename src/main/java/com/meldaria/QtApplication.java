package com.meldaria;

import android.app.Application;

// The application; holds the activity that the Qt side is currently bound to.
public class QtApplication extends Application {

    public static Object m_delegateObject = null;
}
