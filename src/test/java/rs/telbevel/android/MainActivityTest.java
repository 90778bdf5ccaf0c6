package rs.telbevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsSplashAndLoadsPortal() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.mainWebView);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingLogo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingProgress).getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals("https://www.news-portal.example/", shadowOf(webView).getLastLoadedUrl());
    }
}
