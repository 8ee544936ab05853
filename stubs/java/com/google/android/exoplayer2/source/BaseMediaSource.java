package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;

/**
 * STAND-IN for the ExoPlayer library, which no package registry serves here: only the members that
 * ExoPlayerRenderer calls, with the real work handed on to android.media.MediaPlayer.
 */
public abstract class BaseMediaSource implements MediaSource {

    private final MediaItem _mediaItem;

    protected BaseMediaSource(MediaItem mediaItem) {
        _mediaItem = mediaItem;
    }

    @Override
    public MediaItem getMediaItem() {
        return _mediaItem;
    }
}
