package com.privilia.midifantasma;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.privilia.midifantasma.stubs.StandInMidiService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as the app does and drives its grid by touches at cell centres. */
final class App {
    static final int WIDTH = 1085, HEIGHT = 1300;

    ActivityController<MainActivity> controller;
    MainActivity activity;
    final TrackerMatrixView view;
    final StandInMidiService midi;

    App(boolean grantAudio) {
        Application app = RuntimeEnvironment.getApplication();
        if (grantAudio) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        else shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // The view's render loop reposts itself every frame; paused frames let setup() return.
        midi = StandInMidiService.register();
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.newProject();
        view = (TrackerMatrixView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view.measure(MeasureSpec.makeMeasureSpec(WIDTH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(HEIGHT, MeasureSpec.EXACTLY));
        view.layout(0, 0, WIDTH, HEIGHT);
    }

    App() { this(true); }

    private float x(float col) { return (col + 0.5f) * WIDTH / 31f; }
    private float y(int row) { return (row + 0.5f) * HEIGHT / 26f; }

    private void send(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap on the cell at col, row. */
    App tap(int col, int row) {
        send(MotionEvent.ACTION_DOWN, x(col), y(row));
        send(MotionEvent.ACTION_UP, x(col), y(row));
        return this;
    }

    /** A drag on the ribbon (row 2) from column 18 by dx pixels. */
    App drag(float dx) {
        send(MotionEvent.ACTION_DOWN, x(18), y(2));
        send(MotionEvent.ACTION_MOVE, x(18) + dx, y(2));
        send(MotionEvent.ACTION_UP, x(18) + dx, y(2));
        return this;
    }

    /** Touches the grid cell of track t at row r of the view page. */
    App cell(int track, int row) { return tap(3 + 4 * track, 8 + row); }

    /** The texts the screen draws, one a line. */
    String screen() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) text.append(shadow.getDrawnTextEvent(i).text).append('\n');
        return text.toString();
    }

    /** The colour of the last text the screen draws that starts with prefix. */
    int colour(String prefix) {
        int[] colour = {0};
        view.draw(new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                if (text.startsWith(prefix)) colour[0] = paint.getColor();
            }
        });
        return colour[0];
    }

    /** Destroys the activity and starts a new one from its saved state, as Android does on rotation. */
    void recreate() {
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
    }

    /** Answers the picker the activity started last with the file, as Android would; returns the request. */
    Intent answer(File file) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return request.intent;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    /** [EXPORT] on the song screen, both pickers answered; returns the WAV's left channel. */
    short[] export(File wav, File mid) throws Exception {
        long expected = 44 + 4L * Math.round(activity.nativeGetSongTotalSteps() * 720000.0 / activity.nativeGetBpm());
        tap(17, 0).tap(2, 22).answer(wav);
        answer(mid);
        tap(17, 0);
        waitFor(() -> wav.length() == expected && mid.length() > 0);
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(b.array(), 0, 4));
        assertEquals(48000, b.getInt(24));
        short[] left = new short[(b.limit() - 44) / 4];
        for (int i = 0; i < left.length; i++) left[i] = b.getShort(44 + 4 * i);
        return left;
    }

    void close() { controller.pause().stop().destroy(); }
}
