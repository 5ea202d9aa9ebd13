/*
 * Resolves the button's colour resources once, in the constructor, into one fixed start/end pair
 * per button state. StateHandler picks a pair for each AlanState and passes both ints to
 * GradientButton.setColors. The pairs never change afterwards, so showing different resources
 * needs a new ColorManager built from a suitable context.
 */
package com.valratro.alansdk.button;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.valratro.alansdk.R;

/**
 * The button's gradient colour pairs, one per state, read from the colour resources.
 */
public class ColorManager {
    private final ColorPair idleColor;
    private final ColorPair connectingColor;
    private final ColorPair disconnectedColor;
    private final ColorPair listenColor;
    private final ColorPair processColor;
    private final ColorPair replyColor;
    private final ColorPair noPermissionColor;

    public ColorManager(Context context) {
        // Resolved against this context's theme and configuration at construction; later
        // configuration changes are not picked up.
        idleColor = new ColorPair(context, R.color.alan_idle_first, R.color.alan_idle_second);
        connectingColor = new ColorPair(context, R.color.alan_connecting_first, R.color.alan_connecting_second);
        disconnectedColor = new ColorPair(context, R.color.alan_disconnected_first, R.color.alan_disconnected_second);
        listenColor = new ColorPair(context, R.color.alan_listen_first, R.color.alan_listen_second);
        processColor = new ColorPair(context, R.color.alan_process_first, R.color.alan_process_second);
        replyColor = new ColorPair(context, R.color.alan_reply_first, R.color.alan_reply_second);
        noPermissionColor = new ColorPair(context, R.color.alan_no_permission_first, R.color.alan_no_permission_second);
    }

    public ColorPair getIdleColor() {
        return idleColor;
    }

    public ColorPair getConnectingColor() {
        return connectingColor;
    }

    public ColorPair getDisconnectedColor() {
        return disconnectedColor;
    }

    public ColorPair getListenColor() {
        return listenColor;
    }

    public ColorPair getProcessColor() {
        return processColor;
    }

    public ColorPair getReplyColor() {
        return replyColor;
    }

    public ColorPair getNoPermissionColor() {
        return noPermissionColor;
    }

    /**
     * Two resolved ARGB colours: the gradient's start at the view's top-left corner and its end at
     * the bottom-right corner.
     */
    public static class ColorPair {
        private final int firstColor;
        private final int secondColor;

        ColorPair(Context context, int firstRes, int secondRes) {
            // Throws Resources.NotFoundException if a resource id does not exist.
            firstColor = ContextCompat.getColor(context, firstRes);
            secondColor = ContextCompat.getColor(context, secondRes);
        }

        public int getFirstColor() {
            return firstColor;
        }

        public int getSecondColor() {
            return secondColor;
        }
    }
}
