/*
 * An Activity showing the intent's "url" extra in a JavaScript-enabled WebView. Closing it for
 * good triggers the player's post-tap action.
 */
package com.minevel.utilities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minevel.media.APSMediaPlayer;

/**
 * Shows the "url" extra; when it closes, the player runs its post-tap action.
 */
public class WebBrowser extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish, not a destroy for a configuration change, runs the post-tap action.
        if(isFinishing()) {
            APSMediaPlayer.getInstance().performPostTapAction();
        }
    }
}
