/*
 * A RadioGroup with only the constructor that XML inflation calls, so it can be named in a layout
 * and keeps one button checked at a time.
 */
package com.pridavan.flyklysmartwheel.customgui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The row of radio buttons of the settings page, km or mi: one choice at a time.
 */
public class SegmentedGroup extends RadioGroup {

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
