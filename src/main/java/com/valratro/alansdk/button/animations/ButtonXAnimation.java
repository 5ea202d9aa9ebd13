/*
 * Moves a view along x with a single animator that is rebuilt whenever the target x changes.
 */
package com.valratro.alansdk.button.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Slides the button to an x position.
 */
public class ButtonXAnimation extends BaseAnimation {
    private View view;
    private float x;

    public ButtonXAnimation(View view) {
        this.view = view;
    }

    public void animate(float x) {
        // The button asks for the same edge on every draw while it moves, so a running slide to
        // that x is left to finish.
        if (anim != null && anim.isStarted() && this.x == x) {
            return;
        }

        stopAnimation();
        this.x = x;
        // Cleared so startAnimation builds a set aimed at the new x.
        anim = null;
        startAnimation();
    }

    @Override
    protected AnimatorSet buildAnimator() {
        AnimatorSet set = new AnimatorSet();
        // With one value, the slide starts from the view's current x, so an interrupted slide
        // continues from where it stopped.
        ObjectAnimator animation = ObjectAnimator.ofFloat(view, View.X, x);
        animation.setDuration(AnimationConfig.BUTTON_X_ANIMATION_TIME);
        set.play(animation);
        return set;
    }
}
