/*
 * Builds one button labelled by the "text" parameter, or by defaultText() when that is missing. A
 * tap passes the "url" parameter, empty if absent, to openURL, which also records the overlay's
 * dismissAction.
 */
package com.minevel.overlaycontrollers;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

/**
 * A button showing the "text" parameter (a word when there is none) that opens the "url"
 * parameter on a tap.
 */
public class APSMediaPlayerButtonOverlayController extends APSMediaPlayerOverlayController implements View.OnClickListener {

    @Override
    protected View createView(Activity activity) {
        Button button = new Button(activity);
        button.setText(parameter("text", defaultText()));
        button.setOnClickListener(this);
        return button;
    }

    /**
     * Subclasses override this to change only the fallback label; a "text" parameter still wins.
     */
    protected String defaultText() {
        return "Open";
    }

    @Override
    public void onClick(View view) {
        openURL(parameter("url", ""));
    }
}
