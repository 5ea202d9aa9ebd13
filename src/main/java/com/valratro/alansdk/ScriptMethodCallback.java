/*
 * Callback for a script call that receives the method name together with its response or its
 * error.
 */
package com.valratro.alansdk;

/**
 * Receives the answer of a script call; error is null on success.
 */
public interface ScriptMethodCallback {
    void onResponse(String method, String response, String error);
}
