package com.google.android.exoplayer2;

/**
 * STAND-IN for the ExoPlayer library, which no package registry serves here: only the members that
 * ExoPlayerRenderer calls, with the real work handed on to android.media.MediaPlayer.
 */
public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /**
     * Abstract here, unlike ExoPlayer's default methods, so listeners implement all three.
     */
    interface Listener {

        void onPlaybackStateChanged(int playbackState);

        void onIsLoadingChanged(boolean isLoading);

        void onPlayerError(PlaybackException error);
    }
}
