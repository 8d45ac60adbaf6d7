// Stand-in for Qt's QtLayout (the Qt application is not in this repository):
// a ViewGroup that lays every child over its whole area.
package org.qtproject.qt5.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class QtLayout extends ViewGroup {

    public QtLayout(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, right - left, bottom - top);
        }
    }
}
