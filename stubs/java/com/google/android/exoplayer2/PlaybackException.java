package com.google.android.exoplayer2;

/**
 * STAND-IN for the ExoPlayer library, which no package registry serves here: only the members that
 * ExoPlayerRenderer calls, with the real work handed on to android.media.MediaPlayer.
 */
public class PlaybackException extends Exception {

    public PlaybackException(String message, Throwable cause, int errorCode) {
        // errorCode is ignored; ExoPlayer keeps it in a public field.
        super(message, cause);
    }
}
