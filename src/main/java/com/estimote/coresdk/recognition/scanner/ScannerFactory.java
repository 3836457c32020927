/*
 * Each call returns a new DefaultPacketScanner with its own parser chain.
 */
package com.estimote.coresdk.recognition.scanner;

public class ScannerFactory {

    /**
     *
     * @return a {@link PacketScanner}.
     */
    public PacketScanner createScanner() {
        return new DefaultPacketScanner();
    }
}
