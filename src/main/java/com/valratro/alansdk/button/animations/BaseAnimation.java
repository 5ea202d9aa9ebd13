/*
 * Subclasses supply only buildAnimator; the target value is read when the set is built, so a new
 * target needs anim cleared first.
 */
package com.valratro.alansdk.button.animations;

import android.animation.AnimatorSet;

/**
 * Keeps one AnimatorSet, built on the first start and reused until a subclass drops it.
 */
public abstract class BaseAnimation {
    protected AnimatorSet anim;

    protected abstract AnimatorSet buildAnimator();

    public void startAnimation() {
        if (anim == null) {
            anim = buildAnimator();
        }
        anim.start();
    }

    public void stopAnimation() {
        // cancel leaves views where they stopped; an unstarted or finished set is left alone.
        if (anim != null && anim.isStarted()) {
            anim.cancel();
        }
    }
}
