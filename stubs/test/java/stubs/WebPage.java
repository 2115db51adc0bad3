/*
 * Stand-in for the web page, which is not part of this tree: a Robolectric shadow of WebView that
 * keeps every javascript: URL the app loads into it, as the page would run them, and takes the
 * size its layout gives it, as a WebView showing the page does; like a WebView, it refuses to be
 * laid out off the main thread.
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class WebPage extends ShadowWebView {
    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    @RealObject
    private WebView webView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
        }
        return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            scripts.add(url.substring("javascript:".length()));
        }
        super.loadUrl(url);
    }
}
