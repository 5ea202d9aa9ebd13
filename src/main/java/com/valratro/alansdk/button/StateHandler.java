/*
 * Turns AlanState changes into updates of the button layout. setState records the new state at
 * once; then, on the main thread, it compares the new state with the previous one. Each animation
 * therefore starts or stops only on entering or leaving the state that owns it. Colours come from
 * ColorManager, the outer spin from BackgroundAnimation, the pulse and fade from the inner-circle
 * animations, and the logo from an optional map keyed by state name.
 */
package com.valratro.alansdk.button;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.valratro.alansdk.AlanState;
import com.valratro.alansdk.R;
import com.valratro.alansdk.button.animations.BackgroundAnimation;
import com.valratro.alansdk.button.animations.InnerBgListenAnimation;
import com.valratro.alansdk.button.animations.SpeakingBackAnimation;
import com.valratro.alansdk.databinding.AlanButtonBinding;

import java.util.Map;

/**
 * Keeps the button's current state and shows it: colours, animations, logo and loader.
 */
public class StateHandler {
    /**
     * Bound from the button's first child, so the button's layout must already be inflated when
     * the constructor runs.
     */
    private final AlanButtonBinding binding;
    private final ColorManager colorManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final BackgroundAnimation backgroundAnimation;
    private final InnerBgListenAnimation listenAnimation;
    /**
     * Not final, because setCustomLogos swaps in an instance that knows whether a custom logo is
     * shown.
     */
    private SpeakingBackAnimation speakingBackAnimation;
    /**
     * The spin shown now, null while stopped; restarting the same spin would make it jump.
     */
    private BackgroundAnimation.STATE backgroundState;

    /**
     * Null until the first setState; setCustomLogos reads it to redraw the logo.
     */
    private AlanState state;
    /**
     * May be null; keys must match AlanState names exactly.
     */
    private Map<String, String> customLogos;

    public StateHandler(Context context, AlanButton button, ColorManager colorManager) {
        this.colorManager = colorManager;
        binding = AlanButtonBinding.bind(button.getChildAt(0));

        backgroundAnimation = new BackgroundAnimation(binding.buttonBackground);
        listenAnimation = new InnerBgListenAnimation(binding.innerBgCircle);
        speakingBackAnimation = new SpeakingBackAnimation(binding.innerBgCircle, SpeakingBackAnimation.STATE.IDLE, false);
    }

    /**
     * The state is kept at once; the views are updated on the main thread.
     */
    public void setState(final AlanState newState) {
        // Captured before overwriting so the posted update compares against the state it replaces;
        // two quick calls with A then B show (old, A) and then (A, B).
        final AlanState oldState = state;
        state = newState;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                showState(oldState, newState);
            }
        });
    }

    public AlanState getState() {
        return state;
    }

    public void setIdleState() {
        // ONLINE gives the idle colours and the normal spin.
        setState(AlanState.ONLINE);
    }

    public void setDisconnectedState() {
        setState(AlanState.OFFLINE);
    }

    public void setTouchedState() {
        // Shrinks to 90% while pressed; applied directly, so call this on the main thread.
        binding.buttonContainer.setScaleX(0.9f);
        binding.buttonContainer.setScaleY(0.9f);
    }

    public void setUntouchedState() {
        binding.buttonContainer.setScaleX(1f);
        binding.buttonContainer.setScaleY(1f);
    }

    /**
     * Maps a state name, such as "ONLINE" or "LISTEN", to an image file path or URI.
     */
    public void setCustomLogos(final Map<String, String> logos) {
        customLogos = logos;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The inner background is left alone while a custom logo is shown, so it is
                // brought back in full in case a reply had hidden it.
                speakingBackAnimation.stopAnimation();
                binding.innerBgCircle.setScaleX(1f);
                binding.innerBgCircle.setScaleY(1f);
                binding.innerBgCircle.setAlpha(1f);
                // The third argument tells the animation whether any custom logo exists; an empty
                // map counts as none.
                speakingBackAnimation = new SpeakingBackAnimation(binding.innerBgCircle,
                        SpeakingBackAnimation.STATE.IDLE, logos != null && !logos.isEmpty());
                // Before the first setState there is no state to draw a logo for.
                if (state != null) {
                    showLogo(state);
                }
            }
        });
    }

    private void runOnMainThread(Runnable runnable) {
        // Runs inline on the main thread, which keeps the update in order with the caller's own
        // view changes; from other threads it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private void showState(AlanState oldState, AlanState newState) {
        ColorManager.ColorPair colors = getColors(newState);
        binding.buttonBackground.setColors(colors.getFirstColor(), colors.getSecondColor());

        showBackgroundAnimation(newState);

        // Because the pulse only starts on entering LISTEN, a repeated LISTEN does not restart it.
        if (newState == AlanState.LISTEN && oldState != AlanState.LISTEN) {
            listenAnimation.startAnimation();
        } else if (newState != AlanState.LISTEN && oldState == AlanState.LISTEN) {
            listenAnimation.stopAnimation();
        }

        // The inner background goes while Alan speaks and comes back after.
        if (newState == AlanState.REPLY && oldState != AlanState.REPLY) {
            speakingBackAnimation.startSpeakingBackAnimation();
        } else if (newState != AlanState.REPLY && oldState == AlanState.REPLY) {
            // Going from REPLY to REPLY changes nothing.
            speakingBackAnimation.startRespondingAnimation();
        }

        binding.innerBgTriangle.setVisibility(newState == AlanState.NO_PERMISSION ? View.VISIBLE : View.GONE);

        // While connecting, the loader takes the logo's place.
        if (newState == AlanState.CONNECTING) {
            binding.buttonLoader.setVisibility(View.VISIBLE);
            binding.logoContainer.setVisibility(View.GONE);
        } else {
            binding.buttonLoader.setVisibility(View.GONE);
            binding.logoContainer.setVisibility(View.VISIBLE);
            showLogo(newState);
        }
    }

    private void showBackgroundAnimation(AlanState newState) {
        // OFFLINE, CONNECTING and NO_PERMISSION leave wanted null, which stops the spin.
        BackgroundAnimation.STATE wanted = null;
        if (newState == AlanState.ONLINE || newState == AlanState.LISTEN) {
            wanted = BackgroundAnimation.STATE.NORMAL;
        } else if (newState == AlanState.PROCESS || newState == AlanState.REPLY) {
            wanted = BackgroundAnimation.STATE.RESPONDING;
        }

        // Null to null also returns here, so stopAnimation is not called twice.
        if (wanted == backgroundState) {
            return;
        }
        backgroundState = wanted;

        if (wanted == BackgroundAnimation.STATE.NORMAL) {
            backgroundAnimation.startNormalAnimation();
        } else if (wanted == BackgroundAnimation.STATE.RESPONDING) {
            backgroundAnimation.startRespondingAnimation();
        } else {
            backgroundAnimation.stopAnimation();
        }
    }

    private void showLogo(AlanState alanState) {
        // Per state, so ONLINE may use a custom image while LISTEN falls back to the bundled logo.
        String logo = customLogos != null ? customLogos.get(alanState.name()) : null;
        if (logo != null) {
            binding.logo1.setImageURI(Uri.parse(logo));
        } else {
            binding.logo1.setImageResource(R.drawable.alan_logo);
        }
    }

    private ColorManager.ColorPair getColors(AlanState alanState) {
        switch (alanState) {
            case CONNECTING:
                return colorManager.getConnectingColor();
            case OFFLINE:
                return colorManager.getDisconnectedColor();
            case LISTEN:
                return colorManager.getListenColor();
            case PROCESS:
                return colorManager.getProcessColor();
            case REPLY:
                return colorManager.getReplyColor();
            case NO_PERMISSION:
                return colorManager.getNoPermissionColor();
            // ONLINE and any unlisted state use the idle colours.
            default:
                return colorManager.getIdleColor();
        }
    }
}
