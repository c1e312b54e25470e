/*
 * Hosts the wallpaper engine for the tests through a Robolectric shadow. The shadow's static
 * fields hold the frame bitmap, the canvas, the visibility and preview flags and a frame counter,
 * and every engine and test in the JVM shares them. start() must run before frames(), tap() or
 * sprites(), because it builds the frame and the engine, and frames() pumps the main looper until
 * the counter moves. The promotion server is a separate Java process whose first output line is
 * taken as its address. nextAlarm() polls the shadow AlarmManager because registration schedules
 * from its own thread.
 */
package com.prisator.halloweenfireflieshdlwp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The wallpaper host's part, played as Android's wallpaper manager plays it, and the README's
 * example (mvn -q test -Dtest=WallpaperHost): creates the service and its engine, gives it a
 * 1080x1920 surface that draws on a Bitmap, shows and scrolls it, runs frames, writes the last
 * one to target/wallpaper.png and taps a sprite; lets the engine register with the promotion
 * stand-in, fires the alarm and taps the notification; opens the settings as the wallpaper picker
 * does. The project's own classes do the rest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperHost.ShadowEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {
    /**
     * Surface size reported by the holder and passed to onSurfaceChanged; tests also use it for
     * pixel positions.
     */
    static final int WIDTH = 1080, HEIGHT = 1920;
    /** Sprites step at most once per 40 ms of the real clock. */
    static final long FRAME_MILLIS = 41;

    /** The host's side of WallpaperService.Engine: the surface and the visible/preview state. */
    @Implements(WallpaperService.Engine.class)
    public static class ShadowEngine {
        /**
         * The engine draws into this through canvas; each start() replaces it.
         */
        static Bitmap frame;
        /**
         * Returned by every lockCanvas call; tests may swap in a RecordingCanvas after start().
         */
        static Canvas canvas;
        static boolean visible, preview;
        /**
         * Counts lockCanvas calls; frames() watches it to tell when a frame has been drawn.
         */
        static int framesDrawn;
        static final SurfaceHolder HOLDER = new SurfaceHolder() {
            public Canvas lockCanvas() { framesDrawn++; return canvas; }
            public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
            // Posting does nothing, because the canvas has already drawn straight into frame.
            public void unlockCanvasAndPost(Canvas canvas) { }
            public Rect getSurfaceFrame() { return new Rect(0, 0, WIDTH, HEIGHT); }
            public Surface getSurface() { return null; }
            public void addCallback(Callback callback) { }
            public void removeCallback(Callback callback) { }
            public boolean isCreating() { return false; }
            public void setType(int type) { }
            public void setFixedSize(int width, int height) { }
            public void setSizeFromLayout() { }
            public void setFormat(int format) { }
            public void setKeepScreenOn(boolean screenOn) { }
        };

        /**
         * Robolectric calls these in place of Engine's own methods, so the engine sees this holder
         * and the static flags.
         */
        @Implementation
        protected SurfaceHolder getSurfaceHolder() { return HOLDER; }

        @Implementation
        protected boolean isVisible() { return visible; }

        @Implementation
        protected boolean isPreview() { return preview; }
    }

    /** Creates, sizes and shows the engine as the wallpaper manager does. */
    static LiveWallpaperService.LiveWallpaperEngine start(String promotionServer) {
        // The address is saved before the engine exists, so its registration at start reads this
        // value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("promotionServer", promotionServer).commit();
        ShadowEngine.frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        ShadowEngine.canvas = new Canvas(ShadowEngine.frame);
        // Each start resets preview, which an earlier test may have switched on.
        ShadowEngine.preview = false;
        LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
        LiveWallpaperService.LiveWallpaperEngine engine = (LiveWallpaperService.LiveWallpaperEngine) service.onCreateEngine();
        // onCreate, then onSurfaceChanged, then visibility: the engine learns its size before it
        // is shown.
        engine.onCreate(ShadowEngine.HOLDER);
        engine.onSurfaceChanged(ShadowEngine.HOLDER, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        setVisible(engine, true);
        return engine;
    }

    static void setVisible(LiveWallpaperService.LiveWallpaperEngine engine, boolean visible) {
        // The flag is set before the callback, so isVisible() already agrees while the engine
        // reacts.
        ShadowEngine.visible = visible;
        engine.onVisibilityChanged(visible);
    }

    /** Runs the main looper until the engine has drawn n more frames, paced as a screen would. */
    static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // Sleeping 41 ms first lets the engine's real-clock step limit pass, so each drawn
            // frame also steps the sprites.
            Thread.sleep(FRAME_MILLIS);
            int drawn = ShadowEngine.framesDrawn;
            // At most ten tasks per frame, so an engine that draws nothing cannot stall the loop;
            // frames(5) while hidden runs at most 50 tasks.
            for (int task = 0; task < 10 && ShadowEngine.framesDrawn == drawn; task++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    static void tap(LiveWallpaperService.LiveWallpaperEngine engine, float x, float y) {
        // Sends only ACTION_DOWN, with down time and event time 0.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /**
     * The last server started; stopPromotionServer destroys only this one.
     */
    static Process promotionServer;

    /** Starts stubs/promotion's stand-in on a free port of 127.0.0.1 and gives its address. */
    static String startPromotionServer(String... promotion) throws Exception {
        // Runs the server's source file with the same java launcher as the tests, in single-file
        // source mode.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/promotion/PromotionServer.java", "0"));
        // Promotion lines are appended as arguments; with none given, the server has no promotion
        // to send.
        command.addAll(Arrays.asList(promotion));
        // stderr is merged into stdout, so the first line read is whatever the process prints
        // first, which must be its address.
        promotionServer = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Blocks until the server writes its first line.
        return new BufferedReader(new InputStreamReader(promotionServer.getInputStream())).readLine();
    }

    /** Waits for the engine's or the receiver's registration to schedule the next alarm. */
    static ShadowAlarmManager.ScheduledAlarm nextAlarm() throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        // Polls every 50 ms for up to 200 tries, about 10 s, and returns null if nothing has been
        // scheduled by then.
        for (int i = 0; i < 200 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(50);
        }
        return alarms.peekNextScheduledAlarm();
    }

    static void stopPromotionServer() {
        if (promotionServer != null) {
            promotionServer.destroy();
        }
    }

    /** The engine's sprites, for finding one to tap. */
    @SuppressWarnings("unchecked")
    static List<Sprite> sprites(LiveWallpaperService.LiveWallpaperEngine engine) throws Exception {
        // Reflection returns the live list, so later changes the engine makes show through it.
        Field field = engine.getClass().getDeclaredField("sprites");
        field.setAccessible(true);
        return (List<Sprite>) field.get(engine);
    }

    /** Fires the alarm as AlarmManager does, after clearing it so that the next one shows. */
    static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Cancelling through AlarmManager removes only the scheduled entry; the PendingIntent
        // itself can still be sent.
        RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class).cancel(alarm.operation);
        alarm.operation.send();
        // Idling delivers the broadcast to AlarmReceiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings screen as the wallpaper picker does, from wallpaper.xml's settingsActivity. */
    static SettingsActivity openSettings() throws Exception {
        XmlResourceParser wallpaper = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.wallpaper);
        // Skips parser events until the wallpaper start tag; getName() is null for events that
        // have no name.
        while (wallpaper.getName() == null || !wallpaper.getName().equals("wallpaper")) {
            wallpaper.next();
        }
        String settingsActivity = wallpaper.getAttributeValue("http://schemas.android.com/apk/res/android", "settingsActivity");
        // The intent carries the class named in the XML, while the activity actually built is
        // SettingsActivity.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), settingsActivity);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void run() throws Exception {
        // The finally block destroys the server process even when host() throws.
        try {
            host();
        } finally {
            stopPromotionServer();
        }
    }

    private void host() throws Exception {
        String server = startPromotionServer("Happy Halloween! A new wallpaper is out.", "https://promotions.example/halloween");
        System.out.println("Promotion stand-in at " + server);
        LiveWallpaperService.LiveWallpaperEngine engine = start(server);
        // Offset 0.5 with step 0.5 and -540 px: the middle of three pages.
        engine.onOffsetsChanged(0.5f, 0f, 0.5f, 0f, -WIDTH / 2, 0);
        // Sixty frames, about 2.5 s of 41 ms sleeps, before the last frame is saved.
        frames(60);
        File picture = new File("target/wallpaper.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Quality 100 is ignored for PNG, which is lossless.
            ShadowEngine.frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wallpaper: " + Resources.getAnInstance().grounds.size() + " backgrounds, "
                + sprites(engine).size() + " sprites; frame 60 written to " + picture.getAbsolutePath());
        Sprite pumpkin = sprites(engine).get(0);
        // Subtracting WIDTH / 2, the 540 px scroll set above, places the tap where the pumpkin
        // appears on screen on the middle page.
        float x = pumpkin.getXPosition() + pumpkin.getWidth() / 2 - WIDTH / 2, y = pumpkin.getYPosition() + pumpkin.getHeight() / 2;
        tap(engine, x, y);
        System.out.println("Tapped (" + x + ", " + y + "): sprite 0 active = " + pumpkin.isActive());
        setVisible(engine, false);

        // This is the alarm the engine's registration at start scheduled with the server's two
        // lines.
        fire(nextAlarm());
        Application app = RuntimeEnvironment.getApplication();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        System.out.println("Alarm fired; notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        notification.contentIntent.send();
        // The intent of the started activity carries the promotion URL that About loads.
        Activity about = Robolectric.buildActivity(About.class, shadowOf(app).getNextStartedActivity()).setup().get();
        System.out.println("Tapped it; About loads " + shadowOf((WebView) about.findViewById(R.id.promotion_web_view)).getLastLoadedUrl());

        PreferenceScreen settings = openSettings().getPreferenceScreen();
        System.out.println("Settings screen, opened as the wallpaper picker opens it:");
        // Prints each top-level preference with its stored value, or null where nothing has been
        // saved yet.
        for (int i = 0; i < settings.getPreferenceCount(); i++) {
            Preference preference = settings.getPreference(i);
            System.out.println("  " + preference.getTitle() + " (" + preference.getKey() + ") = " + PreferenceManager
                    .getDefaultSharedPreferences(app).getAll().get(preference.getKey()));
        }
    }
}
