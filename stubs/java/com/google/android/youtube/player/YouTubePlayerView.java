package com.google.android.youtube.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.FrameLayout;

/**
 * STAND-IN for the YouTube Android Player API, which no package registry serves here: only the
 * members that APSMediaPlayerYoutubeOverlayController calls.
 * initialize refuses an empty developer key; otherwise its player hands the video's clock and its
 * end on to android.media.MediaPlayer, playing https://www.youtube.com/watch?v=videoId. Nothing is
 * drawn: the view stays empty.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final Handler _handler = new Handler();

    /**
     * Any Context works here, while the API's view needs a YouTubeBaseActivity.
     */
    public YouTubePlayerView(Context context) {
        super(context);
    }

    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Any non-empty key succeeds unchecked, while the API can still report
                // DEVELOPER_KEY_INVALID for a key the service rejects.
                if(developerKey == null || developerKey.isEmpty()) {
                    listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                } else {
                    listener.onInitializationSuccess(YouTubePlayerView.this, new MediaPlayerYouTubePlayer(), false);
                }
            }
        });
    }

    private static class MediaPlayerYouTubePlayer implements YouTubePlayer, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        private final MediaPlayer _mediaPlayer = new MediaPlayer();
        private PlayerStateChangeListener _listener;
        private String _videoId;

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            _listener = listener;
        }

        @Override
        public void cueVideo(String videoId) {
            _videoId = videoId;
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            try {
                // Plays the watch page URL itself through MediaPlayer, so media must be served at
                // that exact URL; OverlayTest registers it with ShadowMediaPlayer.
                _mediaPlayer.setDataSource("https://www.youtube.com/watch?v=" + videoId);
                _mediaPlayer.prepareAsync();
            } catch (Exception e) {
                _listener.onError(ErrorReason.UNKNOWN);
            }
        }

        @Override
        public void play() {
            _mediaPlayer.start();
        }

        @Override
        public void pause() {
            _mediaPlayer.pause();
        }

        @Override
        public boolean isPlaying() {
            return _mediaPlayer.isPlaying();
        }

        @Override
        public int getCurrentTimeMillis() {
            return _mediaPlayer.getCurrentPosition();
        }

        @Override
        public int getDurationMillis() {
            return _mediaPlayer.getDuration();
        }

        @Override
        public void seekToMillis(int milliseconds) {
            _mediaPlayer.seekTo(milliseconds);
        }

        @Override
        public void release() {
            _mediaPlayer.release();
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            _listener.onLoaded(_videoId);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            _listener.onVideoEnded();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            _listener.onError(ErrorReason.UNKNOWN);
            return true;
        }
    }
}
