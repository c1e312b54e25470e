/*
 * Opens the settings screen as the wallpaper picker does and checks its preferences and the logged
 * interstitial ad. It then checks that the volume, the sound switch, the overlay picker and the
 * animation settings reach a running engine. Overlay rows are read from the picker dialog's
 * adapter, and saved values are read back from the default SharedPreferences.
 */
package com.prisator.halloweenfireflieshdlwp;

import static com.prisator.halloweenfireflieshdlwp.WallpaperHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.SeekBarPreference;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperHost.ShadowEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Gathers the playbacks of both tones, high first and then low, so the size counts every tap
     * that played a sound.
     */
    static List<ShadowSoundPool.Playback> playbacks() {
        ShadowSoundPool sounds = shadowOf(Resources.getAnInstance().soundPool);
        List<ShadowSoundPool.Playback> playbacks = new ArrayList<ShadowSoundPool.Playback>(sounds.getResourcePlaybacks(R.raw.tone_high));
        playbacks.addAll(sounds.getResourcePlaybacks(R.raw.tone_low));
        return playbacks;
    }

    static void tapPumpkin(LiveWallpaperService.LiveWallpaperEngine engine) throws Exception {
        Sprite pumpkin = sprites(engine).get(0);
        tap(engine, pumpkin.getXPosition() + pumpkin.getWidth() / 2, pumpkin.getYPosition() + pumpkin.getHeight() / 2);
    }

    @Test
    public void settingsScreenShowsItsSettingsAndAdAndTheWallpaperFollowsThem() throws Exception {
        SettingsActivity settings = openSettings();
        for (String key : Arrays.asList("soundsEnabled", "volumeLevel", "animationsEnabled", "animationsNumber", "listOverlay")) {
            assertNotNull(key, settings.findPreference(key));
        }
        // Runs the pending main-looper tasks before the ad log is read.
        shadowOf(settings.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").get(0).msg.startsWith("show: stand-in"));

        LiveWallpaperService.LiveWallpaperEngine engine = start(LiveWallpaperServiceTest.NO_SERVER);
        ((SeekBarPreference) settings.findPreference("volumeLevel")).setProgress(100);
        tapPumpkin(engine);
        float max = ((AudioManager) settings.getSystemService(AudioManager.class)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max * 10 / 100, playbacks().get(0).leftVolume, 0.001f);

        ((CheckBoxPreference) settings.findPreference("soundsEnabled")).setChecked(false);
        tapPumpkin(engine);
        // Still one playback: with sounds off, the second tap plays nothing.
        assertEquals(1, playbacks().size());
    }

    @Test
    public void overlayPickerListsOverlaysStoresTheChoiceAndTheWallpaperDrawsIt() throws Exception {
        SettingsActivity settings = openSettings();
        OverlayListPreference overlays = (OverlayListPreference) settings.findPreference("listOverlay");
        // The screen is passed so the preference can build its dialog, whose rows come from
        // ImageArrayAdapter.
        overlays.performClick(settings.getPreferenceScreen());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter rows = list.getAdapter();
        // Three rows, "No overlay" plus one per overlay, matching the values -1, 0 and 1.
        assertEquals(3, rows.getCount());
        CheckedTextView none = (CheckedTextView) rows.getView(0, null, list).findViewById(R.id.check);
        assertEquals("No overlay", none.getText().toString());
        assertTrue("the saved -1 is checked", none.isChecked());
        // Row 1 is an overlay with an image resource, so its ImageView holds a drawable.
        assertNotNull(((ImageView) rows.getView(1, null, list).findViewById(R.id.image)).getDrawable());

        // Clicking row 2 picks the second overlay, whose value is "1".
        list.performItemClick(rows.getView(2, null, list), 2, 2);
        ShadowDialog.getLatestDialog().dismiss(); // what ListPreference posts to the dialog's next frame
        // Runs the work the dismissal queued before the stored value is read.
        shadowOf(settings.getMainLooper()).idle();
        assertEquals("1", prefs.getString("listOverlay", null));
        // The engine is started only after the value is saved.
        LiveWallpaperService.LiveWallpaperEngine engine = start(LiveWallpaperServiceTest.NO_SERVER);
        frames(1);
        assertEquals(0xFF2E7D32, ShadowEngine.frame.getPixel(WIDTH / 2, HEIGHT - 10)); // the hill overlay
    }

    @Test
    public void overlayValuesBecomeMinusOneThenOverlayIndexesOnceAttached() throws Exception {
        // Read after openSettings, once the preference is on the screen; -1 is the value of the
        // no-overlay row.
        CharSequence[] values = ((OverlayListPreference) openSettings().findPreference("listOverlay")).getEntryValues();
        assertEquals(Arrays.asList("-1", "0", "1"), Arrays.asList(values));
    }

    @Test
    public void animationSettingsApplyOnTheNextVisibilityChangeOnlyWhenChanged() throws Exception {
        LiveWallpaperService.LiveWallpaperEngine engine = start(LiveWallpaperServiceTest.NO_SERVER);
        // Copied, so the comparison below is against the earlier contents rather than the live
        // list.
        List<Sprite> shown = new ArrayList<Sprite>(sprites(engine));
        setVisible(engine, false);
        setVisible(engine, true);
        assertEquals("unchanged: the same sprites", shown, sprites(engine));

        prefs.edit().putInt("animationsNumber", 3).commit();
        // Saving the count alone changes nothing: the engine keeps its 12 sprites until it is
        // hidden and shown again.
        assertEquals(12, sprites(engine).size());
        setVisible(engine, false);
        setVisible(engine, true);
        // After the visibility change: one pumpkin, one bat and the three saved fireflies.
        assertEquals(1 + 1 + 3, sprites(engine).size());

        // With animations off the saved count is ignored and the engine goes back to five
        // fireflies.
        prefs.edit().putBoolean("animationsEnabled", false).commit();
        setVisible(engine, false);
        setVisible(engine, true);
        assertEquals("the fixed spriteAmount", 1 + 1 + 5, sprites(engine).size());
    }
}
