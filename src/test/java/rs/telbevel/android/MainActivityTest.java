/*
 * Robolectric tests that drive MainActivity through the WebViewClient and WebChromeClient it
 * installs on its WebView. start builds a fresh activity for each test. client reads the installed
 * client back through the WebView's shadow, and follow passes a URL to it as if the page had
 * opened a link. The tests cover the splash screen, the choice between dark and light mode, the
 * custom link schemes, links handed to other apps, back navigation, local asset serving and the
 * thin progress bar. Preferences written before start are the ones the new activity reads, so they
 * must be committed first.
 */
package rs.telbevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the same context whose default shared preferences the tests write before start and
     * read after a toggle.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * This is package-private so that PlayerActivityTest can reuse it. setup() takes the activity
     * through creation to resume, so the first portal load has already been requested when it
     * returns.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.mainWebView);
    }

    private static WebViewClient client(MainActivity activity) {
        // The plain WebView gives no getter for its client, so the shadow returns the one
        // MainActivity set.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /**
     * This returns true when the activity took the URL itself or handed it to another app, and
     * false when the WebView should load it.
     */
    static boolean follow(MainActivity activity, String url) {
        return client(activity).shouldOverrideUrlLoading(webView(activity), url);
    }

    @Test
    public void startShowsSplashAndLoadsPortal() {
        MainActivity activity = start();
        WebView webView = webView(activity);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingLogo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingProgress).getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // The first page requested during setup is the portal root.
        assertEquals("https://www.news-portal.example/", shadowOf(webView).getLastLoadedUrl());
        // The activity reports the menu as created but adds no items, so the menu stays empty.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(0, menu.size());
    }

    @Test
    public void timerEndsSplashAfterThreeSeconds() throws Exception {
        MainActivity activity = start();
        View logo = activity.findViewById(R.id.loadingLogo);
        // The timer runs on its own thread in real time and posts to the main looper.
        for (int waited = 0; waited < 10000 && logo.getVisibility() != View.GONE; waited += 100) {
            // Sleeping lets the timer thread's real three seconds pass, and idle() then runs
            // whatever it posted. The loop gives up after 100 rounds of 100 ms, which is 10 s, and
            // the assertion below then fails.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(View.GONE, logo.getVisibility());
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
    }

    @Test
    @Config(qualifiers = "night")
    public void systemNightModeIsTheDefaultWithDarkSplashAndUserAgent() {
        MainActivity activity = start();

        // The activity appends the app marker, and in dark mode the DarkMode word, to the
        // WebView's default user agent.
        assertTrue(webView(activity).getSettings().getUserAgentString().endsWith(" NewsPortalApp/1.0 DarkMode"));
        assertEquals(R.drawable.loading_bg_dark,
                shadowOf(activity.findViewById(R.id.backgroundView).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.logo2dark,
                shadowOf(((ImageView) activity.findViewById(R.id.loadingLogo)).getDrawable()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "night")
    public void storedLightModeWinsOverSystemNightMode() {
        // commit() writes synchronously, so the stored false is already there when the activity
        // starts and it overrides the system night mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("TelbeVelDarkMode", false).commit();
        MainActivity activity = start();

        assertTrue(webView(activity).getSettings().getUserAgentString().endsWith(" NewsPortalApp/1.0"));
        assertEquals(R.drawable.logo2,
                shadowOf(((ImageView) activity.findViewById(R.id.loadingLogo)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void toggleDarkModeStoresItAndRebuildsUserAgent() {
        MainActivity activity = start();

        // The toggle scheme is consumed by the activity. Starting from light mode, with no night
        // qualifier, one toggle turns dark mode on.
        assertTrue(follow(activity, "toggle:darkMode"));
        // Idling 50 ms of looper time runs any work the toggle posted with a short delay before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("TelbeVelDarkMode", false));
        String userAgent = webView(activity).getSettings().getUserAgentString();
        assertTrue(userAgent.endsWith(" NewsPortalApp/1.0 DarkMode"));
        // The marker appears only once, so the user agent is rebuilt from the base string rather
        // than having a second suffix appended.
        assertEquals(userAgent.indexOf(" NewsPortalApp"), userAgent.lastIndexOf(" NewsPortalApp"));
    }

    @Test
    public void shareLinkOpensChooserWithTextAndPageUrl() {
        MainActivity activity = start();

        assertTrue(follow(activity, "share://Naslov%20vesti"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Podelite", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Naslov vesti", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the decoded title, a blank line, and the current page URL, which here
        // is the page loaded at start.
        assertEquals("Naslov vesti\n\nhttps://www.news-portal.example/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void radioLinkOpensPlayerWithDecodedUrl() {
        MainActivity activity = start();

        // Everything after radio: is one percent-encoded URL. Decoding it restores the slashes and
        // the query string unchanged for the player.
        assertTrue(follow(activity, "radio:https%3A%2F%2Fstream.example%2Flive%3Fq%3D1"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://stream.example/live?q=1", intent.getStringExtra("url"));
    }

    @Test
    public void portalAndJavascriptLinksStayInWebView() {
        MainActivity activity = start();

        assertFalse(follow(activity, "https://www.news-portal.example/vesti/1"));
        // Host matching ignores case and accepts http and the bare domain without www, so these
        // stay inside the WebView.
        assertFalse(follow(activity, "HTTP://News-Portal.Example/"));
        assertFalse(follow(activity, "javascript:openMenu()"));
        // None of the three links started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otherLinksOpenInAnotherApp() {
        MainActivity activity = start();

        // Each case is sent out: a different host, a non-http scheme on the portal host, and
        // mailto. Each becomes an ACTION_VIEW intent whose data is the URL unchanged.
        for (String url : new String[]{"https://othernews-portal.example/", "ftp://news-portal.example/", "mailto:redakcija@news-portal.example"}) {
            assertTrue(follow(activity, url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
    }

    @Test
    public void linkNoAppCanTakeIsOnlyLogged() {
        MainActivity activity = start();
        // With activity checking on, Robolectric makes startActivity throw
        // ActivityNotFoundException when nothing resolves the intent, as for tel: here.
        shadowOf(app).checkActivities(true);

        // The link still counts as handled. The failure is only logged under this tag and the
        // activity does not crash.
        assertTrue(follow(activity, "tel:011123456"));
        assertFalse(ShadowLog.getLogsForTag("Error loading url").isEmpty());
    }

    @Test
    public void backGoesBackInWebViewThenLeaves() {
        MainActivity activity = start();
        WebView webView = webView(activity);

        // Two history entries make canGoBack true, so back steps the WebView back once instead of
        // closing the screen.
        shadowOf(webView).pushEntryToHistory("https://www.news-portal.example/");
        shadowOf(webView).pushEntryToHistory("https://www.news-portal.example/vesti/1");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A fresh activity with a single entry cannot go back, so back falls through and finishes
        // it.
        MainActivity first = start();
        shadowOf(webView(first)).pushEntryToHistory("https://www.news-portal.example/");
        first.onBackPressed();
        assertTrue(first.isFinishing());
    }

    @Test
    public void localAssetAndImageAreServedFromAssets() throws Exception {
        MainActivity activity = start();
        WebViewClient client = client(activity);

        // After the /local_asset/ prefix, the rest of the path without its query names a file in
        // assets. The .js extension gives the JavaScript MIME type.
        WebResourceResponse script = client.shouldInterceptRequest(webView(activity), "https://www.news-portal.example/local_asset/app.js?v=2");
        assertEquals("application/javascript", script.getMimeType());
        try (InputStream asset = app.getAssets().open("app.js")) {
            assertEquals(new String(asset.readAllBytes(), "UTF-8"), new String(script.getData().readAllBytes(), "UTF-8"));
        }
        // The /local_image/ prefix also reads from assets but reports image/png whatever the
        // file's extension, here a .js file.
        WebResourceResponse image = client.shouldInterceptRequest(webView(activity), "https://www.news-portal.example/local_image/app.js");
        assertEquals("image/png", image.getMimeType());

        // A name with no asset yields null, which lets the WebView load the request normally.
        assertNull(client.shouldInterceptRequest(webView(activity), "https://www.news-portal.example/local_asset/missing.js"));
        assertNull(client.shouldInterceptRequest(webView(activity), "https://www.news-portal.example/local_image/missing.png"));
    }

    @Test
    public void firstFinishedPageEndsSplashThenThinBarShowsProgress() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        ProgressBar bar = activity.findViewById(R.id.webProgress);
        String page = "https://www.news-portal.example/vesti/1";

        // Before the first page finishes, the splash covers the screen, so the thin bar stays
        // hidden.
        client(activity).onPageStarted(webView, page, null);
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // The first finished page ends the splash, just as the timer does, whichever comes first.
        client(activity).onPageFinished(webView, page);
        assertEquals(View.GONE, activity.findViewById(R.id.loadingLogo).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingProgress).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // Later page starts show the thin bar at an initial 10.
        client(activity).onPageStarted(webView, page, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(10, bar.getProgress());
        // The chrome client passes load progress straight to the thin bar.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(60, bar.getProgress());
        client(activity).onPageFinished(webView, page);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // Each finished page runs refreshDarkMode in the page. Wrapping it in void() keeps the
        // javascript: URL from replacing the document with the call's result.
        assertEquals("javascript:void(refreshDarkMode());", shadowOf(webView).getLastLoadedUrl());
    }
}
