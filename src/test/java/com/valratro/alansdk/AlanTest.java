/*
 * Robolectric tests that drive the Alan singleton through init, activation, script calls, events,
 * options, wake word, screenshots, barcodes and version text. Callback output is stored in heard
 * as prefixed strings, so each assertion compares whole entries in arrival order. deliver injects
 * core events by calling the private onEvent through reflection. A loopback HttpServer serves
 * model downloads and records screenshot uploads in posted. tearDown stops Alan and the server and
 * clears the fake microphone, so nothing carries over into the next test.
 */
package com.valratro.alansdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.view.View;

import com.valratro.alansdk.alanbase.AudioConfig;
import com.valratro.alansdk.alanbase.ConnectionState;
import com.valratro.alansdk.alanbase.SdkParams;
import com.valratro.alansdk.events.EventCommand;
import com.valratro.alansdk.events.EventRecognised;
import com.valratro.alansdk.events.EventText;
import com.valratro.alansdk.prefs.AlanPrefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AlanTest {
    private Alan alan;
    private HttpServer server;
    /** What the loopback server was sent, by path. */
    private final Map<String, byte[]> posted = new ConcurrentHashMap<>();
    /**
     * Each entry starts with its kind ("state", "text", "command" and so on), so a single list
     * keeps the order of different callbacks.
     */
    private final List<String> heard = new ArrayList<>();

    @After
    public void tearDown() {
        if (alan != null) {
            alan.stop();
        }
        if (server != null) {
            server.stop(0);
        }
        // Without this, a microphone source set by one test would keep feeding AudioRecord reads
        // in the next test.
        ShadowAudioRecord.clearSource();
    }

    /** A loopback server that serves a model file and takes uploads; returns its ws:// address. */
    private String startServer() throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read on every request, so the exchange is consumed before the
            // reply is sent; GET bodies are empty.
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] answer = "model-bytes".getBytes();
            // A POST is stored under its path and answered with no body; every other method
            // answers "model-bytes", the content the download test looks for.
            if (exchange.getRequestMethod().equals("POST")) {
                posted.put(exchange.getRequestURI().getPath(), body);
                answer = new byte[0];
            }
            // Paths containing "missing" get a 404 so the failed download can be tested. A length
            // of -1 tells the server that no body follows.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return "ws://127.0.0.1:" + server.getAddress().getPort();
    }

    private AlanCallback listener() {
        return new AlanCallback() {
            @Override
            public void onAlanStateChanged(AlanState alanState) {
                heard.add("state " + alanState);
            }

            @Override
            public void onRecognizedEvent(EventRecognised eventRecognised) {
                heard.add("recognized " + eventRecognised.getText());
            }

            @Override
            public void onTextEvent(EventText eventText) {
                heard.add("text " + eventText.getText());
            }

            @Override
            public void onCommandReceived(EventCommand eventCommand) {
                heard.add("command " + eventCommand.getData());
            }

            @Override
            public void onEvent(String event, String payload) {
                heard.add("event " + event + " " + payload);
            }

            @Override
            public void onError(String error) {
                heard.add("error " + error);
            }
        };
    }

    /** Hands Alan an event the way the core does, through its JNI callback. */
    private void deliver(String event, String payload) throws Exception {
        // onEvent is private, so reflection is the only way in from the test; setAccessible lifts
        // the access check.
        Method onEvent = Alan.class.getDeclaredMethod("onEvent", String.class, String.class);
        onEvent.setAccessible(true);
        onEvent.invoke(alan, event, payload);
        // Idling lets whatever onEvent posted to the main looper run before the caller asserts.
        TestSupport.idle();
    }

    @Test
    public void connectsShowingConnectingThenOnlineAndClosesOffline() {
        Alan.reCreate(TestSupport.context());
        alan = Alan.getInstance(TestSupport.context());
        alan.clearCallbacks();
        alan.registerCallback(listener());
        // A config without a project id is refused, and Alan stays uninitialised.
        assertFalse(alan.initWithConfig(AlanConfig.builder().build()));
        assertFalse(alan.isInited());

        assertTrue(alan.initWithConfig(AlanConfig.builder().setProjectId("project-a").build()));
        TestSupport.idle();
        // CONNECTING is already reported after one idle; ONLINE comes later from the connection,
        // so the test polls for it.
        assertEquals("state CONNECTING", heard.get(heard.size() - 1));
        TestSupport.waitFor(() -> heard.get(heard.size() - 1).equals("state ONLINE"));
        assertEquals(ConnectionState.CONNECTED, alan.getConnectionState());

        alan.stop();
        TestSupport.idle();
        assertEquals("state OFFLINE", heard.get(heard.size() - 1));
        // restart reconnects with the config already given, without a new init.
        assertTrue(alan.restart());
        TestSupport.waitFor(() -> alan.getConnectionState() == ConnectionState.CONNECTED);

        // The deprecated init connects to the server that it is given.
        Alan.enableLogging(true);
        assertTrue(alan.init("ws://127.0.0.1:1", "project-b", null));
        Alan.enableLogging(false);
        assertTrue(TestSupport.loggedConnecting("ws://127.0.0.1:1", "project-b"));
    }

    @Test
    public void activatesWithOneAnswerPerCallbackAndToggles() {
        Alan.reCreate(TestSupport.context());
        try {
            // Any use before init throws IllegalStateException; reCreate just above ensures there
            // has been no init.
            Alan.getInstance(TestSupport.context()).activate();
            fail("activate before init must throw");
        } catch (IllegalStateException expected) {
        }
        alan = TestSupport.connect(null, "project-a");
        List<Boolean> answers = new ArrayList<>();
        alan.activate(answers::add, answers::add);
        TestSupport.idle();
        // Each of the two callbacks passed to activate is answered exactly once with true.
        assertEquals(List.of(true, true), answers);
        assertTrue(alan.isActive());

        alan.deactivate();
        TestSupport.idle();
        assertFalse(alan.isActive());
        // toggle switches between listening and online; alanState is read directly because the
        // test shares Alan's package.
        alan.toggle();
        TestSupport.idle();
        assertEquals(AlanState.LISTEN, alan.alanState);
        alan.toggle();
        TestSupport.idle();
        assertEquals(AlanState.ONLINE, alan.alanState);
    }

    @Test
    public void scriptCallsAreAnsweredAndNeedInit() {
        Alan.reCreate(TestSupport.context());
        try {
            // Script calls also need init and throw before it.
            Alan.getInstance(TestSupport.context()).callProjectApi("greet", "{}");
            fail("a script call before init must throw");
        } catch (IllegalStateException expected) {
        }
        alan = TestSupport.connect(null, "project-a");
        List<String> answers = new ArrayList<>();
        ScriptMethodCallback callback = (method, response, error) -> answers.add(method + " " + response + " " + error);
        alan.callProjectApi("greet", "{\"name\":\"Ann\"}", callback);
        alan.call("script::bye", null, callback);
        TestSupport.waitFor(() -> answers.size() == 2);
        // Both names get a "script::" prefix, and a null parameter is sent as "{}"; the response
        // echoes the parameters and the error is null.
        assertEquals(List.of("script::greet {\"name\":\"Ann\"} null", "script::bye {} null"), answers);
    }

    @Test
    public void textPlayAndCommandsComeBackAsEvents() throws Exception {
        alan = TestSupport.connect(null, "project-a");
        AlanCallback callback = listener();
        alan.registerCallback(callback);
        alan.sendText("turn on the \"lights\"");
        alan.playText("Lights are on");
        alan.playCommand("{\"open\":\"menu\"}", null);
        TestSupport.waitFor(() -> heard.size() == 3);
        // The quotes in the text survive unchanged, and playCommand wraps its JSON in a "data"
        // object.
        assertEquals(List.of("recognized turn on the \"lights\"", "text Lights are on",
                "command {\"data\":{\"open\":\"menu\"}}"), heard);

        deliver("parsed", "{\"text\":\"lights\"}");
        deliver("custom", "{\"a\":1}");
        deliver("dialogId", "{\"dialogId\":\"d-1\"}");
        // The "parsed" and "dialogId" events add nothing to heard; only "custom" reaches onEvent,
        // making four entries.
        assertEquals("event custom {\"a\":1}", heard.get(heard.size() - 1));
        alan.unregisterCallback(callback);
        deliver("custom", "{\"a\":2}");
        // After unregistering, the second "custom" event is not heard, so the count stays at four.
        assertEquals(4, heard.size());
    }

    @Test
    public void optionsChangeSettingsThatLastAcrossStartsAndFetchANewModel() throws Exception {
        String address = startServer();
        // Download urls are plain http and point at the loopback server's /models/ path.
        String models = "http://127.0.0.1:" + server.getAddress().getPort() + "/models/";
        alan = TestSupport.connect(address, "project-a");
        // Once connected the bundled model is still named, and options naming it download nothing.
        assertTrue(alan.getVersion().endsWith("WakeWord model: " + AlanPrefs.DEF_WAKEWORD_NAME));
        // The options name the bundled model, and the bundled file must not end up holding the
        // server's bytes.
        deliver("options", "{\"wakeWordPath\":\"" + models + AlanPrefs.DEF_WAKEWORD_NAME + "\"}");
        // The sleep gives any download thread time to finish before the file is read.
        Thread.sleep(200);
        TestSupport.idle();
        File bundled = new File(TestSupport.context().getFilesDir(), AlanPrefs.DEF_WAKEWORD_NAME);
        assertFalse(new String(Files.readAllBytes(bundled.toPath())).equals("model-bytes"));

        assertFalse(alan.hideHintPanel());
        // One options event both sets the hint panel flag from android.hideS2TPanel and starts a
        // download of a model with a new name.
        deliver("options", "{\"android\":{\"hideS2TPanel\":true},\"wakeWordPath\":\"" + models + "new_model.tflite\"}");
        assertTrue(alan.hideHintPanel());
        File model = new File(TestSupport.context().getFilesDir(), "new_model.tflite");
        // The download runs on its own thread, so the test waits until the file exists and
        // getVersion names the new model.
        TestSupport.waitFor(() -> model.exists() && alan.getVersion().contains("new_model.tflite"));
        assertEquals("model-bytes", new String(Files.readAllBytes(model.toPath())));
        TestSupport.waitFor(() -> alan.getConnectionState() == ConnectionState.CONNECTED);
        alan.setWakewordEnabled(true);
        TestSupport.waitFor(() -> alan.getConnectionState() == ConnectionState.CONNECTED);

        // A new start keeps what was set while connected.
        alan = TestSupport.connect(address, "project-a");
        assertTrue(alan.hideHintPanel());
        assertTrue(alan.getWakewordEnabled());

        // Paths containing "missing" get a 404 from the server, so no file may be written.
        deliver("options", "{\"wakeWordPath\":\"" + models + "missing.tflite\"}");
        Thread.sleep(200);
        TestSupport.idle();
        assertFalse(new File(TestSupport.context().getFilesDir(), "missing.tflite").exists());
    }

    @Test
    public void wakeWordListensWithoutActivateOnceEnabled() {
        AtomicInteger reads = new AtomicInteger();
        // The fake microphone counts reads and always fills the whole request, so any reading at
        // all shows up in reads.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] audioData, int offsetInFloats, int sizeInFloats, boolean isBlocking) {
                reads.incrementAndGet();
                return sizeInFloats;
            }
        });
        alan = TestSupport.connect(null, "project-wake");
        assertFalse(alan.getWakewordEnabled());
        alan.setWakewordEnabled(true);
        assertTrue(alan.getWakewordEnabled());
        // Only enabling the wake word starts the reads here; activate is never called.
        TestSupport.waitFor(() -> alan.getConnectionState() == ConnectionState.CONNECTED && reads.get() > 0);
        alan.deactivate();

        alan.setWakewordEnabled(false);
        TestSupport.waitFor(() -> alan.getConnectionState() == ConnectionState.CONNECTED);
        int before = reads.get();
        TestSupport.idle();
        // Once the wake word is disabled, running the looper must cause no further microphone
        // reads.
        assertEquals(before, reads.get());
    }

    @Test
    public void screenshotIsUploadedToTheLastServerWhenTheDialogGoesIdle() throws Exception {
        String address = startServer();
        alan = TestSupport.connect(address, "project-shots");
        // The screenshots option turns capture on; without it takeScreenshot is not expected to
        // write a file.
        deliver("options", "{\"android\":{\"screenshots\":true}}");
        TestSupport.waitFor(() -> alan.getConnectionState() == ConnectionState.CONNECTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        alan.takeScreenshot(activity, "shot.jpg");
        File[] shots = new File(TestSupport.context().getFilesDir(), "screenshots").listFiles();
        // The file on disk may not be named "shot.jpg", so the test reads the name from the
        // listing.
        assertEquals(1, shots.length);
        byte[] shot = Files.readAllBytes(shots[0].toPath());

        // An activate then deactivate makes the dialog go idle, which starts the upload to the
        // last server.
        alan.activate();
        alan.deactivate();
        // The test waits for both the upload and the delete, since the file is removed only after
        // a 2xx answer.
        TestSupport.waitFor(() -> posted.containsKey("/" + shots[0].getName()) && !shots[0].exists());
        assertArrayEquals(shot, posted.get("/" + shots[0].getName()));

        // With an addon the screen is drawn over it, not blanked.
        View green = new View(activity);
        green.setBackgroundColor(Color.GREEN);
        activity.setContentView(green);
        TestSupport.idle();
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        alan.setScreenshotAddon(() -> red);
        alan.takeScreenshot(activity, "cart.jpg");
        File[] addonShots = new File(TestSupport.context().getFilesDir(), "screenshots").listFiles();
        // The first shot was deleted after its upload, so the listing now holds only the new one.
        BufferedImage saved = ImageIO.read(addonShots[0]);
        int centre = saved.getRGB(saved.getWidth() / 2, saved.getHeight() / 2);
        // The hex colour is the failure message. The loose bounds allow for JPEG changing the
        // exact pixel values.
        assertTrue(Integer.toHexString(centre), Color.green(centre) > 200 && Color.red(centre) < 50);
    }

    @Test
    public void barcodesGiveTheProjectTheyName() {
        SdkParams stage = Alan.extractParamsFromBarcode("https://studio.alan-stage.app/stage-project");
        // An https barcode gives a wss server made from the scheme and host, and a project id
        // taken from the path.
        assertEquals("wss://studio.alan-stage.app", stage.server);
        assertEquals("stage-project", stage.projectId);
        SdkParams prod = Alan.extractParamsFromBarcode("https://studio.alan.app/prod-project");
        assertEquals("wss://studio.alan.app", prod.toConfig().getServer());
        assertEquals("prod-project", prod.toConfig().getProjectId());

        SdkParams json = Alan.extractParamsFromBarcode("{\"projectId\":\"json-project\"}");
        assertEquals("json-project", json.projectId);
        // A JSON barcode without a server falls back to BuildConfig.API_ENDPOINT.
        assertEquals(BuildConfig.API_ENDPOINT, json.toConfig().getServer());
        assertNull(Alan.extractParamsFromBarcode("not a code {"));
        // Other https addresses name no project.
        assertNull(Alan.extractParamsFromBarcode("https://x.io/a"));
        assertNull(Alan.extractParamsFromBarcode("https://example.com/shop/project"));
    }

    @Test
    public void tvGets16BitAudioAndVersionNamesEachPart() {
        Context context = TestSupport.context();
        // On a non-TV device the detected format is float PCM.
        AudioConfig.determineSupportedSampleRate(context);
        assertEquals(AudioFormat.ENCODING_PCM_FLOAT, AudioConfig.AUDIO_FORMAT);
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // reCreate checks the UI mode again; in TV mode it switches the format to 16-bit PCM.
        Alan.reCreate(context);
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, AudioConfig.AUDIO_FORMAT);

        String version = Alan.getInstance(context).getVersion();
        // The version text names the SDK, the core and the wake word model, each as its own part.
        assertTrue(version, version.contains("SDK version: " + BuildConfig.VERSION_NAME));
        assertTrue(version, version.contains("AlanBase: stub-core"));
        assertTrue(version, version.contains("WakeWord model: model_20191008.tflite"));
    }
}
