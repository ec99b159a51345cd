/*
 * Robolectric shadow for WebView: loadUrl adds each javascript: URL to a list before passing every
 * URL to ShadowWebView, and takeLoaded returns the URLs gathered so far and empties the list.
 */
package com.pelnora.bossapp.run;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every {@code javascript:} URL sent to the page, not only the last one. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    private final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            // Both methods lock the list, so an add cannot fall between takeLoaded's copy and its
            // clear and be lost.
            synchronized (loaded) {
                loaded.add(url);
            }
        }
        super.loadUrl(url);
    }

    public List<String> takeLoaded() {
        synchronized (loaded) {
            List<String> taken = new ArrayList<>(loaded);
            loaded.clear();
            return taken;
        }
    }
}
