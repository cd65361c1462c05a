// Replacement for the AgentWeb library's AgentWebView, X5 flavour (com.just.agentweb, not
// served): the served TBS X5 WebView, which AgentWeb puts into its parent.
package com.just.agentweb;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

public class AgentWebView extends WebView {

    public AgentWebView(Context context) {
        super(context);
    }

    public AgentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
