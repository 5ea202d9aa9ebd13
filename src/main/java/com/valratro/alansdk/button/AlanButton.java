/*
 * Hosts a floating, draggable round button that drives one Alan SDK instance and shows its state.
 * Alan.getInstance supplies the instance, and initWithSDK can replace it; AlanStateListener
 * receives the SDK's callbacks and StateHandler plus ColorManager draw the resulting state.
 * Touches on the button become taps that toggle the SDK, drags that move the button and pull a
 * side popup, or a five-second press that opens the QR scanner. After a drag or size change the
 * button snaps to the nearer screen edge, and a hint panel is chosen on its free side. The AlanSDK
 * methods forward to the current instance and do nothing while it is null. Callbacks added through
 * registerCallback are kept in buttonCallbacks so every re-initialisation can register them again.
 */
package com.valratro.alansdk.button;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.valratro.alansdk.Alan;
import com.valratro.alansdk.AlanActivateCompletionCallback;
import com.valratro.alansdk.AlanCallback;
import com.valratro.alansdk.AlanConfig;
import com.valratro.alansdk.AlanSDK;
import com.valratro.alansdk.AlanState;
import com.valratro.alansdk.CheckPermissionsActivity;
import com.valratro.alansdk.PermissionListener;
import com.valratro.alansdk.R;
import com.valratro.alansdk.ScriptMethodCallback;
import com.valratro.alansdk.alanbase.ConnectionState;
import com.valratro.alansdk.alanbase.SdkParams;
import com.valratro.alansdk.button.animations.ButtonXAnimation;
import com.valratro.alansdk.button.animations.HintHideAnimation;
import com.valratro.alansdk.button.animations.PopupAlphaAnimation;
import com.valratro.alansdk.button.animations.PopupXAnimation;
import com.valratro.alansdk.logging.AlanLogger;
import com.valratro.alansdk.prefs.AlanPrefs;
import com.valratro.alansdk.qr.BarcodeEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AlanButton represents a round-shaped button launching the Alan service and represent it's state, while Alan SDK is
 * running.
 */
public class AlanButton extends FrameLayout implements AlanSDK {
    public static final Integer REQUEST_CODE_AUDIO_PERMISSIONS = 9009;
    private static final String TAG = "AlanButton";

    /**
     * Background whose two gradient colors init sets from ColorManager, using the connecting or
     * the idle pair.
     */
    private GradientButton gradientBg;

    /**
     * Current SDK instance. The constructor sets it through init, initWithConfig and initWithSDK
     * replace it, and most public methods do nothing while it is null.
     */
    private Alan sdk;

    private HintHideAnimation hintHideAnimation;
    private ButtonXAnimation buttonXAnimation;

    private ColorManager colorManager;

    /**
     * Public so callers can swap it. The default opens the QR scanner for the hosting Activity,
     * and QrTimerTask invokes it after a long press.
     */
    public AlanButtonInteractionListener buttonInteractionListener;

    /**
     * Pending result receiver for an activation that waits on the microphone permission; the
     * permission listener only acts while this is non-null and clears it after reporting.
     */
    private AlanActivateCompletionCallback activateCompletionCallback = null;

    private Point displaySize;
    /**
     * Fraction of the screen width a popup drag must pass before the popup changes between open
     * and closed; with a 1000 px screen the cut-off is 300 px.
     */
    private float popupThreshold = 0.3f;
    private PopupXAnimation popupXAnimation;
    private PopupAlphaAnimation popupAlphaAnimation;
    /**
     * Holds one of the POPUP_* values. The FROM_* states mean the popup is being pulled in, the
     * TO_* states mean an open popup is being pushed out, and setEndPopupPosition settles all four
     * into OPEN or CLOSE.
     */
    private int popupState = POPUP_CLOSE;
    public static final int POPUP_CLOSE = 0;
    public static final int POPUP_OPEN = 1;
    public static final int POPUP_FROM_LEFT = 2;
    public static final int POPUP_FROM_RIGHT = 3;
    public static final int POPUP_TO_LEFT = 4;
    public static final int POPUP_TO_RIGHT = 5;

    /**
     * Screen width seen on the previous draw; 0 means none yet. A change in width re-snaps the
     * button to its edge.
     */
    private int previousScreenWidth = 0;
    public static final int BUTTON_LEFT = 1;
    public static final int BUTTON_RIGHT = 2;
    /**
     * BUTTON_LEFT or BUTTON_RIGHT. It comes from the button_horizontal_align attribute and is
     * rewritten by every stickToEdge call.
     */
    private int buttonPosition;

    private View hintPanelLeft;
    private TextView hintTextLeft;
    private View hintPanelRight;
    private TextView hintTextRight;

    private StateHandler stateHandler;

    /**
     * Whether hints may be shown at all. updateButtonVisibility derives it from the SDK, and it is
     * forced false while the button is hidden.
     */
    private boolean showHintPanel = true;
    // if button is hidden - always hide hint panel
    private boolean showAlanButton = true;
    /**
     * Set by hideButton and cleared by showButton, so that showButtonInternal, which
     * updateButtonVisibility uses, cannot undo a hide the caller asked for.
     */
    private boolean explicitButtonVisibility;
    /**
     * True until the first draw with a non-zero size, which places the button and loads the custom
     * logos.
     */
    private boolean needsInitialLayout = true;

    /**
     * These flags make the micAllowed and firstClick client events go out at most once per
     * initWithConfig, which resets both.
     */
    private boolean hasMicAllowedEvent;
    private boolean hasFirstTapEvent;

    /**
     * Hint panel and text beside the button on its free side, picked by resetHintPanelState; both
     * stay null until it runs with hints enabled.
     */
    View activeHintPanel;
    TextView activeHintText;
    /**
     * When true, the button keeps the x it is given: stickToEdge only records the alignment and
     * onDraw only tracks the position.
     */
    public boolean stopStick = false;
    /**
     * LinkedHashSet keeps registration order and ignores a callback added twice.
     */
    private Set<AlanCallback> buttonCallbacks = new LinkedHashSet<>();

    /**
     * Runs its steps in order. The alignment attribute must be read before init; colorManager and
     * stateListener must exist before init, which builds StateHandler with the first and registers
     * the second; the EventBus registration is undone in onDetachedFromWindow.
     */
    public AlanButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.AlanButton, 0, 0);

        try {
            // Without the attribute the button starts on the right edge.
            buttonPosition = a.getInt(R.styleable.AlanButton_button_horizontal_align, BUTTON_RIGHT);
        } finally {
            a.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        addView(inflater.inflate(R.layout.alan_button, null));

        gradientBg = findViewById(R.id.button_background);

        // Physical screen size in pixels; onDraw refreshes it each time so rotation is picked up.
        int maxX = getContext().getResources().getDisplayMetrics().widthPixels;
        int maxY = getContext().getResources().getDisplayMetrics().heightPixels;

        displaySize = new Point(maxX, maxY);

        buttonInteractionListener = new AlanButtonInteractionListener() {
            @Override
            public void onQRTime() {
                Alan.openQRScanner(getActivity());
            }
        };

        colorManager = new ColorManager(getContext());
        stateListener = new AlanStateListener(this, colorManager);

        // Needed so onBarcodeEvent receives scanned codes.
        EventBus.getDefault().register(this);

        init();

        // ViewGroups skip onDraw by default; turning that off lets onDraw do the first layout and
        // the edge snapping.
        setWillNotDraw(false);
    }

    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {
        AlanLogger.i("on save instance");

        // Saving the view state is treated as going to the background, and restoring it as
        // returning to the foreground.
        if (sdk != null) {
            sdk.onBackground();
        }

        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);

        AlanLogger.i("on restore instance");

        if (sdk != null) {
            sdk.onForeground();
        }
    }

    /**
     * ASYNC mode delivers the event on an EventBus worker thread, not on the main thread. Codes
     * that yield no params, or params with a videoJson, are ignored; other codes restart the SDK
     * with the config built from them.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onBarcodeEvent(BarcodeEvent event) {
        SdkParams data = Alan.extractParamsFromBarcode(event.getPayload());
        if (data != null && data.videoJson == null) {
            // do not receive callbacks while we re-init
            sdk.unregisterCallback(stateListener);
            initWithConfig(data.toConfig());
        }
    }

    private void setSDK(Alan sdk) {
        this.sdk = sdk;
    }

    /**
     * Fetches the shared instance from the application context, rebuilds its callback list from
     * stateListener plus buttonCallbacks, and returns whatever the SDK's own initWithConfig
     * returns.
     */
    public boolean initWithConfig(AlanConfig config) {
        hasMicAllowedEvent = false;
        hasFirstTapEvent = false;

        setSDK(Alan.getInstance(getContext().getApplicationContext()));
        // This drops every callback on the sdk; the ones added through registerCallback are
        // registered again from buttonCallbacks.
        sdk.clearCallbacks();
        sdk.registerCallback(stateListener);
        for (AlanCallback callback : buttonCallbacks) {
            sdk.registerCallback(callback);
        }

        checkAudioPermissions();

        return sdk.initWithConfig(config);
    }

    /**
     * The previous instance is deactivated and stripped of callbacks before the new one is
     * adopted, so the old SDK no longer drives this button. Callers' callbacks move over from
     * buttonCallbacks.
     */
    public void initWithSDK(Alan alan) {
        if (sdk != null) {
            sdk.deactivate();
            sdk.clearCallbacks();
            sdk = null;
        }

        setSDK(alan);
        sdk.registerCallback(stateListener);
        for (AlanCallback callback : buttonCallbacks) {
            sdk.registerCallback(callback);
        }
    }

    /**
     * All initSDK overloads only build an AlanConfig, passing null for any part they omit, and
     * hand it to initWithConfig.
     */
    @Deprecated
    public boolean initSDK(@Nullable String server, String projectId, @Nullable String dialogId, @Nullable String authJson) {
        AlanConfig config = AlanConfig.builder()
                .setServer(server)
                .setProjectId(projectId)
                .setDialogId(dialogId)
                .setDataObject(authJson)
                .build();

        return initWithConfig(config);
    }

    @Deprecated
    public boolean initSDK(String server, String projectId, @Nullable String dialogId) {
        return initSDK(server, projectId, dialogId, null);
    }

    @Deprecated
    public boolean initSDK(String projectId, String dialogId) {
        return initSDK(null, projectId, dialogId, null);
    }

    @Deprecated
    public boolean initSDK(String projectId) {
        return initSDK(null, projectId, null, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (sdk != null) {
            sdk.unregisterCallback(stateListener);
        }

        // Balances the registration made in the constructor; without it the bus would keep a
        // reference to a detached view.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Looks up the child views of the inflated layout, attaches the touch handling and popup, and
     * sets the first state from the SDK's connection state. Must run after inflation, since every
     * findViewById here depends on it.
     */
    private void init() {
        stateHandler = new StateHandler(getContext().getApplicationContext(), this, colorManager);

        buttonContainer = findViewById(R.id.container);
        button = findViewById(R.id.button_container);
        buttonXAnimation = new ButtonXAnimation(button);

        hintPanelLeft = findViewById(R.id.hint_panel_left);
        hintTextLeft = findViewById(R.id.hint_text);

        hintPanelRight = findViewById(R.id.hint_panel_right);
        hintTextRight = findViewById(R.id.hint_text_right);

        hintPanelRight.setTag("RIGHT");
        hintPanelLeft.setTag("LEFT");

        // Lets the next draw with a real size place the button again.
        needsInitialLayout = true;

        setElevation(20);

        setSDK(Alan.getInstance(getContext().getApplicationContext()));

        updateButtonVisibility();
        setupPopup();

        button.setOnTouchListener(new ButtonTouchListener());

        // Any state other than CONNECTED shows the connecting colors and state; a connected SDK
        // starts in ONLINE with the idle colors.
        if (sdk.getConnectionState() != ConnectionState.CONNECTED) {
            gradientBg.setColors(colorManager.getConnectingColor().getFirstColor(), colorManager.getConnectingColor().getSecondColor());
            stateHandler.setState(AlanState.CONNECTING);
        } else {
            gradientBg.setColors(colorManager.getIdleColor().getFirstColor(), colorManager.getIdleColor().getSecondColor());
            stateHandler.setState(AlanState.ONLINE);
        }

        sdk.registerCallback(stateListener);
    }

    /**
     * Last button x that the hint and snap logic handled. It starts at -100, below any x the drag
     * code sets (it clamps at 0), so a draw before the first layout still counts as a move.
     */
    private float oldX = -100;

    /**
     * Returns an ONLINE button to its idle look; other states are left alone.
     */
    void reset() {
        if (stateHandler.getState() == AlanState.ONLINE) {
            stateHandler.setIdleState();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int maxX;
        int maxY;

        // First draw with a real size: apply the SDK's button size, park the button at the right
        // edge and load the custom logos. With the microphone already granted, the micAllowed
        // event is sent here; otherwise the screen-size refresh below runs in its place.
        if (needsInitialLayout && getWidth() > 0 && getHeight() > 0) {
            updateButtonSize(sdk.getButtonSize());

            // set button position to the right of screen
            button.setX(getWidth() - button.getWidth());
            // Records the parked x so the check at the end of onDraw does not see it as a move.
            oldX = button.getX();

            needsInitialLayout = false;

            stateHandler.setCustomLogos(sdk.getCustomLogos());

            boolean isMicAllowed = checkAudioPermissions();
            if (isMicAllowed) {
                sendMicAllowedEvent();
            } else {
                maxX = getContext().getResources().getDisplayMetrics().widthPixels;
                maxY = getContext().getResources().getDisplayMetrics().heightPixels;

                // A width change such as a rotation re-snaps the button. For example, going from
                // 1080 to 2340 px re-aligns a right-side button to the new right edge.
                if (previousScreenWidth != 0 && previousScreenWidth != maxX) {
                    stickToEdge(buttonPosition);
                }
                previousScreenWidth = maxX;

                displaySize = new Point(maxX, maxY);
                buttonPopup.setX(displaySize.x);
            }
        } else {
            maxX = getContext().getResources().getDisplayMetrics().widthPixels;
            maxY = getContext().getResources().getDisplayMetrics().heightPixels;

            if (previousScreenWidth != 0 && previousScreenWidth != maxX) {
                stickToEdge(buttonPosition);
            }
            previousScreenWidth = maxX;

            displaySize = new Point(maxX, maxY);
            buttonPopup.setX(displaySize.x);
        }

        // A move since the last draw, or a missing hint panel while hints are on, picks a hint
        // side again and snaps the button to its current alignment.
        if (stopStick) {
            oldX = button.getX();
        } else if (button.getX() != oldX || (activeHintText == null && showHintPanel)) {
            resetHintPanelState();
            stickToEdge(buttonPosition);
        }
    }

    // re-measures and re-lays out the view in a posted runnable,
    // outside of the current draw pass
    private void reLayoutChildren(final View view) {
        // Measuring and laying out from inside a draw pass is avoided by posting; the view is
        // fixed to its current measured size and bounds.
        post(new Runnable() {
            @Override
            public void run() {
                view.measure(MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.EXACTLY));

                view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            }
        });
    }

    /**
     * Toggle hint visibility
     */
    private void toggleHintVisibility() {
        if (showHintPanel) {
            showHintPanel();
        } else {
            hideHintPanel();
        }
    }

    /**
     * Only stores the flag; it is read the next time a hint is shown or picked, not applied here.
     */
    public void setHintPanelVisibility(boolean hintVisibility) {
        showHintPanel = hintVisibility;
    }

    /**
     * Tap action. Without the microphone permission it asks for it instead of toggling, and stores
     * a no-op completion callback so the permission result still deactivates and then activates or
     * shows NO_PERMISSION. The listener reads that field only when the result arrives, so it can
     * be set after the request is started.
     */
    private void toggleAlan() {
        if (sdk == null) {
            return;
        }

        if (!checkAudioPermissions()) {
            requestAudioPermissions();
            activateCompletionCallback = new AlanActivateCompletionCallback() {
                @Override
                public void activateResult(boolean didActivate) { }
            };
            return;
        }

        // Reaching this line means the permission is granted, so micAllowed is sent (once) before
        // the first toggle.
        sendMicAllowedEvent();

        sdk.toggle();

        sendFirstTapEvent();
    }

    private boolean checkAudioPermissions() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Flags the mic request on the SDK, so setState later shows NO_PERMISSION while access is
     * missing. The static listener slot on CheckPermissionsActivity is overwritten, so only the
     * latest request gets the result.
     */
    public void requestAudioPermissions() {
        if (sdk != null) {
            sdk.setMicRequest();
        }

        CheckPermissionsActivity.permissionListener = new PermissionListener() {
            @Override
            public void permissionResult(boolean hasPermission) {
                // A result with no pending completion callback is dropped. Otherwise the SDK is
                // deactivated first, then activated again when access was granted, and the stored
                // callback learns the outcome.
                if (activateCompletionCallback != null) {
                    deactivate();

                    if (hasPermission) {
                        activate();
                    } else {
                        stateHandler.setState(AlanState.NO_PERMISSION);
                    }

                    activateCompletionCallback.activateResult(hasPermission);
                    activateCompletionCallback = null;
                }
            }
        };

        Context context = getContext();
        Intent intent = new Intent(context, CheckPermissionsActivity.class);
        context.startActivity(intent);
        sendMicPermissionPromptEvent();
    }

    /**
     * Walks the ContextWrapper chain down to an Activity, for example when the view was inflated
     * with a themed wrapper. Returns null if the chain holds no Activity.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    /**
     * Toggles the SDK before the normal click handling, so listeners attached with
     * setOnClickListener still fire.
     */
    @Override
    public boolean performClick() {
        toggleAlan();

        return super.performClick();
    }

    @Override
    public boolean performLongClick() {
        return super.performLongClick();
    }

    /**
     * A press held this long, 5000 ms, without a drag turns into QR mode.
     */
    private static final long QR_PRESS_TIME = TimeUnit.SECONDS.toMillis(5);
    /**
     * Distance in raw pixels, on either axis, a finger must move from the press point before the
     * touch counts as a drag.
     */
    private static final float DRAG_TRESHOLD = 25f;

    public View button;
    public View buttonPopup;
    public View buttonPopupBackground;
    public View buttonContainer;

    /**
     * clickState stays true from press to release unless a drag or cancel clears it; dragState is
     * true once the drag threshold has been passed.
     */
    private boolean clickState = false;
    private boolean dragState = false;

    /**
     * Raw screen coordinates of the press; deltaX and deltaY are the finger's offset from the
     * button's x and the container's y, so the button does not jump under the finger.
     */
    private float startX = 0, startY = 0;
    private float startPopupX = 0;
    private float deltaX = 0, deltaY = 0;

    /**
     * Runs on the Timer's own thread, not the main thread. Setting isQrMode makes the coming
     * release skip the tap.
     */
    class QrTimerTask extends TimerTask {
        @Override
        public void run() {
            isQrMode = true;

            AlanLogger.i("" + QR_PRESS_TIME + " seconds passed");

            if (buttonInteractionListener != null) {
                buttonInteractionListener.onQRTime();
            }
        }
    }

    private boolean isQrMode = false;

    private QrTimerTask qrTimerTask;

    private Timer qrTimer;
    private long pressStartTime = 0;

    class ButtonTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each press shows the touched look and arms a new QR timer.
                    clickState = true;
                    stateHandler.setTouchedState();
                    startX = event.getRawX();
                    startY = event.getRawY();

                    deltaX = event.getRawX() - button.getX();
                    deltaY = event.getRawY() - buttonContainer.getY();

                    // A fresh Timer is created on every press. It is cancelled on release, on a
                    // cancelled press or as soon as a drag starts, and cancelling also ends its
                    // thread.
                    qrTimer = new Timer();
                    qrTimerTask = new QrTimerTask();

                    qrTimer.schedule(qrTimerTask, QR_PRESS_TIME);
                    pressStartTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled press ends as a release does, but is never a tap.
                    clickState = false;
                case MotionEvent.ACTION_UP:
                    stateHandler.setUntouchedState();

                    // Ending a drag lets snapping run again, snaps to the nearer edge and settles
                    // the popup as open or closed.
                    if (dragState) {
                        stopStick = false;
                        stickToEdge();

                        setEndPopupPosition();
                    }

                    if (clickState) {

                        clickState = false;
                        if (!isQrMode) {
                            // Only a short press taps. A release after 1200 ms taps; one after
                            // 1800 ms is ignored, even though the QR timer has not fired yet.
                            if (System.currentTimeMillis() - pressStartTime <= 1500) {
                                performClick();
                            }
                        }
                    }
                    isQrMode = false;

                    dragState = false;
                    // Cancelling on every release is what stops QR mode from starting after the
                    // finger lifts.
                    qrTimer.cancel();

                    break;
                case MotionEvent.ACTION_MOVE:
                    boolean isDrag = dragState;

                    // Once a drag has begun the threshold is no longer checked, so small later
                    // moves keep dragging.
                    if (!dragState) {
                        float diffY = Math.abs(event.getRawY() - startY);
                        float diffX = Math.abs(event.getRawX() - startX);
                        isDrag = (diffX >= DRAG_TRESHOLD || diffY >= DRAG_TRESHOLD);
                    }

                    if (isDrag) {
                        // On the first drag frame a closed popup is parked one screen width off
                        // the side the button sits on, ready to follow the finger in.
                        if (!dragState && popupState != POPUP_OPEN) {
                            if (buttonPosition == BUTTON_RIGHT) {
                                setPopupPosition(displaySize.x, buttonPopup.getY());
                                popupState = POPUP_FROM_RIGHT;
                            } else {
                                setPopupPosition(-displaySize.x, buttonPopup.getY());
                                popupState = POPUP_FROM_LEFT;
                            }
                        }

                        dragState = true;

                        // Clamped so the whole button stays on screen. On a 1080 × 2340 screen
                        // with a 168 px button, x stays in 0 to 912 and y in 0 to 2172.
                        float newX = Math.max(0, Math.min(event.getRawX() - deltaX, displaySize.x - button.getWidth()));
                        float newY = Math.max(0, Math.min(event.getRawY() - deltaY, displaySize.y - button.getHeight()));

                        setButtonPosition(newX, newY);

                        // The popup tracks the finger and its background fades in as it enters.
                        // With a 1000 px width and the finger at x 400, a right-side popup sits at
                        // 400 with alpha 0.6, and a left-side one sits at -600 with alpha 0.4.
                        if (popupState == POPUP_FROM_RIGHT) {
                            setPopupBackgroundAlpha(1 - event.getRawX() / displaySize.x);
                            setPopupPosition(event.getRawX(), buttonPopup.getY());
                        } else if (popupState == POPUP_FROM_LEFT) {
                            setPopupBackgroundAlpha(event.getRawX() / displaySize.x);
                            setPopupPosition(-displaySize.x + event.getRawX(), buttonPopup.getY());
                        }

                        // A drag is never a tap and never a QR press, and the hint is hidden while
                        // moving.
                        clickState = false;
                        qrTimer.cancel();
                        hideHintPanel();
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * x moves only the button inside the container, while y moves the whole container so the hint
     * panels follow vertically.
     */
    private void setButtonPosition(float x, float y) {
        button.setX(x);
        buttonContainer.setY(y);
    }

    /**
     * Picks the side from the button's centre against half the screen width. With a 1080 px
     * screen, a 168 px button at x 300 has its centre at 384, under 540, so it goes left.
     */
    private void stickToEdge() {
        int maxX = getContext().getResources().getDisplayMetrics().widthPixels;

        if (button.getX() + (button.getWidth()/2) < maxX/2) {
            buttonPosition = BUTTON_LEFT;
        } else {
            buttonPosition = BUTTON_RIGHT;
        }

        stickToEdge(buttonPosition);
    }

    /**
     * The alignment is stored even when stopStick is set, so the next snap after it clears uses
     * this side.
     */
    private void stickToEdge(int align) {
        buttonPosition = align;
        if (stopStick) {
            return;
        }

        switch (align) {
            case BUTTON_LEFT:
                buttonXAnimation.animate(0);
                break;
            case BUTTON_RIGHT:
                // Right alignment is measured against this view's width, not the screen width.
                buttonXAnimation.animate(getWidth() - button.getWidth());
                break;
            default:
                AlanLogger.e("Unknown button alignment");
                break;
        }
    }

    public void setButtonAlign(int buttonAlign) {
        stickToEdge(buttonAlign);
    }

    /**
     * With no SDK nothing changes. Going ONLINE re-applies the SDK's visibility settings and hides
     * the hint. A missing microphone permission after a mic request overrides the requested state
     * with NO_PERMISSION.
     */
    public void setState(AlanState alanState) {
        if (sdk == null) {
            return;
        }

        if (alanState == AlanState.ONLINE) {
            updateButtonVisibility();
            hideHintPanel();
        }

        if (!checkAudioPermissions() && sdk.isMicRequest()) {
            stateHandler.setState(AlanState.NO_PERMISSION);
        } else {
            stateHandler.setState(alanState);
        }
    }

    public void setDisconnectedState() {
        stateHandler.setDisconnectedState();
    }

    /**
     * Skips the SDK, permission and visibility checks and sets the state directly, then schedules
     * a redraw on the UI thread.
     */
    public void setState(AlanState alanState, boolean force) {
        stateHandler.setState(alanState);
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    public AlanState getState() {
        return stateHandler.getState();
    }

    /**
     * Reads both flags from the SDK; a hidden button also forces hints off, and the hint panel is
     * then shown or hidden to match.
     */
    public void updateButtonVisibility() {
        showHintPanel = !sdk.hideHintPanel();
        showAlanButton = !sdk.isButtonHidden();

        if (!showAlanButton) {
            hideButtonInternal();
            showHintPanel = false;
        } else {
            showButtonInternal();
        }

        if (!showHintPanel) {
            hideHintPanel();
        } else {
            showHintPanel();
        }
    }

    /**
     * Converts dp to pixels with rounding: the size plus the default offset, times density, plus
     * 0.5, truncated. A sum of 60 at density 2.625 gives 157.5 + 0.5, so 158.
     */
    private int getButtonSizeWithDimension(int buttonSize) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (((buttonSize + AlanPrefs.DEFAULT_BUTTON_OFFSET) * scale) + 0.5f);
    }

    public void resetButtonSize() {
        updateButtonSize(AlanPrefs.DEFAULT_BUTTON_SIZE);
    }

    /**
     * Resizes the button and moves both hint panels so they start right beside it.
     */
    public void updateButtonSize(int buttonSize) {
        int buttonSizeWithDimension = getButtonSizeWithDimension(buttonSize);
        int defaultSizeWithDimension = getButtonSizeWithDimension(AlanPrefs.DEFAULT_BUTTON_SIZE);

        View view = findViewById(R.id.button_container);
        FrameLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();

        layoutParams.width = buttonSizeWithDimension;
        layoutParams.height = buttonSizeWithDimension;
        view.setLayoutParams(layoutParams);

        View container = findViewById(R.id.container);
        FrameLayout.LayoutParams containerLayoutParams = (LayoutParams) container.getLayoutParams();
        // The container never shrinks below the default button height, even for smaller buttons.
        containerLayoutParams.height = Math.max(defaultSizeWithDimension, buttonSizeWithDimension);
        container.setLayoutParams(containerLayoutParams);

        View leftText = findViewById(R.id.hint_panel_left);
        FrameLayout.LayoutParams leftTextLayoutParams = (LayoutParams) leftText.getLayoutParams();
        leftTextLayoutParams.setMarginEnd(buttonSizeWithDimension);
        leftText.setLayoutParams(leftTextLayoutParams);

        View rightText = findViewById(R.id.hint_panel_right);
        FrameLayout.LayoutParams rightTextLayoutParams = (LayoutParams) rightText.getLayoutParams();
        rightTextLayoutParams.setMarginStart(buttonSizeWithDimension);
        rightText.setLayoutParams(rightTextLayoutParams);

        // find better way to update position for new sized button
        // Snapping is repeated 100 ms later, after the new layout params have taken effect.
        // stickToEdge() picks the side again from the button's current x.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                stickToEdge();
            }
        }, 100);
    }

    public void updateLogos(Map<String, String> customLogos) {
        stateHandler.setCustomLogos(customLogos);
    }

    /**
     * Does nothing before a hint panel has been picked. The fade runs only from full opacity; the
     * panel is then set GONE right away.
     */
    public void hideHintPanel() {
        if (activeHintPanel == null) {
            return;
        }

        // hintHideAnimation is created together with activeHintPanel in resetHintPanelState, so it
        // exists whenever this line is reached.
        if (activeHintPanel.getAlpha() == 1) {
            hintHideAnimation.startAnimation();
        }

        if (activeHintPanel.getVisibility() != GONE) {
            activeHintPanel.setVisibility(GONE);
        }
    }

    /**
     * No hint is shown while OFFLINE, CONNECTING or ONLINE, or before a panel has been picked.
     */
    void showHintPanel() {
        AlanState state = stateHandler.getState();
        if (state == AlanState.OFFLINE || state == AlanState.CONNECTING || state == AlanState.ONLINE) {
            return;
        }

        if (activeHintPanel == null) {
            return;
        }

        activeHintPanel.setAlpha(1);
        if (activeHintPanel.getVisibility() != VISIBLE) {
            activeHintPanel.setVisibility(VISIBLE);
        }
    }

    /**
     * Records the current x as handled even when hints are off, so onDraw does not keep
     * re-snapping.
     */
    private void resetHintPanelState() {
        oldX = button.getX();

        if (!showHintPanel) {
            return;
        }

        // A button within 100 px of the left edge uses the panel on its right side; anywhere else
        // it uses the left panel.
        if (button.getX() < 100) {
            activeHintPanel = hintPanelRight;
            activeHintText = hintTextRight;
        } else {
            activeHintPanel = hintPanelLeft;
            activeHintText = hintTextLeft;
        }

        hintHideAnimation = new HintHideAnimation(activeHintPanel);
        reLayoutChildren(this);
    }

    /**
     * An explicit hide, which updateButtonVisibility will not undo; only showButton clears it.
     */
    public void hideButton() {
        setVisibility(GONE);
        explicitButtonVisibility = true;
    }

    public boolean hintPanelVisible() {
        AlanState state = stateHandler.getState();
        if (state == AlanState.OFFLINE || state == AlanState.CONNECTING || state == AlanState.ONLINE) {
            return false;
        }
        return showHintPanel;
    }

    /**
     * Refused until the SDK reports it is initialised; the view then stays as it was.
     */
    public void showButton() {
        if (!sdk.isInited()) {
            Log.w(TAG, "Button is disabled, skipping show");
            return;
        }

        setVisibility(VISIBLE);
        explicitButtonVisibility = false;
    }


    void hideButtonInternal() {
        setVisibility(GONE);
    }

    /**
     * Respects an explicit hideButton; otherwise goes through showButton and its initialisation
     * check.
     */
    void showButtonInternal() {
        if (explicitButtonVisibility) return;
        showButton();
    }

    public void disableButton() {
        hideButton();
    }

    public Alan getSDK() {
        return sdk;
    }

    private AlanStateListener stateListener;

    /**
     * Ignored while no SDK is set. Otherwise the callback is stored so initWithConfig and
     * initWithSDK can register it again.
     */
    public void registerCallback(AlanCallback callback) {
        if (sdk != null) {
            buttonCallbacks.add(callback);
            sdk.registerCallback(callback);
        }
    }

    /**
     * Removes it both from the kept set and from the current SDK.
     */
    public void removeCallback(AlanCallback callback) {
        if (sdk != null) {
            buttonCallbacks.remove(callback);
            sdk.unregisterCallback(callback);
        }
    }

    /**
     * Clears only callbacks added through registerCallback; stateListener stays registered.
     */
    public void clearCallbacks() {
        // iterate over a copy, removeCallback modifies the set
        for (AlanCallback callback : new ArrayList<>(buttonCallbacks)) {
            removeCallback(callback);
        }
    }

    /**
     * Both wakeword methods pass through to the SDK; without one, setting is ignored and reading
     * gives false.
     */
    public void setWakewordEnabled(boolean enabled) {
        if (sdk == null) {
            return;
        }

        sdk.setWakewordEnabled(enabled);
    }

    public boolean getWakewordEnabled() {
        if (sdk == null) {
            return false;
        }

        return sdk.getWakewordEnabled();
    }

    /**
     * Handles swipes on an open popup: moving left or right sets TO_LEFT or TO_RIGHT, and the
     * release either closes it or snaps it back open.
     */
    class PopupTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches are taken but ignored while the popup is closed or still being pulled in by
            // the button drag.
            if (popupState != POPUP_OPEN && popupState != POPUP_TO_LEFT && popupState != POPUP_TO_RIGHT) {
                return true;
            }

            // Positive d means the finger moved left of where it went down; the popup is offset by
            // -d, following the finger.
            float d = startPopupX - event.getRawX();

            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if (d > 0) {
                        setPopupBackgroundAlpha(event.getRawX() / displaySize.x);
                        popupState = POPUP_TO_LEFT;
                    } else {
                        setPopupBackgroundAlpha(1 - event.getRawX() / displaySize.x);
                        popupState = POPUP_TO_RIGHT;
                    }
                    setPopupPosition(-d, buttonPopup.getY());

                    break;
                case MotionEvent.ACTION_DOWN:
                    startPopupX = event.getRawX();
                    break;
                case MotionEvent.ACTION_UP:
                    // A swipe shorter than the threshold is turned back into a FROM_* state, so
                    // setEndPopupPosition decides by position. With a 1000 px width, a 200 px left
                    // swipe leaves the popup at -200; 1000 - 200 = 800 is not under 300, so it
                    // reopens. A 400 px swipe stays TO_LEFT and closes.
                    if (popupState == POPUP_TO_LEFT && d < displaySize.x * popupThreshold) {
                        popupState = POPUP_FROM_LEFT;
                    } else if (popupState == POPUP_TO_RIGHT && -d < displaySize.x * popupThreshold) {
                        popupState = POPUP_FROM_RIGHT;
                    }

                    setEndPopupPosition();
                    break;
            }

            return true;
        }
    }

    /**
     * The popup starts one screen width to the right, outside the visible area.
     */
    private void setupPopup() {
        buttonPopupBackground = findViewById(R.id.alan_popup_background);
        buttonPopup = findViewById(R.id.alan_popup);
        buttonPopup.setX(displaySize.x);

        buttonPopup.setOnTouchListener(new PopupTouchListener());

        popupXAnimation = new PopupXAnimation(buttonPopup);
        popupAlphaAnimation = new PopupAlphaAnimation(buttonPopupBackground);
    }

    /**
     * When the SDK has popups disabled, nothing moves and popupState keeps its value.
     */
    private void setEndPopupPosition() {
        if (sdk != null && !sdk.isPopupEnabled()) {
            return;
        }

        switch (popupState) {
            case POPUP_FROM_LEFT:
                // Closes to the left when less than the threshold of the popup is on screen. With
                // a 1000 px width, x -800 leaves 200 px visible, under 300, so it closes; x -500
                // opens.
                if (displaySize.x + buttonPopup.getX() < displaySize.x * popupThreshold) {
                    popupXAnimation.animate(-displaySize.x);
                    popupAlphaAnimation.animate(0);
                    popupState = POPUP_CLOSE;
                } else {
                    popupXAnimation.animate(0);
                    popupAlphaAnimation.animate(1);
                    popupState = POPUP_OPEN;
                }

                break;
            case POPUP_FROM_RIGHT:
                // Mirror of the left case: with a 1000 px width, x above 700 closes to the right,
                // and anything nearer opens fully at 0.
                if (buttonPopup.getX() > displaySize.x - displaySize.x * popupThreshold) {
                    popupXAnimation.animate(displaySize.x);
                    popupAlphaAnimation.animate(0);
                    popupState = POPUP_CLOSE;
                } else {
                    popupXAnimation.animate(0);
                    popupAlphaAnimation.animate(1);
                    popupState = POPUP_OPEN;
                }

                break;
            case POPUP_TO_LEFT:
                popupXAnimation.animate(-displaySize.x);
                popupAlphaAnimation.animate(0);
                popupState = POPUP_CLOSE;

                break;
            case POPUP_TO_RIGHT:
                popupXAnimation.animate(displaySize.x);
                popupAlphaAnimation.animate(0);
                popupState = POPUP_CLOSE;

                break;
        }
    }

    /**
     * Both popup setters are no-ops when the SDK has popups disabled; with no SDK at all they
     * still apply.
     */
    private void setPopupPosition(float x, float y) {
        if (sdk != null && !sdk.isPopupEnabled()) {
            return;
        }

        buttonPopup.setX(x);
        buttonPopup.setY(y);
    }

    private void setPopupBackgroundAlpha(float a) {
        if (sdk != null && !sdk.isPopupEnabled()) {
            return;
        }

        buttonPopupBackground.setAlpha(a);
    }

    /**
     * Sent every time the permission screen is started; unlike the events below, it has no
     * once-only flag.
     */
    private void sendMicPermissionPromptEvent() {
        try {
            JSONObject j = new JSONObject();
            j.put("micPermissionPrompt", true);
            sendClientEvent(j.toString());
            AlanLogger.w("clientEvent \"micPermissionPrompt\" is sent");
        } catch (JSONException e) {
            AlanLogger.e("sendMicPermissionPromptEvent - failed to create json");
        }
    }

    /**
     * The flag is set before sending, so a failed JSON build still counts as sent until the next
     * initWithConfig.
     */
    private void sendMicAllowedEvent() {
        if (!hasMicAllowedEvent) {
            hasMicAllowedEvent = true;

            try {
                JSONObject j = new JSONObject();
                j.put("micAllowed", true);
                sendClientEvent(j.toString());
                AlanLogger.w("clientEvent \"micAllowed\" is sent");
            } catch (JSONException e) {
                AlanLogger.e("sendMicAllowedEvent - failed to create json");
            }
        }
    }

    private void sendFirstTapEvent() {
        if (!hasFirstTapEvent) {
            hasFirstTapEvent = true;

            try {
                JSONObject j = new JSONObject();
                j.put("firstClick", true);
                sendClientEvent(j.toString());
                AlanLogger.w("clientEvent \"firstClick\" is sent");
            } catch (JSONException e) {
                AlanLogger.e("sendFirstTapEvent - failed to create json");
            }
        }
    }

    /**
     * All client events go to the current SDK instance.
     */
    private void sendClientEvent(String jsonParams) {
        sdk.sendClientEvent(jsonParams);
    }

    //
    // AlanSDK interface implementation
    //

    @Override
    public void callProjectApi(String method, String jsonParams) {
        // Same as the three-argument form with no result callback.
        callProjectApi(method, jsonParams, null);
    }

    @Override
    public void callProjectApi(String method, String jsonParams, @Nullable ScriptMethodCallback callback) {
        // This and the following forwarding methods drop the call without notice when no SDK is
        // set.
        if (sdk != null) {
            sdk.callProjectApi(method, jsonParams, callback);
        }
    }

    @Override
    public void sendText(String text) {
        if (sdk != null) {
            sdk.sendText(text);
        }
    }

    @Override
    public void sendText(String text, @Nullable ScriptMethodCallback callback) {
        if (sdk != null) {
            sdk.sendText(text, callback);
        }
    }

    @Override
    public void playText(String text, @Nullable ScriptMethodCallback callback) {
        if (sdk != null) {
            sdk.playText(text, callback);
        }
    }

    @Override
    public void playText(String text) {
        playText(text, null);
    }

    @Override
    public void playCommand(String data, @Nullable ScriptMethodCallback callback) {
        if (sdk != null) {
            sdk.playCommand(data, callback);
        }
    }

    @Override
    public void setVisualState(String visualState) {
        if (sdk != null) {
            sdk.setVisualState(visualState);
        }
    }

    /**
     * The first callback, if any, belongs to the button: it reports whether activation happened.
     * Any further callbacks are passed unchanged to the SDK.
     */
    @Override
    public void activate(AlanActivateCompletionCallback... activateCallback) {
        // Without the microphone permission, activation waits for the permission screen; its
        // listener activates again when access is granted and reports the result.
        if (!checkAudioPermissions()) {
            if (activateCallback.length > 0) {
                activateCompletionCallback = activateCallback[0];
            } else {
                activateCompletionCallback = new AlanActivateCompletionCallback() {
                    @Override
                    public void activateResult(boolean didActivate) {
                    }
                };
            }

            requestAudioPermissions();
        } else if (sdk != null){
            // Drops the first element: with three callbacks the SDK gets elements 1 and 2, and
            // with none copyOfRange(0, 0) gives an empty array. The first callback is then told
            // true at once.
            sdk.activate(Arrays.copyOfRange(activateCallback, Math.min(1, activateCallback.length), activateCallback.length));
            if (activateCallback.length > 0) {
                activateCompletionCallback = activateCallback[0];
                activateCompletionCallback.activateResult(true);
                activateCompletionCallback = null;
            }
        }
    }

    @Override
    public void deactivate() {
        // Only stops the current SDK; the callbacks and the button's own state stay as they are.
        if (sdk != null) {
            sdk.deactivate();
        }
    }

    @Override
    public boolean isActive() {
        // Without an SDK the button never reports itself active.
        if (sdk == null) {
            return false;
        }

        return sdk.isActive();
    }
}
