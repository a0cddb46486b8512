/*
 * Ad SDK error reporting that no WebView was available to play ads.
 */
package com.telsavia.obsdroidcam;

import com.vungle.ads.internal.protos.Sdk$SDKError;

public final class WebViewMissingException extends AdSdkError {
    public WebViewMissingException() {
        // Always uses the WEBVIEW_ERROR reason.
        super(Sdk$SDKError.Reason.WEBVIEW_ERROR, "No WebView when playing ads.", null);
    }
}
