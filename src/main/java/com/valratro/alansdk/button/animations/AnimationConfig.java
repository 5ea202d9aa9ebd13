package com.valratro.alansdk.button.animations;

/**
 * Shared animation durations; the fields are static but not final, so any code may reassign them
 * at runtime.
 */
public class AnimationConfig {
    /*
    Button
    */
    // The time of animation when "logo pulse" is scaling (go (up and down once) and
    // back to start size)
    public static int LOGO_TRANSACTION_TIME = 2000;
    // The duration of animation when "logo pulse" is scaling (go one way)
    public static int LOGO_SCALE_TIME = 1600;
    // The time of full listening animation (scaling up and down)
    public static int LISTEN_ANIMATION_TIME = 1000;
    // Duration for opening external frame for Replies Panel
    public static int REPLY_ANIMATION_TIME = 300;

    /*
    Hint
    */
    // Hint hide animation time
    public static int HINT_HIDE_ANIMATION_TIME = 300;

    /*
    Popup
    */
    // Button X animation time
    public static int BUTTON_X_ANIMATION_TIME = 150;
    // Color changes animation
    public static int BUTTON_COLOR_ANIMATION_TIME = 400;
    // Background scaling animation time
    public static int BACKGROUND_SCALE_ANIMATION_TIME = 1500;
    public static int POPUP_X_ANIMATION_TIME = 300;
    public static int POPUP_ALPHA_ANIMATION_TIME = 300;
}
