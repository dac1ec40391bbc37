/*
 * WebView client for a popup: each requested URL is passed as a string to popupClient's activity
 * web view, and returning true stops the popup view from loading it.
 */
package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class UrlOverrideClient extends WebViewClient {
   public final WebPopupClient popupClient;

   public UrlOverrideClient(WebPopupClient popupClient) {
      super();
      this.popupClient = popupClient;
   }

   // every navigation is loaded in the owning web view instead
   @Override
   public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      this.popupClient.activity.webView.loadUrl(request.getUrl().toString());
      return true;
   }
}
