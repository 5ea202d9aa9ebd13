/*
 * Fades the view's alpha from its current value to 0 over HINT_HIDE_ANIMATION_TIME. The set is
 * built once, so every start fades from wherever the alpha is at that moment.
 */
package com.valratro.alansdk.button.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fades the hint panel out.
 */
public class HintHideAnimation extends BaseAnimation {
    private View view;

    public HintHideAnimation(View view) {
        this.view = view;
    }

    @Override
    protected AnimatorSet buildAnimator() {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animation = ObjectAnimator.ofFloat(view, View.ALPHA, 0f);
        animation.setDuration(AnimationConfig.HINT_HIDE_ANIMATION_TIME);
        set.play(animation);
        return set;
    }
}
