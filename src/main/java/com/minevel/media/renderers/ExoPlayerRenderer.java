/*
 * Wraps one ExoPlayer per played URL, drawing on a SurfaceView made the same way as
 * MediaPlayerRenderer's. playVideo releases any previous player, then builds a new one with this
 * renderer as listener and prepares an HLS or progressive source. Readiness is reported once
 * through MediaPlayerRenderer.playerPrepared, and the end of playback through
 * APSMediaPlayer.unitFinished. A player error lowers the shared static priority to 0 and asks
 * APSMediaPlayer to switch renderers. Controls act only while ready, and position and duration
 * read a local copy of the player field.
 */
package com.minevel.media.renderers;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.minevel.media.APSMediaPlayer;

/**
 * Plays a unit through ExoPlayer, HLS for streaming URLs. It ranks above MediaPlayerRenderer
 * until a player error, which lowers it and switches the unit over to the renderer next in rank.
 */
public class ExoPlayerRenderer implements IVeeplayRenderer, Player.Listener {

    public static String rendererIdentifier = "com.minevel.mp.renderers.exoplayer";

    /**
     * Static and never raised again in this class, so after one error every instance stays at 0
     * for the rest of the process.
     */
    private static int priorityIndex = 2;

    private Activity _activity;
    private SurfaceView _surfaceView;
    private volatile ExoPlayer _player;
    /**
     * Set on the first STATE_READY and cleared whenever the player is released; every control call
     * checks it.
     */
    private boolean _ready = false;
    private boolean _pausedByActivity = false;

    public static int getPriorityIndex() {
        return priorityIndex;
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
        _activity = activity;
        _surfaceView = MediaPlayerRenderer.newSurfaceView(activity);
    }

    @Override
    public void playVideo(String url) {
        APSMediaPlayer.getInstance().showHud();
        // Releasing first also clears _ready, so controls wait for the new player's readiness.
        releasePlayer();
        // A secure surface keeps the video out of screenshots and non-secure displays when the
        // player asks for it.
        _surfaceView.setSecure(APSMediaPlayer.getInstance().isSecureSurfaceView());

        ExoPlayer player = new ExoPlayer.Builder(_activity).build();
        _player = player;
        player.addListener(this);
        player.setVideoSurfaceView(_surfaceView);

        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(_activity);
        MediaItem mediaItem = MediaItem.fromUri(url);
        // URLs that APSMediaPlayer judges to be streaming go through HLS; everything else is read
        // progressively.
        if(APSMediaPlayer.getInstance().isStreamingUrl(url)) {
            player.setMediaSource(new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem));
        } else {
            player.setMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem));
        }
        player.prepare();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // The !_ready check stops later READY states, after buffering or a seek, from reporting
        // the unit as prepared again and restarting autoplay.
        if(playbackState == Player.STATE_READY && !_ready) {
            _ready = true;
            MediaPlayerRenderer.playerPrepared();
        } else if(playbackState == Player.STATE_ENDED) {
            // Reported each time the player reaches STATE_ENDED.
            APSMediaPlayer.getInstance().unitFinished(APSMediaPlayer.MPMovieFinishReason.MPMovieFinishReasonPlaybackEnded);
        }
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        // Reports the buffered position in milliseconds whenever loading starts or stops.
        APSMediaPlayer.getInstance().setPlayableDuration((int)_player.getBufferedPosition());
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        APSMediaPlayer.getInstance().log("ExoPlayer error: " + error.getMessage());
        priorityIndex = 0;
        APSMediaPlayer.getInstance().switchRenderer();
    }

    @Override
    public void pause() {
        if(_ready) {
            _player.pause();
        }
    }

    @Override
    public boolean resumePlay() {
        // Returns false when not ready or already playing, so the caller can tell whether this
        // call started playback.
        if(!_ready || _player.isPlaying()) {
            return false;
        }
        _player.play();
        return true;
    }

    @Override
    public int getCurrentPosition() {
        // The local copy keeps a release on another thread between the null check and the call
        // from causing a null dereference; any other failure also reads as 0.
        ExoPlayer player = _player;
        try {
            return player == null ? 0 : (int)player.getCurrentPosition();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int duration() {
        ExoPlayer player = _player;
        try {
            // ExoPlayer reports a negative duration while it is unknown, so the result is clamped
            // to 0.
            return player == null ? 0 : (int)Math.max(player.getDuration(), 0);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void seekTo(int ms) {
        if(_ready) {
            _player.seekTo(ms);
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
        ExoPlayer player = _player;
        // _ready and _player are cleared before release, so calls arriving meanwhile see no
        // player.
        _ready = false;
        _player = null;
        if(player != null) {
            player.release();
        }
    }

    @Override
    public boolean handlesInitialPlaybackTime() {
        // False: this renderer never seeks to a unit's initial playback time by itself.
        return false;
    }

    @Override
    public void playingSurfaceSizeChanged() {
        _surfaceView.requestLayout();
    }

    @Override
    public void onActivityPaused() {
        // Remembers whether playback was running, so that resuming restarts only a player this
        // pause stopped.
        _pausedByActivity = _ready && _player.isPlaying();
        pause();
    }

    @Override
    public void onActivityResumed() {
        if(_pausedByActivity) {
            _pausedByActivity = false;
            // Restarts through APSMediaPlayer.play, so the licence and root checks run again.
            MediaPlayerRenderer.playThroughPlayer();
        }
    }
}
