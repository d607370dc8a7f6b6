package com.miviren.live.football.testing;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;

/** Placeholder art is one solid colour: it must stand apart from the colour behind it. */
public final class Colors {
    private Colors() {}

    /** Fails unless the shown colour is at least 100 from the one behind it, in RGB. */
    public static void assertApart(int behind, int shown) {
        double distance = Math.sqrt(Math.pow(Color.red(behind) - Color.red(shown), 2)
                + Math.pow(Color.green(behind) - Color.green(shown), 2) + Math.pow(Color.blue(behind) - Color.blue(shown), 2));
        assertTrue(String.format("#%06X on #%06X", shown & 0xFFFFFF, behind & 0xFFFFFF), distance >= 100);
    }
}
