/*
 * Reuses the button overlay with "Skip" as its fallback label, but a tap skips the current unit
 * instead of opening a URL.
 */
package com.minevel.overlaycontrollers;

import android.view.View;

import com.minevel.media.APSMediaPlayer;

/**
 * A button ("Skip" unless the "text" parameter says otherwise) that skips the unit.
 */
public class APSMediaPlayerSkipOverlayController extends APSMediaPlayerButtonOverlayController {

    @Override
    protected String defaultText() {
        return "Skip";
    }

    @Override
    public void onClick(View view) {
        APSMediaPlayer.getInstance().skip();
    }
}
