// Stand-in for com.warkiz.widget.SeekParams of the IndicatorSeekBar 2.x library (not served here):
// the progress fields the app reads.
package com.warkiz.widget;

public class SeekParams {
    public int progress;
    public float progressFloat;

    SeekParams(float value) {
        progress = Math.round(value);
        progressFloat = value;
    }
}
