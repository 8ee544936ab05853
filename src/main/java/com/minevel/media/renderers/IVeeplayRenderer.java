/*
 * Contract between APSMediaPlayer and a playback engine. init creates the engine's view, playVideo
 * starts one URL and reports readiness and the end back to the player, and the player drives
 * pause, resume, seek, release, surface resizing and activity lifecycle through the remaining
 * methods.
 */
package com.minevel.media.renderers;

import android.app.Activity;
import android.view.View;

import com.minevel.media.APSMediaPlayer;

/**
 * Plays a unit's URL for APSMediaPlayer. Positions and durations are in milliseconds. Each
 * renderer class has a public static rendererIdentifier and may have a public static
 * getPriorityIndex().
 */
public interface IVeeplayRenderer {

    String type();

    View getView();

    void init(Activity activity);

    void release();

    void playVideo(String url);

    void pause();

    /** True when playback (re)started. */
    boolean resumePlay();

    /** 0 when nothing plays; never throws. */
    int getCurrentPosition();

    /** 0 until known; never throws. */
    int duration();

    void seekTo(int ms);

    void unitFinished(APSMediaPlayer.MPMovieFinishReason reason);

    /**
     * True when the renderer applies a unit's initial playback time itself.
     */
    boolean handlesInitialPlaybackTime();

    void playingSurfaceSizeChanged();

    void onActivityPaused();

    void onActivityResumed();
}
