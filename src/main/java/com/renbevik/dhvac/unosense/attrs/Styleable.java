package com.renbevik.dhvac.unosense.attrs;

import com.renbevik.dhvac.unosense.R;

/**
 * The custom attributes of the app's views, in the order each view reads them.
 */
public class Styleable {
    public static final int[] SiriWaveView = R.styleable.SiriWaveView;
}
