/*
 * Holds typed references to the views of the alan_button layout so callers need no repeated
 * lookups. inflate creates R.layout.alan_button, can add it to a parent, and hands the root to
 * bind. bind looks up sixteen child views by ID in a fixed order and passes them to the private
 * constructor only if all are found. Any missing view ends binding with a NullPointerException
 * that names the absent resource, so a returned binding never holds a null view.
 */
package com.valratro.alansdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valratro.alansdk.R;
import com.valratro.alansdk.button.GradientButton;

public final class AlanButtonBinding implements ViewBinding {
     /**
      * Top-level view of the inflated layout, returned by getRoot. bind casts it to FrameLayout,
      * so the layout's root element must be one.
      */
     @NonNull
    private final FrameLayout rootView;

    public @NonNull final FrameLayout alanPopup;

    public @NonNull final FrameLayout alanPopupBackground;

    /**
     * Typed as the SDK's GradientButton, so the view with ID button_background must be that class
     * or a subclass, or the assignment in bind throws a ClassCastException.
     */
    public @NonNull final GradientButton buttonBackground;

    public @NonNull final FrameLayout buttonContainer;

    public @NonNull final ImageView buttonLoader;

    public @NonNull final FrameLayout container;

    public @NonNull final FrameLayout hintPanelLeft;

    public @NonNull final FrameLayout hintPanelRight;

    public @NonNull final TextView hintText;

    public @NonNull final TextView hintTextRight;

    public @NonNull final ImageView innerBgCircle;

    public @NonNull final ImageView innerBgTriangle;

    public @NonNull final ImageView logo1;

    public @NonNull final ImageView logo2;

    public @NonNull final FrameLayout logoContainer;

    public @NonNull final ImageView shadow;

    private AlanButtonBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout alanPopup,
            @NonNull FrameLayout alanPopupBackground, @NonNull GradientButton buttonBackground,
            @NonNull FrameLayout buttonContainer, @NonNull ImageView buttonLoader,
            @NonNull FrameLayout container, @NonNull FrameLayout hintPanelLeft,
            @NonNull FrameLayout hintPanelRight, @NonNull TextView hintText,
            @NonNull TextView hintTextRight, @NonNull ImageView innerBgCircle,
            @NonNull ImageView innerBgTriangle, @NonNull ImageView logo1, @NonNull ImageView logo2,
            @NonNull FrameLayout logoContainer, @NonNull ImageView shadow) {
        this.rootView = rootView;
        this.alanPopup = alanPopup;
        this.alanPopupBackground = alanPopupBackground;
        this.buttonBackground = buttonBackground;
        this.buttonContainer = buttonContainer;
        this.buttonLoader = buttonLoader;
        this.container = container;
        this.hintPanelLeft = hintPanelLeft;
        this.hintPanelRight = hintPanelRight;
        this.hintText = hintText;
        this.hintTextRight = hintTextRight;
        this.innerBgCircle = innerBgCircle;
        this.innerBgTriangle = innerBgTriangle;
        this.logo1 = logo1;
        this.logo2 = logo2;
        this.logoContainer = logoContainer;
        this.shadow = shadow;
    }

    @Override
    public @NonNull FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container and is attached
     * nowhere.
     */
    public static @NonNull AlanButtonBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static @NonNull AlanButtonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here; the parent only supplies layout params. Attaching is
        // done by hand below so that bind receives the inflated root itself, not the parent that
        // inflate would return if it attached.
        View root = inflater.inflate(R.layout.alan_button, parent, false);
        // A non-null parent is required whenever attachToParent is true, since it is dereferenced
        // here.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static @NonNull AlanButtonBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup stores its ID in id before searching. Breaking out of the labeled block
        // therefore leaves id holding the first ID that was not found, and the lines after the
        // block report it.
        missingId: {
            id = R.id.alan_popup;
            // ViewBindings.findChildViewById searches beneath rootView and returns null when
            // nothing matches. The result is cast to the type of the receiving variable.
            FrameLayout alanPopup = ViewBindings.findChildViewById(rootView, id);
            if (alanPopup == null) {
                break missingId;
            }

            id = R.id.alan_popup_background;
            FrameLayout alanPopupBackground = ViewBindings.findChildViewById(rootView, id);
            if (alanPopupBackground == null) {
                break missingId;
            }

            id = R.id.button_background;
            GradientButton buttonBackground = ViewBindings.findChildViewById(rootView, id);
            if (buttonBackground == null) {
                break missingId;
            }

            id = R.id.button_container;
            FrameLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
            if (buttonContainer == null) {
                break missingId;
            }

            id = R.id.button_loader;
            ImageView buttonLoader = ViewBindings.findChildViewById(rootView, id);
            if (buttonLoader == null) {
                break missingId;
            }

            id = R.id.container;
            FrameLayout container = ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }

            id = R.id.hint_panel_left;
            FrameLayout hintPanelLeft = ViewBindings.findChildViewById(rootView, id);
            if (hintPanelLeft == null) {
                break missingId;
            }

            id = R.id.hint_panel_right;
            FrameLayout hintPanelRight = ViewBindings.findChildViewById(rootView, id);
            if (hintPanelRight == null) {
                break missingId;
            }

            id = R.id.hint_text;
            TextView hintText = ViewBindings.findChildViewById(rootView, id);
            if (hintText == null) {
                break missingId;
            }

            id = R.id.hint_text_right;
            TextView hintTextRight = ViewBindings.findChildViewById(rootView, id);
            if (hintTextRight == null) {
                break missingId;
            }

            id = R.id.inner_bg_circle;
            ImageView innerBgCircle = ViewBindings.findChildViewById(rootView, id);
            if (innerBgCircle == null) {
                break missingId;
            }

            id = R.id.inner_bg_triangle;
            ImageView innerBgTriangle = ViewBindings.findChildViewById(rootView, id);
            if (innerBgTriangle == null) {
                break missingId;
            }

            id = R.id.logo_1;
            ImageView logo1 = ViewBindings.findChildViewById(rootView, id);
            if (logo1 == null) {
                break missingId;
            }

            id = R.id.logo_2;
            ImageView logo2 = ViewBindings.findChildViewById(rootView, id);
            if (logo2 == null) {
                break missingId;
            }

            id = R.id.logo_container;
            FrameLayout logoContainer = ViewBindings.findChildViewById(rootView, id);
            if (logoContainer == null) {
                break missingId;
            }

            id = R.id.shadow;
            ImageView shadow = ViewBindings.findChildViewById(rootView, id);
            if (shadow == null) {
                break missingId;
            }

            return new AlanButtonBinding((FrameLayout) rootView, alanPopup, alanPopupBackground,
                    buttonBackground, buttonContainer, buttonLoader, container, hintPanelLeft,
                    hintPanelRight, hintText, hintTextRight, innerBgCircle, innerBgTriangle, logo1,
                    logo2, logoContainer, shadow);
        }
        // Example: if the layout lacks button_loader, the first four lookups pass and id is
        // R.id.button_loader at the break. getResourceName then gives a name of the form
        // package:id/button_loader, which ends the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
