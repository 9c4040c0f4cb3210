package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host side: a WebView that keeps, in order, every script the app hands its page (javascript: URLs and
 * evaluated scripts); Robolectric runs no JavaScript and its WebView keeps only the last of each.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {

    private final List<String> scripts = new ArrayList<>();

    /** The scripts the app has handed the web view's page so far. */
    public static List<String> scripts(WebView webView) {
        PageShadow page = Shadow.extract(webView);
        synchronized (page.scripts) {
            return new ArrayList<>(page.scripts);
        }
    }

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url != null && url.startsWith("javascript:")) {
            synchronized (scripts) {
                scripts.add(url.substring("javascript:".length()));
            }
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) {
            scripts.add(script);
        }
        super.evaluateJavascript(script, callback);
    }
}
