/*
 * Plays a Vimeo video inside a WebView and lets the player drive it through play, pause, stop,
 * seek and state queries. createView loads PAGE with the video id filled in. The page's script
 * calls PageEvents, which records duration and position. Once loaded, PageEvents marks the
 * controller ready on the player's handler and reports it prepared. Every control method checks
 * _ready, so calls before loading or after stop do nothing.
 */
package com.minevel.overlaycontrollers;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.minevel.media.APSMediaPlayer;
import com.minevel.media.renderers.MediaPlayerRenderer;

/**
 * Plays the "videoId" parameter in a page with Vimeo's player; the page reports its events
 * through the "VimeoEvents" JavaScript interface, and a unit without a URL is driven through
 * this controller's player methods.
 */
public class APSMediaPlayerVimeoOverlayController extends APSMediaPlayerOverlayController {

    /**
     * VIDEO_ID is replaced by the "videoId" parameter in createView. The script reports duration
     * once on 'loaded', position on every 'timeupdate', and the end.
     */
    static final String PAGE = "<html><body style=\"margin:0;background:#000\">"
            + "<iframe id=\"video\" src=\"https://player.vimeo.com/video/VIDEO_ID\" style=\"width:100%;height:100%;border:0\" allow=\"autoplay\"></iframe>"
            + "<script src=\"https://player.vimeo.com/api/player.js\"></script><script>"
            + "var player = new Vimeo.Player(document.getElementById('video'));"
            + "player.on('loaded', function() { player.getDuration().then(function(seconds) { VimeoEvents.onReady(seconds); }); });"
            + "player.on('timeupdate', function(data) { VimeoEvents.onTimeUpdate(data.seconds); });"
            + "player.on('ended', function() { VimeoEvents.onEnded(); });"
            + "</script></body></html>";

    private WebView _webView;
    /**
     * These are volatile because PageEvents writes them on a WebView thread while the player reads
     * them on its own.
     */
    private volatile boolean _ready = false;
    private volatile boolean _playing = false;
    private volatile int _duration = 0;
    private volatile int _position = 0;

    /** Called by the page, on a thread of the WebView's; the player's work is posted to its handler. */
    public class PageEvents {

        @JavascriptInterface
        public void onReady(double seconds) {
            // Seconds to milliseconds, truncated: 12.3456 s gives 12345 ms.
            _duration = (int)(seconds * 1000);
            APSMediaPlayer.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // _ready is set in the same posted run as playerPrepared.
                    _ready = true;
                    MediaPlayerRenderer.playerPrepared();
                }
            });
        }

        @JavascriptInterface
        public void onTimeUpdate(double seconds) {
            _position = (int)(seconds * 1000);
        }

        @JavascriptInterface
        public void onEnded() {
            _playing = false;
            APSMediaPlayer.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // A stopped page's late end must not finish the unit that followed.
                    if(_ready) {
                        APSMediaPlayer.getInstance().unitFinished(APSMediaPlayer.MPMovieFinishReason.MPMovieFinishReasonPlaybackEnded);
                    }
                }
            });
        }
    }

    @Override
    protected View createView(Activity activity) {
        _webView = new WebView(activity);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // The name must match the VimeoEvents object that PAGE's script calls.
        _webView.addJavascriptInterface(new PageEvents(), "VimeoEvents");
        // Loading with a base URL gives the inline page an https origin instead of a data origin.
        _webView.loadDataWithBaseURL("https://player.vimeo.com", PAGE.replace("VIDEO_ID", parameter("videoId", "")), "text/html", "UTF-8", null);
        return _webView;
    }

    private void run(String script) {
        // The script runs in the page's global scope, where PAGE's 'player' variable lives; no
        // result is read.
        _webView.evaluateJavascript(script, null);
    }

    public void play() {
        if(_ready) {
            run("player.play();");
            // _playing records the request, not a confirmation from the page, and is what
            // playbackState reports.
            _playing = true;
        }
    }

    public void pause() {
        if(_ready) {
            run("player.pause();");
            _playing = false;
        }
    }

    public void stop() {
        if(_ready) {
            // The page is unloaded only when ready, but both flags are cleared either way, which
            // also makes a later onEnded do nothing.
            run("player.unload();");
        }
        _ready = false;
        _playing = false;
    }

    public int duration() {
        return _duration;
    }

    public int currentPlaybackTime() {
        return _position;
    }

    public APSMediaPlayer.MPMoviePlaybackState playbackState() {
        if(!_ready) {
            return APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackStopped;
        }
        return _playing ? APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPlaying : APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPaused;
    }

    /** The whole video is playable once the page is ready. */
    public int playableDuration() {
        return _ready ? 1 : 0;
    }

    public void setCurrentPlaybackTime(int milliseconds) {
        if(_ready) {
            // Milliseconds to the seconds the script takes; 1500 gives 1.5, and dividing by 1000.0
            // keeps the fraction.
            run("player.setCurrentTime(" + milliseconds / 1000.0 + ");");
        }
    }
}
