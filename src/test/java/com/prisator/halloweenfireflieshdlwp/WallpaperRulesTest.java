/*
 * Robolectric tests, run with native graphics, that pin down the drawing rules through what
 * Background, Sprite and Resources produce. Every test shares one application context and a 50×50
 * canvas. Backgrounds are checked through getXPos, sprites through the calls seen by a
 * RecordingCanvas, and resources through the sizes of the bitmaps they load.
 */
package com.prisator.halloweenfireflieshdlwp;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import java.util.Collections;
import java.util.HashSet;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules the drawing rests on: background motion, sprite frames and swing, resource sizing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperRulesTest {
    final Context context = RuntimeEnvironment.getApplication();
    final Canvas canvas = new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));

    @Test
    public void tailingBackgroundWrapsAfterOneBitmapSize() {
        Background fog = new Background(context, 2, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), 50, 50);
        // After 126 renders the expected position is 101, one past the 100-pixel bitmap width; the
        // next render must bring it back to 1.
        for (int i = 0; i < 126; i++) {
            fog.render(canvas, 0, 0, 50, 50);
        }
        assertEquals(101, fog.getXPos());
        fog.render(canvas, 0, 0, 50, 50);
        assertEquals(1, fog.getXPos());
    }

    @Test
    public void pendulumBackgroundTurnsOneStepBeforeEachEdge() {
        Background moon = new Background(context, 1, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), 50, 50);
        // The starting values sit outside the expected range, so the first real position replaces
        // each of them. The asserted -1 and -49 show the swing turning one step inside the 0 and
        // -50 edges.
        int min = 0, max = -100;
        for (int i = 0; i < 200; i++) {
            moon.render(canvas, 0, 0, 50, 50);
            min = Math.min(min, moon.getXPos());
            max = Math.max(max, moon.getXPos());
        }
        assertEquals(-1, max);
        assertEquals(-49, min);
    }

    @Test
    public void spriteCyclesItsFramesAndPendulumTurnsAtTenDegrees() throws Exception {
        Sprite pumpkin = new Sprite(context, 0, Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888), new Point(10, 10), 0f, 50, 50);
        RecordingCanvas recording = new RecordingCanvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        // A 64-wide sheet split into 32-pixel frames should be drawn from source lefts 0 and 32
        // only. The recorded angles should reach exactly ±10.
        for (int i = 0; i < 65; i++) {
            Thread.sleep(WallpaperHost.FRAME_MILLIS); // sprites step on the real clock
            pumpkin.render(recording, 0);
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 32)), new HashSet<Integer>(recording.sourceLefts));
        assertEquals(10f, Collections.max(recording.angles), 0f);
        assertEquals(-10f, Collections.min(recording.angles), 0f);
    }

    @Test
    public void resourcesTrimSpriteWidthsToWholeFramesAndOverlaysEndAfterTheLast() {
        Resources resources = Resources.getAnInstance();
        resources.loadResources(context, 1080, 1920);
        // These are the frame counts expected for sprites 0 to 2. Each sprite width must divide
        // evenly by its count.
        int[] frames = {2, 3, 4};
        for (int i = 0; i < frames.length; i++) {
            assertEquals(0, resources.sprites.get(i).getWidth() % frames[i]);
        }
        // 639 = 3 × 213, the largest multiple of 3 not above 640.
        assertEquals("640 trimmed to split into 3 frames", 639, resources.sprites.get(1).getWidth());
        Bitmap hill = resources.getOverlay(context, 1, 1080, 1920);
        assertEquals(1080, hill.getWidth());
        assertEquals(1920, hill.getHeight());
        // Overlay 2 comes after the last one, so null is expected.
        assertNull(resources.getOverlay(context, 2, 1080, 1920));
    }
}
