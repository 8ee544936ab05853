/*
 * Names every tracking event the player reports to its listeners: playlist and unit lifecycle,
 * user actions, tracking pings, errors, clock ticks and playback-state changes.
 */
package com.minevel.media;

public class APSMediaTrackingEvents {

    public enum MediaEventType {
        FULLSCREEN,
        EXIT_FULLSCREEN,
        START_PROCESSING_NEW_UNIT,
        LAUNCH,
        FINISH,
        PLAYLIST_FINISHED,
        PAUSE,
        RESUME,
        REWIND,
        FORWARD,
        SKIP,
        IMPRESSION,
        CREATIVE_VIEW,
        START,
        COMPLETE,
        CLOSE,
        CLOSE_LINEAR,
        ERROR,
        MUTE,
        UNMUTE,
        POSITION,
        CLOCK_TICK,
        PLAYBACK_STATE_CHANGED
    }
}
