package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * STAND-IN for the ExoPlayer library, which no package registry serves here: only the members that
 * ExoPlayerRenderer calls, with the real work handed on to android.media.MediaPlayer.
 */
public final class DefaultDataSource {

    public static final class Factory implements DataSource.Factory {

        /**
         * Ignores its context and creates no data source.
         */
        public Factory(Context context) {
        }
    }
}
