/*
 * Rotates a GradientButton endlessly: a slow spin in the normal state, and a faster spin with a
 * pulsing scale in the responding state. startNormalAnimation and startRespondingAnimation each
 * record a state, drop the current set and start again, and buildAnimator reads that state to
 * build the matching AnimatorSet. Stopping puts the scale back to 1, so a halted pulse does not
 * leave the view enlarged.
 */
package com.valratro.alansdk.button.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.valratro.alansdk.button.GradientButton;

public class BackgroundAnimation extends BaseAnimation {
    private GradientButton bgView;

    public enum STATE {
        NORMAL, RESPONDING
    }

    /**
     * Time in milliseconds for one full turn. 12000 ms for 360 degrees is 30 degrees per second;
     * the 6000 ms responding turn doubles that to 60.
     */
    private static final long NORMAL_TIME = 12000;
    private static final long RESPONDING_TIME = 6000;

    private STATE state = STATE.NORMAL;

    public BackgroundAnimation(GradientButton bg) {
        bgView = bg;
    }

    /**
     * Stops the running set and nulls it, so the next build uses the new state instead of the
     * animator made for the old one.
     */
    public void setState(STATE state) {
        this.state = state;
        stopAnimation();
        anim = null;
    }

    public void startNormalAnimation() {
        setState(STATE.NORMAL);
        startAnimation();
    }

    public void startRespondingAnimation() {
        setState(STATE.RESPONDING);
        startAnimation();
    }

    @Override
    protected AnimatorSet buildAnimator() {
        anim = new AnimatorSet();
        if (state == STATE.NORMAL) {
            final ObjectAnimator bgAnimation = getAnimation(bgView, NORMAL_TIME);
            anim.play(bgAnimation);
        } else {
            final ObjectAnimator bgAnimation = getAnimation(bgView, RESPONDING_TIME);
            // Both axes get the same 1 to 1.1 pulse, so the view grows evenly by up to 10 percent
            // while it spins.
            ObjectAnimator bgScaleXAnimation = getScaleAnimation(bgView, "scaleX");
            ObjectAnimator bgScaleYAnimation = getScaleAnimation(bgView, "scaleY");
            anim.playTogether(
                    bgAnimation,
                    bgScaleXAnimation,
                    bgScaleYAnimation
            );
        }
        return anim;
    }

    private ObjectAnimator getScaleAnimation(View view, String property) {
        final ObjectAnimator animation = ObjectAnimator.ofFloat(
                view,
                property,
                1f, 1.1f);
        animation.setDuration(AnimationConfig.BACKGROUND_SCALE_ANIMATION_TIME);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setRepeatCount(ValueAnimator.INFINITE);
        animation.setRepeatMode(ValueAnimator.REVERSE);
        return animation;
    }

    /**
     * No repeat mode is set, so each repeat restarts at 0; because 0 and 360 degrees look the
     * same, the spin shows no jump.
     */
    private ObjectAnimator getAnimation(View view, long time) {
        final ObjectAnimator animation = ObjectAnimator.ofFloat(
                view,
                "rotation",
                0, 360);
        animation.setDuration(time);
        animation.setRepeatCount(ValueAnimator.INFINITE);
        return animation;
    }

    @Override
    public void stopAnimation() {
        super.stopAnimation();
        bgView.setScaleX(1f);
        bgView.setScaleY(1f);
    }
}
