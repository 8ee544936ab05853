package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * STAND-IN for the ExoPlayer library, which no package registry serves here: only the members that
 * ExoPlayerRenderer calls, with the real work handed on to android.media.MediaPlayer.
 */
public final class HlsMediaSource extends BaseMediaSource {

    public static final class Factory {

        /**
         * Parses no playlist and ignores the DataSource.Factory; MediaPlayer gets the URI.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem);
        }
    }

    private HlsMediaSource(MediaItem mediaItem) {
        super(mediaItem);
    }
}
