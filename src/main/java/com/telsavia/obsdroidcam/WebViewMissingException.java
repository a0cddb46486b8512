package com.telsavia.obsdroidcam;

import com.vungle.ads.internal.protos.Sdk$SDKError;

public final class WebViewMissingException extends AdSdkError {
    public WebViewMissingException() {
        // Reports a missing WebView under the WEBVIEW_ERROR code, with no cause attached.
        super(Sdk$SDKError.u3ac1cu113bWu1bcaiu3c4dbu35baVu16a6uccu2d0eNu1240ju30b8ufeu3ae4uecu38f0Ou397eI.WEBVIEW_ERROR, "No WebView when playing ads.", null);
    }
}
