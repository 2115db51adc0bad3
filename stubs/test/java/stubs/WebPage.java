/*
 * Stand-in for the web page, which is not part of this tree: a Robolectric shadow of WebView that
 * keeps every javascript: URL the app loads into it, as the page would run them.
 */
package stubs;

import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebPage extends ShadowWebView {
    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            scripts.add(url.substring("javascript:".length()));
        }
        super.loadUrl(url);
    }
}
