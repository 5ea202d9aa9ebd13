/*
 * Pulses a view by shrinking it to 94 percent of its size and back again on both axes at once,
 * with no end. buildAnimator pairs the two scale animators, and stopAnimation sets the scale back
 * to 1 so the view is not left shrunk mid-pulse.
 */
package com.valratro.alansdk.button.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class InnerBgListenAnimation extends BaseAnimation {
    private View bgView;

    public InnerBgListenAnimation(View bg) {
        bgView = bg;
    }

    @Override
    protected AnimatorSet buildAnimator() {
        anim = new AnimatorSet();
        ObjectAnimator bgScaleXAnimation = getScaleAnimation(bgView, "scaleX");
        ObjectAnimator bgScaleYAnimation = getScaleAnimation(bgView, "scaleY");
        anim.playTogether(
                bgScaleXAnimation,
                bgScaleYAnimation
        );
        return anim;
    }

    private ObjectAnimator getScaleAnimation(View view, String property) {
        final ObjectAnimator animation = ObjectAnimator.ofFloat(
                view,
                property,
                1f, 0.94f);
        animation.setDuration(AnimationConfig.LISTEN_ANIMATION_TIME);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setRepeatCount(ValueAnimator.INFINITE);
        // Reverse mode plays 1 to 0.94 and then 0.94 back to 1, so each LISTEN_ANIMATION_TIME
        // covers one half of a full shrink-and-grow cycle.
        animation.setRepeatMode(ValueAnimator.REVERSE);
        return animation;
    }

    @Override
    public void stopAnimation() {
        super.stopAnimation();
        bgView.setScaleX(1f);
        bgView.setScaleY(1f);
    }
}
