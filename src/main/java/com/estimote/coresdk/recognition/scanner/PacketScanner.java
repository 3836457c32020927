/*
 * Contract for a scanner that is given scan results through accepts and pushes recognized packets
 * to the listener set through setListener.
 */
package com.estimote.coresdk.recognition.scanner;

import com.estimote.coresdk.recognition.parsers.ScanResult2;
import com.estimote.coresdk.recognition.packets.Packet;

public interface PacketScanner {
    interface PacketListener {
        void onPacket(Packet packet, long eventTimeMillis);
    }

    void setListener(PacketListener listener);

    boolean accepts(ScanResult2 result);

}
