/*
 * ExoPlayer is a concrete class with a private constructor here, while the library's ExoPlayer is
 * an interface whose Builder gives an implementation.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the ExoPlayer library, which no package registry serves here: only the members that
 * ExoPlayerRenderer calls, with the real work handed on to android.media.MediaPlayer.
 * Progressive and HLS sources alike are prepared and played by one MediaPlayer; callbacks arrive
 * on the looper of the thread that built the player, and none after release().
 */
public class ExoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, SurfaceHolder.Callback {

    public static final class Builder {

        /**
         * The context is ignored.
         */
        public Builder(Context context) {
        }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    private final MediaPlayer _mediaPlayer = new MediaPlayer();
    private final Handler _handler = new Handler();
    private final CopyOnWriteArrayList<Player.Listener> _listeners = new CopyOnWriteArrayList<>();
    private MediaSource _mediaSource;
    private volatile int _state = Player.STATE_IDLE;
    private volatile boolean _released = false;
    private boolean _playWhenReady = false;
    private int _bufferedPercent = 0;

    private ExoPlayer() {
        _mediaPlayer.setOnPreparedListener(this);
        _mediaPlayer.setOnCompletionListener(this);
        _mediaPlayer.setOnErrorListener(this);
        _mediaPlayer.setOnBufferingUpdateListener(this);
    }

    public void addListener(Player.Listener listener) {
        _listeners.add(listener);
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        surfaceView.getHolder().addCallback(this);
    }

    public void setMediaSource(MediaSource mediaSource) {
        _mediaSource = mediaSource;
    }

    public void prepare() {
        try {
            _mediaPlayer.setDataSource(_mediaSource.getMediaItem().localConfiguration.uri.toString());
            _mediaPlayer.prepareAsync();
            setState(Player.STATE_BUFFERING);
        } catch (final Exception e) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    reportError(new PlaybackException(e.getMessage(), e, 0));
                }
            });
        }
    }

    public void play() {
        _playWhenReady = true;
        if(_state == Player.STATE_READY) {
            _mediaPlayer.start();
        }
    }

    public void pause() {
        _playWhenReady = false;
        if(_state == Player.STATE_READY && _mediaPlayer.isPlaying()) {
            _mediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return _state == Player.STATE_READY && _mediaPlayer.isPlaying();
    }

    public long getCurrentPosition() {
        return _state >= Player.STATE_READY ? _mediaPlayer.getCurrentPosition() : 0;
    }

    /** C.TIME_UNSET until prepared. */
    public long getDuration() {
        return _state >= Player.STATE_READY ? _mediaPlayer.getDuration() : Long.MIN_VALUE + 1;
    }

    public long getBufferedPosition() {
        // Estimated from MediaPlayer's buffered percent, unlike ExoPlayer's loaded position: 45%
        // of a 20000 ms duration gives 9000.
        return _state >= Player.STATE_READY ? (long)_mediaPlayer.getDuration() * _bufferedPercent / 100 : 0;
    }

    public void seekTo(long positionMs) {
        _mediaPlayer.seekTo((int)positionMs);
    }

    public void release() {
        _released = true;
        _state = Player.STATE_IDLE;
        _mediaPlayer.release();
    }

    private void setState(int state) {
        _state = state;
        for(Player.Listener listener : _listeners) {
            if(!_released) {
                listener.onPlaybackStateChanged(state);
            }
        }
    }

    /** Listeners still read the position and duration reached; the player is idle after them. */
    private void reportError(PlaybackException error) {
        for(Player.Listener listener : _listeners) {
            if(!_released) {
                listener.onPlayerError(error);
            }
        }
        // Unlike ExoPlayer, no onPlaybackStateChanged(STATE_IDLE) is sent for the error; only the
        // field changes.
        _state = Player.STATE_IDLE;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(Player.STATE_READY);
        if(_playWhenReady) {
            _mediaPlayer.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(Player.STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        reportError(new PlaybackException("MediaPlayer error " + what + "/" + extra, null, what));
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if(percent != _bufferedPercent) {
            _bufferedPercent = percent;
            for(Player.Listener listener : _listeners) {
                // Sent on every percent change, so true can repeat, as for 40 then 60, while
                // ExoPlayer reports only changes of the loading flag.
                listener.onIsLoadingChanged(percent < 100);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(!_released) {
            _mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(!_released) {
            _mediaPlayer.setDisplay(null);
        }
    }
}
