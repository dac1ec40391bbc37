// Stand-in for io.flutter.plugins.urllauncher.WebViewActivity of the Flutter plugin url_launcher
// (not served on Maven Central): the activity that shows a URL (extra "url") in its own WebView
// and finishes on the "close action" broadcast.
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebView;

import unnamed.AppEventReceiver;
import unnamed.UrlLoadingWebViewClient;
import unnamed.WebPopupClient;

public class WebViewActivity extends Activity {
    public static final String ACTION_CLOSE = "close action";

    public WebView webView;

    private final AppEventReceiver closeReceiver = new AppEventReceiver(this, 4);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.webView = new WebView(this);
        setContentView(this.webView);
        this.webView.setWebViewClient(new UrlLoadingWebViewClient());
        // A new window a page opens is loaded into this same view.
        this.webView.getSettings().setSupportMultipleWindows(true);
        this.webView.setWebChromeClient(new WebPopupClient(this));
        registerReceiver(this.closeReceiver, new IntentFilter(ACTION_CLOSE), RECEIVER_EXPORTED);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            this.webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(this.closeReceiver);
        super.onDestroy();
    }
}
