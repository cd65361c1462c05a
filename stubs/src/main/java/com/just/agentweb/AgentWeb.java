// Replacement for the AgentWeb library's AgentWeb, X5 flavour (com.just.agentweb, not served):
// the builder chain puts the WebView into the given parent, applies the settings, installs the
// middleware client and chrome client, and go(url) loads the page. No progress indicator is drawn.
package com.just.agentweb;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class AgentWeb {

    private final WebView webView;

    private AgentWeb(WebView webView) {
        this.webView = webView;
    }

    public static AgentBuilder with(Activity activity) {
        return new AgentBuilder(activity);
    }

    public static AgentBuilder with(Fragment fragment) {
        return new AgentBuilder(fragment.requireActivity());
    }

    /** Goes back in the page history; false when there is nowhere to go back to. */
    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Ends the page with its screen: the WebView leaves its parent and is destroyed. */
    public WebLifeCycle getWebLifeCycle() {
        return () -> {
            if (webView.getParent() instanceof ViewGroup) ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
        };
    }

    public interface WebLifeCycle {
        void onDestroy();
    }

    public static class AgentBuilder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private WebView webView;
        private AbsAgentWebSettings settings;
        private WebViewClient webClient;
        private WebChromeClient webChrome;

        AgentBuilder(Activity activity) {
            this.activity = activity;
        }

        public AgentBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        public AgentBuilder closeIndicator() {
            return this;
        }

        public AgentBuilder setWebView(WebView webView) {
            this.webView = webView;
            return this;
        }

        public AgentBuilder setAgentWebWebSettings(AbsAgentWebSettings settings) {
            this.settings = settings;
            return this;
        }

        public AgentBuilder useMiddlewareWebClient(MiddlewareWebClientBase webClient) {
            this.webClient = webClient;
            return this;
        }

        public AgentBuilder useMiddlewareWebChrome(MiddlewareWebChromeBase webChrome) {
            this.webChrome = webChrome;
            return this;
        }

        public PreAgentWeb createAgentWeb() {
            WebView view = webView != null ? webView : new AgentWebView(activity);
            (settings != null ? settings : AgentWebSettingsImpl.getInstance()).applyTo(view);
            // Without a client the WebView would hand links to another app; the plain client
            // keeps them in the view.
            view.setWebViewClient(webClient != null ? webClient : new WebViewClient());
            view.setWebChromeClient(webChrome != null ? webChrome : new WebChromeClient());
            parent.addView(view, layoutParams);
            return new PreAgentWeb(new AgentWeb(view));
        }
    }

    public static class PreAgentWeb {
        private final AgentWeb agentWeb;

        PreAgentWeb(AgentWeb agentWeb) {
            this.agentWeb = agentWeb;
        }

        public PreAgentWeb ready() {
            return this;
        }

        /** Loads the URL; a null URL loads nothing. */
        public AgentWeb go(String url) {
            if (url != null) {
                agentWeb.webView.loadUrl(url);
            }
            return agentWeb;
        }
    }
}
