package com.meldaria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

// The start: launches the app from its launcher intent, as the home screen would, and shows
// what reaches the Qt side. Run with: mvn -q test -Dtest=LaunchExample
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main =
            Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(main, launcher).setup().get();

        activity.qtInitializationReady();   // as the Qt side does once it is up
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Qt")) {
            System.out.println("Qt: " + item.msg);
        }
        View layout = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Qt layout visible: " + (layout.getVisibility() == View.VISIBLE));
    }
}
