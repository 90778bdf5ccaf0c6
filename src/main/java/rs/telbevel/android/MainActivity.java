/*
 * Hosts the news portal in a full-screen WebView behind a splash logo and spinner, and turns the
 * page's custom link schemes into native actions. onCreate sets up the web view, takes the theme
 * from the stored preference (falling back to the system night mode), loads the portal and starts
 * a three-second timer. Whichever of that timer or onPageFinished runs first hides the splash and
 * shows the page. MyWebViewClient keeps portal links inside the view, hands share:, radio: and
 * toggle:darkMode links to native code, and serves local_asset and local_image requests from the
 * app's assets, while MyWebChromeClient feeds load progress into the thin progress bar.
 */
package rs.telbevel.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import java.net.URLDecoder;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    WebView mainView;
    ProgressBar mainProgress;

    /**
     * Non-null only between onCreate and the first cancelTimeout call, which nulls it so that a
     * later caller does nothing.
     */
    private Timer timeout;
    private SharedPreferences preferences;
    /**
     * Current theme; it starts from the stored preference and is flipped by toggle:darkMode links,
     * which also save it under the same key.
     */
    private boolean isDarkMode;
    /**
     * The web view's default user agent, kept so the app suffix can be rebuilt from it on each
     * theme change instead of being appended again.
     */
    private String startUA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        CircleProgressBar cpb = findViewById(R.id.loadingProgress);
        cpb.setCircleBackgroundEnabled(false);
        cpb.setColorSchemeResources(R.color.loading_color);

        mainView = findViewById(R.id.mainWebView);
        mainView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = mainView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http subresources that the strictest
            // mode would block.
            mainView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        startUA = mainView.getSettings().getUserAgentString();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        isDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // The system night mode is only the default; a saved TelbeVelDarkMode value overrides it.
        isDarkMode = preferences.getBoolean("TelbeVelDarkMode", isDarkMode);
        // In dark mode the result is "<default UA> NewsPortalApp/1.0 DarkMode"; in light mode the
        // last word is left off.
        mainView.getSettings().setUserAgentString(startUA + " NewsPortalApp/1.0" + (isDarkMode ? " DarkMode" : ""));

        mainView.setWebViewClient(new MyWebViewClient());
        mainView.setWebChromeClient(new MyWebChromeClient());
        mainView.loadUrl("https://www.news-portal.example/");

        mainProgress = findViewById(R.id.webProgress);
        // A maximum of 100 matches the 0–100 values that onProgressChanged passes straight
        // through.
        mainProgress.setMax(100);
        // Hidden during the first load; onPageStarted shows it only once the splash logo is gone.
        mainProgress.setVisibility(View.INVISIBLE);

        ImageView loadingLogo = findViewById(R.id.loadingLogo);
        if (isDarkMode) {
            RelativeLayout backgroundView = findViewById(R.id.backgroundView);
            backgroundView.setBackgroundResource(R.drawable.loading_bg_dark);
            loadingLogo.setImageResource(R.drawable.logo2dark);
        }

        // Reveal the web view after 3 seconds even if the page hasn't finished loading
        timeout = new Timer();
        timeout.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's background thread, so the view changes are
                // posted to the main looper.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.loadingLogo).setVisibility(View.GONE);
                        findViewById(R.id.loadingProgress).setVisibility(View.GONE);
                        mainProgress.setVisibility(View.INVISIBLE);
                        mainView.setVisibility(View.VISIBLE);
                    }
                });
                // Cancelling from inside the task is allowed and makes this run the timer's last.
                cancelTimeout();
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer if it has not fired yet, so its runnable is not posted after the
        // activity is gone.
        cancelTimeout();
        super.onDestroy();
    }

    // Called from the timer's thread and from onDestroy, so the shared field is cleared under the
    // activity's lock.
    private synchronized void cancelTimeout() {
        // Null once the other caller has already cancelled it.
        if (timeout != null) {
            timeout.cancel();
            timeout.purge();
            timeout = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Index 0 is the first page, so a higher index means there is history to step back
        // through; at the first page the back key closes the activity.
        WebBackForwardList backForwardList = mainView.copyBackForwardList();
        int currentIndex = backForwardList.getCurrentIndex();

        if (currentIndex > 0) {
            mainView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class MyWebViewClient extends WebViewClient {
        private boolean isPortalUrl(String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null)
                return false;
            if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
                return false;
            host = host.toLowerCase(Locale.ROOT);
            return host.equals("news-portal.example") || host.endsWith(".news-portal.example");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Portal pages and javascript: URLs get the default handling, which loads them in this
            // web view.
            if (isPortalUrl(url))
                return super.shouldOverrideUrlLoading(view, url);
            if (url.startsWith("javascript:"))
                return super.shouldOverrideUrlLoading(view, url);
            if (url.startsWith("share:")) {
                try {
                    Log.e("Loading share url", url);

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    String shareText = URLDecoder.decode(url.substring(8), "UTF-8");
                    share.putExtra(Intent.EXTRA_SUBJECT, shareText);
                    share.putExtra(Intent.EXTRA_TEXT, shareText + "\n\n" + view.getUrl());

                    startActivity(Intent.createChooser(share, "Podelite"));
                } catch (Exception e) {
                    Log.e("Error loading url", e.toString());
                }
                // Returning true tells the web view not to load the custom URL itself, even when
                // building the intent failed.
                return true;
            }
            if (url.startsWith("radio:")) {
                try {
                    Log.e("Loading radio url", url);

                    String streamUrl = URLDecoder.decode(url.substring(6), "UTF-8");
                    Log.e("Stream url", streamUrl);

                    Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
                    intent.putExtra("url", streamUrl);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("Error loading url", e.toString());
                }
                return true;
            }
            if (url.startsWith("toggle:darkMode")) {
                try {
                    Log.e("Toggle", url);

                    isDarkMode = !isDarkMode;
                    // apply() writes in the background; PlayerActivity reads this same key when it
                    // next opens.
                    preferences.edit().putBoolean("TelbeVelDarkMode", isDarkMode).apply();
                    // The user agent is rebuilt from startUA 50 ms later on the main looper, so
                    // later requests carry the new mode.
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mainView.getSettings().setUserAgentString(startUA + " NewsPortalApp/1.0" + (isDarkMode ? " DarkMode" : ""));
                        }
                    }, 50);
                } catch (Exception e) {
                    Log.e("Error loading url", e.toString());
                }
                return true;
            }

            // Links with any other scheme or host leave the app through ACTION_VIEW. If no app
            // handles them, the exception is logged and the link is still consumed.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                Log.e("Error loading url", e.toString());
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // While the logo is visible the first load is still behind the splash. The thin bar
            // therefore appears only for later navigations, starting at 10 so there is visible
            // activity before real progress arrives.
            if (findViewById(R.id.loadingLogo).getVisibility() == View.GONE) {
                mainProgress.setVisibility(View.VISIBLE);
                mainProgress.setProgress(10);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // This is the same reveal the timer's runnable does; whichever runs second just
            // repeats the visibility changes.
            findViewById(R.id.loadingLogo).setVisibility(View.GONE);
            findViewById(R.id.loadingProgress).setVisibility(View.GONE);
            mainProgress.setVisibility(View.INVISIBLE);
            mainView.setVisibility(View.VISIBLE);

            // Runs the page's own refreshDarkMode function after each load; void() discards its
            // result so the current page is not replaced.
            view.loadUrl("javascript:void(refreshDarkMode());");
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // This default result is the fallback for every request that is not served from
            // assets.
            WebResourceResponse response = super.shouldInterceptRequest(view, url);

            if (url != null && url.contains("local_asset")) {
                Log.e("Loading url", url);
                try {
                    String fileName = url.substring(url.indexOf("local_asset") + 12, url.length());
                    if (fileName.contains("?"))
                        fileName = fileName.substring(0, fileName.indexOf("?"));

                    // Served as JavaScript whatever the extension. If the asset can't be opened,
                    // control falls through to the local_image check and then to the default
                    // result.
                    return new WebResourceResponse("application/javascript", "UTF8", getAssets().open(fileName));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (url != null && url.contains("local_image")) {
                Log.e("Loading url", url);
                try {
                    // Unlike local_asset, the query stays in the name here, and every match is
                    // served as PNG; if the asset can't be opened, the default result is returned.
                    String fileName = url.substring(url.indexOf("local_image") + 12, url.length());
                    return new WebResourceResponse("image/png", "UTF8", getAssets().open(fileName));
                } catch (Exception e) {
                    e.printStackTrace();
                    return response;
                }
            }

            return response;
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress arrives as 0–100, matching the bar's maximum set in onCreate.
            mainProgress.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }
}
