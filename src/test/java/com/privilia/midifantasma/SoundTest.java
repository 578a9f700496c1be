/*
 * Robolectric tests that drive the app through the App helper and check its sound in two ways: by
 * reading the raw float output the audio device appends to a file, and by exporting the project to
 * 16-bit samples plus a MIDI file. heard samples what arrived during a wait, wav and tone build
 * input files for the sampler and looper, and peak measures loudness by step in an export. Each
 * test starts with launch, which builds a fresh App, and finish closes it afterwards.
 */
package com.privilia.midifantasma;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static com.privilia.midifantasma.App.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sound: the audio device's lifecycle, transport, samples and the looper, export and the mixer. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * The path comes from an environment variable; if it is unset, getenv gives null and
     * constructing the File throws, so the class cannot load.
     */
    static final File OUT = new File(System.getenv("MIDIFANTASMA_AUDIO_OUT"));
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private App app;
    private File midi;
    private MainActivity a;

    /**
     * a is cached when launching, so after app.recreate() it still names the earlier activity and
     * tests must go through app.activity.
     */
    private void launch(boolean granted) { app = new App(granted); a = app.activity; }
    /**
     * Tests that close the app themselves set app to null so it is not closed twice.
     */
    @After public void finish() { if (app != null) app.close(); }

    /** The loudest sample the audio device received over the next ms milliseconds. */
    static float heard(int ms) throws Exception {
        // Only bytes appended after this length count, so earlier output does not affect the
        // result.
        long from = OUT.length();
        Thread.sleep(ms);
        try (RandomAccessFile f = new RandomAccessFile(OUT, "r")) {
            // The mask rounds down to whole 4-byte floats so a half-written sample is never read:
            // 1027 new bytes become 1024, or 256 samples.
            byte[] b = new byte[(int) (f.length() - from) & ~3];
            f.seek(from);
            f.readFully(b);
            float peak = 0;
            ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            while (buf.hasRemaining()) peak = Math.max(peak, Math.abs(buf.getFloat()));
            // -1 means nothing arrived at all, unlike 0 for silence; tests use it to tell a
            // stopped device from a quiet one.
            return b.length == 0 ? -1 : peak;
        }
    }

    /** A WAV file of the samples: format 1 (PCM) or 3 (float). */
    static byte[] wav(int format, int bits, int channels, float... samples) {
        // The header is 44 bytes, and the RIFF size 36 + size is the file length minus 8. Samples
        // are written as given and never duplicated per channel, so a stereo call takes
        // interleaved values: tone(4000) with 2 channels is 2000 frames.
        int bytes = bits / 8, size = samples.length * bytes;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) format)
                .putShort((short) channels).putInt(22050).putInt(22050 * bytes * channels)
                .putShort((short) (bytes * channels)).putShort((short) bits).put("data".getBytes()).putInt(size);
        for (float s : samples) {
            // Format 3 with any other width falls through to the PCM branches. 8-bit is unsigned
            // around 128, and 24-bit puts a zero low byte before a 16-bit value, which fills the
            // top two bytes in little-endian order.
            if (format == 3 && bits == 32) b.putFloat(s);
            else if (bits == 8) b.put((byte) (128 + s * 127));
            else if (bits == 16) b.putShort((short) (s * 32767));
            else if (bits == 24) b.put((byte) 0).putShort((short) (s * 32767));
            else b.putInt((int) (s * 2147483647.0));
        }
        return b.array();
    }

    static float[] tone(int n) {
        float[] s = new float[n];
        // 0.1 radians a sample gives a period of about 63 samples at amplitude 0.8.
        for (int i = 0; i < n; i++) s[i] = (float) Math.sin(i * 0.1) * 0.8f;
        return s;
    }

    private File file(byte[] content) throws Exception {
        // The rule's temporary folder removes the file after the test.
        File f = dir.newFile();
        Files.write(f.toPath(), content);
        return f;
    }

    /**
     * The WAV goes to the first file and the MIDI to the second, which stays in midi for reading
     * back.
     */
    private short[] export() throws Exception { return app.export(dir.newFile(), midi = dir.newFile()); }

    /** The loudest sample of steps from..to (6000 frames a step at 120 BPM). */
    static int peak(short[] s, int from, int to) {
        int p = 0;
        // Steps 8 to 16 cover samples 48000 to 95999; the bound is clipped to the array length.
        for (int i = from * 6000; i < Math.min(s.length, to * 6000); i++) p = Math.max(p, Math.abs(s[i]));
        return p;
    }

    @Test public void audioDeviceFollowsTheActivityAndPermission() throws Exception {
        launch(true);
        assertTrue(heard(100) >= 0);
        app.controller.pause();
        Thread.sleep(50);  // a burst under way when the pause came still lands
        // After the pause, nothing new reaches the output file.
        assertEquals(-1, heard(100), 0);
        app.controller.resume();
        assertTrue(heard(100) >= 0);
        app.close();
        app = null;
        assertEquals(-1, heard(100), 0);
        launch(false);
        assertEquals(-1, heard(100), 0);
        app.cell(0, 0);  // ZY1 01 is the selected cell at the start
        assertTrue(a.nativeIsCellTrigger(0, 0));
    }

    @Test public void playSoundsTheStepsMovesThePlayheadAndStopReturns() throws Exception {
        launch(true);
        app.tap(0, 0);
        assertTrue(a.nativeIsPlaying());
        assertTrue(heard(300) < 0.01f);  // an empty pattern is silent
        app.tap(10, 0).cell(0, 0).tap(22, 1).drag(16 * 35 + 1);  // [STOP], ZY1 [+] at 01, 32 steps
        a.nativeSetAbsoluteBpm(200);
        app.tap(0, 0);
        assertTrue(heard(300) > 0.05f);
        // Step 17 lies past the first 16 steps, so the view page is expected to read 1.
        waitFor(() -> a.nativeGetCurrentStep() >= 17);
        app.screen();
        assertEquals(1, a.nativeGetViewPage());
        app.tap(0, 0);
        assertFalse(a.nativeIsPlaying());
        // Pausing keeps the playhead where it was, while the tap at (10, 0) returns it to 0.
        int paused = a.nativeGetCurrentStep();
        Thread.sleep(200);
        assertEquals(paused, a.nativeGetCurrentStep());
        app.tap(10, 0);
        assertEquals(0, a.nativeGetCurrentStep());
    }

    @Test public void songPlayPlaysThePartsInOrderAndTheActivePatternFollows() throws Exception {
        launch(true);
        a.nativeSetAbsoluteBpm(200);
        a.nativeSetSongData(new int[] {0, 2, 1, 1});
        a.nativeSetActiveParameter(20);
        a.nativeAdjustActiveParameter(1);
        app.tap(17, 0).tap(2, 0);
        assertTrue(a.nativeIsSongPlaying());
        // 1200 ms is 16 steps of 75 ms.
        Thread.sleep(16 * 75);
        assertEquals(0, a.nativeGetPlayingSongPartIndex());  // still the second repeat of part 01
        waitFor(() -> a.nativeGetPlayingSongPartIndex() == 1);
        assertEquals(1, a.nativeGetActivePattern());
        waitFor(() -> a.nativeGetPlayingSongPartIndex() == 0);
        assertEquals(0, a.nativeGetActivePattern());
        app.tap(10, 0);
        assertFalse(a.nativeIsPlaying());
        assertEquals(0, a.nativeGetPlayingSongPartIndex());
    }

    @Test public void samplerLoadsAWavRefusesOtherFilesAndPreviews() throws Exception {
        launch(true);
        // 22050 samples at 22050 Hz make one second of 16-bit mono tone.
        app.tap(16, 7).tap(27, 4).answer(file(wav(1, 16, 1, tone(22050))));
        // The later preview and export still sound, so the refused file did not replace the sample
        // loaded before it.
        app.tap(27, 4).answer(file("not a wav".getBytes()));
        assertTrue(heard(200) < 0.01f);
        app.tap(16, 7);  // the pad preview of SA2
        assertTrue(heard(300) > 0.05f);
        app.cell(3, 0);  // SA2 01 was selected with its header: [+]
        short[] sound = export();
        assertTrue(peak(sound, 0, 1) > 3000);
        assertTrue(peak(sound, 8, 16) < 300);
    }

    @Test public void aPickerOpenAcrossRecreationLoadsIntoItsSampler() throws Exception {
        launch(true);
        app.tap(16, 7).tap(27, 4);  // SA2's [LOAD]
        // The picker intent is taken before recreation so its result can be delivered to the new
        // activity.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        app.recreate();  // as on rotation, the picker still open
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file(wav(1, 16, 1, tone(22050))))));
        app.activity.nativeTriggerPad(3);
        assertTrue(heard(300) > 0.05f);
    }

    @Test public void looperLoadsIntoTheActivePatternAndComesBackWithTheProject() throws Exception {
        launch(true);
        app.cell(6, 0).tap(27, 4).answer(file(wav(3, 32, 2, tone(4000))));
        assertEquals(3, a.nativeGetLooperState());
        a.nativeSetActivePattern(1);
        // The looper state follows the active pattern: 3 where the loop was loaded, 0 in pattern
        // 1.
        assertEquals(0, a.nativeGetLooperState());
        a.nativeSetActivePattern(0);
        short[] sound = export();
        assertTrue(peak(sound, 0, 1) > 3000);
        assertTrue(peak(sound, 2, 16) < 300);  // 2000 stereo frames at 22050 Hz
        File project = dir.newFile("loop.json");
        app.tap(17, 0).tap(2, 18).answer(project);
        app.tap(2, 21);
        // The state drops to 0 after the tap at (2, 21) and comes back to 3 only from the saved
        // project.
        assertEquals(0, a.nativeGetLooperState());
        app.tap(2, 19).answer(project);
        assertEquals(3, a.nativeGetLooperState());
    }

    @Test public void exportWritesTheSongAsWavAndMidi() throws Exception {
        launch(true);
        app.cell(0, 0).cell(1, 4).cell(1, 4).cell(1, 5).cell(1, 5).cell(1, 5);  // ZY1 01 [+], ZY2 05 [+] 06 [-]
        a.nativeCopyPattern(0, 1);
        a.nativeSetActivePattern(1);
        app.cell(0, 0).cell(0, 0);  // P02: ZY1 01 [-] alone plays nothing
        a.nativeSetSongData(new int[] {0, 2, 1, 1});
        a.nativeSetActiveParameter(20);
        a.nativeAdjustActiveParameter(1);
        short[] sound = export();
        // 48 steps of 6000 frames each.
        assertEquals(48 * 6000, sound.length);
        assertTrue(peak(sound, 0, 1) > 3000);
        assertTrue(peak(sound, 16, 17) > 3000);
        assertTrue(peak(sound, 12, 16) < 300);
        byte[] mid = Files.readAllBytes(midi.toPath());
        assertEquals("MThd", new String(mid, 0, 4));
        assertEquals("MTrk", new String(mid, 14, 4));
        // Bytes 22 to 28 hold the first event, a tempo meta event (delta, FF 51 03, three value
        // bytes); 0x07A120 is 500000 microseconds a quarter note, or 120 BPM. The event loop
        // therefore starts at byte 29.
        assertEquals(0x07A120, ((mid[26] & 0xFF) << 16) | ((mid[27] & 0xFF) << 8) | (mid[28] & 0xFF));
        StringBuilder notes = new StringBuilder();
        int tick = 0;
        for (int i = 29; i < mid.length; ) {
            int delta = 0;
            // A delta time is a variable-length number: 7 bits per byte, with the high bit set on
            // every byte but the last.
            do delta = (delta << 7) | (mid[i] & 0x7F); while ((mid[i++] & 0x80) != 0);
            tick += delta;
            // A meta event spans FF, its type, a length byte and that many data bytes, so it is
            // skipped as 3 + length.
            if ((mid[i] & 0xFF) == 0xFF) { i += 3 + mid[i + 2]; continue; }
            // tick / 24 turns ticks into steps. Only status and note are printed, and i += 3
            // expects three-byte channel messages each with its own status byte.
            notes.append(String.format("%d:%02X%02X ", tick / 24, mid[i], mid[i + 1]));
            i += 3;
        }
        // 90/80 are note on and off on MIDI channel 1, and 91/81 on channel 2, all on note 3C.
        assertEquals("0:903C 1:803C 4:913C 6:813C 16:903C 17:803C 20:913C 22:813C 36:913C 38:813C ",
                notes.toString());
    }

    @Test public void theMixerIsHeardInTheExport() throws Exception {
        launch(true);
        app.cell(0, 0);
        int dry = peak(export(), 0, 1);
        a.nativeSetBusState(0, 0.8f, 0, 2);
        int clipped = peak(export(), 0, 1);
        // Driving the bus harder must raise the peak of the first step by more than 1000.
        assertTrue(clipped > dry + 1000);
        a.nativeSetBusState(0, 0.8f, 1, 0);
        a.nativeSetGlobalFX(1, 0);
        short[] echo = export();
        assertTrue(peak(echo, 3, 4) > 1000);  // the delay repeats three steps later
        a.nativeSetGlobalFX(0, 1);
        assertTrue(peak(export(), 8, 16) > 300);  // the reverb's tail
        a.nativeSetBusState(0, 0, 1, 0);
        // Once this bus state is set, the export carries no sound at all over the first 16 steps.
        assertEquals(0, peak(export(), 0, 16));
    }

    @Test public void wavParsingTakesEveryPcmFormAndRefusesTheRest() {
        launch(false);
        for (int bits : new int[] {8, 16, 24, 32})
            assertTrue(bits + " bits", a.nativeLoadSampleData(0, wav(1, bits, 2, tone(100))));
        assertTrue(a.nativeLoadSampleData(1, wav(3, 32, 1, tone(100))));
        assertFalse(a.nativeLoadSampleData(0, wav(3, 16, 1, tone(100))));  // float must be 32-bit
        assertFalse(a.nativeLoadSampleData(0, wav(2, 16, 1, tone(100))));  // ADPCM
        byte[] noData = wav(1, 16, 1, tone(10));
        // Byte 36 starts the "data" tag; changing it leaves no data chunk to find.
        noData[36] = 'x';
        assertFalse(a.nativeLoadSampleData(0, noData));
        // A bare RIFF tag with no header is refused.
        assertFalse(a.nativeLoadSampleData(0, new byte[] {'R', 'I', 'F', 'F'}));
        // Slot 5 is refused even for a valid file.
        assertFalse(a.nativeLoadSampleData(5, wav(1, 16, 1, tone(10))));
    }
}
