/*
 * Dialog states in the core's numbering, 0 IDLE to 3 REPLY; fromInt throws for any other int.
 */
package com.valratro.alansdk.alanbase;

/**
 * The core's dialog states; the ordinals are the ints the core reports.
 */
public enum DialogState {
    IDLE, LISTEN, PROCESS, REPLY;

    public static DialogState fromInt(int state) {
        return values()[state];
    }
}
