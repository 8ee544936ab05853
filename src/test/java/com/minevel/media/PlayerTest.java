/*
 * Drives the singleton media player under Robolectric through whole playlists. It checks the views
 * built by init, the order of reported tracking events, playlist navigation, pause and resume,
 * tracking URL requests, renderer-backed queries, rooted-device refusal, usage requests and
 * teardown. Each test works on the player and activity fields inherited from PlayerTestCase, moves
 * simulated time with advance, and reads the reported events back through linear and count.
 */
package com.minevel.media;

import static com.minevel.media.APSMediaPlayer.MPMoviePlaybackState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.minevel.PlayerTestCase;
import com.minevel.licensing.RootedPhoneException;
import com.minevel.media.events.APSMediaUnit;
import com.minevel.utilities.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

public class PlayerTest extends PlayerTestCase {

    @Test
    public void initEmbedsRendererOverlaysAndRunningLoadingImage() {
        // The main view holds exactly three children in order: a wrapper around the renderer's
        // view, the overlay container, and an animated loading image that is already running.
        ViewGroup main = (ViewGroup)player.viewController();
        assertEquals(3, main.getChildCount());
        assertSame(player.player().getView(), ((ViewGroup)main.getChildAt(0)).getChildAt(0));
        assertSame(player.getOverlayContainer(), main.getChildAt(1));
        assertTrue(((AnimationDrawable)((ImageView)main.getChildAt(2)).getDrawable()).isRunning());
        assertEquals(320, player.getMainViewWidth());
        assertEquals(180, player.getMainViewHeight());

        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        // Calling init again with another activity swaps the activity but keeps the same main view
        // with no extra children, so init can be repeated.
        player.init(second, false);
        assertSame(second, player.getActivity());
        assertSame(main, player.viewController());
        assertEquals(3, main.getChildCount());
    }

    @Test
    public void playsUnitsInOrderAndFinishesThePlaylist() {
        play(unit("/first.mp4", 2000), unit("/second.mp4", 3000));
        assertTrue(player.isPlaying());
        assertPlaying("/first.mp4");
        advance(2000);
        assertPlaying("/second.mp4");
        advance(3100);

        // Every unit reports these seven events in this order, so the two units are compared slice
        // by slice, 0 to 7 and 7 to 14.
        List<String> unit = Arrays.asList("START_PROCESSING_NEW_UNIT START_PROCESSING_NEW_UNIT", "LAUNCH launch for non-linear",
                "IMPRESSION impression", "CREATIVE_VIEW creativeView", "START start", "COMPLETE complete", "FINISH finish");
        List<String> linear = linear();
        assertEquals(unit, linear.subList(0, 7));
        assertEquals(unit, linear.subList(7, 14));
        // The playlist end is at index 15, not 14, so one more event sits between the last unit's
        // FINISH and PLAYLIST_FINISHED.
        assertEquals("PLAYLIST_FINISHED playlist_finished", linear.get(15));
        assertTrue(broadcasts.contains(APSMediaPlayer.APSMoviePlayerFinishedNotification));
        assertFalse(player.isProcessing());
    }

    @Test
    public void emptyBreaksAndUnreplayableUnitsLeaveTheQueue() {
        // A unit with no url acts as an empty break. It reports a launch and a finish without
        // playing, and processing then moves on to the next unit.
        APSMediaUnit emptyBreak = new APSMediaUnit();
        APSMediaUnit once = unit("/once.mp4", 1000);
        once.canReplay = false;
        play(emptyBreak, once, unit("/again.mp4", 5000));

        assertEquals(Arrays.asList("START_PROCESSING_NEW_UNIT START_PROCESSING_NEW_UNIT", "LAUNCH empty break start",
                "FINISH empty break end", "START_PROCESSING_NEW_UNIT START_PROCESSING_NEW_UNIT"), linear().subList(0, 4));
        assertPlaying("/once.mp4");
        advance(1000);
        assertPlaying("/again.mp4");
        // back() after the non-replayable unit stays on /again.mp4, which shows that /once.mp4
        // left the queue once it had played.
        player.back();
        advance(100);
        assertPlaying("/again.mp4");
    }

    @Test
    public void unitWithoutAutoplayWaitsForPlayAndStartsAtItsInitialTime() throws Exception {
        APSMediaUnit unit = unit("/wait.mp4", 10000);
        unit.shouldAutoplay = false;
        // The wait before play() counts for nothing. Playback starts at 4000 ms, and 500 ms later
        // the position is 4000 + 500 = 4500.
        unit.initialPlaybackTime = 4000;
        play(unit);
        advance(1000);
        assertFalse(player.isPlaying());

        player.play();
        advance(500);
        assertTrue(player.isPlaying());
        assertEquals(4500, player.currentPlaybackTime());
    }

    @Test
    public void pauseAndResumePlayReportThemselves() {
        play(unit("/pause.mp4", 10000));
        advance(1000);
        player.pause();
        advance(1000);
        assertTrue(player.isPaused());
        assertEquals(MPMoviePlaybackPaused, player.playbackState());
        // The paused second is not counted: 1000 ms before the pause, still 1000 after it, and
        // 2000 after one more second of resumed play.
        assertEquals(1000, player.currentPlaybackTime());

        player.resumePlay();
        advance(1000);
        assertFalse(player.isPaused());
        assertTrue(player.isPlaying());
        assertEquals(2000, player.currentPlaybackTime());
        // PAUSE and RESUME come right after the unit's five opening events: processing, launch,
        // impression, creative view and start.
        assertEquals(Arrays.asList("PAUSE pause", "RESUME resume"), linear().subList(5, 7));
    }

    @Test
    public void nextSkipBackStepAndStopMoveThroughThePlaylist() {
        play(unit("/a.mp4", 10000), unit("/b.mp4", 10000), unit("/c.mp4", 10000), unit("/d.mp4", 10000));
        // next() completes the current unit, so COMPLETE is counted once. skip() reports SKIP
        // instead, and back, step and stop add no further COMPLETE.
        player.next();
        advance(100);
        assertPlaying("/b.mp4");
        assertEquals(1, count("COMPLETE"));

        player.skip();
        advance(100);
        assertPlaying("/c.mp4");
        assertEquals(1, count("SKIP skip"));
        assertEquals(1, count("COMPLETE"));

        player.back();
        advance(100);
        assertPlaying("/b.mp4");
        player.step();
        advance(100);
        assertPlaying("/c.mp4");
        // stop() moves on to the following unit rather than halting the playlist.
        player.stop();
        advance(100);
        assertPlaying("/d.mp4");
        assertEquals(1, count("COMPLETE"));
    }

    @Test
    public void trackingUrlsAreFetchedAndListenersHearEveryEvent() {
        APSMediaUnit unit = unit("/tracked.mp4", 8000);
        // Tracking keys can be event names, quartile names or an hh:mm:ss time point.
        unit.trackingURLs.put("start", urls(url("/start")));
        unit.trackingURLs.put("firstQuartile", urls(url("/quartile")));
        unit.trackingURLs.put("00:00:03", urls(url("/three")));
        play(unit);
        waitFor(requests, "/start", 1);
        assertEquals(urls(url("/start")), lastData.get(APSMediaTrackingEvents.MediaEventType.START).getSerializable("urls"));

        // At 2000 ms of 8000 the unit is a quarter through, which fires firstQuartile. The
        // 00:00:03 key waits until 3000 ms.
        advance(2000);
        waitFor(requests, "/quartile", 1);
        assertEquals(0, count(requests, "/three"));
        advance(1000);
        waitFor(requests, "/three", 1);
        waitForTicks();
        Bundle tick = lastData.get(APSMediaTrackingEvents.MediaEventType.CLOCK_TICK);
        // The tick position is in seconds (3), while the duration stays in milliseconds (8000).
        assertEquals(3, tick.getInt("position"));
        assertEquals(8000, tick.getInt("duration"));
        // Besides /start and /quartile, exactly one request was made: the time-point one.
        assertEquals(1, requests.size() - 2);

        player.removeTrackingEventListener(listener);
        int heard = events.size();
        // Once the listener is removed, waiting more than two seconds must add no events.
        pause(2100);
        assertEquals(heard, events.size());
    }

    @Test
    public void queriesFollowTheRendererAndLiveStreamsTheInternalTimer() {
        play(unit("/vod.mp4", 6000));
        advance(1500);
        assertEquals(1500, player.currentPlaybackTime());
        assertEquals(6000, player.duration());
        assertFalse(player.movieSourceTypeIsLiveStream());
        assertEquals(MPMoviePlaybackPlaying, player.playbackState());

        player.next();
        // Right after next(), the state is already Stopped, before the following unit is loaded.
        assertEquals(MPMoviePlaybackStopped, player.playbackState());
        APSMediaUnit live = new APSMediaUnit();
        live.url = url("/live.m3u8");
        // A zero duration makes this source count as a live stream. Its position is expected to
        // follow the player's own timer.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(0, 100);
        info.scheduleInfoAtOffset(3600000, 0, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live.url), info);
        play(live);
        advance(2500);
        assertTrue(player.movieSourceTypeIsLiveStream());
        // The live position comes from the timer, so it only has to be within 150 ms of the 2500
        // ms advanced.
        assertEquals(2500, player.currentPlaybackTime(), 150);
    }

    @Test(expected = RootedPhoneException.class)
    public void restrictedRootedDeviceRefusesPlay() throws Exception {
        // The test-keys build tag marks the device as rooted. With restrictRootedAccess on, the
        // unit does not start and play() throws.
        ShadowBuild.setTags("test-keys");
        player.restrictRootedAccess = true;
        play(unit("/rooted.mp4", 5000));
        assertFalse(player.isPlaying());
        player.play();
    }

    @Test
    public void unitsSendTheirUsageTypeUnlessSkipped() {
        // The content unit reports content_units., the unit tagged ads. reports that type, and
        // skip_tracking suppresses the third request, so exactly two usage requests arrive.
        Constants.usageTrackerURL = url("/usage");
        APSMediaUnit ad = unit("/ad.mp4", 1000);
        ad.metadata.put("aps_meta_type", "ads.");
        APSMediaUnit hidden = unit("/hidden.mp4", 1000);
        hidden.metadata.put("skip_tracking", "true");
        play(unit("/content.mp4", 1000), ad, hidden);
        advance(2000);
        waitFor(requests, "/usage?type=ads.&package=" + activity.getPackageName(), 1);
        assertEquals(1, count(requests, "/usage?type=content_units.&package=" + activity.getPackageName()));
        pause(200);
        assertEquals(2, requests.size());
    }

    @Test
    public void finishClosesReleasesAndStartsAfresh() {
        play(unit("/closing.mp4", 5000));
        player.finish();
        // finish() adds CLOSE, CLOSE_LINEAR and FINISH after the five opening events. It also
        // releases the renderer, removes the settings observer and drops the singleton, so
        // getInstance builds a new player.
        assertEquals(Arrays.asList("CLOSE close", "CLOSE_LINEAR closeLinear", "FINISH finish"), linear().subList(5, 8));
        assertNull(player.player());
        assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
        assertNotSame(player, APSMediaPlayer.getInstance());
    }
}
