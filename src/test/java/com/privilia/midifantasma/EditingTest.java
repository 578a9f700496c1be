/*
 * Checks the pattern screen by touching it through App, which turns a column and row into the
 * centre of a cell in a 31 by 26 grid, then reads the result back through MainActivity's native
 * getters. Each test builds a fresh App in start() and closes its activity in finish(), so no edit
 * carries into the next test. The ribbon helper chains the common path: select a track, header or
 * bus tab, tap a field, then drag far right and far left to read both of the field's clamps.
 */
package com.privilia.midifantasma;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Supplier;

import static org.junit.Assert.*;

/** The pattern screen: drawing, step editing, the parameter ribbon, buses, transpose and copy. */
@RunWith(RobolectricTestRunner.class)
public class EditingTest {
    private App app;
    private MainActivity a;

    @Before public void start() { app = new App(); a = app.activity; }
    @After public void finish() { app.close(); }

    @Test public void patternScreenDraws() {
        String screen = app.screen();
        for (String s : new String[] {"[BPM:120]", "[STEPS:16]", "[P01]", "[1-16]", "[49-64]"})
            assertTrue(s, screen.contains(s));
    }

    @Test public void tapSelectsThenCyclesACellOnTheViewPage() {
        app.tap(10, 24).cell(2, 3);  // page [17-32], SA1 row 3
        assertEquals(1, a.nativeGetViewPage());
        assertEquals(2, a.nativeGetSelectedTrack());
        // Page [17-32] is view page 1, so row 3 on it is step 16 + 3 = 19.
        assertEquals(19, a.nativeGetSelectedStep());
        assertFalse(a.nativeIsCellActive(2, 19));
        // The first touch only selected the cell; each later touch on the same cell cycles it from
        // off to trigger, to active without trigger, and back to off.
        app.cell(2, 3);
        assertTrue(a.nativeIsCellTrigger(2, 19));
        app.cell(2, 3);
        assertTrue(a.nativeIsCellActive(2, 19));
        assertFalse(a.nativeIsCellTrigger(2, 19));
        app.cell(2, 3);
        assertFalse(a.nativeIsCellActive(2, 19));
        app.cell(6, 3).cell(6, 3);  // the looper's cells are only selected
        assertFalse(a.nativeIsCellActive(6, 19));
    }

    @Test public void trackHeaderSelectsTrackAndShowsItsSettings() {
        // Headers sit at column 4 + 4 × track in row 7: column 12 is track 2, column 4 track 0 and
        // column 28 track 6, each showing its own settings line.
        app.tap(12, 7);
        assertEquals(2, a.nativeGetSelectedTrack());
        assertTrue(app.screen().contains("[OCT: 0][PIT: 0]"));
        app.tap(4, 7);
        assertTrue(app.screen().contains("[OCT:DN|UP][NOTE:DN|UP]"));
        app.tap(28, 7);
        assertTrue(app.screen().contains("[G:0.8][COMP:High|ATT:Fast]"));
    }

    /**
     * Tracks 10 to 12 tap the bus tabs at columns 5, 15 and 28 of row 6; a header taps column 4 +
     * 4 × track of row 7; another track of 0 or more selects its step 0; a negative track taps
     * nothing, so the earlier selection stays. The 5000 px and -9000 px drags overshoot every
     * range, so the readings are the field's upper and lower clamps.
     */
    private void ribbon(int track, boolean header, int col, int row, int param, Supplier<Number> value, double max, double min) {
        if (track >= 10) app.tap(new int[] {5, 15, 28}[track - 10], 6);
        else if (header) app.tap(4 + 4 * track, 7);
        else if (track >= 0) app.cell(track, 0);
        app.tap(col, row);
        assertEquals(param, a.nativeGetActiveParameter());
        app.drag(5000);
        assertEquals("param " + param, max, value.get().doubleValue(), 1e-4);
        app.drag(-9000);
        assertEquals("param " + param, min, value.get().doubleValue(), 1e-4);
    }

    @Test public void everyFieldSelectsItsParameterAndTheRibbonClampsIt() {
        ribbon(0, false, 0, 3, 9, a::nativeGetSelectedVolume, 1, 0);
        ribbon(0, false, 8, 3, 1, a::nativeGetSelectedNote, 127, 0);
        ribbon(0, false, 14, 3, 10, a::nativeGetSelectedVsoY, 1, 0);
        ribbon(0, false, 22, 3, 11, a::nativeGetSelectedVsoX, 1, 0);
        ribbon(0, false, 28, 3, 19, a::nativeGetSelectedGlide, 2, 0);
        ribbon(0, false, 2, 4, 4, a::nativeGetSelectedOffset, 0.9, 0);
        ribbon(0, false, 9, 4, 5, a::nativeGetSelectedA, 2, 0);
        ribbon(0, false, 13, 4, 6, a::nativeGetSelectedD, 2, 0);
        ribbon(0, false, 17, 4, 7, a::nativeGetSelectedS, 2, 0);
        ribbon(0, false, 21, 4, 8, a::nativeGetSelectedR, 2, 0);
        ribbon(0, false, 27, 4, 18, a::nativeGetSelectedRetrigger, 2, 0);
        ribbon(1, false, 13, 3, 12, a::nativeGetSelectedWaveType, 2, 0);
        ribbon(1, false, 18, 3, 11, a::nativeGetSelectedFltX, 1, 0);
        ribbon(1, false, 25, 3, 10, a::nativeGetSelectedDtnY, 1, 0);
        ribbon(2, true, 2, 3, 14, a::nativeGetSelectedOctave, 1, -1);
        ribbon(2, true, 10, 3, 15, a::nativeGetSelectedPitch, 5, -5);
        ribbon(2, true, 2, 4, 16, a::nativeGetSelectedStart, 1, 0);
        ribbon(2, true, 9, 4, 17, a::nativeGetSelectedEnd, 1, 0);
        ribbon(6, false, 20, 4, 13, a::nativeGetSelectedFltX, 1, 0);
        // No track is tapped, so track 6 from the previous call is still the one whose length the
        // ribbon sets, clamped to 1 to 64 steps.
        ribbon(-1, false, 22, 1, 2, () -> a.nativeGetTotalSteps(6), 64, 1);
        ribbon(-1, false, 0, 1, 3, a::nativeGetBpm, 200, 20);
        ribbon(11, false, 2, 3, 30, () -> a.nativeGetBusVolume(1), 1, 0);
        ribbon(11, false, 12, 3, 31, () -> a.nativeGetBusSend(1), 1, 0);
        ribbon(11, false, 2, 4, 32, () -> a.nativeGetBusClip(1), 2, 0);
        ribbon(11, false, 15, 4, 33, a::nativeGetGlobalDelay, 1, 0);
        ribbon(11, false, 25, 4, 34, a::nativeGetGlobalReverb, 1, 0);
        a.nativeSetActiveParameter(9);  // a drag moves by whole steps of 0.1
        // From 1.0 the -183.75 px drag is 3.5 × 52.5 px, and the expected 0.7 shows that only the
        // 3 whole steps count.
        app.cell(0, 0).drag(5000).drag(-3.5f * 1.5f * 35);
        assertEquals(0.7f, a.nativeGetSelectedVolume(), 1e-4);
    }

    @Test public void tapTempoSetsTheBpmOfTheTaps() throws InterruptedException {
        // Starting at 90 makes the change visible: taps 500 ms apart are 60000 / 500 = 120 BPM,
        // and the 4 BPM tolerance absorbs sleep jitter.
        a.nativeSetAbsoluteBpm(90);
        for (int i = 0; i < 3; i++) {
            app.tap(3, 1);
            Thread.sleep(500);
        }
        assertEquals(120, a.nativeGetBpm(), 4);
    }

    @Test public void busTabShowsItsBusUntilATrackOrCellIsChosen() {
        // Column 28 of row 6 is the third bus tab, index 2; a track header, or a cell touched
        // after a bus tab, sets the active bus back to -1.
        app.tap(28, 6);
        assertEquals(2, a.nativeGetActiveBus());
        assertTrue(app.screen().contains("[Loop: 80%]"));
        app.tap(4, 7);
        assertEquals(-1, a.nativeGetActiveBus());
        app.tap(5, 6).cell(1, 1);
        assertEquals(-1, a.nativeGetActiveBus());
        assertEquals(1, a.nativeGetSelectedTrack());
    }

    @Test public void zyHeaderTransposesTheWholeTrackWithinRange() {
        // Step 0 of ZY2 goes from the default note 60 to 120 while step 5 stays at 60, so one
        // transpose shows both clamping and shifting.
        app.cell(1, 0);
        a.nativeSetActiveParameter(1);
        a.nativeAdjustActiveParameter(60);  // step 1 of ZY2 at 120
        app.tap(8, 7).tap(8, 3);  // OCT UP
        app.cell(1, 0);
        // 120 + 12 is clamped to 127, while step 5 moves from 60 to 72.
        assertEquals(127, a.nativeGetSelectedNote());
        app.cell(1, 5);
        assertEquals(72, a.nativeGetSelectedNote());
        app.tap(8, 7).tap(2, 3).tap(12, 3).tap(12, 3).tap(19, 3);  // OCT DN, NOTE DN twice, NOTE UP
        app.cell(1, 5);
        // 72 - 12 - 1 - 1 + 1 = 59.
        assertEquals(59, a.nativeGetSelectedNote());
    }

    @Test public void copyModeCopiesAPageOntoTheViewPage() {
        // Two touches make step 2 of track 0 a trigger; three make step 15 of track 5 active
        // without a trigger.
        app.cell(0, 2).cell(0, 2).cell(5, 15).cell(5, 15).cell(5, 15);
        app.tap(10, 24).tap(13, 1);
        assertTrue(a.nativeIsCopyModeActive());
        // With page [17-32] in view and copy mode on, touching [1-16] copies page 0 onto page 1,
        // so step 2 lands on 18 and step 15 on 31, each keeping its kind.
        app.tap(3, 24);
        assertFalse(a.nativeIsCopyModeActive());
        assertTrue(a.nativeIsCellTrigger(0, 18));
        assertTrue(a.nativeIsCellActive(5, 31));
        assertFalse(a.nativeIsCellTrigger(5, 31));
        assertEquals(1, a.nativeGetViewPage());
    }
}
