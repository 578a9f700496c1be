/*
 * Draws a 31-column by 26-line text screen onto a View and turns taps and horizontal drags on that
 * character grid into calls on the hosting MainActivity. Apart from a few view flags and the
 * tap-tempo history, nothing is stored here. onDraw reads every shown value back from the
 * activity's native getters on each frame. onTouchEvent maps a touch to a cell (column, row) and
 * dispatches it by screen: configuration, song, or pattern. onSizeChanged must run first, because
 * it sets the cell size that both drawing and hit-testing use. A self-reposting frame callback
 * invalidates the view only while playback, record arm, the looper, a ribbon drag or the config
 * screen needs live redraws.
 */
package com.privilia.midifantasma;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Only does anything when its Context is a MainActivity. Otherwise onDraw stops after the black
 * background and every touch is consumed with no effect. Three screens are mutually exclusive:
 * config (isConfigScreenOpen), song (isSongModeView) and the pattern grid otherwise, with config
 * checked first in both drawing and touch.
 */
public class TrackerMatrixView extends View {
    /**
     * Shared by every draw call. Most draws set its color first, so any draw that does not
     * inherits whatever color the previous draw left behind.
     */
    private Paint textPaint;
    /**
     * Used only to fill the light band behind the playhead row in the step grid.
     */
    private Paint highlightPaint;
    /**
     * Width in pixels of one grid column, set in onSizeChanged. It stays 0 until the first layout,
     * and onTouchEvent returns early while it is 0 to avoid dividing by it.
     */
    private float charWidth;
    /**
     * Height in pixels of one text line. Every baseline is a whole multiple of it, because onDraw
     * starts y at lineHeight and adds lineHeight per row.
     */
    private float lineHeight;

    /**
     * Column count used both for layout and by padRight's fixed "%-31s" width, so every padded
     * line fills exactly the grid width. Touch columns are clamped to 0..30 to match.
     */
    private static final int GRID_WIDTH_CHARS = 31;
    /**
     * Row count; touch rows are clamped to 0..25. Row r on screen has its text baseline at (r + 1)
     * * lineHeight, which is the bottom of the band that a touch divided by lineHeight maps back
     * to r.
     */
    private static final int GRID_HEIGHT_LINES = 26;

    /**
     * Indexed by the selected track 0..6 in the pattern header label. Each entry is exactly three
     * characters, with the last one space-padded, so the label stays 10 columns wide and the value
     * bar always starts at column 10.
     */
    private static final String[] TRACK_NAMES = {"ZY1", "ZY2", "SA1", "SA2", "SA3", "SA4", "L  "};
    /**
     * Eight four-character frames for the looper column of the step grid. Four characters equals
     * one "---|" cell, so each grid row still totals 31 columns. Frame 0 is shown whenever the
     * looper state is below 2.
     */
    private static final String[] WAVE_FRAMES = {"-|-|", "-/-|", "|--|", "\\--|", "-|-|", "-\\-|", "--||", "--/|"};

// ==========================================
    // ⚙️ CONFIGURATION SCREEN STATES
    // ==========================================
    private boolean isConfigScreenOpen = false;
    
    /**
     * Song-screen copy mode. While it is on, pattern taps copy patterns or count repeat taps, and
     * song-part taps do a two-tap copy and paste. It is cleared after a copy, a paste, or turning
     * on random mode.
     */
    private boolean isSongCopyActive = false;
    /**
     * One-shot flag: the next pattern tap on the song screen randomizes that pattern and clears
     * this flag.
     */
    private boolean isRandomModeActive = false;
    /**
     * Pattern index of the song part picked as the copy source, or -1 while no source has been
     * picked yet. A first part tap fills it, and a second tap pastes and resets it.
     */
    private int copiedSongPartPat = -1;
    /**
     * Repeat count captured together with copiedSongPartPat, also -1 when empty.
     */
    private int copiedSongPartRep = -1;
    /**
     * Counts taps on the already-active pattern while song copy mode is on. It reaches 7 to switch
     * the tuning system and is reset to 0 whenever copy mode ends through these paths.
     */
    private int easterEggTaps = 0;
    /**
     * Once set, it is never cleared anywhere in this class. It makes the song screen show the
     * current tuning-system label in yellow beside [RANDOM].
     */
    private boolean isEasterEggUnlocked = false;
    
    /**
     * Four animation frames of six eight-character lines, drawn at column 16 starting on the song
     * screen's "Song:" row. Frames 0 and 2 are the same, so the figure alternates with the two
     * tilted frames.
     */
    private static final String[][] GHOST_FRAMES = {
        {"  ____  ", " /    \\ ", "| O  O |", "|  O   |", "|      |", "UUUUUUUU"},
        {"  ____  ", " /    \\ ", "| O  O \\", "|   O  \\", "|    \\ \\", "VVVVVVVV"},
        {"  ____  ", " /    \\ ", "| O  O |", "|  O   |", "|      |", "UUUUUUUU"},
        {"  ____  ", " /    \\ ", "/ O  O |", "/   O  |", "/ /    |", "VVVVVVVV"}
    };

    /**
     * True after a tap on the track-letter row (row 7). False after a tap on a step cell or a bus
     * tab. It switches parameter rows 3 and 4 from per-step values to track-wide controls (octave,
     * pitch, start/end, transpose) and hides the step cursor.
     */
    private boolean isHeaderSelected = false;
    /**
     * Chooses the song screen over the pattern grid. It is set by [PAT] on the pattern screen and
     * cleared by [PAT] on the song screen.
     */
    private boolean isSongModeView = false;

    public TrackerMatrixView(Context context) {
        super(context);
        // Sets up paints and the black background and starts the frame callback. Sizes stay zero
        // until onSizeChanged.
        init();
    }

    private void init() {
        // Monospace is what makes column math work: every glyph has the same advance, so column i
        // starts at i * charWidth and substrings can be drawn separately at their own columns.
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setAntiAlias(true);

        highlightPaint = new Paint();
        highlightPaint.setColor(Color.LTGRAY);
        highlightPaint.setStyle(Paint.Style.FILL);

        // Black background is the only thing visible when the context is not a MainActivity.
        setBackgroundColor(Color.BLACK);
        
        // Start the per-frame polling loop for animations
        postOnAnimation(renderLoop);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Divides the view evenly into cells. For example, a 1080 x 2340 view gives 1080 / 31 ≈
        // 34.84 px per column and 2340 / 26 = 90 px per line.
        charWidth = w / (float) GRID_WIDTH_CHARS;
        lineHeight = h / (float) GRID_HEIGHT_LINES;
        // Text size starts at 1.6 times the column width. The horizontal scale is then corrected
        // so one glyph advance equals exactly charWidth.
        textPaint.setTextSize(charWidth * 1.6f);
        // Scale is reset to 1 before measuring so measureText returns the unscaled width. Without
        // the reset, the ratio on the next line would be taken against the previous scale and
        // compound across size changes.
        textPaint.setTextScaleX(1.0f);
        float measuredWidth = textPaint.measureText("X");
        // Example: if "X" measures 40 px at scale 1 and charWidth is 34.84, the scale becomes
        // 0.871 and every glyph now advances one column.
        textPaint.setTextScaleX(charWidth / measuredWidth);
    }

    /**
     * Returns a three-character note label for MIDI values 0..127 and "---" outside that range.
     * The name table depends on the tuning system the activity reports, read fresh on every call.
     * The octave is (midi / divisor) - 1, and only its last character is kept, so octave -1
     * appears as "1". In 24-TET the divisor is 24: midi 60 gives octave 60 / 24 - 1 = 1 and name
     * index 60 % 24 = 12, so "F#1".
     */
    private String getNoteString(int midi) {
        if (midi < 0 || midi > 127) return "---";
        int tuningSystem = 0;
        if (getContext() instanceof MainActivity) {
            tuningSystem = ((MainActivity) getContext()).nativeGetTuningSystem();
        }
        // Quarter-tone table of 24 names per octave, so both the index and the octave use 24
        // instead of 12.
        if (tuningSystem == 1) { // 24-TET Micro Quarter Tones
            String[] notes24 = {"C ", "C+", "C#", "c+", "D ", "D+", "D#", "d+", "E ", "E+", "F ", "F+", "F#", "f+", "G ", "G+", "G#", "g+", "A ", "A+", "A#", "a+", "B ", "B+"};
            int octave = (midi / 24) - 1;
            int noteIndex = midi % 24;
            String octString = String.valueOf(octave);
            return notes24[noteIndex] + octString.substring(octString.length() - 1);
        } else if (tuningSystem == 2) { // Just Intonation
            // Just-intonation names use a lowercase first letter for the sharp degrees, keeping
            // every name at two characters.
            String[] noteJust = {"Cj", "cj", "Dj", "dj", "Ej", "Fj", "fj", "Gj", "gj", "Aj", "aj", "Bj"};
            int octave = (midi / 12) - 1;
            int noteIndex = midi % 12;
            String octString = String.valueOf(octave);
            return noteJust[noteIndex] + octString.substring(octString.length() - 1);
        } else if (tuningSystem == 3) { // Pythagorean
            String[] notePyth = {"Cp", "cp", "Dp", "dp", "Ep", "Fp", "fp", "Gp", "gp", "Ap", "ap", "Bp"};
            int octave = (midi / 12) - 1;
            int noteIndex = midi % 12;
            String octString = String.valueOf(octave);
            return notePyth[noteIndex] + octString.substring(octString.length() - 1);
        } else {
            // Notation Convention: MIDI note 60 represents the standard C4 pitch. 
            // We calculate the octave by subtracting 1 and taking only the last digit to fit the 3-char scope.
            String[] notes = {"C ", "C#", "D ", "D#", "E ", "F ", "F#", "G ", "G#", "A ", "A#", "B "};
            // Example: midi 61 gives octave 61 / 12 - 1 = 4 and index 1, so "C#4".
            int octave = (midi / 12) - 1;
            int noteIndex = midi % 12;
            String octaveStr = String.valueOf(octave);
            return notes[noteIndex] + octaveStr.substring(octaveStr.length() - 1);
        }
    }

    /**
     * Left-justifies to at least 31 characters. A longer string is returned unchanged, because the
     * format width is a minimum and does not truncate.
     */
    private String padRight(String s) {
        return String.format(Locale.US, "%-31s", s);
    }

    /**
     * Draws a line as up to three pieces: a white prefix, the range [startIndex, endIndex) in
     * selectedColor, and a white suffix. Each piece is placed at its starting column times
     * charWidth. The text is padded to 31 first, so callers may highlight up to column 31 even
     * when the text itself is shorter. endIndex must not exceed the padded length, or substring
     * throws. Both paths leave textPaint white. Example: "[BPM:120]-[COPY]-[SONGPARTS:04]" with
     * range 10..16 paints only "[COPY]" in the chosen color.
     */
    private void drawColoredSubstring(Canvas canvas, String fullText, float y, int startIndex, int endIndex, int selectedColor) {
        String s = padRight(fullText);
        // A negative start or an empty or reversed range draws the whole line white with no
        // highlight.
        if (startIndex < 0 || endIndex <= startIndex) {
            textPaint.setColor(Color.WHITE);
            canvas.drawText(s, 0, y, textPaint);
            return;
        }
        float startX = startIndex * charWidth;
        float endX = endIndex * charWidth;

        // Draw white prefix
        textPaint.setColor(Color.WHITE);
        if (startIndex > 0) {
            canvas.drawText(s.substring(0, startIndex), 0, y, textPaint);
        }

        // Draw highlighted segment
        textPaint.setColor(selectedColor);
        canvas.drawText(s.substring(startIndex, endIndex), startX, y, textPaint);

        // Draw white suffix
        textPaint.setColor(Color.WHITE);
        if (endIndex < s.length()) {
            canvas.drawText(s.substring(endIndex), endX, y, textPaint);
        }
    }

    /**
     * Reduces the octave shift to its sign: 0 gives " 0", any positive value "+1", any negative
     * value "-1". The result is always two characters, so "[OCT:xx]" is eight wide and matches the
     * 0..8 highlight and the 0..7 touch band.
     */
    private String formatOctave(int oct) {
        if (oct == 0) return " 0";
        if (oct > 0) return "+1";
        return "-1";
    }

    /**
     * "%+2d" always prints a sign, so 3 becomes "+3" and -5 stays "-5". Zero is special-cased to "
     * 0" instead of "+0". Values of two or more digits produce wider text and push "[PIT:...]"
     * past its 8..16 highlight range.
     */
    private String formatPitch(int p) {
        if (p == 0) return " 0";
        return String.format(Locale.US, "%+2d", p);
    }

    /**
     * Runs once per display frame for as long as it keeps reposting itself. It only requests a
     * redraw when something on screen can change without a touch, so an idle screen is not redrawn
     * every frame.
     */
    private final Runnable renderLoop = new Runnable() {
        @Override
        public void run() {
            MainActivity activity = null;
            if (getContext() instanceof MainActivity) {
                activity = (MainActivity) getContext();
            }
            // Only re-render if transport is active, waiting to punch-in record/looper, looping, touching slider or on the config screen
            if (activity != null && (activity.nativeIsPlaying() || activity.nativeIsRecordArmed() || activity.nativeGetLooperState() > 0) || isDraggingRibbon || isConfigScreenOpen) {
                // Because && binds tighter than ||, a ribbon drag or an open config screen
                // triggers a redraw even without an activity. The transport checks apply only when
                // the activity is present.
                invalidate();
            }
            // Reposting unconditionally keeps polling alive. Without this call, the first idle
            // frame would end the loop and playback would stop animating, leaving only
            // touch-driven invalidates.
            postOnAnimation(this);
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        // y begins at one line height because drawText takes a baseline, so the first row sits
        // just inside the top edge. Every row then advances y by exactly one line.
        super.onDraw(canvas);
        float y = lineHeight;

        MainActivity activity = null;
        if (getContext() instanceof MainActivity) {
            activity = (MainActivity) getContext();
        }
        // Nothing beyond the background is drawn without the activity, since all shown values come
        // from its getters.
        if (activity == null) return;
// ==========================================
        // ⚙️ CONFIGURATION PAGE RENDERING
        // ==========================================
        if (isConfigScreenOpen) {
            // The config screen is drawn on every frame while open, because renderLoop keeps
            // invalidating for it.
            textPaint.setColor(Color.WHITE);
            // Padding puts "[BACK]" at columns 25..30, the band the config touch handler tests on
            // row 0.
            canvas.drawText(padRight("                         [BACK]"), 0, y, textPaint);
            y += lineHeight;
            
            // The device name is appended to row 1, and a tap anywhere on row 1 opens the device
            // selector.
            String curDev = activity.getSelectedMidiDeviceName();
            // Entries fill rows 1 through 23 in order. The last entry, "TAKE THIS", lands on row
            // 23 at columns 0..8, which is exactly the region the config touch handler treats as a
            // link.
            String[] instructions = {
                "[MIDIdevice]:" + curDev,
                "[PLAY]:MIDI CC 103",
                "[STOP]:MIDI CC 103",
                "[PrevPAT]:MIDI CC 104",
                "[NextPAT]:MIDI CC 105",
                "[PATERN mode/SONG mode]",
                "[TAP TEMPO]:MIDI Pedal CC 106",
                "[BUS1 solo]:Gamepad START",
                "[BUS2 solo]:Gamepad R1",
                "[BUS3 solo]:Gamepad R2",
                "[SA1 trigger]:Gamepad Y",
                "[SA2 trigger]:Gamepad X",
                "[SA3 trigger]:Gamepad B",
                "[SA4 trigger]:Gamepad A",
                "[Move/Adjust]:Gamepad D-Pad",
                "[TWEAK]:Gamepad L(hold)",
                "[STEP/PASTE]: Gamepad SELECT",
                "[COPY]:Gamepad L2",
                "[SYNTH1]:Gamepad Left Stick",
                "[SYNTH2]:Gamepad Right Stick",
                "",
                "It's dangerous to go alone",
                "TAKE THIS"
            };
            // Entries are drawn unpadded in the current white color. Nothing here is highlighted.
            for(int i=0; i<instructions.length; i++) {
                canvas.drawText(instructions[i], 0, y, textPaint);
                y += lineHeight;
            }
            // Returning here keeps the song and pattern screens from drawing underneath the config
            // text.
            return;
        }

        // The pattern index is zero-based and is shown and compared as a 1-based "[Pnn]" label.
        int activePat = activity.nativeGetActivePattern();
        // BPM is truncated to an int for display and for the bar fill and song-time math below.
        int bpmVal = (int) activity.nativeGetBpm();
        
        boolean pIsPlaying = activity.nativeIsPlaying();
        boolean pIsSongPlaying = activity.nativeIsSongPlaying();
        // The active parameter id selects which value feeds the 20-cell bar and which label gets a
        // green highlight. Id 0 means none, and the whole bar draws dark gray.
        int pActiveParam = activity.nativeGetActiveParameter();

        // Follow the playhead page while playing
        if (pIsPlaying && !isSongModeView && activity.nativeGetSelectedTrack() != 6) {
            // Keeps the grid on the page that holds the playhead. For example, step index 37 gives
            // page 37 / 16 = 2, whose rows show indexes 32..47. This writes the view page from
            // inside onDraw, so while the pattern plays, a page tap is overridden on the next
            // frame. Looper track 6 and the song screen are excluded.
            int currentStep = activity.nativeGetCurrentStep();
            int pageIndex = currentStep / 16;
            activity.nativeSetViewPage(pageIndex);
        }

        if (isSongModeView) {
            // ==========================================
            // 🎵 SONG MODE RENDERING (Line 0: Transport controls with separators)
            // ==========================================
            String accentSep = "--";
            // Column map: [PLAY] 0..5, [STOP] 8..13, [PAT] 16..20, [CONFIG] 23..30, with "--"
            // between them. The row totals 31 characters, and the song touch handler uses the same
            // bands.
            String songTransportHeader = "[PLAY]" + accentSep + "[STOP]" + accentSep + "[PAT]" + accentSep + "[CONFIG]";
            // Drawn with whatever color textPaint currently holds.
            canvas.drawText(songTransportHeader, 0, y, textPaint);

            if (pIsSongPlaying) {
                Paint playBgPaint = new Paint();
                playBgPaint.setColor(Color.GREEN);
                playBgPaint.setStyle(Paint.Style.FILL);
                // The green box covers columns 0..5, from 0.8 of a line above the baseline to 0.2
                // below it, roughly one text cell. "[PLAY]" is then redrawn in black on top of it
                // and white is restored.
                canvas.drawRect(0, y - (lineHeight * 0.8f), 6 * charWidth, y + (lineHeight * 0.2f), playBgPaint);
                textPaint.setColor(Color.BLACK);
                canvas.drawText("[PLAY]", 0, y, textPaint);
                textPaint.setColor(Color.WHITE);
            }
            y += lineHeight;

            // "%03d" keeps the BPM label nine characters wide. For example, 95 becomes
            // "[BPM:095]", so the highlight range 0..9 and the touch band 0..8 stay aligned.
            String bpmStr = String.format(Locale.US, "[BPM:%03d]", bpmVal);
            String partsLabel = "[SONGPARTS:" + String.format(Locale.US, "%02d", activity.nativeGetTotalSongParts()) + "]";
            // Composed to exactly 31 columns with a two-digit part count: BPM 0..8, separator 9,
            // [COPY] 10..15, separator 16, [SONGPARTS:nn] 17..30.
            String composedLine = bpmStr + "-[COPY]-" + partsLabel;

            // Copy mode's red highlight takes priority over the green highlight of the active BPM
            // or song-parts parameter. Only one segment is ever colored.
            if (isSongCopyActive) {
                drawColoredSubstring(canvas, composedLine, y, 10, 16, Color.RED);
            } else if (pActiveParam == 3) {
                drawColoredSubstring(canvas, composedLine, y, 0, 9, Color.GREEN);
            } else if (pActiveParam == 20) {
                drawColoredSubstring(canvas, composedLine, y, 17, 31, Color.GREEN);
            } else {
                canvas.drawText(padRight(composedLine), 0, y, textPaint);
            }
            y += lineHeight;

            int selectedIdx = activity.nativeGetSelectedSongPart();
            // Selected song part and value bar
            String selLab = String.format(Locale.US, "%02d:      [", selectedIdx + 1);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(selLab, 0, y, textPaint);

            float xVal = selLab.length() * charWidth;
            int fillVal = 0;
            // Maps each value onto 0..20 cells. BPM uses the 20..200 span, so 110 gives (90 / 180)
            // * 20 = 10. Part count and repeats divide by 10, so 5 gives 10 cells. Base frequency
            // uses (f - 400) / 80 * 20, so 440 gives 10. Any other parameter leaves 0.
            if (pActiveParam == 3) fillVal = (int)(((bpmVal - 20.0f) / 180.0f) * 20);
            else if (pActiveParam == 20) fillVal = (int)((activity.nativeGetTotalSongParts() / 10.0f) * 20);
            else if (pActiveParam == 21) fillVal = (int)((activity.nativeGetSongPartRepeats(selectedIdx) / 10.0f) * 20);
            else if (pActiveParam == 22) fillVal = (int)((activity.nativeGetBaseFrequency() - 400.0f) / 80.0f * 20.0f);

            // The clamp keeps values outside those spans, such as BPM under 20 or 12 song parts,
            // inside the 20-cell bar.
            if (fillVal < 0) fillVal = 0;
            if (fillVal > 20) fillVal = 20;

            for (int v = 0; v < 20; v++) {
                // With no active parameter, the whole bar is gray even if fillVal is nonzero.
                textPaint.setColor(pActiveParam == 0 ? Color.DKGRAY : (v < fillVal ? Color.GREEN : Color.DKGRAY));
                canvas.drawText("#", xVal, y, textPaint);
                xVal += charWidth;
            }
            textPaint.setColor(Color.WHITE);
            canvas.drawText("]", xVal, y, textPaint);
            y += lineHeight;

            float patX = 0;
            // Row 3 holds P01..P05. Each "[Pnn]" is five columns followed by a one-column "-": P01
            // 0..4, P02 6..10, P03 12..16, P04 18..22, P05 24..28. Touch uses the same bands, so
            // separator columns select nothing.
            for(int r=0; r<5; r++) {
                String patStr = String.format(Locale.US, "[P%02d]", r+1);
                if (r == activePat) {
                    textPaint.setColor(Color.GREEN);
                } else {
                    textPaint.setColor(Color.WHITE);
                }
                canvas.drawText(patStr, patX, y, textPaint);
                // Advancing x by charWidth steps rather than measuring text keeps the labels on
                // grid columns.
                patX += charWidth * 5.0f;
                if (r < 4) {
                    textPaint.setColor(Color.WHITE);
                    canvas.drawText("-", patX, y, textPaint);
                    patX += charWidth;
                }
            }
            y += lineHeight;
            patX = 0;
            // Row 4 repeats the layout for P06..P10. The touch handler adds 5 to the band index
            // for this row.
            for(int r=5; r<10; r++) {
                String patStr = String.format(Locale.US, "[P%02d]", r+1);
                if (r == activePat) {
                    textPaint.setColor(Color.GREEN);
                    canvas.drawText(patStr, patX, y, textPaint);
                } else {
                    textPaint.setColor(Color.WHITE);
                    canvas.drawText(patStr, patX, y, textPaint);
                }
                patX += charWidth * 5.0f;
                if (r < 9) {
                    textPaint.setColor(Color.WHITE);
                    canvas.drawText("-", patX, y, textPaint);
                    patX += charWidth;
                }
            }
            y += lineHeight;
            textPaint.setColor(Color.WHITE);
            // Row 5 is a divider with no touch action.
            canvas.drawText("-------------------------------", 0, y, textPaint);
            y += lineHeight;
            String randStr = "[RANDOM]";
            if (isRandomModeActive) {
                // [RANDOM] covers columns 0..7 of row 6 and turns red while the next pattern tap
                // will randomize.
                drawColoredSubstring(canvas, padRight(randStr), y, 0, 8, Color.RED);
            } else {
                textPaint.setColor(Color.WHITE);
                canvas.drawText(padRight(randStr), 0, y, textPaint);
            }
            if (isEasterEggUnlocked) {
                int tuningSys = activity.nativeGetTuningSystem();
                // Tuning ids 0, 1 and 2 have their own labels. Any other value is labeled "PYTH".
                String tuningLabel = (tuningSys == 0) ? "12-TET" : (tuningSys == 1) ? "24-TET" : (tuningSys == 2) ? "JUST" : "PYTH";
                tuningLabel = String.format(Locale.US, "[%s]", tuningLabel);
                textPaint.setColor(Color.YELLOW);
                // The label goes at column 10, clear of the eight-column [RANDOM] tag. It leaves
                // textPaint yellow, which the next lines reset.
                canvas.drawText(tuningLabel, 10 * charWidth, y, textPaint);
            }
            y += lineHeight;
            // The frame changes every two steps while anything plays. For example, step 13 gives
            // (13 / 2) % 4 = 2. When stopped, frame 0 is shown.
            int frameIdx = (pIsPlaying || pIsSongPlaying) ? ((activity.nativeGetCurrentStep() / 2) % 4) : 0;
            for (int r = 0; r < 6; r++) {
                // The figure is drawn at columns 16..23 on six consecutive rows from the "Song:"
                // row down, over the right side of the song-part lines. y is not advanced here, so
                // the rows below are laid out as if the figure were absent.
                float ghostX = 16.0f * charWidth;
                textPaint.setColor(Color.WHITE);
                canvas.drawText(GHOST_FRAMES[frameIdx][r], ghostX, y + (r * lineHeight), textPaint);
            }
            textPaint.setColor(Color.WHITE);
            // Trailing spaces draw nothing, so the padded "Song:" line does not cover the figure
            // drawn just before it.
            canvas.drawText(padRight("Song:"), 0, y, textPaint);
            y += lineHeight;
            // Ten part slots occupy rows 8..17, matching the touch handler's partIdx = row - 8.
            // Slots at or beyond the part count are dimmed and show only their number.
            for(int i=0; i<10; i++) {
                if (i < activity.nativeGetTotalSongParts()) {
                    int p = activity.nativeGetSongPartPattern(i);
                    int rCount = activity.nativeGetSongPartRepeats(i);
                    // A part pattern of -1 shows as "---". Otherwise the pattern is shown 1-based,
                    // so part index 2 with pattern 4 and 3 repeats reads "03:[P05]X3".
                    String patStr = (p == -1) ? "---" : String.format(Locale.US, "P%02d", p + 1);
                    String partText = String.format(Locale.US, "%02d:[%s]X%d", i + 1, patStr, rCount);
                    // A playing part is green even when it is also selected. Yellow marks the
                    // selected part only when it is not the one playing.
                    if (pIsSongPlaying && i == activity.nativeGetPlayingSongPartIndex()) {
                        textPaint.setColor(Color.GREEN);
                    } else if (i == selectedIdx) {
                        textPaint.setColor(Color.YELLOW);
                    } else {
                        textPaint.setColor(Color.WHITE);
                    }
                    canvas.drawText(partText, 0, y, textPaint);
                } else {
                    textPaint.setColor(Color.DKGRAY);
                    String dimLine = String.format(Locale.US, "%02d:", i + 1);
                    canvas.drawText(dimLine, 0, y, textPaint);
                }
                y += lineHeight;
            }
            textPaint.setColor(Color.WHITE);
            // Rows 18..22 hold the five file actions in the order the touch handler maps them:
            // save, load, clear, new, export. Taps count only at columns 0..10.
            canvas.drawText("[SAVE]:Keep your progress", 0, y, textPaint);
            y += lineHeight;
            canvas.drawText("[LOAD]:Load a file", 0, y, textPaint);
            y += lineHeight;
            canvas.drawText("[CLEAR]:Clear steps", 0, y, textPaint);
            y += lineHeight;
            canvas.drawText("[NEW]:Start from scratch", 0, y, textPaint);
            y += lineHeight;
            canvas.drawText("[EXPORT]:Save as WAV+MIDI", 0, y, textPaint);
            y += lineHeight;
            String curPrj = activity.getCurrentProjectName();
            // The project name is bracketed on row 23 and has no touch action.
            String dispPrj = String.format(Locale.US, "[%s]", curPrj);
            canvas.drawText(padRight(dispPrj), 0, y, textPaint);
            y += lineHeight;
            // ⏳ CALCULATE SONG TIME ⏳
            int totalSongSteps = activity.nativeGetSongTotalSteps();
            int totalSeconds = 0;
            // The guard skips the division when BPM is 0, leaving 00:00:00.
            if (bpmVal > 0) {
                // 16th-note steps: 4 per beat, so seconds = steps * 60 / (bpm * 4)
                totalSeconds = (int)(totalSongSteps * 15.0f / bpmVal);
            }
            // Example: 256 steps at 120 BPM gives 256 * 15 / 120 = 32 seconds, shown as
            // "[00:00:32]" on row 24.
            int hours = totalSeconds / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            int seconds = totalSeconds % 60;
            
            String songTimeStr = String.format(Locale.US, "[%02d:%02d:%02d]", hours, minutes, seconds);
            canvas.drawText(padRight(songTimeStr), 0, y, textPaint);
        } else {
            // All per-step values are read once here, so a frame shows one consistent snapshot
            // even though the native state can change while drawing.
            int currentStep = activity.nativeGetCurrentStep();
            int selectedTrack = activity.nativeGetSelectedTrack();
            int selectedStep = activity.nativeGetSelectedStep();
            int selectedNote = activity.nativeGetSelectedNote();
            int totalSteps = activity.nativeGetTotalSteps(selectedTrack);
            boolean armed = activity.nativeIsRecordArmed();

            float selectedOffset = activity.nativeGetSelectedOffset();
            float selectedVolume = activity.nativeGetSelectedVolume();
            int selectedA = activity.nativeGetSelectedA();
            int selectedD = activity.nativeGetSelectedD();
            int selectedS = activity.nativeGetSelectedS();
            int selectedR = activity.nativeGetSelectedR();
            int selectedRetrigger = activity.nativeGetSelectedRetrigger();

            float selectedVsoX = activity.nativeGetSelectedVsoX();
            float selectedVsoY = activity.nativeGetSelectedVsoY();
            boolean isCopyModeActive = activity.nativeIsCopyModeActive();
            int selectedWaveType = activity.nativeGetSelectedWaveType();
            float selectedFltX = activity.nativeGetSelectedFltX();
            float selectedDtnY = activity.nativeGetSelectedDtnY();

            int selectedOctave = activity.nativeGetSelectedOctave();
            int selectedPitch = activity.nativeGetSelectedPitch();

            float selectedStart = activity.nativeGetSelectedStart();
            float selectedEnd = activity.nativeGetSelectedEnd();
            String patHead = String.format(Locale.US, "[P%02d]", activePat + 1);

            int activeBus = activity.nativeGetActiveBus();

            // Line 0: Transport controls
            canvas.drawText("[PLAY]--[STOP]--", 0, y, textPaint);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(patHead, 16 * charWidth, y, textPaint);
            canvas.drawText("--[RECORD]", 21 * charWidth, y, textPaint);

            // The play highlight appears only for pattern playback. During song playback, [PLAY]
            // on this screen stays unmarked.
            if (pIsPlaying && !pIsSongPlaying) {
                Paint playBgPaint = new Paint();
                playBgPaint.setColor(Color.GREEN);
                playBgPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, y - lineHeight * 0.8f, charWidth * 6, y + lineHeight * 0.2f, playBgPaint);
                textPaint.setColor(Color.BLACK);
                canvas.drawText("[PLAY]", 0, y, textPaint);
            }
            if (armed) {
                Paint recBgPaint = new Paint();
                recBgPaint.setColor(Color.RED);
                recBgPaint.setStyle(Paint.Style.FILL);
                // The red box spans columns 23..31, the [RECORD] tag. The tag is redrawn black on
                // top, and that black carries into the next row until its own setColor.
                canvas.drawRect(23 * charWidth, y - lineHeight * 0.8f, 31 * charWidth, y + lineHeight * 0.2f, recBgPaint);
                textPaint.setColor(Color.BLACK);
                canvas.drawText("[RECORD]", 23 * charWidth, y, textPaint);
            }
            y += lineHeight;

            // Line 1: Parameter row
            String bpmStr = String.format(Locale.US, "[BPM:%03d]", bpmVal);
            if (pActiveParam == 3) textPaint.setColor(Color.GREEN);
            else textPaint.setColor(Color.WHITE);
            canvas.drawText(bpmStr, 0, y, textPaint);

            textPaint.setColor(Color.WHITE);
            canvas.drawText("---", 9 * charWidth, y, textPaint);

            if (isCopyModeActive) textPaint.setColor(Color.RED);
            else textPaint.setColor(Color.WHITE);
            canvas.drawText("[COPY]", 12 * charWidth, y, textPaint);

            textPaint.setColor(Color.WHITE);
            canvas.drawText("---", 18 * charWidth, y, textPaint);

            String stepStr = String.format(Locale.US, "[STEPS:%02d]", totalSteps);
            if (pActiveParam == 2) textPaint.setColor(Color.GREEN);
            else textPaint.setColor(Color.WHITE);
            canvas.drawText(stepStr, 21 * charWidth, y, textPaint);
            y += lineHeight;

            // Select Header (Track header or Bus Label header)
            String trackLabel;
            // With a bus tab active, the label names the bus and shows "--" for the step. Bus 0 is
            // BS1, bus 1 is BS2, and any other value is BS3.
            if (activeBus != -1) {
                String busName = (activeBus == 0) ? "BS1" : (activeBus == 1 ? "BS2" : "BS3");
                trackLabel = String.format(Locale.US, "%s|--:  [", busName);
            } else {
                // Example: track 2 with step index 4 gives "SA1|05:  [". Every variant is ten
                // characters, so the bar starts at column 10. A selected header replaces the step
                // number with "--".
                trackLabel = String.format(Locale.US, "%s|%02d:  [", TRACK_NAMES[selectedTrack], selectedStep + 1);
                if (isHeaderSelected) {
                    trackLabel = String.format(Locale.US, "%s|--:  [", TRACK_NAMES[selectedTrack]);
                }
            }
            textPaint.setColor(Color.WHITE);
            canvas.drawText(trackLabel, 0, y, textPaint);

            float volXPos = trackLabel.length() * charWidth;
            int fillVol = 0;
            int leftEdge = 0; 
            boolean isCentered = false;
            
            // Bus bars scale 0..1 levels to 20 cells, so 0.5 gives 10. Clip values are divided by
            // 2 first, so clip 1 also gives 10. Delay and reverb bars apply only to buses 0 and 1.
            if (activeBus != -1) {
                if (pActiveParam == 30) {
                    fillVol = (int)(activity.nativeGetBusVolume(activeBus) * 20);
                } else if (pActiveParam == 31 && activeBus != 2) {
                    fillVol = (int)(activity.nativeGetBusSend(activeBus) * 20);
                } else if (pActiveParam == 31 && activeBus == 2) {
                    fillVol = (int)(activity.nativeGetBusSend(activeBus) * 20);
                } else if (pActiveParam == 32) {
                    fillVol = (int)((activity.nativeGetBusClip(activeBus) / 2.0f) * 20);
                } else if (pActiveParam == 33 && activeBus != 2) {
                    fillVol = (int)(activity.nativeGetGlobalDelay() * 20);
                } else if (pActiveParam == 34 && activeBus != 2) {
                    fillVol = (int)(activity.nativeGetGlobalReverb() * 20);
                }
            } else {
                // Detune (centered bar)
                if (pActiveParam == 10 && selectedTrack == 1) {
                    isCentered = true;
                    leftEdge = (int)(selectedDtnY * 19);
                }
                // Filter (centered bar)
                else if ((pActiveParam == 11 && selectedTrack >= 1 && selectedTrack <= 5) ||
                         (pActiveParam == 13 && selectedTrack == 6)) {
                    // The filter bar is centered on the ZY2 and sampler tracks (parameter 11) and
                    // on the looper (parameter 13). On ZY1 and the looper, parameter 11 is drawn
                    // as a plain fill further down.
                    leftEdge = (int)(selectedFltX * 19);
                    isCentered = true;
                } else if (pActiveParam == 14) {
                    // Octave -1, 0 and +1 map to leftEdge 0, 10 and 19, lighting cells 0..10, only
                    // cell 10, or cells 10..19.
                    leftEdge = (selectedOctave == -1 ? 0 : (selectedOctave == 0 ? 10 : 19));
                    isCentered = true;
                } else if (pActiveParam == 15) {
                    // Pitch is mapped across 19 cells from an assumed -5..+5 span. Pitch 0 gives
                    // (5 / 10) * 19 = 9.5, truncated to 9, so cells 9 and 10 light.
                    leftEdge = (int)(((selectedPitch + 5.0f) / 10.0f) * 19);
                    isCentered = true;
                } else if (pActiveParam != 0) {
                    if (pActiveParam == 1) {
                        // Note 64 gives (64 / 127) * 20 = 10.07, truncated to 10 cells.
                        fillVol = (int)((selectedNote / 127.0f) * 20);
                    } else if (pActiveParam == 2) {
                        // Step count is scaled against 64, so 32 steps fills 10 cells.
                        fillVol = (int)((totalSteps / 64.0f) * 20);
                    } else if (pActiveParam == 3) {
                        fillVol = (int)(((bpmVal - 20.0f) / 180.0f) * 20);
                    } else if (pActiveParam == 4) {
                        // Offset is scaled against 0.9, so 0.45 fills 10 cells.
                        fillVol = (int)((selectedOffset / 0.9f) * 20);
                    } else if (pActiveParam >= 5 && pActiveParam <= 8 && selectedTrack != 6) {
                        int parVal = 0;
                        if (pActiveParam == 5) parVal = selectedA;
                        else if (pActiveParam == 6) parVal = selectedD;
                        else if (pActiveParam == 7) parVal = selectedS;
                        else parVal = selectedR;
                        fillVol = (parVal == 0) ? 0 : (parVal == 1 ? 10 : 20);
                    } else if (pActiveParam == 18) {
                        fillVol = (selectedRetrigger == 0) ? 0 : (selectedRetrigger == 1 ? 10 : 20);
                    } else if (pActiveParam == 19) {
                        int glide = activity.nativeGetSelectedGlide();
                        fillVol = (glide == 0) ? 0 : (glide == 1 ? 10 : 20);
                    } else if (pActiveParam == 5 && selectedTrack == 6) {
                        fillVol = (selectedA == 0) ? 0 : (selectedA == 1 ? 10 : 20);
                    } else if (pActiveParam == 7 && selectedTrack == 6) {
                        fillVol = (selectedS == 0) ? 0 : (selectedS == 1 ? 10 : 20);
                    } else if (pActiveParam == 9) {
                        fillVol = (int)(selectedVolume * 20);
                    } else if (pActiveParam == 10 && selectedTrack == 0) { // VSY step
                        fillVol = (int)(selectedVsoY * 20);
                    } else if (pActiveParam == 10 && selectedTrack == 6) { // BIT step
                        fillVol = (int)(selectedVsoY * 20);
                    } else if (pActiveParam == 11 && (selectedTrack == 0 || selectedTrack == 6)) { // X Field step
                        fillVol = (int)(selectedVsoX * 20);
                    } else if (pActiveParam == 12 && selectedTrack == 1) { // Wave type step
                        // The three wave types fill roughly one, two or three thirds of the bar:
                        // 6, 13 or 20 cells.
                        if (selectedWaveType == 0) fillVol = 6;      // [SN]
                        else if (selectedWaveType == 1) fillVol = 13; // [TR]
                        else fillVol = 20;                            // [SA]
                    } else if (pActiveParam == 16) {
                        fillVol = (int)(selectedStart * 20);
                    } else if (pActiveParam == 17) {
                        fillVol = (int)(selectedEnd * 20);
                    }
                }
                
                // Only the track path is clamped. Bus values are not, but the loop below compares
                // v < fillVol, so a value above 20 still shows as full and a negative one as
                // empty.
                if (fillVol < 0) fillVol = 0;
                if (fillVol > 20) fillVol = 20;
            }

            for (int v = 0; v < 20; v++) {
                if (pActiveParam == 0) {
                    textPaint.setColor(Color.DKGRAY);
                } else if (isCentered) {
                    // Two cases keep the lit span between leftEdge and the center cell 10. When
                    // leftEdge is at or right of center, cells 10..leftEdge light. When it is left
                    // of center, cells leftEdge..10 light.
                    if (leftEdge >= 10 && v >= 10 && v <= leftEdge) {
                        textPaint.setColor(Color.GREEN);
                    } else if (leftEdge < 10 && v >= leftEdge && v <= 10) {
                        textPaint.setColor(Color.GREEN);
                    } else {
                        textPaint.setColor(Color.DKGRAY);
                    }
                } else {
                    textPaint.setColor(v < fillVol ? Color.GREEN : Color.DKGRAY);
                }
                canvas.drawText("#", volXPos, y, textPaint);
                volXPos += charWidth;
            }
            textPaint.setColor(Color.WHITE);
            // The closing bracket lands at column 30, since ten label columns plus twenty cells
            // brings x to column 30.
            canvas.drawText("]", volXPos, y, textPaint);
            y += lineHeight;

            // Sub-row (Vector or custom stats)
            if (activeBus != -1) {
                float volLevel = activity.nativeGetBusVolume(activeBus);
                if (activeBus == 2) {
                    float sendLevel = activity.nativeGetBusSend(activeBus);
                    // Bus 2 shows its two levels as percentages: "[Loop: 80%] [Live: 50%]", with
                    // the first field at 0..10 and the second at 12..22. These match the highlight
                    // ranges and the touch bands 0..11 and 12..23.
                    String levelsStr = String.format(Locale.US, "[Loop:%3d%%] [Live:%3d%%]", (int)(volLevel * 100), (int)(sendLevel * 100));
                    if (pActiveParam == 30) {
                        drawColoredSubstring(canvas, levelsStr, y, 0, 11, Color.GREEN);
                    } else if (pActiveParam == 31) {
                        drawColoredSubstring(canvas, levelsStr, y, 12, 23, Color.GREEN);
                    } else {
                        canvas.drawText(padRight(levelsStr), 0, y, textPaint);
                    }
                } else {
                    float sendLevel = activity.nativeGetBusSend(activeBus);
                    // Buses 0 and 1 use one-decimal levels, "[V:0.8][SND:0.5]", with volume at
                    // 0..6 and send at 7..15. Touch uses 0..6 and 7..18.
                    String levelsStr = String.format(Locale.US, "[V:%.1f][SND:%.1f]", volLevel, sendLevel);
                    if (pActiveParam == 30) {
                        drawColoredSubstring(canvas, levelsStr, y, 0, 7, Color.GREEN);
                    } else if (pActiveParam == 31) {
                        drawColoredSubstring(canvas, levelsStr, y, 7, 16, Color.GREEN);
                    } else {
                        canvas.drawText(padRight(levelsStr), 0, y, textPaint);
                    }
                }
                y += lineHeight;

                int curClip = activity.nativeGetBusClip(activeBus);
                // Clip levels 0 and 1 are Low and Mid, and any other value is High. Each name is
                // four characters, so "[CLIP:xxxx]" is always eleven columns (0..10).
                String clipStr = (curClip == 0) ? "Low " : (curClip == 1 ? "Mid " : "High");

                if (activeBus == 2) {
                    String effectsStr = String.format(Locale.US, "[CLIP:%s]                    ", clipStr);
                    if (pActiveParam == 32) {
                        drawColoredSubstring(canvas, effectsStr, y, 0, 11, Color.GREEN);
                    } else {
                        canvas.drawText(padRight(effectsStr), 0, y, textPaint);
                    }
                } else {
                    // With two-digit percentages, the line is [CLIP] 0..10, [DLY] 11..20 and [RV]
                    // 21..29. Row 4 touch bands are 0..11, 12..21 and 22..30.
                    String effectsStr = String.format(Locale.US, "[CLIP:%s][DLY:%3d%%][RV:%3d%%]",
                            clipStr, (int)(activity.nativeGetGlobalDelay() * 100), (int)(activity.nativeGetGlobalReverb() * 100));
                    if (pActiveParam == 32) {
                        drawColoredSubstring(canvas, effectsStr, y, 0, 11, Color.GREEN);
                    } else if (pActiveParam == 33) {
                        drawColoredSubstring(canvas, effectsStr, y, 11, 21, Color.GREEN);
                    } else if (pActiveParam == 34) {
                        drawColoredSubstring(canvas, effectsStr, y, 21, 30, Color.GREEN);
                    } else {
                        canvas.drawText(padRight(effectsStr), 0, y, textPaint);
                    }
                }
                y += lineHeight;
            } else if (selectedTrack == 6) { // L-LOOP display
                String levelStr, speedStr;
                
                String[] levelTable = {"Low ", "Mid ", "High"};
                String[] speedTable = {"Fast", "Mid ", "Slow"};
                // Clamping to 0..2 makes any native value a valid index into the three-entry
                // tables. For example, 5 reads as the last entry.
                int safeComp = Math.max(0, Math.min(2, selectedS));
                int safeAtt = Math.max(0, Math.min(2, selectedA));
                levelStr = levelTable[safeComp];
                speedStr = speedTable[safeAtt];

                // The looper shows gain, compressor level and attack speed in the same
                // selected-step fields the other tracks use for volume, sustain and attack. That
                // is why parameters 9, 7 and 5 highlight its three segments.
                String statStr = String.format(Locale.US, "[G:%.1f][COMP:%s|ATT:%s]", selectedVolume, levelStr, speedStr);
                if (pActiveParam == 9) drawColoredSubstring(canvas, statStr, y, 0, 7, Color.GREEN);
                else if (pActiveParam == 7) drawColoredSubstring(canvas, statStr, y, 7, 17, Color.GREEN);
                else if (pActiveParam == 5) drawColoredSubstring(canvas, statStr, y, 17, 26, Color.GREEN);
                else canvas.drawText(padRight(statStr), 0, y, textPaint);
                y += lineHeight;

                String effectsStr = padRight(String.format(Locale.US, "[BIT:%.1f][FLD:%.1f][F:%.1f]", selectedVsoY, selectedVsoX, selectedFltX));
                // The line is padded to 31, cut to 25, and "[LOAD]" is appended at columns 25..30,
                // so it is always 31 wide. The cut needs at least 25 characters, which the padding
                // guarantees. Touch on those columns of row 4 opens file picker slot 4.
                String effectsStrWithBtn = effectsStr.substring(0, 25) + "[LOAD]";
                if (pActiveParam == 10) drawColoredSubstring(canvas, effectsStrWithBtn, y, 0, 9, Color.GREEN);
                else if (pActiveParam == 11) drawColoredSubstring(canvas, effectsStrWithBtn, y, 9, 18, Color.GREEN);
                else if (pActiveParam == 13) drawColoredSubstring(canvas, effectsStrWithBtn, y, 18, 25, Color.GREEN);
                else canvas.drawText(effectsStrWithBtn, 0, y, textPaint);
                y += lineHeight;

            } else if (selectedTrack >= 2 && selectedTrack <= 5) { // Sampler voices
                if (isHeaderSelected) {
                    // Header mode on a sampler track shows track-wide octave and pitch on row 3
                    // (columns 0..7 and 8..15) in place of per-step values.
                    String octStr = String.format(Locale.US, "[OCT:%s]", formatOctave(selectedOctave));
                    String pitStr = String.format(Locale.US, "[PIT:%s]", formatPitch(selectedPitch));
                    String combined = octStr + pitStr;
                    if (pActiveParam == 14) drawColoredSubstring(canvas, combined, y, 0, 8, Color.GREEN);
                    else if (pActiveParam == 15) drawColoredSubstring(canvas, combined, y, 8, 16, Color.GREEN);
                    else canvas.drawText(padRight(combined), 0, y, textPaint);
                    y += lineHeight;

                    String statStr = padRight(String.format(Locale.US, "[ST:%.1f][EN:%.1f]", selectedStart, selectedEnd));
                    // Same padding and trim as the looper row, which places the sampler's [LOAD]
                    // at columns 25..30. Touch there opens picker slot track - 2.
                    String statStrWithBtn = statStr.substring(0, 25) + "[LOAD]";
                    if (pActiveParam == 16) drawColoredSubstring(canvas, statStrWithBtn, y, 0, 8, Color.GREEN);
                    else if (pActiveParam == 17) drawColoredSubstring(canvas, statStrWithBtn, y, 8, 16, Color.GREEN);
                    else canvas.drawText(statStrWithBtn, 0, y, textPaint);
                    y += lineHeight;
                } else {
                    String volStr = String.format(Locale.US, "[V:%.1f]", selectedVolume);
                    String noteStr = String.format(Locale.US, "[%s]", getNoteString(selectedNote));
                    String fltStr = String.format(Locale.US, "[F:%.1f]", selectedFltX);

                    // Example: "[V:0.8][C 4][F:0.5]" puts volume at 0..6, note at 7..11 and filter
                    // at 12..18. These are the highlight ranges and the row 3 touch bands.
                    String combined = volStr + noteStr + fltStr;
                    if (pActiveParam == 9) drawColoredSubstring(canvas, combined, y, 0, 7, Color.GREEN);
                    else if (pActiveParam == 1) drawColoredSubstring(canvas, combined, y, 7, 12, Color.GREEN);
                    else if (pActiveParam == 11) drawColoredSubstring(canvas, combined, y, 12, 19, Color.GREEN);
                    else canvas.drawText(padRight(combined), 0, y, textPaint);
                    y += lineHeight;

                    // With single-digit envelope values, the line is exactly 31 columns: [OF]
                    // 0..7, A 8..11, D 12..15, S 16..19, R 20..24, [RT] 25..30. The touch bands on
                    // row 4 follow the same split, and wider numbers would shift the later fields.
                    String statStr = String.format(Locale.US,
                            "[OF:%.1f][A:%d|D:%d|S:%d|R:%d][RT:%d]",
                            selectedOffset, selectedA, selectedD, selectedS, selectedR, selectedRetrigger);
                    if (pActiveParam == 4) drawColoredSubstring(canvas, statStr, y, 0, 8, Color.GREEN);
                    else if (pActiveParam == 5) drawColoredSubstring(canvas, statStr, y, 8, 12, Color.GREEN);
                    else if (pActiveParam == 6) drawColoredSubstring(canvas, statStr, y, 12, 16, Color.GREEN);
                    else if (pActiveParam == 7) drawColoredSubstring(canvas, statStr, y, 16, 20, Color.GREEN);
                    else if (pActiveParam == 8) drawColoredSubstring(canvas, statStr, y, 20, 25, Color.GREEN);
                    else if (pActiveParam == 18) drawColoredSubstring(canvas, statStr, y, 25, 31, Color.GREEN);
                    else canvas.drawText(padRight(statStr), 0, y, textPaint);
                    y += lineHeight;
                }
            } else { // ZY tracks
                if (isHeaderSelected) {
                    // The header row's four words are also the touch bands: octave down 0..6,
                    // octave up 7..10, note down 11..17, note up 18..22. They map to transposes of
                    // -12, +12, -1 and +1.
                    canvas.drawText(padRight("[OCT:DN|UP][NOTE:DN|UP]"), 0, y, textPaint);
                    y += lineHeight;
                    // A blank row keeps y advancing by two lines, like the other variants, so the
                    // divider and grid stay on their fixed rows.
                    canvas.drawText(padRight(""), 0, y, textPaint);
                    y += lineHeight;
                } else {
                    String volStr = String.format(Locale.US, "[V:%.1f]", selectedVolume);
                    String noteStr = String.format(Locale.US, "[%s]", getNoteString(selectedNote));

                    if (selectedTrack == 0) { // ZY1
                        // ZY1 layout: volume 0..6, note 7..11, "[VSY:…" 12..19, "|X:…]" 20..26 and
                        // the glide tag 27..30. The highlight uses 12..21 and 21..27, while touch
                        // uses 12..20, 21..26 and 27..30.
                        String vectorStr = String.format(Locale.US, "[VSY:%.1f|X:%.1f]", selectedVsoY, selectedVsoX);
                        String glideStr = String.format(Locale.US, "[%dG]", activity.nativeGetSelectedGlide());

                        String combined = volStr + noteStr + vectorStr + glideStr;
                        if (pActiveParam == 9) drawColoredSubstring(canvas, combined, y, 0, 7, Color.GREEN);
                        else if (pActiveParam == 1) drawColoredSubstring(canvas, combined, y, 7, 12, Color.GREEN);
                        else if (pActiveParam == 10) drawColoredSubstring(canvas, combined, y, 12, 21, Color.GREEN);
                        else if (pActiveParam == 11) drawColoredSubstring(canvas, combined, y, 21, 27, Color.GREEN);
                        else if (pActiveParam == 19) drawColoredSubstring(canvas, combined, y, 27, 31, Color.GREEN);
                        else canvas.drawText(padRight(combined), 0, y, textPaint);
                    } else if (selectedTrack == 1) { // ZY2
                        // Wave types 0 and 1 are SN and TR, and any other value is SA. The ZY2
                        // line totals 30 columns: volume, note, type 12..15, filter 16..22, detune
                        // 23..29.
                        String typeStr = (selectedWaveType == 0) ? "[SN]" : (selectedWaveType == 1 ? "[TR]" : "[SA]");
                        String fltStr = String.format(Locale.US, "[F:%.1f]", selectedFltX);
                        String dtnStr = String.format(Locale.US, "[D:%.1f]", selectedDtnY);

                        String combined = volStr + noteStr + typeStr + fltStr + dtnStr;
                        if (pActiveParam == 9) drawColoredSubstring(canvas, combined, y, 0, 7, Color.GREEN);
                        else if (pActiveParam == 1) drawColoredSubstring(canvas, combined, y, 7, 12, Color.GREEN);
                        else if (pActiveParam == 12) drawColoredSubstring(canvas, combined, y, 12, 16, Color.GREEN);
                        else if (pActiveParam == 11) drawColoredSubstring(canvas, combined, y, 16, 23, Color.GREEN);
                        else if (pActiveParam == 10) drawColoredSubstring(canvas, combined, y, 23, 30, Color.GREEN);
                        else canvas.drawText(padRight(combined), 0, y, textPaint);
                    }
                    // This y step belongs only to the ZY row just drawn. The envelope row below
                    // adds its own.
                    y += lineHeight;

                    String statStr = String.format(Locale.US,
                            "[OF:%.1f][A:%d|D:%d|S:%d|R:%d][RT:%d]",
                            selectedOffset, selectedA, selectedD, selectedS, selectedR, selectedRetrigger);
                    if (pActiveParam == 4) drawColoredSubstring(canvas, statStr, y, 0, 8, Color.GREEN);
                    else if (pActiveParam == 5) drawColoredSubstring(canvas, statStr, y, 8, 12, Color.GREEN);
                    else if (pActiveParam == 6) drawColoredSubstring(canvas, statStr, y, 12, 16, Color.GREEN);
                    else if (pActiveParam == 7) drawColoredSubstring(canvas, statStr, y, 16, 20, Color.GREEN);
                    else if (pActiveParam == 8) drawColoredSubstring(canvas, statStr, y, 20, 25, Color.GREEN);
                    else if (pActiveParam == 18) drawColoredSubstring(canvas, statStr, y, 25, 31, Color.GREEN);
                    else canvas.drawText(padRight(statStr), 0, y, textPaint);
                    y += lineHeight;
                }
            }

            // Line 5: Horizontal dash line separating settings from the step sequencer grid
            canvas.drawText("-------------------------------", 0, y, textPaint);
            y += lineHeight;

            // Line 6: BUS Selector Tabs
            String busTabRow = "  |--BS1--|------BS2------|BS3|";
            if (activeBus == 0) drawColoredSubstring(canvas, busTabRow, y, 2, 11, Color.GREEN);
            else if (activeBus == 1) drawColoredSubstring(canvas, busTabRow, y, 11, 26, Color.GREEN);
            else if (activeBus == 2) drawColoredSubstring(canvas, busTabRow, y, 26, 31, Color.GREEN);
            else canvas.drawText(padRight(busTabRow), 0, y, textPaint);
            y += lineHeight;

            // Line 7: Track Letters Top Row ("__|ZY1|ZY2|SA1|SA2|SA3|SA4|-L-|")
            String trackLetters = "__|ZY1|ZY2|SA1|SA2|SA3|SA4|-L-|";
            // Overlay REC if any voice is recording or looper recording
            for (int i = 2; i <= 5; i++) {
                if (activity.nativeIsRecording(i - 2)) {
                    int startCol = i * 4;
                    // Sampler tracks 2..5 record into voices 0..3. For example, voice 1 recording
                    // replaces columns 15..17 ("SA2") with "REC", keeping the string length at 31.
                    trackLetters = trackLetters.substring(0, startCol + 3) + "REC" + trackLetters.substring(startCol + 6);
                }
            }
            if (activity.nativeGetLooperState() == 2) {
                // Looper state 2 puts "REC" in the looper label at columns 27..29.
                trackLetters = trackLetters.substring(0, 6 * 4 + 3) + "REC" + trackLetters.substring(6 * 4 + 6);
            }

            if (isHeaderSelected && activeBus == -1) {
                // The highlight covers the three label columns [4t+3, 4t+6). Green marks a plain
                // selection, and red marks an armed or recording state per the rule in the comment
                // below.
                int cellStartIdx = selectedTrack * 4;
                int labelStartIdx = selectedTrack * 4 + 3;
                if (selectedTrack == 6) {
                    int looperState = activity.nativeGetLooperState();
                    if (looperState == 1 || looperState == 2) {
                        // labelStartIdx up to cellStartIdx+6 is the label, 4t+3 to 4t+5. Red
                        // marks looper states 1 and 2 on track 6, or record arm on the other
                        // tracks.
                        drawColoredSubstring(canvas, trackLetters, y, labelStartIdx, cellStartIdx + 6, Color.RED);
                    } else {
                        drawColoredSubstring(canvas, trackLetters, y, labelStartIdx, cellStartIdx + 6, Color.GREEN);
                    }
                } else if (armed) {
                    drawColoredSubstring(canvas, trackLetters, y, labelStartIdx, cellStartIdx + 6, Color.RED);
                } else {
                    drawColoredSubstring(canvas, trackLetters, y, labelStartIdx, cellStartIdx + 6, Color.GREEN);
                }
            } else {
                canvas.drawText(trackLetters, 0, y, textPaint);
            }
            y += lineHeight;

            // Lines 8 to 23: 16 Steps for View Page
            int viewPage = activity.nativeGetViewPage();
            for (int i = 0; i < 16; i++) {
                // Example: page 1, row offset 3 gives absolute step 19, labeled "20|" because
                // labels are 1-based.
                int absoluteStepIdx = viewPage * 16 + i;
                String indexStr = String.format(Locale.US, "%02d|", absoluteStepIdx + 1);
                if (absoluteStepIdx == currentStep) {
                    // The light band spans the full view width on the playhead row. Text on that
                    // row switches to black for contrast.
                    canvas.drawRect(0, y - (lineHeight * 0.8f), getWidth(), y + (lineHeight * 0.2f), highlightPaint);
                }
                textPaint.setColor(absoluteStepIdx == currentStep ? Color.BLACK : Color.WHITE);
                canvas.drawText(indexStr, 0, y, textPaint);
                // Cells start after the three-column index. Seven cells of four columns each end
                // exactly at column 31.
                float xPos = indexStr.length() * charWidth;
                for (int trackIdx = 0; trackIdx < 7; trackIdx++) {
                    if (trackIdx == 6) { // L-LOOP track wave strip animation frames
                        String frameStr;
                        if (activity.nativeGetLooperState() >= 2) {
                            // Adding the row's own step index makes neighboring rows show
                            // different frames, and adding currentStep shifts every row by one
                            // frame per step, so the strip appears to move. For example, step 5 on
                            // row index 2 gives (5 + 2) % 8 = 7.
                            int animFrame = (currentStep + absoluteStepIdx) % WAVE_FRAMES.length;
                            frameStr = WAVE_FRAMES[animFrame];
                        } else {
                            frameStr = WAVE_FRAMES[0];
                        }
                        if (absoluteStepIdx == currentStep) {
                            textPaint.setColor(Color.BLACK);
                        } else {
                            // The green step cursor shows only when a step is selected, meaning no
                            // header selection and no bus tab.
                            if (trackIdx == selectedTrack && absoluteStepIdx == selectedStep && !isHeaderSelected && activeBus == -1) textPaint.setColor(Color.GREEN);
                            else textPaint.setColor(Color.WHITE);
                        }
                        canvas.drawText(frameStr, xPos, y, textPaint);
                        xPos += frameStr.length() * charWidth;
                    } else {
                        boolean active = activity.nativeIsCellActive(trackIdx, absoluteStepIdx);
                        boolean trigger = activity.nativeIsCellTrigger(trackIdx, absoluteStepIdx);
                        // Each track has its own length, so rows beyond a shorter track's length
                        // are drawn dark gray.
                        int totalTrackSteps = activity.nativeGetTotalSteps(trackIdx);
                        // Cell glyphs: "---|" for an inactive cell, "[+]|" for an active trigger,
                        // "[-]|" for any other active cell.
                        String cellStr = !active ? "---|" : (trigger ? "[+]|" : "[-]|");
                        
                        if (absoluteStepIdx == currentStep) {
                            // On the playhead row, the cursor's green still wins over the row's
                            // black text.
                            if (trackIdx == selectedTrack && absoluteStepIdx == selectedStep && !isHeaderSelected && activeBus == -1) textPaint.setColor(Color.GREEN); // Selected step cursor text color
                            else textPaint.setColor(Color.BLACK);                       // Step is hit by trace, text is black
                        } else {
                            if (trackIdx == selectedTrack && absoluteStepIdx == selectedStep && !isHeaderSelected && activeBus == -1) textPaint.setColor(Color.GREEN);
                            else textPaint.setColor(absoluteStepIdx >= totalTrackSteps ? Color.DKGRAY : Color.WHITE);
                        }
                        canvas.drawText(cellStr, xPos, y, textPaint);
                        xPos += cellStr.length() * charWidth;
                    }
                }
                y += lineHeight;
            }
            
            // Line 24: Page Selectors (16 steps per view page)
            String pageNav = " [1-16]-[17-32]-[33-48]-[49-64]";
            textPaint.setColor(Color.WHITE);
            int hSt, hEn;
            // Any page index above 2 highlights the last group.
            if (viewPage == 0) { hSt = 1; hEn = 7; }
            else if (viewPage == 1) { hSt = 8; hEn = 15; }
            else if (viewPage == 2) { hSt = 16; hEn = 23; }
            else { hSt = 24; hEn = 31; }
            drawColoredSubstring(canvas, pageNav, y, hSt, hEn, Color.GREEN);
            y += lineHeight;
            
            // Drawing only spaces, this line paints nothing visible.
            canvas.drawText(padRight(""), 0, y, textPaint);
        }
    }

    /**
     * Set by a down event on the row 2 slider columns and cleared on up or cancel. While true,
     * move events adjust the active parameter and renderLoop keeps redrawing.
     */
    private boolean isDraggingRibbon = false;
    /**
     * The x position at which the last whole adjustment step was counted. It moves by whole step
     * widths, not to the finger's position, so the leftover distance carries into the next move.
     */
    private float lastTouchX = -1;
    /**
     * The most recent tap-tempo tap times in milliseconds, oldest first, capped at five. The list
     * is cleared after a pause of more than two seconds.
     */
    private ArrayList<Long> tapTimestamps = new ArrayList<>();
    /**
     * Time of the previous tap-tempo tap, used to detect the two-second pause.
     */
    private long lastBpmTapTime = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before the first layout, the cell size is 0 and the division below would be meaningless.
        // The event is still consumed.
        if (charWidth == 0 || lineHeight == 0) return true;

        int action = event.getActionMasked();
        // Converts pixels to a cell. For example, x = 350 with a 34.84 px column gives column 10,
        // and y = 200 with 90 px lines gives row 2.
        int col = (int) (event.getX() / charWidth);
        int row = (int) (event.getY() / lineHeight);

        // Clamp touch to the grid
        if (col < 0) col = 0;
        // Clamping keeps edge touches on the last column or row instead of producing out-of-range
        // bands.
        if (col > 30) col = 30;
        if (row < 0) row = 0;
        if (row > 25) row = 25;

        MainActivity activity = null;
        if (getContext() instanceof MainActivity) {
            activity = (MainActivity) getContext();
        }
        // Touch input is ignored without the activity, because every action is a call on it.
        if (activity == null) return true;

// ==========================================
        // ⚙️ CONFIGURATION PAGE TOUCH HANDLER
        // ==========================================
        if (isConfigScreenOpen) {
            // The config screen reacts only to touch-down. Moves and lifts are consumed so they
            // cannot start a drag on the screen behind it.
            if (action == MotionEvent.ACTION_DOWN) {
                // Starting at column 25 matches where padRight places "[BACK]". Columns are
                // already clamped to 30.
                if (row == 0 && col >= 25 && col <= 31) {
                    isConfigScreenOpen = false;
                    invalidate();
                } else if (row == 1) {
                    // Any column on row 1, the device line, opens the device selector.
                    activity.showMidiDeviceSelector();
                } else if (row == 23 && col >= 0 && col <= 8) {
                    // Columns 0..8 of row 23 are the "TAKE THIS" text. The tap hands a fixed web
                    // address to whatever activity handles ACTION_VIEW.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.maker-site.example/app"));
                    getContext().startActivity(browserIntent);
                }
            }
            // Returning here keeps config touches from reaching the song or pattern handling
            // below.
            return true;
        }

        
        if (action == MotionEvent.ACTION_DOWN) {
            if (isSongModeView) {
                if (row == 0) {
                    // Matches bounding box of the accented transport buttons
                    if (col >= 0 && col <= 5) activity.nativeToggleSongPlay();         // [PLAY]
                    else if (col >= 8 && col <= 13) {                                  // [STOP]
                        // Stop is ignored while the looper state is 2. Otherwise it halts the
                        // sequencer, stops microphone recording and disarms record only if it is
                        // armed, since the toggle would otherwise arm it.
                        if (activity.nativeGetLooperState() != 2) {
                            activity.nativeStopSequencer();
                            activity.nativeStopMicrophoneRecording();
                            if (activity.nativeIsRecordArmed()) activity.nativeToggleRecordArmed();
                        }
                    }
                    else if (col >= 16 && col <= 20) isSongModeView = false;           // [PAT]
                    else if (col >= 23 && col <= 30) isConfigScreenOpen = true;        // [CONFIG]
                }
                else if (row == 1) {
                    // Row 1 bands match the composed line: BPM 0..8, [COPY] 9..15, part count
                    // 17..30.
                    if (col >= 0 && col <= 8) {
                        // CLICK BPM: Shift GUI active parameter
                        activity.nativeSetActiveParameter(3);
                    } else if (col >= 9 && col <= 15) {
                        // CLICK [COPY]: Toggle song copy mode
                        isSongCopyActive = !isSongCopyActive;
                        // Turning copy mode off clears the saved source part and the repeat-tap
                        // count, so the next copy starts from a first tap.
                        if (!isSongCopyActive) {
                            copiedSongPartPat = -1;
                            copiedSongPartRep = -1;
                            easterEggTaps = 0;
                        }
                    } else if (col >= 17 && col <= 30) {
                        // CLICK [SONGPARTS]: Shift GUI active parameter
                        activity.nativeSetActiveParameter(20);
                    }
                }
                else if (row == 2) {
                    // CLICK SLIDER: Activate finger manipulation
                    if (col >= 9 && col <= 28) {
                        // Only row 2 columns 9..28 start a drag. The down position becomes the
                        // baseline that move events measure from.
                        isDraggingRibbon = true;
                        lastTouchX = event.getX();
                    }
                }
                else if (row == 3 || row == 4) {
                    // Pattern buttons, two rows of five
                    int patIdx = -1;
                    // The five bands match the "[Pnn]" tags drawn on rows 3 and 4. Separator
                    // columns 5, 11, 17, 23 and columns 29..30 leave patIdx at -1 and do nothing.
                    if (col >= 0 && col <= 4) patIdx = 0;
                    else if (col >= 6 && col <= 10) patIdx = 1;
                    else if (col >= 12 && col <= 16) patIdx = 2;
                    else if (col >= 18 && col <= 22) patIdx = 3;
                    else if (col >= 24 && col <= 28) patIdx = 4;
                    
                    if (patIdx != -1) {
                        // The bottom row adds 5, so the first tag there is pattern index 5, shown
                        // as P06.
                        if (row == 4) patIdx += 5; // Bottom row (P06-P10)
                        
                        int currentActivePat = activity.nativeGetActivePattern();
                        // Random mode is checked before copy mode and is one-shot: it randomizes
                        // the tapped pattern and then turns itself off.
                        if (isRandomModeActive) {
                            activity.nativeRandomizePattern(patIdx);
                            isRandomModeActive = false;
                            easterEggTaps = 0;
                        } else if (isSongCopyActive) {
                            if (patIdx == currentActivePat) {
                                easterEggTaps++;
                                // The seventh tap on the active pattern while copy mode is on ends
                                // copy mode. For pattern indexes 0..3, it first sets the tuning
                                // system to that index and selects parameter 22, the
                                // base-frequency bar. For example, seven taps on active P03 select
                                // tuning 2. Failures from these native calls are swallowed.
                                if (easterEggTaps >= 7) {
                                    if (patIdx <= 3) {
                                        isEasterEggUnlocked = true;
                                        try {
                                            activity.nativeSetTuningSystem(patIdx);
                                            activity.nativeSetActiveParameter(22);
                                        } catch (Throwable t) {}
                                    }
                                    isSongCopyActive = false;
                                    easterEggTaps = 0;
                                }
                            } else {
                                boolean copied = false;
                                try {
                                    // Copies the active pattern onto the tapped one. The view
                                    // switches to the target only if the copy reports success, and
                                    // copy mode ends either way.
                                    copied = activity.nativeCopyPattern(currentActivePat, patIdx);
                                } catch (Throwable t) {}
                                if (copied) {
                                    activity.nativeSetActivePattern(patIdx);
                                }
                                isSongCopyActive = false;
                                easterEggTaps = 0;
                            }
                        } else {
                            // COMMIT PATTERN SWAP TO SONG PARTS
                            int partIdx = activity.nativeGetSelectedSongPart();
                            // Outside the special modes, a pattern tap assigns that pattern to the
                            // selected song part and also makes it the active pattern for editing.
                            activity.nativeSetSongPartPattern(partIdx, patIdx);
                            activity.nativeSetActivePattern(patIdx);
                        }
                    }
                }
                else if (row == 6) {
                    if (col >= 0 && col <= 7) {
                        // CLICK [RANDOM]
                        isRandomModeActive = !isRandomModeActive;
                        // Turning random on cancels any pending song copy and its saved source.
                        // The repeat-tap count is left as is.
                        if (isRandomModeActive) {
                            isSongCopyActive = false;
                            copiedSongPartPat = -1;
                            copiedSongPartRep = -1;
                        }
                    }
                }
                else if (row >= 8 && row <= 17) {
                    // Rows 8..17 map to part slots 0..9. Taps on slots at or beyond the current
                    // part count do nothing.
                    int partIdx = row - 8;
                    if (partIdx < activity.nativeGetTotalSongParts()) {
                        if (isSongCopyActive) {
                            if (copiedSongPartPat == -1) {
                                // 1st PART SELECTED: Save source
                                copiedSongPartPat = activity.nativeGetSongPartPattern(partIdx);
                                copiedSongPartRep = activity.nativeGetSongPartRepeats(partIdx);
                            } else {
                                // 2ND PART SELECTED TARGET: Paste
                                activity.nativeSetSongPartPattern(partIdx, copiedSongPartPat);
                                try {
                                    activity.nativeSetSongPartRepeats(partIdx, copiedSongPartRep);
                                } catch (Throwable t) {}
                                
                                // Bring the repeats to the copied value through the active-parameter path
                                int currentRepeats = activity.nativeGetSongPartRepeats(partIdx);
                                // The part must be selected and parameter 21 made active before
                                // adjusting, because the adjustment acts on the active parameter
                                // of the selected part. For example, copied 4 with the current
                                // value 1 adds +3. If the direct set already worked, the
                                // difference is 0.
                                activity.nativeSetSelectedSongPart(partIdx);
                                activity.nativeSetActiveParameter(21);
                                activity.nativeAdjustActiveParameter(copiedSongPartRep - currentRepeats);
                                isSongCopyActive = false;
                                copiedSongPartPat = -1;
                                copiedSongPartRep = -1;
                            }
                        } else {
                            // A plain part tap selects the part and makes its repeats the slider's
                            // target.
                            activity.nativeSetSelectedSongPart(partIdx);
                            // Switch the active parameter to repeats
                            activity.nativeSetActiveParameter(21);
                        }
                    }
                }
                else if (row >= 18 && row <= 22) {
                    // Only columns 0..10 of rows 18..22 trigger file actions, covering the
                    // bracketed word at the start of each line.
                    if (col <= 10) {
                        // Project file operations
                        if (row == 18) {
                            activity.saveProject();
                        } else if (row == 19) {
                            activity.loadProject();
                        } else if (row == 20) {
                            activity.clearProject();
                        } else if (row == 21) {
                            activity.newProject();
                        } else if (row == 22) {
                            activity.exportProject();
                        }
                    }
                }
            } else {
                // These values are read before any action runs. In particular, pIsRecordArmed
                // keeps the armed state from before a record toggle below.
                int pSelectedTrack = activity.nativeGetSelectedTrack();
                boolean pIsPlaying = activity.nativeIsPlaying();
                boolean pIsRecordArmed = activity.nativeIsRecordArmed();
                int pActiveBus = activity.nativeGetActiveBus();
                boolean pIsCopyModeActive = activity.nativeIsCopyModeActive();

                // The slider check runs before the row chain, so a row 2 tap inside columns 9..28
                // always starts a drag.
                if (row == 2 && col >= 9 && col <= 28) {
                    // CLICK SLIDER: Activate finger manipulation
                    isDraggingRibbon = true;
                    lastTouchX = event.getX();
                }
                else if (row == 0) {
                    if (col >= 0 && col <= 5) activity.nativeTogglePlay();
                    else if (col >= 8 && col <= 13) {
                        // CLICK [STOP]: Stop everything unless the looper is recording
                        if (activity.nativeGetLooperState() != 2) {
                            activity.nativeStopSequencer();
                            activity.nativeStopMicrophoneRecording();
                            // FORCE RECORD TO OFF!
                            if (activity.nativeIsRecordArmed()) {
                                activity.nativeToggleRecordArmed();
                            }
                        }
                    }
                    else if (col >= 16 && col <= 20) isSongModeView = true; // CLICK [PAT]
                    else if (col >= 23 && col <= 30) {
                        // pIsRecordArmed holds the state before this toggle, so microphone
                        // recording is stopped only when the tap disarms.
                        activity.nativeToggleRecordArmed();
                        if (pIsRecordArmed) {
                            // If it was armed and we are disarming it, stop the machine recording
                            activity.nativeStopMicrophoneRecording();
                        }
                    }
                }
                else if (row == 1) {
                    if (col >= 0 && col <= 8) {
                        // TAP TEMPO
                        long now = System.currentTimeMillis();
                        // A pause of over two seconds starts a new measurement, so taps from an
                        // earlier tempo do not mix in.
                        if (now - lastBpmTapTime > 2000) {
                            tapTimestamps.clear(); // Reset if wait is over 2 seconds
                        }
                        tapTimestamps.add(now);
                        lastBpmTapTime = now;

                        // Dropping the oldest tap keeps at most five taps, which means at most
                        // four intervals in the average.
                        if (tapTimestamps.size() > 5) {
                            tapTimestamps.remove(0); // Keep last 5 tap moments
                        }

                        if (tapTimestamps.size() >= 2) {
                            long totalDelta = 0;
                            for (int i = 1; i < tapTimestamps.size(); i++) {
                                totalDelta += (tapTimestamps.get(i) - tapTimestamps.get(i-1));
                            }
                            // Averages consecutive gaps. For example, taps at 0, 500, 1000 and
                            // 1500 ms give 1500 / 3 = 500 ms, which is 60000 / 500 = 120 BPM. A
                            // single tap only records its time.
                            long avgIntervalMs = totalDelta / (tapTimestamps.size() - 1);
                            // Taps landing in the same millisecond average to 0. This check skips
                            // the division in that case.
                            if (avgIntervalMs > 0) {
                                float instantaneousBpm = 60000f / avgIntervalMs;
                                activity.nativeSetAbsoluteBpm(instantaneousBpm);
                            }
                        }
                        // BPM becomes the active parameter even on the first tap, so the bar and
                        // highlight show the tempo.
                        activity.nativeSetActiveParameter(3);
                    }
                    else if (col >= 12 && col <= 17) {
                        // CLICK [COPY] toggle CopyMode
                        activity.nativeToggleCopyMode();
                    }
                    else if (col >= 21 && col <= 30) {
                        activity.nativeSetActiveParameter(2); // STEPS
                    }
                }
                else if (row >= 8 && row <= 23) {
                    // Step grid taps clear header selection and pass the raw grid column and row
                    // to the native side, which resolves the track and step.
                    isHeaderSelected = false;
                    activity.nativeOnScreenTouch(col, row, true);
                }
                else if (row == 6) { // Click Bus Select Headers
                    if (col >= 2 && col <= 10) {
                        // Each tab selects its bus and makes parameter 30 (bus volume, or Loop for
                        // bus 2) active, so the bar shows a bus value straight away.
                        activity.nativeSetActiveBus(0);
                        activity.nativeSetActiveParameter(30);
                        isHeaderSelected = false;
                    } else if (col >= 11 && col <= 25) {
                        activity.nativeSetActiveBus(1);
                        activity.nativeSetActiveParameter(30);
                        isHeaderSelected = false;
                    } else if (col >= 26 && col <= 30) {
                        activity.nativeSetActiveBus(2);
                        activity.nativeSetActiveParameter(30);
                        isHeaderSelected = false;
                    }
                }
                else if (row == 7) { // Click Track Headers
                    // Header selection turns on even when the tap falls between labels and no
                    // track changes.
                    isHeaderSelected = true;
                    int clickedTrack = -1;

                    // Bands match each label's columns 4t+3..4t+5. The "|" columns between them
                    // select nothing.
                    if (col >= 3 && col <= 5) clickedTrack = 0;      // ZY1
                    else if (col >= 7 && col <= 9) clickedTrack = 1;  // ZY2
                    else if (col >= 11 && col <= 13) clickedTrack = 2; // SA1
                    else if (col >= 15 && col <= 17) clickedTrack = 3; // SA2
                    else if (col >= 19 && col <= 21) clickedTrack = 4; // SA3
                    else if (col >= 23 && col <= 25) clickedTrack = 5; // SA4
                    else if (col >= 27 && col <= 29) clickedTrack = 6; // L-LOOP track

                    if (clickedTrack != -1) {
                        activity.nativeSetSelectedTrack(clickedTrack);
                        
                        // Reset the active parameter when a track is selected
                        activity.nativeSetActiveParameter(0);

                        // If not playing and a cell header is tapped
                        if (!pIsPlaying) {
                            // These actions apply only while stopped. When armed, a sampler header
                            // toggles microphone recording into voice track - 2. When not armed,
                            // it previews the pad, passing the track index itself.
                            if (pIsRecordArmed) {
                                // PUNCH-IN LIVE RECORDING
                                if (clickedTrack >= 2 && clickedTrack <= 5) {
                                    int voiceIdx = clickedTrack - 2;
                                    if (activity.nativeIsRecording(voiceIdx)) {
                                        activity.nativeStopMicrophoneRecording();
                                    } else {
                                        activity.nativeStartMicrophoneRecording(voiceIdx);
                                    }
                                }
                            } else {
                                // PREVIEW SYNTH VOICE (Trigger micro-pads)
                                if (clickedTrack >= 2 && clickedTrack <= 5) {
                                    activity.nativeTriggerPad(clickedTrack);
                                }
                            }
                        }
                    }
                }
                else if (row == 3) { // Parameters Line 1
                    // Row 3 bands follow the strings onDraw puts on row 3 for each bus or track
                    // kind.
                    if (pActiveBus != -1) {
                        if (pActiveBus == 2) {
                            // BS3: Loop and Live levels
                            if (col >= 0 && col <= 11) activity.nativeSetActiveParameter(30); // Loop
                            else if (col >= 12 && col <= 23) activity.nativeSetActiveParameter(31); // Live
                        } else {
                            // BS1 and BS2: volume and send
                            if (col >= 0 && col <= 6) activity.nativeSetActiveParameter(30); // Volume
                            else if (col >= 7 && col <= 18) activity.nativeSetActiveParameter(31); // Send
                        }
                    } else if (pSelectedTrack == 6) {
                        // The looper reuses ids 9, 7 and 5 for gain, compressor and attack,
                        // matching the fields onDraw reads for its status line.
                        if (col >= 0 && col <= 7) activity.nativeSetActiveParameter(9); // Gain
                        else if (col >= 8 && col <= 17) activity.nativeSetActiveParameter(7); // Compressor
                        else if (col >= 18 && col <= 27) activity.nativeSetActiveParameter(5); // Attack
                    } else if (pSelectedTrack >= 2 && pSelectedTrack <= 5) {
                        if (isHeaderSelected) {
                            if (col >= 0 && col <= 7) {
                                activity.nativeSetActiveParameter(14); // Oct
                            } else if (col >= 8 && col <= 15) {
                                activity.nativeSetActiveParameter(15); // Pitch
                            }
                        } else {
                            if (col >= 0 && col <= 6) activity.nativeSetActiveParameter(9); // Volume
                            else if (col >= 7 && col <= 11) activity.nativeSetActiveParameter(1); // Note
                            else if (col >= 12 && col <= 18) activity.nativeSetActiveParameter(11); // Filter
                        }
                    } else if (pSelectedTrack == 0) {
                        if (isHeaderSelected) {
                            // In header mode, the four bands under "[OCT:DN|UP][NOTE:DN|UP]"
                            // transpose the whole track by an octave or a semitone.
                            if (col >= 0 && col <= 6) activity.nativeTransposeTrack(pSelectedTrack, -12);
                            else if (col >= 7 && col <= 10) activity.nativeTransposeTrack(pSelectedTrack, 12);
                            else if (col >= 11 && col <= 17) activity.nativeTransposeTrack(pSelectedTrack, -1);
                            else if (col >= 18 && col <= 22) activity.nativeTransposeTrack(pSelectedTrack, 1);
                        } else {
                            if (col >= 0 && col <= 6) activity.nativeSetActiveParameter(9); // Volume
                            else if (col >= 7 && col <= 11) activity.nativeSetActiveParameter(1); // Note
                            else if (col >= 12 && col <= 20) activity.nativeSetActiveParameter(10); // VSY
                            else if (col >= 21 && col <= 26) activity.nativeSetActiveParameter(11); // X
                            else if (col >= 27 && col <= 30) activity.nativeSetActiveParameter(19); // Glide
                        }
                    } else if (pSelectedTrack == 1) {
                        if (isHeaderSelected) {
                            if (col >= 0 && col <= 6) activity.nativeTransposeTrack(pSelectedTrack, -12);
                            else if (col >= 7 && col <= 10) activity.nativeTransposeTrack(pSelectedTrack, 12);
                            else if (col >= 11 && col <= 17) activity.nativeTransposeTrack(pSelectedTrack, -1);
                            else if (col >= 18 && col <= 22) activity.nativeTransposeTrack(pSelectedTrack, 1);
                        } else {
                            if (col >= 0 && col <= 6) activity.nativeSetActiveParameter(9); // Volume
                            else if (col >= 7 && col <= 11) activity.nativeSetActiveParameter(1); // Note
                            else if (col >= 12 && col <= 15) activity.nativeSetActiveParameter(12); // Wave type
                            else if (col >= 16 && col <= 22) activity.nativeSetActiveParameter(11); // Filter
                            else if (col >= 23 && col <= 30) activity.nativeSetActiveParameter(10); // Detune
                        }
                    }
                }
                else if (row == 4) { // Parameters Line 2
                    if (pActiveBus != -1) {
                        // Clip covers columns 0..11 for every bus. Delay and reverb are reachable
                        // only from buses 0 and 1, so other columns on bus 2 do nothing.
                        if (col >= 0 && col <= 11) activity.nativeSetActiveParameter(32); // Clip
                        else {
                            if (pActiveBus != 2) {
                                if (col >= 12 && col <= 21) activity.nativeSetActiveParameter(33); // Global Delay
                                else if (col >= 22 && col <= 30) activity.nativeSetActiveParameter(34); // Global Reverb
                            }
                        }
                    } else if (pSelectedTrack == 6) {
                        if (col >= 0 && col <= 8) activity.nativeSetActiveParameter(10); // BIT
                        else if (col >= 9 && col <= 17) activity.nativeSetActiveParameter(11); // FLD
                        else if (col >= 18 && col <= 24) activity.nativeSetActiveParameter(13); // Filter
                        else if (col >= 25 && col <= 30) {
                            // Looper [LOAD] opens picker slot 4. Sampler tracks use slots 0..3
                            // (track - 2), so the two never share a slot.
                            activity.openFilePicker(4);
                        }
                    } else if (pSelectedTrack >= 2 && pSelectedTrack <= 5) {
                        if (isHeaderSelected) {
                            if (col >= 0 && col <= 7) activity.nativeSetActiveParameter(16); // Start
                            else if (col >= 8 && col <= 15) activity.nativeSetActiveParameter(17); // End
                            else if (col >= 25 && col <= 30) {
                                // Sampler tracks 2..5 open slots 0..3.
                                activity.openFilePicker(pSelectedTrack - 2);
                            }
                        } else {
                            if (col >= 0 && col <= 7) activity.nativeSetActiveParameter(4); // Offset
                            else if (col >= 8 && col <= 11) activity.nativeSetActiveParameter(5); // Attack
                            else if (col >= 12 && col <= 15) activity.nativeSetActiveParameter(6); // Decay
                            else if (col >= 16 && col <= 19) activity.nativeSetActiveParameter(7); // Sustain
                            else if (col >= 20 && col <= 24) activity.nativeSetActiveParameter(8); // Release
                            else if (col >= 25 && col <= 30) activity.nativeSetActiveParameter(18); // Retrigger
                        }
                    } else if (pSelectedTrack == 0 || pSelectedTrack == 1) { // ZY tracks
                        // With the header selected, row 4 on ZY tracks is drawn blank, so taps
                        // there do nothing.
                        if (!isHeaderSelected) {
                            if (col >= 0 && col <= 7) activity.nativeSetActiveParameter(4); // Offset
                            else if (col >= 8 && col <= 11) activity.nativeSetActiveParameter(5); // Attack
                            else if (col >= 12 && col <= 15) activity.nativeSetActiveParameter(6); // Decay
                            else if (col >= 16 && col <= 19) activity.nativeSetActiveParameter(7); // Sustain
                            else if (col >= 20 && col <= 24) activity.nativeSetActiveParameter(8); // Release
                            else if (col >= 25 && col <= 30) activity.nativeSetActiveParameter(18); // Retrigger
                        }
                    }
                }
                else if (row == 24) {
                    // Page buttons: copy a page in copy mode, otherwise switch the view page
                    if (pIsCopyModeActive) {
                        // In copy mode, a page button copies that page instead of switching to it.
                        // The column bands match the page labels.
                        if (col >= 1 && col <= 6) activity.nativeCopyPage(0);
                        else if (col >= 8 && col <= 14) activity.nativeCopyPage(1);
                        else if (col >= 16 && col <= 22) activity.nativeCopyPage(2);
                        else if (col >= 24 && col <= 30) activity.nativeCopyPage(3);
                    } else {
                        if (col >= 1 && col <= 6) activity.nativeSetViewPage(0);
                        else if (col >= 8 && col <= 14) activity.nativeSetViewPage(1);
                        else if (col >= 16 && col <= 22) activity.nativeSetViewPage(2);
                        else if (col >= 24 && col <= 30) activity.nativeSetViewPage(3);
                    }
                }
            }
            // Redrawing after every touch-down shows the result even when renderLoop is idle
            // because nothing is playing.
            invalidate();
        }
        
        // Ribbon drag: adjust the active parameter
        else if (action == MotionEvent.ACTION_MOVE && isDraggingRibbon) {
            // The distance is measured from the last counted position, not from the previous move
            // event, so slow drags still add up to whole steps.
            float dX = event.getX() - lastTouchX;
            int pActiveParam = activity.nativeGetActiveParameter();
            
            // Drag distance per step depends on the parameter
            float sensWidth = charWidth;
            if (pActiveParam >= 30 && pActiveParam <= 34) {
                sensWidth = charWidth * 1.5f;  // Bus knobs
            } else if (pActiveParam == 5 || pActiveParam == 6 || pActiveParam == 7 || pActiveParam == 8) {
                sensWidth = charWidth * 3.0f;  // ADSR
            } else if (pActiveParam == 18 || pActiveParam == 19) {
                sensWidth = charWidth * 4.0f;  // Discrete triggers
            } else if (pActiveParam == 32) {
                sensWidth = charWidth * 4.0f;
            } else if (pActiveParam == 14) {
                sensWidth = charWidth * 3.0f;
            } else if (pActiveParam == 12) {
                sensWidth = charWidth * 4.0f;
            } else if (pActiveParam == 2 || pActiveParam == 20 || pActiveParam == 21 || pActiveParam == 22 || pActiveParam == 1) {
                sensWidth = charWidth * 1.0f;
            } else if (pActiveParam == 3) {
                sensWidth = charWidth * 0.25f; // BPM moves faster
            } else if (pActiveParam == 9 || pActiveParam == 10 || pActiveParam == 11 || pActiveParam == 13 || (pActiveParam >= 15 && pActiveParam <= 17) || pActiveParam == 4) {
                sensWidth = charWidth * 1.5f;
            }

            if (Math.abs(dX) >= sensWidth) {
                // Only whole steps are applied, and the baseline advances by exactly those steps.
                // For example, with a 35 px column and BPM active (8.75 px), a 30 px drag gives 3
                // steps, and the baseline moves 26.25 px, carrying 3.75 px forward.
                int steps = (int) (Math.abs(dX) / sensWidth);
                activity.nativeAdjustActiveParameter(dX > 0 ? steps : -steps);
                lastTouchX += (dX > 0 ? steps * sensWidth : -steps * sensWidth);
            }
            invalidate();
        }

        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Lifting or cancelling ends the drag. The next move without a new slider touch-down
            // is ignored.
            isDraggingRibbon = false;
            invalidate();
        }

        // Consuming every event, including ignored ones, keeps the later moves and lift of a
        // gesture coming to this view.
        return true;
    }
}
