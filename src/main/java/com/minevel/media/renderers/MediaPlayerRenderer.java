/*
 * Drives one android.media.MediaPlayer per played URL and tracks the SurfaceView's holder, so the
 * player gets its display whether it is created before or after the surface. Preparation is
 * asynchronous. The prepared, completion and error callbacks each check that they come from the
 * current player, so a released earlier player cannot affect the next unit. Readiness goes through
 * the static playerPrepared and playThroughPlayer, which ExoPlayerRenderer reuses. The end of a
 * unit or a playback error goes through APSMediaPlayer.unitFinished.
 */
package com.minevel.media.renderers;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.minevel.licensing.LicenseInvalidException;
import com.minevel.licensing.RootedPhoneException;
import com.minevel.media.APSMediaPlayer;

/**
 * Plays a unit with android.media.MediaPlayer on a SurfaceView.
 */
public class MediaPlayerRenderer implements IVeeplayRenderer, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    public static String rendererIdentifier = "com.minevel.mp.renderers.mediaplayer";

    private SurfaceView _surfaceView;
    private SurfaceHolder _surfaceHolder;
    private volatile MediaPlayer _mediaPlayer;
    /**
     * True from the current player's onPrepared until releasePlayer. Control calls check it first,
     * because MediaPlayer rejects most calls before preparation.
     */
    private volatile boolean _prepared = false;
    private boolean _pausedByActivity = false;

    public static int getPriorityIndex() {
        return 1;
    }

    @Override
    public String type() {
        return rendererIdentifier;
    }

    @Override
    public View getView() {
        return _surfaceView;
    }

    @Override
    public void init(Activity activity) {
        _surfaceView = newSurfaceView(activity);
        // The callback follows surface creation and destruction, so playVideo and the surface can
        // meet in either order.
        _surfaceView.getHolder().addCallback(this);
    }

    /** A centred surface filling the renderer container. */
    static SurfaceView newSurfaceView(Activity activity) {
        // Also used by ExoPlayerRenderer, which adds no holder callback of its own.
        SurfaceView surfaceView = new SurfaceView(activity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(lp);
        return surfaceView;
    }

    @Override
    public void playVideo(String url) {
        APSMediaPlayer.getInstance().showHud();
        // Releasing first clears _prepared and _mediaPlayer, so callbacks from the old player fail
        // the identity checks below.
        releasePlayer();
        _surfaceView.setSecure(APSMediaPlayer.getInstance().isSecureSurfaceView());

        MediaPlayer mediaPlayer = new MediaPlayer();
        _mediaPlayer = mediaPlayer;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        // With no holder yet, surfaceCreated attaches the display later.
        if(_surfaceHolder != null) {
            mediaPlayer.setDisplay(_surfaceHolder);
        }
        try {
            mediaPlayer.setDataSource(url);
            // prepareAsync returns at once, and onPrepared follows when the media can play. A
            // failure in either call takes the error path and ends the unit with a playback error.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Drops a late callback from a player that has already been replaced or released.
        if(mp != _mediaPlayer) {
            return;
        }
        _prepared = true;
        playerPrepared();
    }

    /** Hides the loading image, tells the player, and autoplays through APSMediaPlayer.play(). */
    public static void playerPrepared() {
        APSMediaPlayer player = APSMediaPlayer.getInstance();
        // The loading image is hidden and the unit marked playable before any autoplay; with
        // autoplay off, the unit stays ready and paused.
        player.hideHud();
        player.loadStatePlayable();
        if(player.shouldAutoplay()) {
            playThroughPlayer();
        }
    }

    /** Starts playback through APSMediaPlayer.play(), where the licence and root checks are. */
    public static void playThroughPlayer() {
        try {
            APSMediaPlayer.getInstance().play();
        } catch (LicenseInvalidException | RootedPhoneException e) {
            APSMediaPlayer.getInstance().log("playback refused: " + e.getMessage());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if(mp == _mediaPlayer) {
            APSMediaPlayer.getInstance().unitFinished(APSMediaPlayer.MPMovieFinishReason.MPMovieFinishReasonPlaybackEnded);
        }
    }

    /** The unit ends with a playback error, posted so that it never runs inside processUnit. */
    @Override
    public boolean onError(final MediaPlayer mp, int what, int extra) {
        APSMediaPlayer.getInstance().log("MediaPlayer error " + what + "/" + extra);
        // playVideo's catch calls onError directly, and posting makes the finish happen only after
        // playVideo has returned.
        APSMediaPlayer.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // By the time this runs the renderer may have moved on, so an error from a
                // replaced player is dropped.
                if(mp == _mediaPlayer) {
                    APSMediaPlayer.getInstance().hideHud();
                    APSMediaPlayer.getInstance().unitFinished(APSMediaPlayer.MPMovieFinishReason.MPMovieFinishReasonPlaybackError);
                }
            }
        });
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Example: a 60000 ms duration at 25 percent buffered gives 15000 ms playable. Before
        // preparation duration() is 0, so 0 is reported.
        APSMediaPlayer.getInstance().setPlayableDuration(duration() * percent / 100);
    }

    @Override
    public void pause() {
        MediaPlayer mp = _mediaPlayer;
        // Only a prepared, playing player is paused, since MediaPlayer rejects pause in other
        // states.
        if(_prepared && mp.isPlaying()) {
            mp.pause();
        }
    }

    @Override
    public boolean resumePlay() {
        MediaPlayer mp = _mediaPlayer;
        if(!_prepared || mp.isPlaying()) {
            return false;
        }
        mp.start();
        return true;
    }

    @Override
    public int getCurrentPosition() {
        MediaPlayer mp = _mediaPlayer;
        try {
            // Checks _prepared before using mp; if a release slips in between, the resulting
            // exception reads as 0.
            return _prepared ? mp.getCurrentPosition() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int duration() {
        MediaPlayer mp = _mediaPlayer;
        try {
            // MediaPlayer reports -1 when no duration is available, so the result is clamped to 0.
            return _prepared ? Math.max(mp.getDuration(), 0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void seekTo(int ms) {
        if(_prepared) {
            _mediaPlayer.seekTo(ms);
        }
    }

    @Override
    public void unitFinished(APSMediaPlayer.MPMovieFinishReason reason) {
        releasePlayer();
    }

    @Override
    public void release() {
        releasePlayer();
    }

    private void releasePlayer() {
        MediaPlayer mp = _mediaPlayer;
        // The fields are cleared before release, so identity checks in callbacks and _prepared
        // checks in controls already see no player.
        _prepared = false;
        _mediaPlayer = null;
        if(mp != null) {
            mp.release();
        }
    }

    @Override
    public boolean handlesInitialPlaybackTime() {
        return false;
    }

    @Override
    public void playingSurfaceSizeChanged() {
        _surfaceView.requestLayout();
    }

    @Override
    public void onActivityPaused() {
        MediaPlayer mp = _mediaPlayer;
        // Remembers whether playback was running, so that resuming restarts only a player this
        // pause stopped.
        _pausedByActivity = _prepared && mp.isPlaying();
        pause();
    }

    @Override
    public void onActivityResumed() {
        if(_pausedByActivity) {
            _pausedByActivity = false;
            // Restarts through APSMediaPlayer.play, so the licence and root checks run again.
            playThroughPlayer();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _surfaceHolder = holder;
        if(_mediaPlayer != null) {
            // A player created before the surface existed gets its display now.
            _mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        _surfaceHolder = null;
        if(_mediaPlayer != null) {
            // Detaches the display so the player stops drawing to a destroyed surface; the next
            // surfaceCreated attaches it again.
            _mediaPlayer.setDisplay(null);
        }
    }
}
