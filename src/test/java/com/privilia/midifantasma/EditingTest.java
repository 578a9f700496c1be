package com.privilia.midifantasma;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EditingTest {
    private App app;
    private MainActivity a;

    @Before public void start() { app = new App(); a = app.activity; }
    @After public void finish() { app.close(); }

    @Test public void tapSelectsThenCyclesACell() {
        app.cell(2, 3);
        assertEquals(2, a.nativeGetSelectedTrack());
        assertEquals(3, a.nativeGetSelectedStep());
        assertFalse(a.nativeIsCellActive(2, 3));
        app.cell(2, 3);
        assertTrue(a.nativeIsCellTrigger(2, 3));
        app.cell(2, 3);
        assertTrue(a.nativeIsCellActive(2, 3));
        assertFalse(a.nativeIsCellTrigger(2, 3));
        app.cell(2, 3);
        assertFalse(a.nativeIsCellActive(2, 3));
    }
}
