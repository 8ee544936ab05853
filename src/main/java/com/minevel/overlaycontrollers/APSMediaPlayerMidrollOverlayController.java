/*
 * Splices an ad into the playlist instead of showing a view. When triggered, it builds a
 * non-replayable unit from the "url" parameter. It replaces the current unit with that ad followed
 * by the same current unit, then steps the player so the ad plays next.
 */
package com.minevel.overlaycontrollers;

import android.app.Activity;

import com.minevel.media.APSMediaPlayer;
import com.minevel.media.events.APSMediaUnit;

import java.util.ArrayList;

/**
 * Plays the ad at its "url" parameter inside the current unit when triggered: the ad, which
 * cannot be replayed, takes the unit's place, followed by a copy of the unit that resumes here.
 */
public class APSMediaPlayerMidrollOverlayController extends APSMediaPlayerOverlayController {

    /** Posted, so that the overlay is among the displayed ones, which currentUnit() leaves out. */
    @Override
    public void buildView(Activity activity) {
        APSMediaPlayer.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                APSMediaPlayer player = APSMediaPlayer.getInstance();
                APSMediaUnit ad = new APSMediaUnit();
                // A missing "url" leaves the ad's URL null.
                ad.url = parameter("url", null);
                ad.canReplay = false;

                ArrayList<APSMediaUnit> units = new ArrayList<>();
                units.add(ad);
                units.add(player.currentUnit());
                player.replaceCurrentUnitWithUnits(units);
                player.step();
            }
        });
    }
}
