/*
 * Each animate call cancels the running fade and starts a new one from the present alpha.
 */
package com.valratro.alansdk.button.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fades the popup background to an alpha.
 */
public class PopupAlphaAnimation extends BaseAnimation {
    private View view;
    private float alpha;

    public PopupAlphaAnimation(View view) {
        this.view = view;
    }

    public void animate(float alpha) {
        stopAnimation();
        this.alpha = alpha;
        // Without dropping the set, the old target alpha would replay.
        anim = null;
        startAnimation();
    }

    @Override
    protected AnimatorSet buildAnimator() {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animation = ObjectAnimator.ofFloat(view, View.ALPHA, alpha);
        animation.setDuration(AnimationConfig.POPUP_ALPHA_ANIMATION_TIME);
        set.play(animation);
        return set;
    }
}
