package com.google.android.youtube.player;

/**
 * STAND-IN for the YouTube Android Player API, which no package registry serves here: only the
 * members that APSMediaPlayerYoutubeOverlayController calls.
 */
public enum YouTubeInitializationResult {
    /**
     * The API's enum has many more values.
     */
    DEVELOPER_KEY_INVALID
}
