package com.privilia.midifantasma;

import android.app.AlertDialog;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.privilia.midifantasma.stubs.StandInMidiService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static com.privilia.midifantasma.App.waitFor;
import static com.privilia.midifantasma.SoundTest.heard;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MIDI in (clock and CC), MIDI out to the chosen device, gamepad buttons and sticks. */
@RunWith(RobolectricTestRunner.class)
public class MidiGamepadTest {
    private App app;
    private MainActivity a;

    @Before public void start() { app = new App(); a = app.activity; }
    @After public void finish() { app.close(); }

    private void send(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        app.midi.send(b);
    }

    /**
     * Returns whether the activity consumed the event; repeat is the event's repeat count, so 1
     * marks a held button's auto-repeat.
     */
    private boolean key(int code, int action, int repeat) {
        return a.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
    }

    private void press(int... codes) {
        for (int code : codes) {
            key(code, KeyEvent.ACTION_DOWN, 0);
            key(code, KeyEvent.ACTION_UP, 0);
        }
    }

    /**
     * Arguments come in pairs, an axis id then its value, all set on the single pointer of one
     * ACTION_MOVE event.
     */
    private void axes(int... axisValue) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords()};
        for (int i = 0; i < axisValue.length; i += 2) c[0].setAxisValue(axisValue[i], axisValue[i + 1]);
        // The joystick source makes the activity treat this as stick motion rather than a touch.
        a.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, p, c, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_JOYSTICK, 0));
    }

    /**
     * MIDI clock has 24 pulses per quarter note, so one 16th step is 6 pulses: five 0xF8 pulses
     * after start (0xFA) leave step 0, the sixth moves to 1 and twelve more reach 3. Stop (0xFC)
     * then continue (0xFB) resume at step 3 instead of restarting.
     */
    @Test public void midiClockStartsAdvancesEverySixAndStops() throws Exception {
        a.nativeSetActivePattern(0);
        send(0xFA);
        waitFor(a::nativeIsPlaying);
        for (int i = 0; i < 5; i++) send(0xF8);
        assertEquals(0, a.nativeGetCurrentStep());
        send(0xF8);
        waitFor(() -> a.nativeGetCurrentStep() == 1);
        for (int i = 0; i < 12; i++) send(0xF8);
        waitFor(() -> a.nativeGetCurrentStep() == 3);
        send(0xFC);
        waitFor(() -> !a.nativeIsPlaying());
        send(0xFB);
        waitFor(a::nativeIsPlaying);
        assertEquals(3, a.nativeGetCurrentStep());
    }

    @Test public void controlChangesPlayStepPatternsAndTapAboveHalf() throws Exception {
        // CC 103 at 127 on channel 4 (0xB3) starts play, and at 64 on channel 1 (0xB0) stops it.
        send(0xB3, 103, 127);
        waitFor(a::nativeIsPlaying);
        send(0xB0, 103, 64);
        waitFor(() -> !a.nativeIsPlaying());
        // Value 63 and a note-on with the same number leave the pattern alone; CC 104 at 100 steps
        // back from pattern 0 and wraps to 9, and CC 105 steps forward from 9 to 0.
        send(0xB0, 104, 63);
        send(0x90, 104, 127);
        send(0xB0, 104, 100);
        waitFor(() -> a.nativeGetActivePattern() == 9);
        send(0xB0, 105, 127);
        waitFor(() -> a.nativeGetActivePattern() == 0);
        // From 60 BPM, three CC 106 taps 500 ms apart must give 120.
        a.nativeSetAbsoluteBpm(60);
        for (int i = 0; i < 3; i++) {
            send(0xB0, 106, 127);
            Thread.sleep(500);
        }
        assertEquals(120, a.nativeGetBpm(), 4);
    }

    @Test public void queuedPatternChangeWaitsForThePatternsEnd() throws Exception {
        // At 200 BPM a step lasts 75 ms, yet the queued CC 105 change has not happened 100 ms
        // later; it takes effect when the pattern ends, and a step below 4 shows the new pattern
        // started over. The queue is toggled off again at the end.
        a.nativeTogglePatternQueue();
        assertTrue(a.nativeIsPatternQueueActive());
        a.nativeSetAbsoluteBpm(200);
        app.tap(0, 0);
        waitFor(() -> a.nativeGetCurrentStep() >= 1);
        send(0xB0, 105, 127);
        Thread.sleep(100);
        assertEquals(0, a.nativeGetActivePattern());
        waitFor(() -> a.nativeGetActivePattern() == 1);
        assertTrue(a.nativeGetCurrentStep() < 4);
        a.nativeTogglePatternQueue();
    }

    @Test public void chosenMidiDeviceReceivesTheNotes() throws Exception {
        // The notes sent to the chosen device are read back from the file named by
        // MIDIFANTASMA_MIDI_OUT; deleting it first makes the length check count only this test's
        // bytes.
        File out = new File(System.getenv("MIDIFANTASMA_MIDI_OUT"));
        out.delete();
        // Song screen, configuration, then the MIDI device list dialog.
        app.tap(17, 0).tap(25, 0).tap(5, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(StandInMidiService.NAME, shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        assertEquals(StandInMidiService.NAME, a.getSelectedMidiDeviceName());
        assertTrue(app.screen().contains("[MIDIdevice]:" + StandInMidiService.NAME));
        app.tap(27, 0).tap(17, 0).cell(1, 0).cell(1, 0).tap(0, 0);  // ZY2 01 [+], [PLAY]
        waitFor(() -> out.length() >= 6);
        byte[] midi = Files.readAllBytes(out.toPath());
        // ZY2 plays on channel 2: a note-on (0x91) for note 60, then the matching note-off (0x81)
        // with velocity 0.
        assertArrayEquals(new byte[] {(byte) 0x91, 60, 102, (byte) 0x81, 60, 0}, java.util.Arrays.copyOf(midi, 6));
    }

    @Test public void recreationLetsGoOfTheOldActivitysDevicesAndCallback() {
        app.tap(17, 0).tap(25, 0).tap(5, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(2, app.midi.openDevices());  // the input read at start, the chosen output
        // After recreate only the new activity's input stays open and a single listener is
        // registered, so the destroyed activity has let go of its devices and callback.
        app.recreate();
        assertEquals(1, app.midi.openDevices());
        assertEquals(1, app.midi.listeners());
    }

    @Test public void withoutADeviceTheListShowsItsPlaceholder() {
        // With no device plugged in, the list's only item is a placeholder, and choosing it leaves
        // the selection at NONE.
        app.midi.unplug();
        app.tap(17, 0).tap(25, 0).tap(5, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No MIDI Output Devices Found", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("NONE", a.getSelectedMidiDeviceName());
    }

    @Test public void dpadMovesTheSelectionWithinBoundsAndThePageFollows() {
        // Up and left at step 0, track 0 stay put; nine rights stop at track 6, the last track.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, a.nativeGetSelectedStep());
        assertEquals(0, a.nativeGetSelectedTrack());
        for (int i = 0; i < 9; i++) press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(6, a.nativeGetSelectedTrack());
        for (int i = 0; i < 17; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        // Seventeen downs reach step 17 on page [17-32]; the repeat event with count 1 does not
        // move it further.
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN, 1);  // a held button's repeat
        assertEquals(17, a.nativeGetSelectedStep());
        assertEquals(1, a.nativeGetViewPage());
        // BACK is consumed and the activity keeps running.
        assertTrue(key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN, 0));
        assertFalse(a.isFinishing());
    }

    @Test public void l1TurnsTheDpadIntoAdjustAndSelectEditsOrPastes() {
        // Parameter 1 is the note; while L1 is held the D-pad adjusts instead of moving, so the
        // selection stays at step 0 and the three presses net one semitone, 60 to 61.
        a.nativeSetActiveParameter(1);
        key(KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.ACTION_DOWN, 0);
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.ACTION_UP, 0);
        assertEquals(61, a.nativeGetSelectedNote());
        assertEquals(0, a.nativeGetSelectedStep());
        // SELECT makes step 0 a trigger and L2 turns on copy mode; SELECT on step 1 then pastes
        // step 0 there, note 61 included, and with copy mode off SELECT cycles step 1 to active
        // without trigger.
        press(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_L2);
        assertTrue(a.nativeIsCopyModeActive());
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT);
        assertTrue(a.nativeIsCellTrigger(0, 1));
        assertEquals(61, a.nativeGetSelectedNote());
        press(KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_SELECT);
        assertFalse(a.nativeIsCopyModeActive());
        assertTrue(a.nativeIsCellActive(0, 1));
        assertFalse(a.nativeIsCellTrigger(0, 1));
    }

    @Test public void padButtonsSoundAndSoloButtonsMuteTheOtherBuses() throws Exception {
        // The same tone goes into sample slots 0 to 3; each face button must be silent before and
        // heard within 150 ms after, and the 800 ms pause lets it die away before the next.
        float[] tone = SoundTest.tone(48000);
        for (int slot = 0; slot < 4; slot++) a.nativeLoadSampleData(slot, SoundTest.wav(1, 16, 1, tone));
        for (int code : new int[] {KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_A}) {
            assertTrue(heard(250) < 0.01f);
            press(code);
            assertTrue(heard(150) > 0.05f);
            Thread.sleep(800);
        }
        for (int step = 0; step < 16; step++) app.cell(0, step).cell(0, step);  // ZY1 [+] on every step
        // With ZY1 playing on every step, holding R1 silences the output while holding START keeps
        // it audible, so R1's solo mutes ZY1's bus and START's keeps it.
        app.tap(0, 0);
        key(KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.ACTION_DOWN, 0);
        Thread.sleep(300);
        assertTrue(heard(200) < 0.01f);
        key(KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.ACTION_UP, 0);
        key(KeyEvent.KEYCODE_BUTTON_START, KeyEvent.ACTION_DOWN, 0);
        assertTrue(heard(200) > 0.05f);
        key(KeyEvent.KEYCODE_BUTTON_START, KeyEvent.ACTION_UP, 0);
    }

    @Test public void sticksPlayTheSynthsLiveAndTheHatMovesTheSelection() throws Exception {
        for (int step = 0; step < 16; step++) app.cell(0, step).cell(0, step);  // P01: ZY1 [+] on every step
        a.nativeSetActivePattern(1);
        for (int step = 0; step < 16; step++) app.cell(1, step).cell(1, step);  // P02: ZY2
        a.nativeSetActivePattern(0);
        app.tap(0, 0);
        Thread.sleep(200);
        // The level with the sticks centred is the reference; X at 1 and Y at -1 must raise it by
        // more than 40%.
        float blend = heard(300);
        axes(MotionEvent.AXIS_X, 1, MotionEvent.AXIS_Y, -1);  // the vector's square corner
        Thread.sleep(100);
        assertTrue(heard(300) > blend * 1.4f);
        axes(MotionEvent.AXIS_X, 0, MotionEvent.AXIS_Y, 0);
        a.nativeSetActivePattern(1);
        Thread.sleep(200);
        // ZY2's level with the filter centred; Z at 1 must halve it, and Z back at 0 must restore
        // at least 80% of it.
        float open = heard(300);
        axes(MotionEvent.AXIS_Z, 1);  // the filter far up: a high-pass
        Thread.sleep(100);
        assertTrue(heard(300) < open / 2);
        axes(MotionEvent.AXIS_Z, 0);
        Thread.sleep(100);
        assertTrue(heard(300) > open * 0.8f);
        // After stopping, the stored step values are still 0.5, so stick moves act live and are
        // not written into the cells.
        app.tap(0, 0).cell(1, 0);
        assertEquals(0.5f, a.nativeGetSelectedFltX(), 0);
        a.nativeSetActivePattern(0);
        app.cell(0, 0);
        assertEquals(0.5f, a.nativeGetSelectedVsoX(), 0);
        assertEquals(0.5f, a.nativeGetSelectedVsoY(), 0);
        // A hat axis acts on a change of value: the repeated HAT_X 1 moves one track right and
        // HAT_Y 1 one step down, from track 0 step 0 to track 1 step 1.
        axes(MotionEvent.AXIS_HAT_X, 1);
        axes(MotionEvent.AXIS_HAT_X, 1);
        axes(MotionEvent.AXIS_HAT_X, 0, MotionEvent.AXIS_HAT_Y, 1);
        assertEquals(1, a.nativeGetSelectedTrack());
        assertEquals(1, a.nativeGetSelectedStep());
    }
}
