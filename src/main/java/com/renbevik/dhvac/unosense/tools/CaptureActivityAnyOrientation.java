/*
 * Subclasses the barcode scanner's capture activity unchanged; createQrScanIntent selects it with
 * orientation unlocked.
 */
package com.renbevik.dhvac.unosense.tools;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityAnyOrientation extends CaptureActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
