package com.valratro.alansdk;

/**
 * An Alan button states.
 * */
public enum AlanState {
    /**
     * Alan SDK is not connected to server
     * */
    OFFLINE,

    /**
     * Alan SDK is connecting to server
     * */
    CONNECTING,

    /**
     * Alan SDK is ready for input
     * */
    LISTEN,

    /**
     * User input sent to server
     * */
    PROCESS,

    /**
     * Alan SDK outputs the server reply
     * */
    REPLY,

    /**
     * Alan SDK shows text only reply process
     * */
    ONLINE,

    /**
     * Alan SDK microphone permission not granted
     * */
    NO_PERMISSION,

    /**
     * Alan SDK unknown state
     * */
    UNKNOWN
}
