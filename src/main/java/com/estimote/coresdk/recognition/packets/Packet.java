/*
 * The shared contract for recognised packets: each one reports its type and a key that names the
 * sender within that type.
 */
package com.estimote.coresdk.recognition.packets;

/**
 * A recognised advertisement. Packets with the same unique key replace each other.
 */
public interface Packet {

    String getUniqueKey();

    PacketType getType();
}
