/*
 * Single-method callback, usable as a lambda, to run when an animation ends.
 */
package com.valratro.alansdk.button.animations;

public interface OnAnimationEnd {
  void onAnimationEnd();
}
