// Stand-in for com.warkiz.widget.OnSeekChangeListener of the IndicatorSeekBar 2.x library (not served here):
// the members the app calls.
package com.warkiz.widget;

public interface OnSeekChangeListener {
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
