// Replacement for the AgentWeb library's AbsAgentWebSettings, X5 flavour (com.just.agentweb, not
// served): the settings AgentWeb applies to its WebView before the first load.
package com.just.agentweb;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

public abstract class AbsAgentWebSettings {

    /** Turns on what ordinary pages need: JavaScript, DOM storage and fitting the page to the view. */
    public void applyTo(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setDefaultTextEncodingName("utf-8");
    }
}
