/*
 * A draggable floating voice button that wraps an Alan SDK instance. It turns taps into dialog
 * toggles and forwards the AlanSDK interface calls to that instance when one is set. The
 * constructor reads the alignment attribute, inflates the layout, measures the display, registers
 * on the EventBus and runs init, which attaches the shared Alan instance, the state listener and
 * the touch listener. ButtonTouchListener sorts touches into taps, drags that snap to the nearer
 * screen edge on release, and five-second holds that open the QR scanner. A scanned barcode comes
 * back through onBarcodeEvent and re-initialises the SDK from its params, while onDraw re-picks
 * the hint panel on the side opposite the button whenever the button's X changes.
 */
package com.valratro.alansdk.button;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.valratro.alansdk.Alan;
import com.valratro.alansdk.AlanCallback;
import com.valratro.alansdk.AlanConfig;
import com.valratro.alansdk.AlanSDK;
import com.valratro.alansdk.AlanState;
import com.valratro.alansdk.R;
import com.valratro.alansdk.ScriptMethodCallback;
import com.valratro.alansdk.alanbase.ConnectionState;
import com.valratro.alansdk.alanbase.SdkParams;
import com.valratro.alansdk.button.animations.ButtonXAnimation;
import com.valratro.alansdk.button.animations.HintHideAnimation;
import com.valratro.alansdk.logging.AlanLogger;
import com.valratro.alansdk.qr.BarcodeEvent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/* Alan Button
 * One can add this button to any activity of the app. 
 * The button can switch active/standby states and react to initiative of the user and server side. 
 */
public class AlanButton extends FrameLayout implements AlanSDK {
    /**
     * Request code sent with the RECORD_AUDIO permission request, so a host activity can match the
     * result in its permission callback.
     */
    public static final Integer REQUEST_CODE_AUDIO_PERMISSIONS = 9009;
    /**
     * Values of the button_horizontal_align attribute and of buttonPosition; stickToEdge(int) logs
     * an error for any other value.
     */
    public static final int BUTTON_LEFT = 1;
    public static final int BUTTON_RIGHT = 2;
    private static final String TAG = "AlanButton";
    /**
     * Whether hint panels may be shown; refreshed from the SDK's hideHintPanel setting in setSDK
     * and on each switch to ONLINE in setState(AlanState).
     */
    private boolean showHintPanel = true;
    private GradientButton gradientBg;
    private Alan sdk;
    public View button;
    private View hintPanelLeft, hintPanelRight;
    private TextView hintTextLeft, hintTextRight;
    private StateHandler stateHandler;

    private ColorManager colorManager;
    /**
     * Set by hideButton so that showButtonInternal does not bring back a button hidden through
     * hideButton; cleared by showButton.
     */
    private boolean explicitButtonVisibility;
    private HintHideAnimation hintHideAnimation;
    public AlanButtonInteractionListener buttonInteractionListener;
    private final AlanStateListener stateListener;
    /**
     * Display size in pixels, read once in the constructor and used to clamp drag positions.
     */
    private Point displaySize;
    private ButtonXAnimation buttonXAnimation;
    /**
     * Callbacks registered through this button, kept in insertion order so initWithSDK can
     * register them again on a replacement SDK.
     */
    private Set<AlanCallback> buttonCallbacks = new LinkedHashSet<>();

    public AlanButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only the alignment attribute is read; it defaults to BUTTON_RIGHT, and the TypedArray is
        // recycled even if reading throws.
        final TypedArray styledAttributes =
            context.getTheme().obtainStyledAttributes(attrs, R.styleable.AlanButton, 0, 0);
        try {
            buttonPosition = styledAttributes.getInt(
                R.styleable.AlanButton_button_horizontal_align, BUTTON_RIGHT
            );
        } finally {
            styledAttributes.recycle();
        }

        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(R.layout.alan_button, null));

        gradientBg = findViewById(R.id.button_background);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        displaySize = new Point();
        display.getSize(displaySize);

        // Default listener: a completed five-second hold opens the QR scanner from the hosting
        // activity; the field is public and may be replaced.
        buttonInteractionListener = new AlanButtonInteractionListener() {
            @Override
            public void onQRTime() {
                Alan.openQRScanner(getActivity());
            }
        };

        colorManager = new ColorManager(getContext());

        // The state listener is built before init, which registers it with the SDK.
        this.stateListener = new AlanStateListener(this, colorManager);

        // Registration lets onBarcodeEvent receive scan results; onDetachedFromWindow undoes it.
        EventBus.getDefault().register(this);

        init();
        // A FrameLayout skips onDraw by default; clearing this flag lets onDraw reposition the
        // button and the hint panels.
        this.setWillNotDraw(false);
    }

    /**
     * Saving view state also calls onBackground on the SDK before the default state is returned.
     */
    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {
        AlanLogger.e("on save instance");
        if (sdk != null) {
            sdk.onBackground();
        }
        return super.onSaveInstanceState();
    }

    /**
     * Restoring mirrors saving: onForeground is called on the SDK after the default restore.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);

        AlanLogger.e("on restore instance");
        if (sdk != null) {
            sdk.onForeground();
        }
    }

    /**
     * EventBus delivers this on a background thread, and a payload that yields no params is
     * ignored. Otherwise the state listener is removed first and initWithConfig adds it back.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onBarcodeEvent(BarcodeEvent event) {
        SdkParams data = Alan.extractParamsFromBarcode(event.getPayload());
        if (data == null) {
            return;
        }

        sdk.unregisterCallback(stateListener);

        initWithConfig(data.toConfig());
    }

    /**
     * Every path that assigns the SDK goes through here, so the hint flag follows the SDK's
     * hideHintPanel setting.
     */
    private void setSDK(Alan sdk) {
        this.sdk = sdk;
        showHintPanel = !sdk.hideHintPanel();
    }

    /**
     * Uses the application-wide instance from Alan.getInstance with the application context,
     * registers the state listener and returns the SDK's own init result.
     */
    public boolean initWithConfig(AlanConfig config) {
        setSDK(Alan.getInstance(getContext().getApplicationContext()));
        sdk.registerCallback(stateListener);
        return sdk.initWithConfig(config);
    }

    /**
     * Swaps in a caller-supplied SDK. The old one is deactivated and stripped of all its
     * callbacks, then the state listener and every callback in buttonCallbacks are registered on
     * the new one, so callbacks added through the button carry over.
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
     * @deprecated
     * Use {@link Alan#initWithConfig(AlanConfig)} instead
     */
    @Deprecated
    public boolean initSDK(@Nullable String server, String projectId, @Nullable String dialogId,
        @Nullable String authJson) {
        // Null server, dialog id and auth data go straight to the builder; the shorter overloads
        // below pass null for whatever they omit.
        AlanConfig config = AlanConfig.builder()
            .setServer(server)
            .setProjectId(projectId)
            .setDialogId(dialogId)
            .setDataObject(authJson)
            .build();

        return initWithConfig(config);
    }

    /**
     * @deprecated
     * Use {@link Alan#initWithConfig(AlanConfig)} instead
     */
    @Deprecated
    public boolean initSDK(String server, String projectId, @Nullable String dialogId) {
        return initSDK(server, projectId, dialogId, null);
    }

    /**
     * @deprecated
     * Use {@link Alan#initWithConfig(AlanConfig)} instead
     */
    @Deprecated
    public boolean initSDK(String projectId, String dialogId) {
        return initSDK(null, projectId, dialogId, null);
    }

    /**
     * @deprecated
     * Use {@link Alan#initWithConfig(AlanConfig)} instead
     */
    @Deprecated
    public boolean initSDK(String projectId) {
        return initSDK(null, projectId, null, null);
    }

    /**
     * Detaching stops state updates and barcode events; the SDK instance and buttonCallbacks stay
     * in place.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (sdk != null) {
            sdk.unregisterCallback(stateListener);
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs once from the constructor after inflation; the findViewById lookups rely on the
     * inflated alan_button layout.
     */
    private void init() {
        stateHandler = new StateHandler(getContext().getApplicationContext(), this, colorManager);

        button = findViewById(R.id.button_container);

        buttonXAnimation = new ButtonXAnimation(button);

        hintPanelLeft = findViewById(R.id.hint_panel_left);
        hintTextLeft = findViewById(R.id.hint_text);
        hintPanelRight = findViewById(R.id.hint_panel_right);
        hintTextRight = findViewById(R.id.hint_text_right);

        hintPanelRight.setTag("RIGHT");
        hintPanelLeft.setTag("LEFT");
        setElevation(20.0f);

        // The button attaches to the application-wide SDK straight away, so it shows the
        // connection state even before any init method is called.
        setSDK(Alan.getInstance(getContext().getApplicationContext()));
        showHintPanel = !sdk.hideHintPanel();

        if (!showHintPanel) {
            hintPanelLeft.setVisibility(GONE);
            hintPanelRight.setVisibility(GONE);
        }

        button.setOnTouchListener(new ButtonTouchListener());

        // The first colours follow the current connection: anything other than CONNECTED gets the
        // disconnected gradient, while CONNECTED gets the idle gradient and moves to ONLINE.
        if (sdk.getConnectionState() != ConnectionState.CONNECTED) {
            gradientBg.setColors(colorManager.getDisconnectedColor().getFirstColor(),
                colorManager.getDisconnectedColor().getSecondColor());
            stateHandler.setDisconnectedState();
        } else {
            gradientBg.setColors(colorManager.getIdleColor().getFirstColor(),
                colorManager.getIdleColor().getSecondColor());
            setState(AlanState.ONLINE, true);
        }

        sdk.registerCallback(stateListener);
    }

    /**
     * Button X at the last hint-panel pick; it starts at an off-screen value so the first onDraw
     * sees a change unless the button sits at exactly that X.
     */
    private float oldX = -100.0f;


    /**
     * Returns an ONLINE button to the idle look; any other state is left as it is.
     */
    void reset() {
        if (stateHandler.getState() == AlanState.ONLINE) {
            stateHandler.setIdleState();
        }
    }

    /**
     * While stopStick is set, only oldX is tracked so the button stays where it was dropped.
     * Otherwise the panel is re-picked and the button animated to the buttonPosition edge when the
     * button has moved, or when hints are enabled but no panel has been chosen yet.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (stopStick) {
            oldX = button.getX();
            return;
        }

        if (button.getX() != oldX || (activeHintText == null && showHintPanel)) {
            resetHintPanelState();
            stickToEdge(buttonPosition);
        }
    }

    /**
     * Imitate relayout to avoid visual glitches on fast expanding of the hint view
     *
     * @param view ComplexView to relayout
     */
    private void reLayoutChildren(final View view) {
        // Posted so it runs after the current pass. It re-measures the view at its current
        // measured size and lays it out at its current bounds, without requesting a full layout.
        this.post(new Runnable() {
            @Override
            public void run() {
                view.measure(
                    MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.EXACTLY));
                view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            }
        });
    }

    /**
     * Toggle hint visibility
     */
    private void toggleHintVisibility() {
        // Applies the showHintPanel flag to the active panel.
        if (showHintPanel) {
            showHintPanel();
        } else {
            hideHintPanel();
        }
    }

    /**
     * Set hint panel visibility
     *
     * @param hintVisibility True if hint panel should be visible, False otherwise
     */
    public void setHintPanelVisibility(boolean hintVisibility) {
        // Only updates the flag; no panel is shown or hidden here.
        showHintPanel = hintVisibility;
    }

    /**
     * Switch Alan dialog state, requesting audio permissions first if needed
     */
    private void toggleAlan() {
        // Does nothing without an SDK. Without RECORD_AUDIO it asks for the permission and
        // returns, so the tap that triggered the request does not toggle and a second tap is
        // needed after the grant.
        if (sdk == null) {
            return;
        }
        if (!checkAudioPermissions()) {
            AlanLogger.w("No audio permissions. Request RECORD_AUDIO first!");
            requestAudioPermissions();
            return;
        }
        sdk.toggle();
    }

    private boolean checkAudioPermissions() {
        return (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED);
    }

    public void requestAudioPermissions() {
        // Runtime permission requests exist from API 23 on. Below that, and when no Activity wraps
        // the context, nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO },
                    REQUEST_CODE_AUDIO_PERMISSIONS);
            }
        }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears, because a view's context can be a
     * wrapper around it; returns null if the chain ends first.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The toggle runs before the standard click handling, so accessibility clicks also toggle the
     * dialog.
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

    /** QR button block */
    private static final long QR_PRESS_TIME = TimeUnit.SECONDS.toMillis(5);

    /**
     * Runs on the Timer's own thread, not the UI thread. It sets isQrMode so the release that
     * follows is not treated as a tap, then notifies the interaction listener.
     */
    class QrTimerTask extends TimerTask {
        public void run() {
            isQrMode = true;
            AlanLogger.i("" + QR_PRESS_TIME + " seconds passed");
            if (buttonInteractionListener != null)
                buttonInteractionListener.onQRTime();
        }
    }

    /**
     * Pixels moved on either axis from the press point before a touch becomes a drag;
     * resetHintPanelState reuses it as the left-edge zone for choosing the hint side.
     */
    private static final float DRAG_TRESHOLD = 100;

    private boolean clickState = false;
    private boolean dragState = false;
    private float startX = 0;
    private float startY = 0;
    private float deltaX = 0;
    private float deltaY = 0;

    private boolean isQrMode = false;

    /**
     * A new Timer is made for each press; cancel discards its pending task and ends its thread.
     */
    private Timer qrTimer;
    private QrTimerTask qrTimerTask;

    class ButtonTouchListener implements OnTouchListener {
        /**
         * Always returns true so the view keeps receiving the whole gesture.
         */
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    clickState = true;
                    stateHandler.setTouchedState();
                    startX = event.getRawX();
                    startY = event.getRawY();

                    // Offsets from the finger to the button's left edge and to this view's top,
                    // kept so a drag moves the button without it jumping under the finger.
                    deltaX = event.getRawX() - button.getX();
                    deltaY = event.getRawY() - getY();

                    qrTimer = new Timer();
                    qrTimerTask = new QrTimerTask();
                    // A fresh Timer per press fires once after 5000 ms; it is cancelled on release,
                    // on a cancelled press or on the start of a drag, so only an uninterrupted hold
                    // reaches the QR scanner.
                    qrTimer.schedule(qrTimerTask, QR_PRESS_TIME);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // A cancelled press ends as a release does, but is never a tap.
                    clickState = false;
                case MotionEvent.ACTION_UP:
                    stateHandler.setUntouchedState();
                    // A finished drag clears stopStick and snaps to whichever half of the screen
                    // holds the button's centre.
                    if (dragState) {
                        stopStick = false;
                        stickToEdge();
                    }

                    // A press that neither dragged nor was cancelled counts as a tap, unless the
                    // hold already reached QR mode.
                    if (clickState) {
                        clickState = false;
                        if (!isQrMode) performClick();
                    }
                    isQrMode = false;
                    dragState = false;
                    qrTimer.cancel();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Example: a move of 80 px right and 120 px down passes the threshold on Y, so
                    // the gesture becomes a drag even though X stays under 100.
                    if (Math.abs(event.getRawX() - startX) >= DRAG_TRESHOLD || Math.abs(
                        event.getRawY() - startY) >= DRAG_TRESHOLD) {
                        dragState = true;

                        // Clamps so the button stays fully on screen: on a 1080 px display with a
                        // 160 px button, a finger position giving 1000 is cut to 920, and a
                        // negative one is raised to 0.
                        float newX = Math.max(0, Math.min(event.getRawX() - deltaX, displaySize.x - button.getWidth()));
                        float newY =
                            Math.max(0, Math.min(event.getRawY() - deltaY, displaySize.y - getHeight()));

                        setButtonPosition(newX, newY);

                        // Once dragging starts, the release can no longer be a tap, the QR hold is
                        // cancelled and the hint panel fades out.
                        clickState = false;
                        qrTimer.cancel();
                        hideHintPanel();
                    }
            }
            return true;
        }
    }

    /** Button drag handler */
    private void setButtonPosition(float x, float y) {
        button.setX(x);
        this.setY(y);
    }

    /**
     * Public switch that pins the button in place: onDraw and stickToEdge(int) skip snapping while
     * it is set, and the release after a drag clears it.
     */
    public boolean stopStick = false;

    /**
     * Picks the side by the button's centre. On a 1080 px screen, a 160 px button at X 400 has its
     * centre at 480, which is below 540, so it goes LEFT.
     */
    private void stickToEdge() {
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        if (button.getX() + button.getWidth() / 2 < screenWidth / 2) {
            buttonPosition = BUTTON_LEFT;
        } else {
            buttonPosition = BUTTON_RIGHT;
        }
        stickToEdge(buttonPosition);
    }

    /**
     * Current edge, taken from the attribute or the last snap; onDraw uses it to snap again after
     * the button moves.
     */
    private int buttonPosition;

    /**
     * Stores the alignment even while stopStick is set, so a later snap uses it. LEFT animates X
     * to 0, and RIGHT to this view's width minus the button's width.
     */
    private void stickToEdge(int align) {
        buttonPosition = align;
        if (stopStick) return;

        switch (align) {
            case BUTTON_LEFT:
                buttonXAnimation.animate(0);
                break;

            case BUTTON_RIGHT:
                buttonXAnimation.animate(getWidth() - button.getWidth());
                break;

            default:
                AlanLogger.e("Unknown button alignment");
        }
    }

    /** Set button horizontal align */
    public void setButtonAlign(int buttonAlign) {
        stickToEdge(buttonAlign);
    }

    /** Set button state */
    public void setState(AlanState alanState) {
        // Entering ONLINE reads the SDK's hideHintPanel setting again, so a change to it takes
        // effect.
        if (alanState == AlanState.ONLINE) {
            showHintPanel = !sdk.hideHintPanel();
        }
        setState(alanState, false);
    }

    public void setDisconnectedState() {
        stateHandler.setDisconnectedState();
    }

    /**
     * Updates the state handler and posts an invalidate, so the redraw runs on the UI thread even
     * when this is called from another thread.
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
     * Starts the fade only for a fully opaque active panel, so a panel that is already fading or
     * faded is not animated again.
     */
    public void hideHintPanel() {
        if (activeHintPanel == null || activeHintPanel.getAlpha() != 1f) return;
        hintHideAnimation.startAnimation();
    }

    /**
     * Resets alpha to 1 and makes the active panel visible; without an active panel it does
     * nothing.
     */
    void showHintPanel() {
        if (activeHintPanel == null) return;
        activeHintPanel.setAlpha(1.0f);
        if (activeHintPanel.getVisibility() != View.VISIBLE) {
            activeHintPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Panel and text on the side away from the button, chosen in resetHintPanelState; null until
     * the first pick with hints enabled.
     */
    View activeHintPanel;
    TextView activeHintText;

    /**
     * Records the X it used so onDraw only re-picks after a move. A button within 100 px of the
     * left edge gets the right panel and any other X gets the left one, so X 40 picks right and X
     * 900 picks left; a new hide animation is then built and a relayout posted.
     */
    private void resetHintPanelState() {
        oldX = button.getX();
        if (!showHintPanel) return;
        if (button.getX() < DRAG_TRESHOLD) {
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
     * Unlike hideButtonInternal, this also sets explicitButtonVisibility, so internal show
     * requests are ignored until showButton runs.
     */
    public void hideButton() {
        this.setVisibility(View.GONE);
        explicitButtonVisibility = true;
    }

    /**
     * Check if hint panel is enabled
     *
     * @return Whether hint panel is enabled
     */
    public boolean hintPanelVisible() {
        return showHintPanel;
    }

    /**
     * Refuses to show without an SDK; otherwise it also clears the explicit-hide flag.
     */
    public void showButton() {
        if (sdk == null) {
            Log.w(TAG, "Button is disabled, skipping show");
            return;
        }
        this.setVisibility(View.VISIBLE);
        explicitButtonVisibility = false;
    }

    void hideButtonInternal() {
        this.setVisibility(View.GONE);
    }

    /**
     * Internal show requests respect an explicit hide.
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

    /**
     * Callbacks are only recorded while an SDK is set; with no SDK the call is ignored and the
     * callback is not kept for later.
     */
    public void registerCallback(AlanCallback callback) {
        if (sdk != null) {
            buttonCallbacks.add(callback);
            sdk.registerCallback(callback);
        }
    }

    /**
     * Like registering, removal is skipped entirely while no SDK is set.
     */
    public void removeCallback(AlanCallback callback) {
        if (sdk != null) {
            buttonCallbacks.remove(callback);
            sdk.unregisterCallback(callback);
        }
    }

    public void clearCallbacks() {
        // Iterate over a copy, removeCallback modifies the set
        for (AlanCallback callback : new ArrayList<>(buttonCallbacks)) {
            removeCallback(callback);
        }
    }

    /**
     * This and the AlanSDK methods below forward to the SDK when one is set and do nothing
     * otherwise, in which case the callback is not passed on.
     */
    @Override
    public void callProjectApi(String method, String jsonParams) {
        callProjectApi(method, jsonParams, null);
    }

    @Override
    public void callProjectApi(String method, String jsonParams, @Nullable ScriptMethodCallback callback) {
        if (sdk != null) {
            sdk.callProjectApi(method, jsonParams, callback);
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

    /**
     * Set visual state of client
     *
     * @param visualState client application visual state, that would be passed to script
     */
    @Override
    public void setVisualState(String visualState) {
        if (sdk != null) {
            sdk.setVisualState(visualState);
        }
    }

    @Override
    public void activate() {
        if (sdk != null) {
            sdk.activate();
        }
    }

    @Override
    public void deactivate() {
        if (sdk != null) {
            sdk.deactivate();
        }
    }

    /**
     * Active means the dialog is in LISTEN, PROCESS or REPLY; any other state, or a missing SDK,
     * counts as inactive.
     */
    @Override
    public boolean isActive() {
        if (sdk == null) {
            return false;
        } else {
            return sdk.alanState == AlanState.LISTEN || sdk.alanState == AlanState.PROCESS ||
                    sdk.alanState == AlanState.REPLY;
        }
    }
}
