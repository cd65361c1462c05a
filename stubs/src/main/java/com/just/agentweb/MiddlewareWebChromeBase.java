// Replacement for the AgentWeb library's MiddlewareWebChromeBase, X5 flavour (com.just.agentweb,
// not served). AgentWeb installs it as the WebView's chrome client, so onReceivedTitle and the
// other chrome callbacks reach the subclass's overrides.
package com.just.agentweb;

import com.tencent.smtt.sdk.WebChromeClient;

public class MiddlewareWebChromeBase extends WebChromeClient {
}
