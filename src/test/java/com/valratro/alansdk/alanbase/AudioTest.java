/*
 * Robolectric tests of the path from microphone to speaker and of SpeakerThread's release. setUp
 * connects and, through reflection, swaps Alan's speaker for PullingSpeaker, which keeps every
 * sample pulled from the core. IndexSource feeds ShadowAudioRecord samples whose value encodes
 * their running index, so the played output shows exactly which samples were skipped and in what
 * order. Its start latch holds the first read until activate and skipMillis have run, and its done
 * latch holds the reader once the data runs out. tearDown releases the source before stop, so stop
 * never waits on a held read.
 */
package com.valratro.alansdk.alanbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.media.AudioTrack;

import com.valratro.alansdk.Alan;
import com.valratro.alansdk.TestSupport;
import com.valratro.alansdk.alanbase.speaker.AlanARMSpeaker;
import com.valratro.alansdk.alanbase.speaker.SpeakerThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /** How many samples the microphone gives after the skipped ones. */
    private static final int KEPT = 3000;

    private Alan alan;
    private PullingSpeaker speaker;
    private IndexSource source;

    @Before
    public void setUp() throws Exception {
        alan = TestSupport.connect(null, "project-audio");
        speaker = new PullingSpeaker();
        // The field is replaced before any activation, so every pull in these tests goes through
        // PullingSpeaker.
        Field field = Alan.class.getDeclaredField("speaker");
        field.setAccessible(true);
        field.set(alan, speaker);
    }

    @After
    public void tearDown() {
        if (source != null) {
            // Releasing first lets a read held on done return; otherwise stop would wait for it.
            source.release();
        }
        alan.stop();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void activatePlaysTheMicrophoneBackAndDeactivateStopsBoth() throws Exception {
        activateAndHearBack(0);
        // The track is read from the thread that last pulled audio, which PullingSpeaker recorded.
        Field field = SpeakerThread.class.getDeclaredField("audioTrack");
        field.setAccessible(true);
        AudioTrack track = (AudioTrack) field.get(speaker.thread);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

        // Lets the held read return, or stopRecording would wait for it forever.
        source.release();
        alan.deactivate();
        // The assertion expects the recorder thread to have ended by the time deactivate returns.
        assertFalse("recorder thread still reading", source.reader.isAlive());
        // Out of its pull loop the speaker thread idles in sleep() until the next start.
        TestSupport.waitFor(() -> speaker.thread.getState() == Thread.State.TIMED_WAITING);
    }

    @Test
    public void skipMillisDropsTheSamplesItNamesOnlyForThatRecording() {
        // The 100 ms skip applies only to this recording; the next call, with 0, expects only the
        // start skip.
        activateAndHearBack(100);
        source.release();
        alan.deactivate();
        // A new recording skips the start again, without the earlier skipMillis; the speaker plays again.
        activateAndHearBack(0);
    }

    @Test
    public void releaseFromAnotherThreadLeavesTheTrackToThePlaybackUnderWay() throws Exception {
        // Single-element arrays let the lambdas fill in the thread and the track after they are
        // created.
        SpeakerThread[] thread = new SpeakerThread[1];
        AudioTrack[] duringPull = new AudioTrack[1];
        Thread releaser = new Thread(() -> thread[0].release());
        // The pull starts the releaser, then sleeps 300 ms so the release runs during the pull,
        // and reads audioTrack before returning.
        thread[0] = new SpeakerThread(() -> {
            releaser.start();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            duringPull[0] = ReflectionHelpers.getField(thread[0], "audioTrack");
            return null;
        }, false);
        // The first call builds the track, the second plays and pulls while another thread releases.
        thread[0].readFrames();
        thread[0].readFrames();
        releaser.join();
        // A non-null track shows that a release from another thread did not clear the track while
        // the pull was using it.
        assertNotNull(duringPull[0]);
    }

    /**
     * Activates with a fresh microphone whose first read waits for skipMillis(skip), then checks that
     * the speaker pulls back exactly the samples after the start skip and the skipped millis, in order.
     */
    private void activateAndHearBack(int skip) {
        // This is the number of samples dropped before playback. For example, at a SAMPLE_RATE of
        // 16000, a skip of 100 adds 1600 samples to the start skip.
        int first = (AudioConfig.SKIP_MILLIS_ON_START + skip) * AudioConfig.SAMPLE_RATE / 1000;
        // The source ends right after the dropped samples plus KEPT, so exactly KEPT samples are
        // left to hear.
        source = new IndexSource(first + KEPT);
        ShadowAudioRecord.setSource(source);
        // Samples from an earlier recording are cleared so the check starts at this recording's
        // first sample.
        speaker.clear();
        alan.activate();
        if (skip > 0) {
            // skipMillis runs before the start latch opens, so it takes effect before the
            // microphone gives its first sample.
            alan.skipMillis(skip);
        }
        source.start.countDown();
        TestSupport.waitFor(() -> speaker.pulled().size() >= KEPT);

        List<Float> pulled = speaker.pulled();
        int[] expected = new int[pulled.size()];
        int[] actual = new int[pulled.size()];
        for (int i = 0; i < actual.length; i++) {
            expected[i] = first + i;
            // Multiplying by 1e6 and rounding recovers the index; for example, 1234 / 1e6f gives
            // back 1234.
            actual[i] = Math.round(pulled.get(i) * 1e6f);
        }
        // Matching first + i at every position proves that nothing before first was played and
        // nothing after it was dropped or reordered.
        assertArrayEquals(expected, actual);
    }

    /** Gives samples whose value is their running index / 1e6, up to end; the first read waits for start. */
    private static class IndexSource implements ShadowAudioRecord.AudioRecordSource {
        final CountDownLatch start = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        final int end;
        /**
         * index is read and advanced only by the recorder thread inside readInFloatArray.
         */
        int index;
        /**
         * volatile lets the test thread see which thread is reading.
         */
        volatile Thread reader;

        IndexSource(int end) {
            this.end = end;
        }

        void release() {
            start.countDown();
            done.countDown();
        }

        @Override
        public int readInFloatArray(float[] data, int offset, int size, boolean isBlocking) {
            reader = Thread.currentThread();
            try {
                start.await();
                // At the end, the read blocks until release and then returns 0 samples.
                if (index == end) {
                    // Nothing more to give: hold the recorder until the test lets it go.
                    done.await();
                    return 0;
                }
            } catch (InterruptedException e) {
                return 0;
            }
            // The count is clamped so the last read stops exactly at end.
            int count = Math.min(size, end - index);
            for (int i = 0; i < count; i++) {
                data[offset + i] = index++ / 1e6f;
            }
            return count;
        }
    }

    /** The production speaker, keeping what each pull from the core returned and the thread that pulled. */
    public static class PullingSpeaker extends AlanARMSpeaker {
        private final List<Float> samples = new ArrayList<>();
        volatile SpeakerThread thread;

        @Override
        public float[] retrieveAudioBuffer() {
            // retrieveAudioBuffer is called only on a SpeakerThread, which makes the cast hold.
            thread = (SpeakerThread) Thread.currentThread();
            float[] buffer = super.retrieveAudioBuffer();
            if (buffer != null) {
                // The speaker thread appends here while the test thread copies, so both sides lock
                // samples.
                synchronized (samples) {
                    for (float sample : buffer) {
                        samples.add(sample);
                    }
                }
            }
            return buffer;
        }

        List<Float> pulled() {
            synchronized (samples) {
                // A copy is returned so the caller can iterate over it while pulls continue.
                return new ArrayList<>(samples);
            }
        }

        void clear() {
            synchronized (samples) {
                samples.clear();
            }
        }
    }
}
