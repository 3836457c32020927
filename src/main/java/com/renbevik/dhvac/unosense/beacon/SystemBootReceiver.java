/*
 * Receives broadcasts and does nothing with them, since onReceive has an empty body.
 */
package com.renbevik.dhvac.unosense.beacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SystemBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
