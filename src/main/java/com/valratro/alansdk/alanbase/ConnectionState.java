/*
 * Connection states in the core's numbering; fromInt maps 0 to 4 by ordinal, and any other int
 * throws ArrayIndexOutOfBoundsException.
 */
package com.valratro.alansdk.alanbase;

/**
 * The core's connection states; the ordinals are the ints the core reports.
 */
public enum ConnectionState {
    IDLE, CONNECTING, AUTHORIZING, CONNECTED, CLOSED;

    public static ConnectionState fromInt(int state) {
        return values()[state];
    }
}
