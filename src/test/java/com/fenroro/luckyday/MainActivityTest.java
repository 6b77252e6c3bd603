package com.fenroro.luckyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startServesTheBundledPageFromItsOwnOriginWithItsPolicy() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(MainActivity.ORIGIN + "/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(activity.trusted());
        WebResourceResponse page = activity.serve(android.net.Uri.parse(MainActivity.ORIGIN + "/index.html"));
        assertEquals(200, page.getStatusCode());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy")
                .contains("script-src 'self' " + UpdateBuildConfig.INLINE_SCRIPT_HASHES));
    }
}
