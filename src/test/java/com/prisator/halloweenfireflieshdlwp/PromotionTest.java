/*
 * Checks the promotion path against a local promotion server process. Registration must schedule
 * an AlarmReceiver alarm that carries the server's two lines, and the fired alarm must post a
 * notification whose tap opens About with the URL. Further tests cover the cases with no promotion
 * or no network, and About's handling of non-http messages, outside links and an offline start.
 * The server process is stopped after each test.
 */
package com.prisator.halloweenfireflieshdlwp;

import static com.prisator.halloweenfireflieshdlwp.WallpaperHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperHost.ShadowEngine.class)
public class PromotionTest {
    /**
     * The two lines the server is started with: the notification text, then the promotion URL.
     */
    static final String TEXT = "Trick or treat!", URL = "https://promotions.example/halloween";
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        // Runs even after a failed test, so no server process outlives it.
        stopPromotionServer();
    }

    /**
     * The extras live on the Intent saved inside the alarm's PendingIntent, not on the alarm
     * itself.
     */
    static Intent extras(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    static About openAbout(Intent intent) {
        return Robolectric.buildActivity(About.class, intent).setup().get();
    }

    static ShadowWebView webOf(About about) {
        return shadowOf((WebView) about.findViewById(R.id.promotion_web_view));
    }

    @Test
    public void engineStartRegistersAndTheNextAlarmCarriesThePromotion() throws Exception {
        start(startPromotionServer(TEXT, URL));
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        assertEquals(TEXT, extras(alarm).getStringExtra("notification"));
        assertEquals(URL, extras(alarm).getStringExtra("promotion"));
        assertEquals(AlarmReceiver.class.getName(), extras(alarm).getComponent().getClassName());
        // Now plus one day, within a minute, because register reads the clock on its own thread a
        // little earlier.
        assertEquals((double) System.currentTimeMillis() + Utilities.REGISTER_INTERVAL, alarm.getTriggerAtMs(), 60000);
    }

    @Test
    public void alarmPostsNotificationOpeningAboutWithThePromotionAndRegistersAgain() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("promotionServer", startPromotionServer(TEXT, URL)).commit();
        Utilities.register(app);
        // fire() removes this alarm, so a non-null nextAlarm() below can only be the one the
        // receiver scheduled.
        fire(nextAlarm());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.appName), shadowOf(notification).getContentTitle());
        assertEquals(TEXT, notification.tickerText);
        assertNotNull("registered again", nextAlarm());

        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The notification's intent passes the URL to About under the extra "message", and About
        // then loads it.
        assertEquals(URL, opened.getStringExtra("message"));
        assertEquals(URL, webOf(openAbout(opened)).getLastLoadedUrl());
    }

    @Test
    public void withoutPromotionOrOfflineTheAlarmCarriesNoneAndPostsNothing() throws Exception {
        // Started without promotion lines, so the alarm below must carry no promotion extra.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("promotionServer", startPromotionServer()).commit();
        Utilities.register(app);
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        assertNull(extras(alarm).getStringExtra("promotion"));
        fire(alarm);
        // With no promotion the receiver posts nothing but still schedules the next alarm.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertNotNull("registered again", nextAlarm());

        // Second case: the server has a promotion, but with no active network register skips the
        // request entirely.
        stopPromotionServer();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("promotionServer", startPromotionServer(TEXT, URL)).commit();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Cancels the earlier alarm so that nextAlarm() waits for the one this register schedules
        // instead of returning the old one.
        app.getSystemService(AlarmManager.class).cancel(nextAlarm().operation);
        Utilities.register(app);
        assertNull(extras(nextAlarm()).getStringExtra("promotion"));
    }

    @Test
    public void aboutKeepsItsDefaultPageForNonHttpMessagesAndHandsOtherLinksToABrowser() {
        About about = openAbout(new Intent(app, About.class).putExtra("message", "javascript:alert(1)"));
        ShadowWebView web = webOf(about);
        String page = web.getLastLoadedUrl();
        assertEquals("http://promotions.example/resources/promotion/", page);
        WebView view = (WebView) about.findViewById(R.id.promotion_web_view);
        // The WebViewClient keeps the default page in the view by returning false, and hands any
        // other URL to a browsable ACTION_VIEW intent by returning true.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(view, page));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/other"));
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.org/other", browser.getDataString());
        // From here Robolectric starts only intents that some activity resolves, and no app takes
        // a mailto link.
        shadowOf(app).checkActivities(true);
        assertTrue("no app takes it: the page stays", web.getWebViewClient().shouldOverrideUrlLoading(view, "mailto:ghost@example.org"));

        about.findViewById(R.id.aboutExitButton).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void aboutOfflineLoadsNothingAndSaysSo() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(webOf(openAbout(new Intent(app, About.class).putExtra("message", URL))).getLastLoadedUrl());
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
    }
}
