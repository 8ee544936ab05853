package com.google.android.youtube.player;

/**
 * STAND-IN for the YouTube Android Player API, which no package registry serves here: only the
 * members that APSMediaPlayerYoutubeOverlayController calls.
 */
public interface YouTubePlayer {

    interface Provider {
    }

    interface OnInitializedListener {

        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    enum ErrorReason {
        UNKNOWN
    }

    /**
     * Lacks the API's onLoading, onAdStarted and onVideoStarted callbacks.
     */
    interface PlayerStateChangeListener {

        void onLoaded(String videoId);

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void cueVideo(String videoId);

    void play();

    void pause();

    boolean isPlaying();

    int getCurrentTimeMillis();

    int getDurationMillis();

    void seekToMillis(int milliseconds);

    void release();
}
