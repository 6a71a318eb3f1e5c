// Stand-in for Capacitor's Bridge: makes the web view and loads the app's web assets. Only what MainActivity uses.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    public Bridge(Activity activity) {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new BridgeWebChromeClient(this));
        webView.loadUrl("file:///android_asset/public/index.html");
    }

    public WebView getWebView() {
        return webView;
    }
}
