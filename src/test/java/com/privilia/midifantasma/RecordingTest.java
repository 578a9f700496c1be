package com.privilia.midifantasma;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static com.privilia.midifantasma.SoundTest.heard;
import static com.privilia.midifantasma.SoundTest.peak;
import static com.privilia.midifantasma.App.waitFor;
import static org.junit.Assert.*;

/** Recording: the microphone into the samplers, the looper, and bus 3's live input. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private App app;
    private MainActivity a;

    @Before public void start() throws Exception {
        // The microphone: 10 s of a 441 Hz tone at half scale.
        ByteBuffer in = ByteBuffer.allocate(4 * 480000).order(ByteOrder.LITTLE_ENDIAN);
        // 10 s at 48 kHz is 480000 little-endian floats of 4 bytes each.
        for (int i = 0; i < 480000; i++) in.putFloat((float) (0.5 * Math.sin(2 * Math.PI * 441 * i / 48000)));
        Files.write(new File(System.getenv("MIDIFANTASMA_AUDIO_IN")).toPath(), in.array());
        app = new App();
        a = app.activity;
    }

    @After public void finish() { app.close(); }

    /**
     * Each export writes a new WAV and MIDI file in the rule's temporary folder.
     */
    private short[] export() throws Exception { return app.export(dir.newFile(), dir.newFile()); }

    @Test public void armedHeaderTapRecordsTheMicrophoneIntoTheSampler() throws Exception {
        app.tap(25, 0).tap(16, 7);  // [RECORD], SA2
        assertTrue(a.nativeIsRecording(1));
        assertTrue(app.screen().contains("REC"));
        Thread.sleep(300);
        app.tap(16, 7);
        assertFalse(a.nativeIsRecording(1));
        app.tap(20, 7).tap(10, 0);  // SA3, then [STOP] ends it and disarms
        assertFalse(a.nativeIsRecording(2));
        assertFalse(a.nativeIsRecordArmed());
        app.tap(25, 0).tap(24, 7).tap(25, 0);  // disarming ends a recording too
        assertFalse(a.nativeIsRecording(3));
        app.tap(16, 7);  // not armed: the pad preview plays the recording
        assertTrue(heard(200) > 0.05f);
        app.cell(3, 0);  // SA2 01 [+]
        short[] sound = export();
        assertTrue(peak(sound, 0, 1) > 2000);
        assertTrue(peak(sound, 4, 16) < 300);
    }

    @Test public void looperWaitsRecordsOneLoopThenPlaysIt() throws Exception {
        // At 200 BPM a step lasts 75 ms, so an 8-step loop takes 600 ms.
        a.nativeSetAbsoluteBpm(200);
        // The 281 px drag, just past 8 × 35 px, lowers the looper track's length from 16 to 8
        // steps.
        app.cell(6, 0).tap(22, 1).drag(-8 * 35 - 1);  // L: 8 steps
        app.tap(28, 7).tap(25, 0);
        // Looper states seen here: 0 idle, 1 waiting after arming with the looper track selected,
        // 2 recording once play starts, 3 playing the loop; a pattern change returns it to 0.
        assertEquals(1, a.nativeGetLooperState());
        app.tap(0, 0);
        waitFor(() -> a.nativeGetLooperState() == 2);
        assertTrue(app.screen().contains("REC"));
        app.tap(10, 0);  // [STOP] is ignored while the looper records
        assertTrue(a.nativeIsPlaying());
        waitFor(() -> a.nativeGetLooperState() == 3);
        assertFalse(a.nativeIsRecordArmed());
        assertTrue(heard(300) > 0.05f);
        assertTrue(a.nativeGetLooperAmplitude() > 0.05f);
        a.nativeSetActivePattern(1);
        assertEquals(0, a.nativeGetLooperState());
        a.nativeSetActivePattern(0);
        // Stopping and restoring the length to 16 steps leaves the recorded loop at its 8 steps.
        app.tap(10, 0).tap(22, 1).drag(8 * 35 + 1);  // L back to 16 steps: the loop lasts 8
        a.nativeSetAbsoluteBpm(120);
        short[] sound = export();
        assertTrue(peak(sound, 0, 1) > 2000);
        assertTrue(peak(sound, 5, 16) < 300);  // 8 steps at 200 BPM are 4.8 at 120
    }

    @Test public void waitingNeedsArmAndTheLooperTrack() {
        // Arming alone leaves the looper idle; it waits only once the looper header is tapped
        // while armed, and disarming returns it to idle.
        app.tap(25, 0);
        assertEquals(0, a.nativeGetLooperState());
        app.tap(28, 7);
        assertEquals(1, a.nativeGetLooperState());
        app.tap(25, 0);
        assertEquals(0, a.nativeGetLooperState());
    }

    @Test public void bus3PassesTheLiveInputAndScalesTheLoop() throws Exception {
        assertTrue(heard(200) < 0.01f);
        // Column 28 of row 6 opens BS3, bus index 2.
        app.tap(28, 6).tap(14, 3).drag(5000);  // BS3 [Live] to 100%
        assertEquals(1, a.nativeGetBusSend(2), 0);
        assertTrue(heard(200) > 0.3f);
        float[] loop = new float[48000];
        java.util.Arrays.fill(loop, 0.5f);
        // A loop of constant 0.5 goes into slot 4, whose output bus 3's [Loop] level scales.
        assertTrue(a.nativeLoadSampleData(4, SoundTest.wav(3, 32, 1, loop)));
        app.tap(2, 3).drag(-5000);  // [Loop] to 0%
        assertEquals(0, peak(export(), 0, 16));
        // Setting bus index 2's loop level back to 1 brings the loop into the export.
        a.nativeSetBusState(2, 1, 0, 0);
        assertTrue(peak(export(), 0, 1) > 5000);
    }
}
