package com.google.android.exoplayer2.upstream;

/**
 * STAND-IN for the ExoPlayer library, which no package registry serves here: only the members that
 * ExoPlayerRenderer calls, with the real work handed on to android.media.MediaPlayer.
 */
public interface DataSource {

    /**
     * Empty, while ExoPlayer's Factory declares createDataSource.
     */
    interface Factory {
    }
}
