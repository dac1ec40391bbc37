package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class UrlLoadingWebViewClient extends WebViewClient {
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
        // Every link is loaded into this same WebView rather than passed to another app. True
        // tells the WebView that this load is the link's only one.
        String uri = webResourceRequest.getUrl().toString();
        view.loadUrl(uri);
        return true;
    }
}
