/*
 * Animates an inner background view: it shrinks and fades out when speaking back starts, and grows
 * and fades back in when idle. Each state change through setState stops the running animation and
 * clears its AnimatorSet, and the start methods then start animating in the new state.
 */
package com.valratro.alansdk.button.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class SpeakingBackAnimation extends BaseAnimation {
  private STATE state;
  private boolean hasCustomLogo;
  private View innerBgView;

  public SpeakingBackAnimation(View innerBgView, STATE state, boolean hasCustomLogo) {
    this.innerBgView = innerBgView;
    this.state = state;
    this.hasCustomLogo = hasCustomLogo;
  }

  public void setState(STATE state) {
    this.state = state;
    stopAnimation();
    // Clearing anim after stopping keeps the set built for the previous state from being reused.
    anim = null;
  }

  public void startSpeakingBackAnimation() {
    setState(STATE.SPEAKING_BACK);
    startAnimation();
  }

  public void startRespondingAnimation() {
    setState(STATE.IDLE);
    startAnimation();
  }

  // Animations

  @Override
  protected AnimatorSet buildAnimator() {
    anim = new AnimatorSet();

    // With a custom logo, an empty set is returned, so starting it leaves the view unchanged.
    if (hasCustomLogo) {
      return anim; // nothing happens for custom logo.
    }

    ObjectAnimator bgAnimationX;
    ObjectAnimator bgAnimationY;
    ObjectAnimator bgAnimationAlpha;

    if (state == STATE.SPEAKING_BACK) {
      bgAnimationX = getScaleAnimation(innerBgView, "scaleX", true);
      bgAnimationY = getScaleAnimation(innerBgView, "scaleY", true);
      bgAnimationAlpha = getScaleAnimation(innerBgView, "alpha", true);
    } else {
      // Any state other than SPEAKING_BACK, which is only IDLE, takes this path and makes the view
      // reappear.
      bgAnimationX = getScaleAnimation(innerBgView, "scaleX", false);
      bgAnimationY = getScaleAnimation(innerBgView, "scaleY", false);
      bgAnimationAlpha = getScaleAnimation(innerBgView, "alpha", false);
    }

    anim.playTogether(bgAnimationX, bgAnimationY, bgAnimationAlpha);

    return anim;
  }

  private ObjectAnimator getScaleAnimation(View view, String propertyValue, boolean disappear) {
    // When disappear is true the value runs from 1.0 to 0.0, and when false from 0.0 to 1.0, for
    // both scale and alpha.
    ObjectAnimator animation = ObjectAnimator.ofFloat(view, propertyValue,
                                                      disappear ? 1.0f : 0.0f,
                                                      disappear ? 0.0f : 1.0f);
    animation.setInterpolator(new AccelerateDecelerateInterpolator());
    animation.setDuration(AnimationConfig.REPLY_ANIMATION_TIME);
    // A repeat count of 0 plays the animation once, so the view stays at the end value.
    animation.setRepeatCount(0);

    return animation;
  }

  public enum STATE {
    SPEAKING_BACK, IDLE
  }
}
