package unnamed;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import io.flutter.plugins.urllauncher.WebViewActivity;

/**
 * Copy of url_launcher's WebViewActivity.FlutterWebChromeClient: a page's request for a new
 * window gets a throwaway WebView whose navigations load in the activity's own web view.
 */
public final class WebPopupClient extends WebChromeClient {
    public final WebViewActivity activity;

    public WebPopupClient(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView popup = new WebView(view.getContext());
        popup.setWebViewClient(new UrlOverrideClient(this));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        resultMsg.sendToTarget();
        return true;
    }
}
