/*
 * Builds a horizontal bar with a play/pause button, a seek bar filling the spare width and a
 * fullscreen button, all reporting back to this controller. The player drives the bar: update
 * refreshes the seek bar and play state, and fullscreenEntered and fullscreenExited relabel the
 * fullscreen button. Taps and finished drags act on the APSMediaPlayer singleton. Labels and
 * colours are only ever set through showPlaying and showFullscreen, so each button always matches
 * one state.
 */
package com.minevel.overlaycontrollers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.minevel.media.APSMediaPlayer;
import com.minevel.media.renderers.MediaPlayerRenderer;
import com.minevel.vastplayer.R;

/**
 * The player's controls bar: a play/pause button, a seek bar and a fullscreen button. The
 * buttons carry words, and each state has its own colour.
 */
public class APSMediaPlayerControlsOverlayController extends APSMediaPlayerOverlayController implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set only by createView, so update and the fullscreen methods depend on the view having been
     * built first.
     */
    private Button _playPause;
    private SeekBar _seekBar;
    private Button _fullscreen;

    @Override
    protected View createView(Activity activity) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setId(R.id.controlsoverlay);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xCC000000);

        _playPause = new Button(activity);
        _seekBar = new SeekBar(activity);
        _fullscreen = new Button(activity);
        for(Button button : new Button[] {_playPause, _fullscreen}) {
            button.setTextColor(Color.WHITE);
            button.setOnClickListener(this);
        }
        _seekBar.setOnSeekBarChangeListener(this);

        bar.addView(_playPause);
        // Width 0 with weight 1 gives the seek bar whatever width the two buttons leave.
        bar.addView(_seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(_fullscreen);

        // Labels start from the player's current state, so a bar built mid-playback or in
        // fullscreen is right at once.
        showPlaying(APSMediaPlayer.getInstance().isPlaying());
        showFullscreen(APSMediaPlayer.getInstance().isFullscreen());
        return bar;
    }

    @Override
    public void addViewToContainer(ViewGroup container) {
        super.addViewToContainer(container);
        // The controls-displayed broadcast goes out only after the bar is in the container;
        // PlayerTestCase registers for this action.
        LocalBroadcastManager.getInstance(container.getContext()).sendBroadcast(new Intent(APSMediaPlayer.APSMoviePlayerControlsDisplayedNotification));
    }

    /** Every tick: durations and positions in ms. */
    public void update(int duration, int position) {
        // Max is set before progress because a progress above the old max would be clamped. For
        // example, max 10000 then progress 4000 shows 40%.
        _seekBar.setMax(duration);
        _seekBar.setProgress(position);
        showPlaying(APSMediaPlayer.getInstance().isPlaying());
    }

    public void fullscreenEntered() {
        showFullscreen(true);
    }

    public void fullscreenExited() {
        showFullscreen(false);
    }

    @Override
    public void onClick(View view) {
        // Any view other than the fullscreen button is the play/pause button. Playing pauses,
        // paused resumes, and any other state starts playback through MediaPlayerRenderer.
        APSMediaPlayer player = APSMediaPlayer.getInstance();
        if(view == _fullscreen) {
            player.toggleFullscreen();
        } else if(player.isPlaying()) {
            player.pause();
        } else if(player.isPaused()) {
            player.resumePlay();
        } else {
            MediaPlayerRenderer.playThroughPlayer();
        }
        // Relabels at once instead of waiting for the next update.
        showPlaying(player.isPlaying());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks only when the drag ends; progress is in the same milliseconds that update sets.
        APSMediaPlayer.getInstance().seekTo(seekBar.getProgress());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    private void showPlaying(boolean playing) {
        _playPause.setText(playing ? "Pause" : "Play");
        _playPause.setBackgroundColor(playing ? 0xFF616161 : 0xFF2E7D32);
    }

    private void showFullscreen(boolean fullscreen) {
        _fullscreen.setText(fullscreen ? "Exit fullscreen" : "Fullscreen");
        _fullscreen.setBackgroundColor(fullscreen ? 0xFF1565C0 : 0xFF616161);
    }
}
