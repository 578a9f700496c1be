/*
 * Checks the song screen, which start() opens by tapping column 17 of row 0; a tap there from the
 * song screen returns to the pattern screen, so tests that edit cells bracket their touches with
 * it. Parts, repeats and settings are read back through MainActivity's native getters, and save
 * and load go through App.answer, which replies to the latest file picker with a temporary file.
 */
package com.privilia.midifantasma;

import android.content.Intent;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The song screen: parts, song copy, tuning, random, save and load, clear and new, configuration. */
@RunWith(RobolectricTestRunner.class)
public class SongTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private App app;
    private MainActivity a;

    @Before public void start() { app = new App(); a = app.activity; app.tap(17, 0); }
    @After public void finish() { app.close(); }

    @Test public void patternButtonsAndRibbonBuildTheSongAndItsTime() {
        // Column 13 of row 3 is P03, index 2, which also becomes the active pattern.
        app.tap(13, 3);  // P03 into part 01
        assertEquals(2, a.nativeGetSongPartPattern(0));
        assertEquals(2, a.nativeGetActivePattern());
        // The ribbon moves 1 per 35 px, so 71 px takes the part count from 1 to 3.
        app.tap(20, 1).drag(2 * 35 + 1);
        assertEquals(3, a.nativeGetTotalSongParts());
        app.tap(2, 9).drag(3 * 35 + 1).tap(7, 3);  // part 02: X4, then P02
        assertEquals(4, a.nativeGetSongPartRepeats(1));
        assertEquals(1, a.nativeGetSongPartPattern(1));
        String screen = app.screen();
        assertTrue(screen.contains("02:[P02]X4"));
        assertTrue(screen.contains("03:[---]X1"));
        // 16 + 4 × 16 = 80 steps at 0.125 s each at 120 BPM is 10 s.
        assertTrue(screen.contains("[00:00:10]"));  // 16 + 4 x 16 steps at 120 BPM
        // Adding 20 to 4 repeats clamps at 10.
        app.drag(20 * 35);
        assertEquals(10, a.nativeGetSongPartRepeats(1));
    }

    @Test public void theBpmLineStaysWhiteWhileTheSongPlays() {
        app.tap(2, 9).tap(0, 0);  // part 02's repeats, [PLAY]
        assertTrue(a.nativeIsSongPlaying());
        assertEquals(Color.WHITE, app.colour("[BPM:"));
    }

    @Test public void songCopyCopiesThePatternOrAPart() {
        // Step 4 of track 3 becomes a trigger on the pattern screen; song copy then copies the
        // active pattern 0 onto P04, which becomes active, while part 01 keeps pattern 0.
        app.tap(17, 0).cell(3, 4).cell(3, 4).tap(17, 0);
        app.tap(11, 1).tap(19, 3);  // [COPY], then P04
        assertEquals(3, a.nativeGetActivePattern());
        assertTrue(a.nativeIsCellTrigger(3, 4));
        assertEquals(0, a.nativeGetSongPartPattern(0));
        // Parameter 20 is the part count, raised to 2; song copy from part 01 (row 8) to part 02
        // (row 9) copies both its pattern and its 3 repeats.
        a.nativeSetActiveParameter(20);
        a.nativeAdjustActiveParameter(1);
        a.nativeSetSongPartRepeats(0, 3);
        app.tap(11, 1).tap(2, 8).tap(2, 9);
        assertEquals(0, a.nativeGetSongPartPattern(1));
        assertEquals(3, a.nativeGetSongPartRepeats(1));
        // A pattern cannot be copied onto itself, and index 10 is past the ten patterns.
        assertFalse(a.nativeCopyPattern(3, 3));
        assertFalse(a.nativeCopyPattern(3, 10));
    }

    @Test public void sevenTapsOnTheActivePatternInSongCopySetTheTuning() {
        app.tap(7, 3).tap(11, 1);
        // Seven taps on P02, the active pattern, while song copy is on switch to tuning system 1
        // and select parameter 22, the base frequency.
        for (int i = 0; i < 7; i++) app.tap(7, 3);
        assertEquals(1, a.nativeGetTuningSystem());
        assertEquals(22, a.nativeGetActiveParameter());
        assertTrue(app.screen().contains("[24-TET]"));
        // 71 px is five 1 Hz steps up from 440, and 3500 px clamps at 480.
        app.drag(5 * 35 + 1);
        assertEquals(445, a.nativeGetBaseFrequency(), 1e-3);
        app.drag(100 * 35);
        assertEquals(480, a.nativeGetBaseFrequency(), 1e-3);
    }

    @Test public void randomFillsOnlyThatPatternWithinTrackLengths() {
        app.tap(2, 6).tap(25, 3);  // [RANDOM], then P05
        int set = 0;
        float[] states = a.nativeGetTrackData(4, 0);
        // Track data is 7 tracks × 64 steps in one flat array; every set cell must lie in tracks 0
        // to 5 and the first 16 steps, and pattern 0 must stay empty.
        for (int t = 0; t < 7; t++)
            for (int s = 0; s < 64; s++)
                if (states[t * 64 + s] != 0) {
                    assertTrue(t < 6 && s < 16);
                    set++;
                }
        assertTrue(set > 0);
        for (float v : a.nativeGetTrackData(0, 0)) assertEquals(0, v, 0);
        app.tap(25, 3);  // random mode is one-shot: now P05 goes into the part
        assertEquals(4, a.nativeGetSongPartPattern(0));
    }

    @Test public void saveThenLoadGivesBackTheProject() throws Exception {
        // Step 6 of track 4 becomes a trigger and parameter 20 is raised twice to three parts, so
        // the load can be checked against many settings at once.
        app.tap(17, 0).cell(4, 6).cell(4, 6).tap(17, 0);
        a.nativeSetAbsoluteBpm(150);
        a.nativeSetBusState(1, 0.3f, 0.6f, 2);
        a.nativeSetGlobalFX(0.2f, 0.9f);
        a.nativeSetActiveParameter(20);
        a.nativeAdjustActiveParameter(2);
        a.nativeSetSongPartPattern(2, 7);
        File song = dir.newFile("song.json");
        app.tap(2, 18);
        Intent picker = app.answer(song);
        // The picker offers the project name plus .json; loading takes the name back from the file
        // name.
        assertEquals("untitled.json", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(new String(Files.readAllBytes(song.toPath())).contains("\"bpm\":150"));
        // Row 21 starts a new project, resetting the name and the BPM before the load.
        app.tap(2, 21);
        assertEquals("untitled", a.getCurrentProjectName());
        assertEquals(120, a.nativeGetBpm(), 0);
        app.tap(2, 19).answer(song);
        assertEquals("song", a.getCurrentProjectName());
        assertEquals(150, a.nativeGetBpm(), 0);
        assertTrue(a.nativeIsCellTrigger(4, 6));
        assertEquals(3, a.nativeGetTotalSongParts());
        assertEquals(7, a.nativeGetSongPartPattern(2));
        assertEquals(0.3f, a.nativeGetBusVolume(1), 1e-6);
        assertEquals(0.6f, a.nativeGetBusSend(1), 1e-6);
        assertEquals(2, a.nativeGetBusClip(1));
        assertEquals(0.9f, a.nativeGetGlobalReverb(), 1e-6);
        File bad = dir.newFile("bad.json");
        // A file that is not JSON leaves the loaded project as it was.
        Files.write(bad.toPath(), "not json".getBytes());
        app.tap(2, 19).answer(bad);
        assertEquals(150, a.nativeGetBpm(), 0);
        assertTrue(a.nativeIsCellTrigger(4, 6));
    }

    @Test public void clearKeepsTheSongAndNewResetsAll() {
        // A trigger goes on step 0 of P01, P07 (index 6) goes into part 01 and becomes active, and
        // a trigger goes on step 1 there.
        app.tap(17, 0).cell(0, 0).cell(0, 0).tap(17, 0).tap(7, 4).tap(17, 0).cell(1, 1).cell(1, 1).tap(17, 0);
        a.nativeSetAbsoluteBpm(99);
        // Clear empties the cells of both patterns but keeps the BPM and the song's parts; New at
        // row 21 then resets those too.
        app.tap(2, 20);
        assertFalse(a.nativeIsCellActive(1, 1));
        a.nativeSetActivePattern(0);
        assertFalse(a.nativeIsCellActive(0, 0));
        assertEquals(99, a.nativeGetBpm(), 0);
        assertEquals(6, a.nativeGetSongPartPattern(0));
        app.tap(2, 21);
        assertEquals(120, a.nativeGetBpm(), 0);
        assertEquals(0, a.nativeGetSongPartPattern(0));
        assertEquals(-1, a.nativeGetSongPartPattern(1));
        assertEquals(1, a.nativeGetTotalSongParts());
    }

    @Test public void configScreenOpensTakeThisAndGoesBack() {
        // Column 25 of row 0 opens configuration; column 3 of row 23 starts an ACTION_VIEW
        // activity, and column 27 of row 0 returns to the song screen.
        app.tap(25, 0);
        assertTrue(app.screen().contains("[MIDIdevice]:NONE"));
        app.tap(3, 23);
        assertEquals(Intent.ACTION_VIEW,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        app.tap(27, 0);
        assertTrue(app.screen().contains("Song:"));
    }
}
