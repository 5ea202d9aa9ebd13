/*
 * Binds the alan_hint layout, whose FrameLayout root must contain a TextView with ID hint_text.
 * inflate creates R.layout.alan_hint, can add it to a parent, and passes the root to bind. bind
 * looks up that one view and builds the binding, or throws a NullPointerException that names
 * hint_text's resource when it is absent.
 */
package com.valratro.alansdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valratro.alansdk.R;

public final class AlanHintBinding implements ViewBinding {
     @NonNull
    private final FrameLayout rootView;

    public @NonNull final TextView hintText;

    private AlanHintBinding(@NonNull FrameLayout rootView, @NonNull TextView hintText) {
        this.rootView = rootView;
        this.hintText = hintText;
    }

    @Override
    public @NonNull FrameLayout getRoot() {
        return rootView;
    }

    public static @NonNull AlanHintBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static @NonNull AlanHintBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToRoot false and then added by hand, so bind receives the hint root
        // rather than the parent. A non-null parent is required when attachToParent is true.
        View root = inflater.inflate(R.layout.alan_hint, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static @NonNull AlanHintBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.hint_text;
            TextView hintText = ViewBindings.findChildViewById(rootView, id);
            if (hintText == null) {
                break missingId;
            }

            return new AlanHintBinding((FrameLayout) rootView, hintText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
