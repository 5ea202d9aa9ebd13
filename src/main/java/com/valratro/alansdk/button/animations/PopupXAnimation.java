/*
 * Slides a view to x, always cancelling and rebuilding; unlike ButtonXAnimation, it restarts even
 * for the same x.
 */
package com.valratro.alansdk.button.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Slides the popup to an x position.
 */
public class PopupXAnimation extends BaseAnimation {
    private View view;
    private float x;

    public PopupXAnimation(View view) {
        this.view = view;
    }

    public void animate(float x) {
        stopAnimation();
        this.x = x;
        // Rebuilt so the new x is used; the slide starts from the current x.
        anim = null;
        startAnimation();
    }

    @Override
    protected AnimatorSet buildAnimator() {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animation = ObjectAnimator.ofFloat(view, View.X, x);
        animation.setDuration(AnimationConfig.POPUP_X_ANIMATION_TIME);
        set.play(animation);
        return set;
    }
}
