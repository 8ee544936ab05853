package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * STAND-IN for the ExoPlayer library, which no package registry serves here: only the members that
 * ExoPlayerRenderer calls, with the real work handed on to android.media.MediaPlayer.
 */
public final class ProgressiveMediaSource extends BaseMediaSource {

    public static final class Factory {

        /**
         * The factory ignores its DataSource.Factory, which ExoPlayer's loads media through.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            return new ProgressiveMediaSource(mediaItem);
        }
    }

    private ProgressiveMediaSource(MediaItem mediaItem) {
        super(mediaItem);
    }
}
