/*
 * Stand-in for LineChart of the MPAndroidChart library (com.github.mikephil.charting), which no
 * registry serves: written from its caller in this app (SocketPlotActivity, which only declares a
 * field of this type; its plot is drawn by a WebView page). A plain, empty View.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LineChart extends View {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
