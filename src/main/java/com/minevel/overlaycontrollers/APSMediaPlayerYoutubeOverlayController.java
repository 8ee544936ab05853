/*
 * Hosts a YouTubePlayerView initialised asynchronously with the player's API key. On success the
 * video is cued and the controller listens for state changes. onLoaded marks it loaded and reports
 * it prepared; after that, play, pause, seek and state calls reach the YouTube player. The video's
 * end, any error and failed initialisation all finish the unit through APSMediaPlayer.
 */
package com.minevel.overlaycontrollers;

import android.app.Activity;
import android.view.View;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.minevel.media.APSMediaPlayer;
import com.minevel.media.renderers.MediaPlayerRenderer;

/**
 * Plays the "videoId" parameter through the YouTube player, initialised with the player's YouTube
 * API key; a unit without a URL is driven through this controller's player methods.
 */
public class APSMediaPlayerYoutubeOverlayController extends APSMediaPlayerOverlayController
        implements YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener {

    private YouTubePlayer _player;
    private boolean _loaded = false;

    @Override
    protected View createView(Activity activity) {
        YouTubePlayerView view = new YouTubePlayerView(activity);
        view.initialize(APSMediaPlayer.getInstance().getYoutubeApiKey(), this);
        return view;
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        _player = player;
        player.setPlayerStateChangeListener(this);
        // cueVideo loads without starting, so playback waits for play().
        player.cueVideo(parameter("videoId", ""));
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // Failed initialisation is treated as a playback error, so the unit finishes instead of
        // waiting for onLoaded.
        onError(YouTubePlayer.ErrorReason.UNKNOWN);
    }

    @Override
    public void onLoaded(String videoId) {
        _loaded = true;
        MediaPlayerRenderer.playerPrepared();
    }

    @Override
    public void onVideoEnded() {
        APSMediaPlayer.getInstance().unitFinished(APSMediaPlayer.MPMovieFinishReason.MPMovieFinishReasonPlaybackEnded);
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason reason) {
        APSMediaPlayer.getInstance().unitFinished(APSMediaPlayer.MPMovieFinishReason.MPMovieFinishReasonPlaybackError);
    }

    public void play() {
        if(_loaded) {
            // _loaded guards the call because _player is null until initialisation succeeds and
            // again after stop.
            _player.play();
        }
    }

    public void pause() {
        if(_loaded) {
            _player.pause();
        }
    }

    public void stop() {
        if(_player != null) {
            // After release, _player is cleared so stop can run again, and every other method then
            // sees _loaded false.
            _player.release();
        }
        _player = null;
        _loaded = false;
    }

    public int duration() {
        // Before loading, duration and position read 0.
        return _loaded ? _player.getDurationMillis() : 0;
    }

    public int currentPlaybackTime() {
        return _loaded ? _player.getCurrentTimeMillis() : 0;
    }

    public APSMediaPlayer.MPMoviePlaybackState playbackState() {
        if(!_loaded) {
            return APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackStopped;
        }
        return _player.isPlaying() ? APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPlaying : APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPaused;
    }

    /** The whole video is playable once loaded. */
    public int playableDuration() {
        return _loaded ? 1 : 0;
    }

    public void setCurrentPlaybackTime(int milliseconds) {
        if(_loaded) {
            _player.seekToMillis(milliseconds);
        }
    }
}
