/*
 * Base class for BLE clients: subclasses supply connect and disconnect, and bind and unbind only
 * forward to them.
 */
package com.velvotor.delta.unolib.model;

import android.content.Context;

/**
 * A client that connects to one Uno through the bound BLE service.
 */
public abstract class BaseBleClient {

    public abstract void connect(Context context, String address);

    public abstract void disconnect(Context context);

    /**
     * Because bind only calls connect, overriding connect changes what bind does too.
     */
    public void bind(Context context, String address) {
        connect(context, address);
    }

    public void unbind(Context context) {
        disconnect(context);
    }
}
