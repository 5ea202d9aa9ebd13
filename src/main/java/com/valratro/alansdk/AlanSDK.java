package com.valratro.alansdk;

import androidx.annotation.Nullable;

/**
 * An interface to interact with Alan SDK.
 *
 * Variables:
 * @var boolean isActive - Alan SDK activation status (true - activation complete, false - not activated)
 *
 * Use API calls to interact with Alan SDK script.
 * Use {@link AlanActivateCompletionCallback} to listen for activation completion
 *
 * Example:
 * <code>
 *     alanButton.getSDK().activate((alanActive) -> {
 *                 textView.setText("Activation status: \n" + alanActive);
 *
 *                 if (alanActive) {
 *                     alanButton.getSDK().setVisualState("main");
 *                 }
 *             });
 * </code>
 * */
public interface AlanSDK {
    /**
     * Call a callProjectApi defined in Alan Studio script
     *
     * @param methodName - Name of called function in Alan Studio
     * @param args - arguments list in JSON format (optional)
     * */
    void callProjectApi(String methodName, String args);

    /**
     * Call a callProjectApi defined in Alan Studio script that will return value
     *
     * @param methodName - Name of called function in Alan Studio
     * @param args - arguments list in JSON format (optional)
     * @param callback - callback to get value
     * */
    void callProjectApi(String methodName, String args, @Nullable ScriptMethodCallback callback);

    /**
     * Send userText to server to parse and process in Alan Studio script
     *
     * @param text - user text to send
     * @param callback - callback to get value
     * */
    void sendText(String text, @Nullable ScriptMethodCallback callback);

    /**
     * Send userText to server to parse and process in Alan Studio script
     *
     * @param text - user text to send
     * */
    void sendText(String text);

    /**
     * Play custom text that you provide and get a value that Alan Studio script calculates
     *
     * @param text - text to play
     * @param callback - callback to get value
     * */
    void playText(String text, @Nullable ScriptMethodCallback callback);

    /**
     * Play custom text that you provide
     *
     * @param text - text to play
     * */
    void playText(String text);

    /**
     * Send string command and get a value that Alan Studio script calculates
     *
     * @param command - command to send
     * @param callback - callback to get value
     * */
    void playCommand(String command, @Nullable ScriptMethodCallback callback);

    /**
     * Set button to visualState defined in Alan Studio script
     *
     * @param visualStateName - name of the state
     * */
    void setVisualState(String visualStateName);

    /**
     * Start Alan SDK
     *
     * @param callback - callback to get activation status
     * */
    void activate(AlanActivateCompletionCallback... callback);

    /**
     * Stop Alan SDK
     * */
    void deactivate();

    /**
     * Alan SDK activation status
     * */
    boolean isActive();
}
