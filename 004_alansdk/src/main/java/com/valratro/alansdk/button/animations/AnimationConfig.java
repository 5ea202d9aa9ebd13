package com.valratro.alansdk.button.animations;

/**
 * Durations are in milliseconds. LOGO_SCALE_TIME is computed once when the class loads (2000 * 4 /
 * 5 = 1600), so reassigning LOGO_TRANSACTION_TIME later leaves it unchanged.
 */
public class AnimationConfig {
  // The time of animation when "logo pulse" is scaling (go (up and down once) and
  // back to start size)
  public static int LOGO_TRANSACTION_TIME = 2000;
  // The duration of animation when "logo pulse" is scaling (go one way)
  public static int LOGO_SCALE_TIME = LOGO_TRANSACTION_TIME * 4 / 5;
  // The time of full listening animation (scaling up and down)
  public static int LISTEN_ANIMATION_TIME = 1000;
  // Duration for opening external frame for Replies Panel
  public static int REPLY_ANIMATION_TIME = 300; 
  // Hint hide animation time
  public static int HINT_HIDE_ANIMATION_TIME = 300;
  // Button X animation time
  public static int BUTTON_X_ANIMATION_TIME = 150;
  // Color changes animation
  public static int BUTTON_COLOR_ANIMATION_TIME = 400;
  // Background scaling animation time
  public static int BACKGROUND_SCALE_ANIMATION_TIME = 1500;
}
