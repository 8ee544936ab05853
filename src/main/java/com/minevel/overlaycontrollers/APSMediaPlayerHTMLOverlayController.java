/*
 * Shows a transparent, JavaScript-enabled WebView loading the "url" parameter, or about:blank if
 * it is missing. Every navigation the page starts is cancelled and routed through openURL, so the
 * player decides what a link does.
 */
package com.minevel.overlaycontrollers;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView showing the "url" parameter. Every link goes to the player's openURL, so
 * apsplayer://play, pause, skip and fullscreen links command the player.
 */
public class APSMediaPlayerHTMLOverlayController extends APSMediaPlayerOverlayController {

    @Override
    protected View createView(Activity activity) {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openURL(url);
                // Returning true stops the WebView from loading the link itself.
                return true;
            }
        });
        webView.loadUrl(parameter("url", "about:blank"));
        return webView;
    }
}
