// Stand-in for Capacitor's BridgeWebChromeClient: the bridge's chrome client, keeping WebChromeClient's defaults.
package com.getcapacitor;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {
    public BridgeWebChromeClient(Bridge bridge) {
    }
}
