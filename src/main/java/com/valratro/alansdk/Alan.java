/*
 * Wraps a native voice-dialog core that is loaded from native-lib and exposes it to Android apps
 * as a single shared instance. A caller gets the instance, connects with initWithConfig or an init
 * overload, and then uses activate, deactivate, sendText, playText and callProjectApi, which
 * forward to native methods. The native core reports connection changes, dialog changes, events
 * and errors through the @Keep callbacks. Those callbacks update the Java-side state, start or
 * stop the recorder and speaker, and post the results to the main thread. On that thread every
 * registered AlanCallback is notified. Settings from options events and wake-word choices are
 * stored in AlanPrefs and applied by reconnecting with the last used config.
 */
package com.valratro.alansdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.valratro.alansdk.alanbase.AudioConfig;
import com.valratro.alansdk.alanbase.ConnectionState;
import com.valratro.alansdk.alanbase.DialogState;
import com.valratro.alansdk.alanbase.SdkParams;
import com.valratro.alansdk.alanbase.recorder.AlanRecorder;
import com.valratro.alansdk.alanbase.speaker.AlanARMSpeaker;
import com.valratro.alansdk.alanbase.speaker.AlanSpeaker;
import com.valratro.alansdk.events.EventCommand;
import com.valratro.alansdk.events.EventDialogId;
import com.valratro.alansdk.events.EventOptions;
import com.valratro.alansdk.events.EventParsed;
import com.valratro.alansdk.events.EventRecognised;
import com.valratro.alansdk.events.EventText;
import com.valratro.alansdk.logging.AlanLogger;
import com.valratro.alansdk.prefs.AlanPrefs;
import com.valratro.alansdk.qr.QRScanActivity;
import com.valratro.alansdk.screenshot.ScreenShooter;
import com.valratro.alansdk.screenshot.ScreenshotAddon;
import com.valratro.alansdk.screenshot.UploadThread;
import com.valratro.alansdk.wakeword.DownloadListener;
import com.valratro.alansdk.wakeword.FileUtils;
import com.valratro.alansdk.wakeword.ModelDownloader;
import com.google.gson.Gson;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 This is main Alan SDK class
 <p>
 use this standalone class in order to use all power of alan.
 use init method to connect to Alan Studio and use other project specific features
 use activate() / deactivate() methods to recognize or stop listening of users speech
 </p>
 */

public class Alan implements AlanSDK {

    static {
        // The library must be loaded before any native method below is called, so it is loaded
        // when the class is first used.
        System.loadLibrary("native-lib");
        // Both suffixes start empty, so initWithConfig reports a plain version and platform until
        // some code assigns them.
        PLATFORM_SUFFIX = "";
        PLATFORM_VERSION_SUFFIX = "";
        QR_EVENT_BUS_ENABLED = false;
    }

    /**
     * Server endpoints: the production one is the default for the init overloads without a server,
     * and extractParamsFromBarcode maps a barcode prefix to one of the two.
     */
    private static final String STAGE_ENDPOINT = "wss://studio.alan-stage.app";
    private static final String PROD_ENDPOINT = "wss://studio.alan.app";

    public static String PLATFORM_SUFFIX;
    public static String PLATFORM_VERSION_SUFFIX;
    public static boolean QR_EVENT_BUS_ENABLED;
    /**
     * Request code that openQRScanner starts the scanner with and that handleActivityResult checks
     * before it reads any result.
     */
    private static int REQUEST_CODE_QR = 65056;
    /**
     * Volatile so that the unsynchronized null check in getInstance sees a fully built instance
     * once another thread has assigned it.
     */
    private static volatile Alan INSTANCE;

    private AlanSpeaker speaker;
    private AlanRecorder recorder = new AlanRecorder();


    /**
     * Set only by initWithConfig. activate, setVisualState and callProjectApiInternal throw while
     * it is false, and deactivate and sendClientEvent return early instead.
     */
    private boolean isInited = false;

    /**
     default connection settings
     */
    private final String server = PROD_ENDPOINT;

    /**
     * Null until the first connection or dialog callback arrives, so isActive returns false before
     * then.
     */
    public AlanState alanState;
    private DialogState state = DialogState.IDLE;
    private ConnectionState connectionState = ConnectionState.IDLE;

    /**
     * Static, so the model location survives reCreate; it is filled in the constructor and
     * replaced after a new model is downloaded.
     */
    private static String modelPath;
    private boolean isWakeWordEnabled = false;
    private Context context;
    private AlanPrefs prefs;

    ScreenShooter screenShooter = new ScreenShooter();
    /**
     * Static, so registered callbacks survive reCreate. LinkedHashSet notifies them in
     * registration order and ignores a second registration of the same callback.
     */
    private static Set<AlanCallback> callbacks = new LinkedHashSet<>();
    /**
     * Bound to the main looper, so every callback that is posted here runs on the UI thread,
     * whatever thread the native core calls from.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static connection values kept from the last non-null config. restart and reCreate reuse
     * them, and a dialogId event overwrites lastUsedDialog so that a reconnect resumes that
     * dialog.
     */
    private static String lastUsedServer;
    private static String lastUsedProject;
    private static String lastUsedDialog;
    private static String lastUsedAuth;

    private Alan(Context context) {
        this.context = context;

        // The logger is set up first because the steps that follow log through it.
        AlanLogger.init(context);
        prefs = new AlanPrefs(context);

        // Picks the sample rate before any connection, since initWithConfig passes
        // AudioConfig.SAMPLE_RATE to initNative.
        AudioConfig.determineSupportedSampleRate(context);

        isArm32(context);

        speaker = new AlanARMSpeaker();

        // A stored model location is reused. Only when the preference is null or empty is the
        // bundled model copied out through FileUtils, and its path saved so later starts skip the
        // copy.
        modelPath = prefs.getWakeWordModelUrl();
        if (modelPath == null || modelPath.isEmpty()) {
            modelPath = FileUtils.copyTfModel(context);
            prefs.setWakeWordModelUrl(modelPath);
        }

        isWakeWordEnabled = prefs.isWakeWordEnabled();
    }


    /**
     * Reads os.arch and the ABI list and logs both. It returns true when arch is null, or when
     * arch contains armeabi and the list has no 64.
     */
    private boolean isArm32(Context context) {
        String arch = System.getProperty("os.arch");
        String abilist = System.getProperty("ro.product.cpu.abilist");
        boolean is64Bit = abilist != null && abilist.contains("64");
        AlanLogger.d("Arch is: " + arch);
        AlanLogger.d("Abilist is: " + abilist);

        return arch == null || (arch.contains("armeabi") && !is64Bit);
    }

    /**
     This methods provides Singleton instance of Alan SDK.
     User should not create any sub instances of Alan, therefore this method.

     @param context - android context
     */

    public synchronized static Alan getInstance(Context context) {
        // Double-checked creation: only the first call builds the instance with its context, and
        // later calls return that same instance whatever context they pass.
        if (INSTANCE == null) {
            synchronized (Alan.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Alan(context);
                }
            }
        }
        return INSTANCE;
    }

    public synchronized static void reCreate(Context context) {
        // Replaces the shared instance with a freshly built one, while the static callbacks and
        // last used connection values stay as they were.
        INSTANCE = new Alan(context);
    }


    /**
     Releases the speaker, deactivates the dialog, stops voice recording
     and stops the native service.
     */
    public void stop() {
        AlanLogger.i("Stopping Alan");
        // Teardown order: speaker released, dialog turned off, recorder stopped, then native
        // service stopped. deactivate only logs a warning when not inited, so stop can run before
        // the first init.
        speaker.release();
        deactivate();
        stopRecording();
        stopNative();
    }


    /**
     Start voice recording of user's utterance
     */
    @Deprecated
    public void record() {
        recorder.startRecording();
    }

    @Deprecated
    private void stopRecording() {
        recorder.stopRecording();
    }

    /**
     Start playing alan answer tracks
     */
    @Deprecated
    public void speak() {
        speaker.startPlaying();
    }

    /**
     Stop playing alan answer tracks
     */
    private void stopPlaying() {
        speaker.stopPlaying();
    }


    /**
     Applies the android settings from the options event to the preferences,
     downloads a new wakeword model when its name differs from the local one
     and restarts the service when any setting changed.
     */
    private void handleOptions(EventOptions options) {
        // Collects whether any stored setting differs from the incoming one, so the service
        // restarts at most once for all of them.
        boolean needRestart = false;

        // The background microphone setting is stored on every options event, before the early
        // return below, and never triggers a restart itself.
        prefs.setKeepMicrophoneInBackground(options.getAndroidSettings().keepMicrophoneInBackground);
        // A hidden button stops recording and returns, so the wake word, timeout, panel,
        // screenshot and model checks are skipped for this event.
        if (options.getAndroidSettings().isButtonHidden) {
            stopRecording();
            return;
        }

        if (prefs.isWakeWordEnabled() != options.getAndroidSettings().isWakeWordEnabled()) {
            prefs.setWakeWordState(options.getAndroidSettings().isWakeWordEnabled());
            isWakeWordEnabled = options.getAndroidSettings().isWakeWordEnabled();
            needRestart = true;
        }

        // Example: a changed timeout together with a changed screenshot flag updates both
        // preferences but leads to a single restart call at the end.
        if (!prefs.getTimeout().equals(options.getAndroidSettings().getTimeout())) {
            prefs.setTimeout(options.getAndroidSettings().getTimeout());
            needRestart = true;
        }

        if (prefs.hideS2TPanel() != options.getAndroidSettings().shouldHideS2TPanel()) {
            prefs.setHideS2TPanel(options.getAndroidSettings().shouldHideS2TPanel());
            needRestart = true;
        }

        if (prefs.isScreenshotsEnabled() != options.getAndroidSettings().isScreenShotsEnabled()) {
            prefs.setScreenshotsEnabled(options.getAndroidSettings().isScreenShotsEnabled());
            needRestart = true;
        }

        // Names are compared case-insensitively, so a model that differs from the server's only in
        // letter case is not downloaded again.
        String localModelName = Utils.extractFileNameFromUrl(prefs.getWakeWordModelUrl());
        if (!localModelName.equalsIgnoreCase(options.getWakeWordModelName())) {
            // The download runs with its own listener. On success the new location is stored,
            // modelPath points at the local file and the service restarts again, even when a
            // restart already ran below for other settings.
            new ModelDownloader().download(context, new DownloadListener() {
                @Override
                public void onDownloaded(String url) {
                    prefs.setWakeWordModelUrl(url);
                    modelPath = Utils.getWakeWordModelFile(context, Utils.extractFileNameFromUrl(url)).getAbsolutePath();
                    restart();
                }

                @Override
                public void onDownloadFailed() {
                    AlanLogger.e("Failed to download new model");
                }
            }, options.wakeWordPath);
        }

        if (needRestart) {
            AlanLogger.i("Options changed -- need restart");
            restart();
        }
    }


    private void handleRecognizedEvent(EventRecognised event) {
    }


    /**
     Takes a screenshot of the activity when screenshots are enabled in the preferences.

     @param activity        - app activity
     @param screenShotUrl - url passed to the screenshot taker
     */
    public void takeScreenshot(@Nullable Activity activity, String screenShotUrl) {
        // The shooter runs only when the stored screenshot flag, which options events can change,
        // is on. A null result from it is logged as a failure.
        if (prefs.isScreenshotsEnabled()) {
            AlanLogger.i("Taking screenshot");
            String image = screenShooter.shot(activity, screenShotUrl);
            if (image != null) {
                AlanLogger.i("Saved new screenshot: " + image);
            } else {
                AlanLogger.e("Cannot take screenshot");
            }
        } else {
            AlanLogger.w("Screenshots are disabled!");
        }
    }

    /**
     @return true if hint panel should be hidden from user
     */
    public boolean hideHintPanel() {
        return prefs.hideS2TPanel();
    }


    private void handleConnectionState(ConnectionState connectionState) {
        // Once connected with the wake word enabled, recording and playback start without
        // activate, so the core can listen for the wake word.
        if (connectionState == ConnectionState.CONNECTED && isWakeWordEnabled) {
            record();
            speak();
        }
    }

    private void handleDialogState(DialogState dialogState) {
        if (dialogState == DialogState.IDLE && isWakeWordEnabled) {
            record();
        }
    }

    private void uploadPendingScreenshots() {
        // Starts a separate thread given the last used server as the upload target.
        new UploadThread(context, lastUsedServer).start();
    }

    /**
     * Restarts alan service with current params and callbacks.
     */
    public boolean restart() {
        // A null config makes initWithConfig reuse the last used server, project, dialog and auth
        // values, so this returns false if no project id was ever given.
        return initWithConfig(null);
    }

    /**
     * JNI callback for "connect state changed" event
     */
    @Keep
    private void onConnectStateChanged(int connectState) {
        // The new state is stored and acted on right away on the calling thread, and only the
        // notification below is moved to the main thread.
        ConnectionState newState = ConnectionState.fromInt(connectState);
        connectionState = newState;
        AlanLogger.i("Connection state: " + newState.name());
        handleConnectionState(newState);

        // States that are not listed leave alanState as it was.
        switch (newState) {
            case CONNECTING:
            case AUTHORIZING:
                this.alanState = AlanState.CONNECTING;
                break;
            case CONNECTED:
                this.alanState = AlanState.ONLINE;
                break;
            case CLOSED:
                this.alanState = AlanState.OFFLINE;
                break;
        }

        // The runnable reads alanState when it runs, not when it is posted, so a quick second
        // change can make callbacks see the newer value twice.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AlanCallback callback : callbacks) {
                    callback.onAlanStateChanged(alanState);
                }
            }
        });
    }

    /**
     * JNI callback for "dialog state changed" event
     */
    @Keep
    private void onDialogStateChanged(int dialogState) {
        DialogState newState = DialogState.fromInt(dialogState);

        // Compares with the previous state before it is overwritten, so uploads start only when
        // the dialog moves into IDLE, not on repeated IDLE reports.
        if (newState == DialogState.IDLE && newState != state) {
            uploadPendingScreenshots();
        }

        state = newState;

        AlanLogger.i("DialogState: " + newState.name());

        switch (newState) {
            case IDLE:
                this.alanState = AlanState.ONLINE;
                break;
            // Entering LISTEN starts the recorder and entering PROCESS starts the speaker, so the
            // native core drives audio on its own dialog turns as well as through activate.
            case LISTEN:
                record();
                this.alanState = AlanState.LISTEN;
                break;
            case PROCESS:
                speak();
                this.alanState = AlanState.PROCESS;
                break;
            case REPLY:
                this.alanState = AlanState.REPLY;
                break;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AlanCallback callback : callbacks) {
                    callback.onAlanStateChanged(alanState);
                }
            }
        });
    }

    /**
     * JNI callback for "native event" event
     */
    @Keep
    private void onEvent(String event, String payload) {
        AlanLogger.event("New event: \"" + event + "\", with payload: " + payload);

        // Parsing and dispatch both happen on the main thread, so handleOptions and every
        // AlanCallback method run on the UI thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                switch (event) {
                    case "recognized":
                        EventRecognised eventRecognised = EventRecognised.fromJson(payload);
                        handleRecognizedEvent(eventRecognised);
                        for (AlanCallback callback : callbacks) {
                            callback.onRecognizedEvent(EventRecognised.fromJson(payload));
                        }
                        break;
                    case "text":
                        for (AlanCallback callback : callbacks) {
                            callback.onTextEvent(EventText.fromJson(payload));
                        }
                        break;
                    // Options are applied to the SDK before listeners see them. Each listener's
                    // exception is caught and logged so the remaining listeners still run, which
                    // the other event types do not do.
                    case "options":
                        EventOptions eventOptions = EventOptions.fromJson(payload);
                        handleOptions(eventOptions);
                        for (AlanCallback callback : callbacks) {
                            try {
                                callback.onOptionsReceived(eventOptions);
                            } catch (Exception e) {
                                AlanLogger.e(e);
                            }
                        }
                        break;
                    case "command":
                        for (AlanCallback callback : callbacks) {
                            callback.onCommandReceived(EventCommand.fromPayload(payload));
                        }
                        break;
                    case "parsed":
                        for (AlanCallback callback : callbacks) {
                            callback.onParsedEvent(EventParsed.fromJson(payload));
                        }
                        break;
                    // The dialog id is only remembered for later reconnects, and no callback is
                    // told about it.
                    case "dialogId":
                        EventDialogId eventDialogId = EventDialogId.fromJson(payload);
                        lastUsedDialog = eventDialogId.getDialogId();
                        break;
                    // Any event name not matched above reaches callbacks as the raw name and
                    // payload strings.
                    default:
                        for (AlanCallback callback : callbacks) {
                            callback.onEvent(event, payload);
                        }
                        break;
                }
            }
        });
    }

    /**
     * JNI callback for "error" event
     */
    @Keep
    private void onError(String error) {
        // The message is logged on the calling thread, and callbacks receive the same string on
        // the main thread.
        AlanLogger.e("Native error: " + error);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AlanCallback callback : callbacks) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Builds an AlanConfig from the given values and inits with it.
     */
    @Deprecated
    public boolean init(@Nullable String server, String projectId, String dialogId, String authParams) {
        // A null server is passed into the builder unchanged; what the built config then holds is
        // decided by AlanConfig.
        AlanConfig config = AlanConfig.builder()
                .setServer(server)
                .setProjectId(projectId)
                .setDialogId(dialogId)
                .setDataObject(authParams)
                .build();
        return initWithConfig(config);
    }

    @Deprecated
    public boolean init(@Nullable String server, String projectId, String dialogId) {
        return init(server, projectId, dialogId, null);
    }

    @Deprecated
    public boolean init(String projectId, String dialogId) {
        // Fills in the default production server, since this overload takes no server.
        return init(server, projectId, dialogId, null);
    }

    @Deprecated
    public boolean init(String projectId) {
        return init(server, projectId, null, null);
    }

    /**
     * Stops the current session and connects with the given config,
     * or with the last used one when config is null.
     *
     * @param config - optional config
     */
    public boolean initWithConfig(@Nullable AlanConfig config) {
        // Any running session is torn down first, so calling this while connected replaces the old
        // session instead of adding a second one.
        stop();

        // Only a non-null config replaces the saved values. A restart therefore reconnects with
        // the last config, including any dialog id learned from a later dialogId event.
        if (config != null) {
            lastUsedServer = config.getServer();
            lastUsedProject = config.getProjectId();
            lastUsedDialog = config.getDialogId();
            lastUsedAuth = config.getDataObject();
        }

        // The auth data object is never logged; only whether it is null is shown.
        AlanLogger.i(
                "Connecting to the "
                        + lastUsedServer
                        + ", with projectId: "
                        + lastUsedProject
                        + ", dialogId: "
                        + lastUsedDialog
                        + "\nAuthJson: "
                        + (lastUsedAuth == null ? "null" : "<hidden>"));

        // Without a project id, isInited is set to false, so after a failed restart the public
        // calls that check it throw or skip until a successful init.
        if (lastUsedProject == null) {
            AlanLogger.e("Project id is null! Aborting connection");
            isInited = false;
            return isInited;
        }

        // The wake-word model path goes to the core only while the wake word is enabled, and a
        // null path tells the log it is disabled.
        String model = isWakeWordEnabled ? modelPath : null;
        AlanLogger.d("WakeWord is " + (model == null ? "disabled" : "enabled"));

        // Suffixes are joined with a colon: with PLATFORM_SUFFIX set to abc, platform becomes
        // android:abc, and an empty or null suffix leaves plain android.
        String sdkVersion = BuildConfig.VERSION_NAME;
        if (PLATFORM_VERSION_SUFFIX != null && !PLATFORM_VERSION_SUFFIX.isEmpty()) {
            sdkVersion = sdkVersion + ":" + PLATFORM_VERSION_SUFFIX;
        }
        String platform = "android";
        if (PLATFORM_SUFFIX != null && !PLATFORM_SUFFIX.isEmpty()) {
            platform = platform + ":" + PLATFORM_SUFFIX;
        }
        // The stored UUID from AlanPrefs and the sample rate found in the constructor go to the
        // core with the connection values, and the native result becomes isInited.
        isInited = initNative(lastUsedServer, lastUsedProject, lastUsedDialog, lastUsedAuth, model, prefs.getUUID(), sdkVersion, platform, AudioConfig.SAMPLE_RATE);
        return isInited;
    }

    /**
     * This method enables logging inside the Alan SDK
     */
    public static void enableLogging(boolean shouldLog) {
        AlanLogger.SHOULD_LOG = shouldLog;
    }

    @Override
    public void setVisualState(String visualState) {
        // Unlike deactivate, this throws when not inited, so callers must init before sending
        // visual state. The string goes to the native core as given.
        if (!isInited()) {
            throw new IllegalStateException("Init Alan first!");
        }
        setParamsNative(visualState);
    }

    @Deprecated
    public void setVisuals(String visuals) {
        setVisualState(visuals);
    }


    /**
     @return true if Alan is inited
     */
    public boolean isInited() {
        return isInited;
    }

    /**
     @return wrapper version string
     */
    public String getVersion() {
        // Joins three labelled lines with newlines: wrapper version, native core version, and the
        // file name taken from the stored model location.
        String sdkVersion = "SDK version: " + BuildConfig.VERSION_NAME;
        String coreVersion = "AlanBase: " + getVersionNative();
        String wakeWordName = "WakeWord model: " + Utils.extractFileNameFromUrl(prefs.getWakeWordModelUrl());

        return sdkVersion + "\n" + coreVersion + "\n" + wakeWordName;
    }

    @Override
    public void activate(AlanActivateCompletionCallback... callback) {
        if (!isInited()) {
            throw new IllegalStateException("Init Alan first!");
        }
        // The native dialog is turned on before the recorder and speaker start. Every completion
        // callback is then told true, whatever the core does afterwards.
        turn(true);
        record();
        speak();
        for (AlanActivateCompletionCallback activateCallback : callback) {
            activateCallback.activateResult(true);
        }
    }

    @Deprecated
    public void turnOn() {
        activate();
    }

    @Override
    public void deactivate() {
        if (!isInited()) {
            AlanLogger.w("Performing stop when sdk is not inited yet");
            return;
        }
        //wakeWord record is already running in background
        if (!isWakeWordEnabled) {
            stopRecording();
        }
        // Playback stops and the native dialog turns off whether or not recording kept running.
        stopPlaying();
        turn(false);
    }

    @Override
    public boolean isActive() {
        // CONNECTING, ONLINE and OFFLINE, or a null state before any callback, all count as
        // inactive.
        return alanState == AlanState.LISTEN || alanState == AlanState.PROCESS || alanState == AlanState.REPLY;
    }

    @Deprecated
    public void turnOff() {
        deactivate();
    }

    public void toggle() {
        if (!isInited()) {
            AlanLogger.i("Alan is not inited!");
        }
        // Needs an established connection. Any dialog state other than IDLE is treated as active
        // and deactivated, and only IDLE activates.
        if (connectionState != ConnectionState.CONNECTED) {
            AlanLogger.i("Alan is not connected to backend");
            return;
        }
        if (state != DialogState.IDLE) {
            deactivate();
        } else {
            activate();
        }
    }

    public void registerCallback(AlanCallback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(AlanCallback callback) {
        callbacks.remove(callback);
    }

    public void clearCallbacks() {
        callbacks.clear();
    }

    public DialogState getDialogState() {
        return state;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public void sendText(String text) {
        sendText(text, null);
    }

    @Override
    public void sendText(String text, @Nullable ScriptMethodCallback callback) {
        // Gson quotes and escapes the text, so a message such as hi "you" becomes {"text":"hi
        // \"you\""}. The method name gets no script:: prefix, unlike callProjectApi.
        callProjectApiInternal("text", "{\"text\":" + new Gson().toJson(text) + "}", callback, false);
    }

    /**
     * Sends a client event to the project script; skipped until Alan is inited.
     */
    public void sendClientEvent(String json) {
        // Skips with a warning instead of throwing, and calls the script at once rather than after
        // the delay used by callProjectApiInternal.
        if (!isInited()) {
            AlanLogger.w("Client event is skipped, Alan is not inited");
            return;
        }
        callScript("clientEvent", json, null);
    }

    @Override
    public void playText(String text) {
        callProjectApiInternal("play", "{\"text\":" + new Gson().toJson(text) + "}", null, false);
    }

    @Override
    public void playText(String text, @Nullable ScriptMethodCallback callback) {
        callProjectApiInternal("play", "{\"text\":" + new Gson().toJson(text) + "}", callback, false);
    }

    @Override
    public void playCommand(String data, @Nullable ScriptMethodCallback callback) {
        // data is inserted unescaped, so it must already be valid JSON. For example {"a":1} is
        // sent as {"data":{"data":{"a":1}}}, while playData sends {"data":{"a":1}}.
        callProjectApiInternal("play", "{\"data\":{\"data\":" + data + "}}", callback, false);
    }

    @Deprecated
    public void playData(String data, @Nullable ScriptMethodCallback callback) {
        callProjectApiInternal("play", "{\"data\":" + data + "}", callback, false);
    }


    /**
     * Helper method in order to send some actions to the project script.
     *
     * @param method     - name of the method
     * @param jsonParams - parameters of the method, that 's stringified json
     */
    @Override
    public void callProjectApi(String method, String jsonParams) {
        callProjectApi(method, jsonParams, null);
    }

    /**
     * Helper method in order to send some actions to the project script.
     *
     * @param method     - name of the method
     * @param jsonParams - parameters of the method, that 's stringified json
     * @param callback   - callback to get notified of server response
     */
    @Override
    public void callProjectApi(String method, String jsonParams, @Nullable ScriptMethodCallback callback) {
        // Adds the prefix only once: greet is sent as script::greet, and script::greet stays
        // unchanged.
        if (method.startsWith("script::")) {
            callProjectApiInternal(method, jsonParams, callback, false);
        } else {
            callProjectApiInternal("script::" + method, jsonParams, callback, false);
        }
    }

    private void callProjectApiInternal(String method, String jsonParams, @Nullable ScriptMethodCallback callback, boolean shouldActivate) {
        // Checked when the call is made, not when the delayed script call later runs.
        if (!isInited()) {
            throw new IllegalStateException("Init Alan first!");
        }

        String params = jsonParams;
        // Null or empty parameters are sent as an empty JSON object, {}.
        if (params == null || params.isEmpty()) {
            params = "{}";
        }

        // if we need to activate sdk first
        if (shouldActivate) {
            activate();
        }

        // execute command with delay
        final String finalParams = params;
        // The script call runs on the main thread about 300 ms later, so calls made in a row keep
        // their order but return before the call reaches the core.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callScript(method, finalParams, callback);
            }
        }, 300);
    }


    /**
     * Helper method in order to send some actions to the project script.
     *
     * @param method     - name of the method
     * @param jsonParams - parameters of the method, that 's stringified json
     */
    @Deprecated
    public void call(String method, String jsonParams) {
        callProjectApi(method, jsonParams, null);
    }

    /**
     * Helper method in order to send some actions to the project script.
     *
     * @param method     - name of the method
     * @param jsonParams - parameters of the method, that 's stringified json
     * @param callback   - callback to get notified of server response
     */
    @Deprecated
    public void call(String method, String jsonParams, @Nullable ScriptMethodCallback callback) {
        callProjectApi(method, jsonParams, callback);
    }


    public static void openQRScanner(Activity activity) {
        Intent intent = new Intent(activity, QRScanActivity.class);
        // The result comes back to the calling activity's onActivityResult, which should pass it
        // to handleActivityResult.
        activity.startActivityForResult(intent, REQUEST_CODE_QR);
    }

    @Nullable
    public static SdkParams handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results for other request codes, cancelled scans or missing data all return null, so a
        // caller can forward every activity result here.
        if (requestCode != REQUEST_CODE_QR) {
            return null;
        }

        if (resultCode == Activity.RESULT_OK && data != null) {
            // Reads the scanned text from the BARCODE extra and parses it below.
            String barcode = data.getStringExtra("BARCODE");
            return extractParamsFromBarcode(barcode);
        }

        return null;
    }

    @Nullable
    public static SdkParams extractParamsFromBarcode(String barcode) {
        // barcode must not be null, since it is logged and then tested with startsWith.
        AlanLogger.i("Got barcode: " + barcode);

        if (barcode.startsWith("https://")) {
            SdkParams barcodeParams = new SdkParams();
            // project id follows "https://<host>/"
            if (barcode.startsWith("https://studio.alan-stage.app/")) {
                barcodeParams.server = STAGE_ENDPOINT;
                // The stage prefix is 30 characters long, so substring(30) keeps only what follows
                // its final slash as the project id; the production prefix is 24 characters, hence
                // substring(24).
                barcodeParams.projectId = barcode.substring(30);
            } else if (barcode.startsWith("https://studio.alan.app/")) {
                barcodeParams.server = PROD_ENDPOINT;
                barcodeParams.projectId = barcode.substring(24);
            } else {
                // An https barcode for any other host gives null rather than being tried as JSON.
                return null;
            }
            return barcodeParams;
        }

        try {
            // Any barcode that does not start with https is parsed as a JSON SdkParams object, and
            // a parse failure is logged and returns null.
            Gson gson = new Gson();
            return gson.fromJson(barcode, SdkParams.class);
        } catch (Exception e) {
            AlanLogger.e("Failed to parse barcode");
        }
        return null;
    }

    /**
     @param millis - number of millis to skip from current position
     */
    public void skipMillis(int millis) {
        recorder.skipMillis(millis);
    }

    public void setScreenshotAddon(@Nullable ScreenshotAddon screenshotAddon) {
        if (screenShooter != null) {
            screenShooter.setAddon(screenshotAddon);
        }
    }

    public void onBackground() {
        // When the microphone may not stay on in background, stopRecording is also called because
        // deactivate leaves recording running while the wake word is enabled.
        if (!prefs.keepMicrophoneInBackground()) {
            deactivate();
            stopRecording();
        }
    }

    public void onForeground() {
        // Only the wake-word recorder is resumed here; an active dialog is not restored.
        if (isWakeWordEnabled) {
            record();
        }
    }

    /**
     * Saves the wake word state and restarts a running session, so the core gets the model path.
     */
    public void setWakewordEnabled(boolean enabled) {
        // The choice is saved before the restart because initWithConfig reads isWakeWordEnabled to
        // decide whether to pass the model path. Before init it is only stored, for the next
        // connection.
        prefs.setWakeWordState(enabled);
        isWakeWordEnabled = enabled;
        if (isInited()) {
            restart();
        }
    }

    public boolean getWakewordEnabled() {
        return isWakeWordEnabled;
    }

    public int getButtonSize() {
        return prefs.getButtonSize();
    }

    public Map<String, String> getCustomLogos() {
        return prefs.getCustomLogos();
    }

    public boolean isPopupEnabled() {
        return prefs.isPopupEnabled();
    }

    public boolean isButtonHidden() {
        return prefs.isButtonHidden();
    }

    public void setMicRequest() {
        prefs.setMicRequest(true);
    }

    public boolean isMicRequest() {
        return prefs.isMicRequest();
    }

// METHODS FROM NATIVE PART
// =============================================================================================

    /*
     init of native service
     */

    private native boolean initNative(
            String server,
            String projectId,
            String dialogId,
            String authParams,
            String tfModel,
            String uuid,
            String sdkVersion,
            String platform,
            int SAMPLE_RATE
    );

    private native void resetNative();

    private native String getVersionNative();

    private native void turn(boolean enabled);

    private native boolean setParamsNative(String params);

    /**
     * Called by callProjectApiInternal after its delay and directly by sendClientEvent, with the
     * callback object handed to native code along with the call.
     */
    private native boolean callScript(String method, String params, ScriptMethodCallback callback);

    private native void stopNative();
}
