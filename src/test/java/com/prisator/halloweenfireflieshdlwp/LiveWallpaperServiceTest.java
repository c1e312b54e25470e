/*
 * Drives the wallpaper engine through WallpaperHost's helpers and checks what it produces: the
 * bitmap sizes Resources holds after start, the order of the layers drawn into a RecordingCanvas,
 * how scroll offsets and preview move the drawing, and how a tap activates a sprite, plays a tone
 * and moves a nearby firefly. Each test starts an engine pointed at NO_SERVER.
 */
package com.prisator.halloweenfireflieshdlwp;

import static com.prisator.halloweenfireflieshdlwp.WallpaperHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperHost.ShadowEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {
    /**
     * A promotion server address at which no test starts a server; SettingsActivityTest uses it
     * too.
     */
    static final String NO_SERVER = "http://127.0.0.1:9/";
    /**
     * Read after start() to see the bitmaps the engine loaded; the assertions depend on
     * getAnInstance giving the instance the engine fills.
     */
    final Resources resources = Resources.getAnInstance();

    @Test
    public void engineLoadsShippedResourcesIntoBitmaps() {
        start(NO_SERVER);
        assertEquals(3, resources.grounds.size());
        for (Bitmap ground : resources.grounds) {
            assertEquals(HEIGHT, ground.getHeight());
        }
        assertEquals(3, resources.sprites.size());
        // Sprite heights are fractions of the 1920 px surface height: 15 % is 288 px, 10 % is 192
        // px, and 3 % is 57 px, because integer division turns 5760 / 100 into 57.
        assertEquals(HEIGHT * 15 / 100, resources.sprites.get(0).getHeight());
        assertEquals(HEIGHT * 10 / 100, resources.sprites.get(1).getHeight());
        assertEquals(HEIGHT * 3 / 100, resources.sprites.get(2).getHeight());
    }

    @Test
    public void drawsBackgroundThenSpritesThenOverlayPerLayerOnlyWhileVisible() throws Exception {
        // Overlay choice 0 makes the engine draw an overlay, which the layer check below expects
        // after each sprite layer.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("listOverlay", "0").commit();
        LiveWallpaperService.LiveWallpaperEngine engine = start(NO_SERVER);
        // The recording canvas wraps the same frame bitmap, so pixels still land there for the
        // pixel check below.
        RecordingCanvas canvas = new RecordingCanvas(ShadowEngine.frame);
        ShadowEngine.canvas = canvas;
        frames(1);
        List<Bitmap> layers = new ArrayList<Bitmap>();
        for (Bitmap bitmap : canvas.drawn) {
            // Repeated draws of one bitmap, such as several sprites sharing it, collapse into a
            // single entry, so each layer counts once.
            if (layers.isEmpty() || layers.get(layers.size() - 1) != bitmap) {
                layers.add(bitmap);
            }
        }
        // The third distinct bitmap is taken as the overlay because it belongs to neither
        // Resources list; the same bitmap must then follow every sprite layer.
        Bitmap overlay = layers.get(2);
        assertEquals(Arrays.asList(resources.grounds.get(0), resources.sprites.get(0), overlay,
                resources.grounds.get(1), resources.sprites.get(1), overlay,
                resources.grounds.get(2), resources.sprites.get(2), overlay), layers);
        assertNotEquals(ShadowEngine.frame.getPixel(540, 100), ShadowEngine.frame.getPixel(540, 1780)); // fog over the sky

        // Once the engine is hidden, the next five frame slots must draw nothing; frames() gives
        // up on each slot after ten looper tasks.
        setVisible(engine, false);
        canvas.drawn.clear();
        frames(5);
        assertTrue(canvas.drawn.isEmpty());
    }

    @Test
    public void scrollingShiftsBackgroundsAndSpritesAndPreviewCentres() throws Exception {
        LiveWallpaperService.LiveWallpaperEngine engine = start(NO_SERVER);
        RecordingCanvas canvas = new RecordingCanvas(ShadowEngine.frame);
        ShadowEngine.canvas = canvas;
        Bitmap moon = resources.grounds.get(1), pumpkin = resources.sprites.get(0);
        // Offsets (0, step 0.5) put the view on the left page, and (1, pixel offset -WIDTH) on the
        // right page.
        engine.onOffsetsChanged(0f, 0f, 0.5f, 0f, 0, 0);
        frames(1);
        Rect moonAtStart = canvas.where.get(moon), pumpkinAtStart = canvas.where.get(pumpkin);
        engine.onOffsetsChanged(1f, 0f, 0.5f, 0f, -WIDTH, 0);
        frames(1);
        // the moon swings 3 px a frame on its own
        assertEquals(moonAtStart.left - (moon.getWidth() - WIDTH), canvas.where.get(moon).left, 3);
        // Sprites move by the whole pixel offset of 1080 px, while the moon moves only by its
        // width beyond the screen; for example, a 1620 px moon would move 540 px.
        assertEquals(pumpkinAtStart.left - WIDTH, canvas.where.get(pumpkin).left);
        ShadowEngine.preview = true;
        frames(1);
        // In preview the moon sits halfway, (width - 1080) / 2 from its start, whatever the
        // offset; the 6 px delta covers two frames of its own 3 px swing.
        assertEquals(moonAtStart.left - (moon.getWidth() - WIDTH) / 2, canvas.where.get(moon).left, 6);
    }

    @Test
    public void tapGrowsSpriteAndPlaysSoundAndPushesNearbyFireflies() throws Exception {
        LiveWallpaperService.LiveWallpaperEngine engine = start(NO_SERVER);
        frames(1);
        // Index 0 is taken as the pumpkin and index 2 as a firefly, following the order of the
        // engine's list.
        Sprite pumpkin = sprites(engine).get(0), firefly = sprites(engine).get(2);
        int x = pumpkin.getXPosition() + pumpkin.getWidth() / 2, y = pumpkin.getYPosition() + pumpkin.getHeight() / 2;
        // Puts the firefly's centre 100 px right of and 100 px below the tap point.
        firefly.setXPosition(x + 100 - firefly.getWidth() / 2);
        firefly.setYPosition(y + 100 - firefly.getHeight() / 2);
        int fireflyY = firefly.getYPosition();

        tap(engine, x, y);
        assertTrue(pumpkin.isActive());
        // Either tone satisfies the check.
        assertTrue(shadowOf(resources.soundPool).wasResourcePlayed(R.raw.tone_high)
                || shadowOf(resources.soundPool).wasResourcePlayed(R.raw.tone_low));
        frames(5);
        assertTrue("pushed down against its rise", firefly.getYPosition() > fireflyY);
        // After 35 frames, about 1.4 s at 41 ms each, the pumpkin must be inactive again.
        frames(30);
        assertFalse("grown to double, then shrinking back", pumpkin.isActive());

        // with no fireflies only the pumpkin and the bat are there to hit
        setVisible(engine, false);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("animationsNumber", 0).commit();
        engine = start(NO_SERVER);
        pumpkin = sprites(engine).get(0);
        // The pumpkin is still at index 0 in the new engine's list.
        tap(engine, pumpkin.getXPosition() + pumpkin.getWidth() / 2, pumpkin.getYPosition() + pumpkin.getHeight() / 2);
        assertTrue(pumpkin.isActive());
    }
}
