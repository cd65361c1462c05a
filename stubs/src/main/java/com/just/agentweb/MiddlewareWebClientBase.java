// Replacement for the AgentWeb library's MiddlewareWebClientBase, X5 flavour (com.just.agentweb,
// not served). AgentWeb installs it as the WebView's client, so the WebView's callbacks
// (shouldOverrideUrlLoading, shouldInterceptRequest, onLoadResource, onPageFinished,
// onReceivedError ...) reach the subclass's overrides; super gives the X5 client's default.
package com.just.agentweb;

import com.tencent.smtt.sdk.WebViewClient;

public class MiddlewareWebClientBase extends WebViewClient {
}
