/*
 * Shows the "text" parameter, empty if absent, in a TextView; there is no load step and no tap
 * handling.
 */
package com.minevel.overlaycontrollers;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the "text" parameter, white on a translucent black so it stays readable over video.
 */
public class APSMediaPlayerTextOverlayController extends APSMediaPlayerOverlayController {

    @Override
    protected View createView(Activity activity) {
        TextView textView = new TextView(activity);
        textView.setText(parameter("text", ""));
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(0x99000000);
        // Centres the text both ways within whatever size the container gives the view.
        textView.setGravity(Gravity.CENTER);
        return textView;
    }
}
