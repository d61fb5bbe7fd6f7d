// Stand-in for warkiz's SeekParams: the progress an IndicatorSeekBar reports.
package com.warkiz.widget;

public class SeekParams {
    public float progressFloat;

    SeekParams(float progressFloat) {
        this.progressFloat = progressFloat;
    }
}
