/*
 * Exercises the player's scheduling of timed events inside and between units: seeks, how seeks
 * keep skipped breaks, start-point resolution, preloading with timeouts, dynamic event spacing,
 * playlist events loaded off the main thread, playlist edits, copying the current unit, fullscreen
 * moves, overlay taps and mute on volume changes. Loading lets a test hold an event's load() at a
 * latch and choose its result. scheduled() reads the start points still queued in
 * _eventsToTrigger.
 */
package com.minevel.media;

import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.minevel.PlayerTestCase;
import com.minevel.media.events.APSMediaEvent;
import com.minevel.media.events.APSMediaEvent.APSMediaEventState;
import com.minevel.media.events.APSMediaOverlay;
import com.minevel.media.events.APSMediaUnit;
import com.minevel.media.events.APSMediaUnit.APSHandleSeekEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SchedulingTest extends PlayerTestCase {

    /** An event whose own loading waits at its gate, then passes or fails. */
    public static class Loading extends APSMediaEvent {
        /**
         * A count of 1 blocks load() until the test calls countDown, and a count of 0 lets it pass
         * at once.
         */
        final CountDownLatch gate;
        final boolean loads;
        /**
         * Set by load() to the thread that ran it, so a test can check that it was not the main
         * looper's thread.
         */
        Thread thread;

        Loading(boolean loads, boolean held) {
            this.loads = loads;
            gate = new CountDownLatch(held ? 1 : 0);
        }

        @Override
        protected boolean load() {
            thread = Thread.currentThread();
            try {
                gate.await();
            } catch (InterruptedException e) {
            }
            return loads;
        }
    }

    private static APSMediaEvent at(String start) {
        APSMediaEvent event = new APSMediaEvent();
        // Start points are strings: plain seconds, a percentage or hh:mm:ss.
        event.setStartPoint(start);
        return event;
    }

    private List<Integer> scheduled() {
        List<Integer> points = new ArrayList<>();
        // Lists only events that are still waiting to trigger, in the player's own order.
        for(APSMediaEvent event : player._eventsToTrigger) {
            points.add(event.startPoint());
        }
        return points;
    }

    @Test
    public void seekWaitsForTheDurationThenPingsAndStopsShortOfTheEnd() {
        play(unit("/seek.mp4", 60000));
        // Before the first tick the duration is unknown, so this seek is ignored and the position
        // stays 0.
        player.seekTo(20000);
        assertEquals(0, player.currentPlaybackTime());
        waitForTicks();
        player.seekTo(20000);
        idle();
        assertEquals(20000, player.currentPlaybackTime());
        player.seekTo(5000);
        idle();
        // A seek past the 60000 ms end is clamped to 59000, one second short of it.
        player.seekTo(90000);
        idle();
        assertEquals(59000, player.currentPlaybackTime());
        // The three reports match the three accepted seeks by direction: forward to 20000, back to
        // 5000, then forward again.
        assertEquals(Arrays.asList("FORWARD forward", "REWIND rewind", "FORWARD forward"), linear().subList(5, 8));
    }

    @Test
    public void seekPastBreaksKeepsAllTheFirstOrTheLast() {
        APSMediaUnit[] units = new APSMediaUnit[3];
        for(int i = 0; i < 3; i++) {
            units[i] = unit("/breaks" + i + ".mp4", 60000);
            // Units 0, 1 and 2 take the seek-handling values in declaration order, and each has
            // breaks at 10, 30 and 50 s.
            units[i].seekHandling = APSHandleSeekEvent.values()[i];
            units[i].events().addAll(Arrays.asList(at("10"), at("30"), at("50")));
        }
        play(units);
        List<String> kept = new ArrayList<>();
        for(int i = 0; i < 3; i++) {
            waitForTicks();
            player.seekTo(40000);
            kept.add(scheduled().toString());
            player.next();
            advance(200);
        }
        // After seeking to 40 s, the first mode keeps every break. The second keeps only 10 of
        // those passed, and the third keeps only 30, the last one passed. The break at 50 s is
        // still ahead, so it always stays.
        assertEquals(Arrays.asList("[10, 30, 50]", "[10, 50]", "[30, 50]"), kept);
    }

    @Test
    public void pointsResolveAndPreloadedEventsTriggerAtTheirStartOrTimeOut() {
        APSMediaUnit unit = unit("/points.mp4", 10000);
        APSMediaEvent percent = at("50%");
        APSMediaEvent clock = at("00:00:03");
        APSMediaEvent early = at("2");
        // early starts at 2 s and preloads 2 s ahead, so it is preloaded from the start and
        // triggers at 2000 ms.
        early.preloadInterval = 2;
        Loading slow = new Loading(true, true);
        slow.setStartPoint("8");
        // slow starts at 8 s, preloads from 4 s and may wait 1 s. Its load is held, so it sits in
        // _preloadedEvents at 4 s and is dropped by 5 s. Releasing the latch later still leaves it
        // Preloaded, and it does not trigger at 8 s.
        slow.preloadInterval = 4;
        slow.timeout = 1;
        unit.events().addAll(Arrays.asList(percent, clock, at("4"), early, slow));
        // Percentage and clock points read Integer.MAX_VALUE until resolved, while a plain number
        // resolves at once.
        assertEquals(Integer.MAX_VALUE, clock.startPoint());
        assertEquals(Integer.MAX_VALUE, percent.startPoint());
        assertEquals(4, unit.events().get(2).startPoint());

        play(unit);
        // The clock point resolves when play begins. The percentage needs the duration from the
        // first tick: 50% of 10 s gives 5.
        assertEquals(3, clock.startPoint());
        waitForTicks();
        assertEquals(5, percent.startPoint());
        assertEquals(APSMediaEventState.APSMediaEventStatePreloaded, early.getState());
        advance(2000);
        waitForTicks();
        assertEquals(APSMediaEventState.APSMediaEventStateTriggered, early.getState());

        advance(2000);
        waitForTicks();
        assertTrue(player._preloadedEvents.contains(slow));
        advance(1000);
        waitForTicks();
        assertFalse(player._preloadedEvents.contains(slow));
        slow.gate.countDown();
        advance(3000);
        waitForTicks();
        assertEquals(APSMediaEventState.APSMediaEventStatePreloaded, slow.getState());
    }

    @Test
    public void eventsOfAFinishedUnitNeverTriggerInTheNext() {
        APSMediaUnit first = unit("/first.mp4", 10000);
        APSMediaEvent later = at("3");
        // For an event at 3 s, preloading starts at 0 s, so it is preloaded before next() ends its
        // unit. Four seconds into the next unit it still has not triggered.
        later.preloadInterval = 3;
        first.events().add(later);
        play(first, unit("/second.mp4", 10000));
        pause(100);
        assertEquals(APSMediaEventState.APSMediaEventStatePreloaded, later.getState());
        player.next();
        advance(4000);
        waitForTicks();
        assertEquals(APSMediaEventState.APSMediaEventStatePreloaded, later.getState());
    }

    @Test
    public void dynamicEventsSpreadOnceBetweenTheOffsets() {
        APSMediaUnit unit = unit("/long.mp4", 600000);
        APSMediaUnit crowded = unit("/short.mp4", 100000);
        for(APSMediaUnit each : Arrays.asList(unit, crowded)) {
            // Offsets and spacing are in seconds. The 600 s unit leaves 60 to 540 free, and four
            // events spread across that span at 60, 220, 380 and 540, a step of 480 / 3 = 160,
            // which is at least 150.
            each.midcontentAdMinimumInitialOffset = 60;
            each.midcontentAdMinimumFinalOffset = 60;
            each.midcontentAdMinimumSpacing = 150;
            for(int i = 0; i < 4; i++) {
                each.dynamicEvents().add(new APSMediaEvent());
            }
        }
        play(unit, crowded);
        waitForTicks();
        waitForTicks();
        assertEquals("[60, 220, 380, 540]", scheduled().toString());
        player.addOverlays(new ArrayList<>(Arrays.asList(overlay(TEXT, "9", "-1"))));
        player.next();
        advance(200);
        waitForTicks();
        // The 100 s unit leaves only 60 to 40 free after both 60 s offsets, so its dynamic events
        // are marked positioned and none are scheduled.
        assertTrue(crowded._positionedDynamicEvents);
        assertEquals("[]", scheduled().toString());
    }

    @Test
    public void playlistEventsPreloadOffTheMainThreadAndFailuresMoveOn() {
        Loading failing = new Loading(false, false);
        Loading stuck = new Loading(true, true);
        stuck.timeout = 1;
        Loading fine = new Loading(true, false);
        // Plain events sit in the playlist between units. A failed load moves straight on, a load
        // past its 1 s timeout becomes Failed, and a loaded event triggers before the unit after
        // it.
        play(failing, unit("/after-failure.mp4", 1000), stuck, unit("/after-timeout.mp4", 1000), fine, unit("/after-event.mp4", 1000));
        // The second START_PROCESSING belongs to the unit after the failed event.
        waitForEvent("START_PROCESSING", 2);
        assertPlaying("/after-failure.mp4");
        // failing.thread was set inside load(), which shows that preloading ran off the main
        // looper.
        assertNotSame(Looper.getMainLooper().getThread(), failing.thread);

        advance(1100);
        waitForEvent("START_PROCESSING", 4);
        assertEquals(APSMediaEventState.APSMediaEventStateFailed, stuck.getState());
        assertPlaying("/after-timeout.mp4");
        advance(100);
        advance(1000);
        // Releasing the stuck load after its timeout leaves it Failed, so the late success is not
        // applied.
        stuck.gate.countDown();
        pause(200);
        assertEquals(APSMediaEventState.APSMediaEventStateFailed, stuck.getState());
        assertEquals(APSMediaEventState.APSMediaEventStateTriggered, fine.getState());
        assertPlaying("/after-event.mp4");
    }

    @Test
    public void playlistEditsTakeEffectAtTheNextEntry() {
        play(unit("/a.mp4", 10000), unit("/b.mp4", 10000));
        // Inserted units go after the current one and take effect on step(). No empty-break LAUNCH
        // is ever counted, although an empty unit was inserted.
        player.insertMediaUnits(new ArrayList<>(Arrays.asList(unit("/inserted.mp4", 10000), new APSMediaUnit())));
        player.step();
        advance(200);
        assertPlaying("/inserted.mp4");
        player.replaceCurrentUnitWithUnits(new ArrayList<>(Arrays.asList(unit("/replacement.mp4", 10000))));
        player.step();
        advance(200);
        assertPlaying("/replacement.mp4");
        player.step();
        advance(200);
        assertPlaying("/b.mp4");
        assertEquals(0, count("LAUNCH empty break"));

        // setMediaUnits replaces the rest of the playlist, and /z.mp4 plays on the next step.
        player.setMediaUnits(new ArrayList<APSMediaEvent>(Arrays.asList(unit("/z.mp4", 10000))));
        player.step();
        advance(200);
        assertPlaying("/z.mp4");
    }

    @Test
    public void currentUnitResumesHereWithItsOverlaysButNoControls() {
        APSMediaUnit unit = unit("/copy.mp4", 20000);
        unit.controlsDisplay = APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayBottom;
        APSMediaOverlay shown = new APSMediaOverlay();
        shown.type = TEXT;
        APSMediaOverlay pending = shown.cloneOverlay();
        pending.setStartPoint("15");
        unit.addOverlay(shown);
        unit.addOverlay(pending);
        play(unit);
        waitForEvent("IMPRESSION impression for ad", 2);
        advance(3000);

        // The returned copy starts where playback is (3000 ms, within 150). It carries only the
        // overlay already shown, re-parented to the copy, and keeps the pending overlay as its one
        // remaining event.
        APSMediaUnit copy = player.currentUnit();
        assertEquals(3000, copy.initialPlaybackTime, 150);
        assertEquals(1, copy.overlays().size());
        assertEquals(shown.type, copy.overlays().get(0).type);
        assertSame(copy, copy.overlays().get(0).parentUnit);
        assertEquals(Arrays.<APSMediaEvent>asList(pending), copy.events());
    }

    @Test
    public void fullscreenMovesThePlayerIntoADialogAndBackIntoItsSlot() {
        View main = player.viewController();
        // A sibling at index 0 puts the main view at index 1, and leaving fullscreen must return
        // it to that exact slot.
        root.addView(new View(activity), 0);
        APSMediaUnit unit = unit("/full.mp4", 10000);
        unit.pinchToFullscreen = true;
        play(unit);

        player.toggleFullscreen();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotSame(root, main.getParent());
        // Fullscreen requests full-sensor orientation, and leaving it resets the orientation to
        // unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
        // With pinchToFullscreen set, a pinch factor below 1 leaves fullscreen and one above 1
        // enters it.
        player.userPinched(0.5f);
        assertFalse(player.isFullscreen());
        assertEquals(1, root.indexOfChild(main));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        player.userPinched(1.5f);
        assertTrue(player.isFullscreen());
        assertEquals(Arrays.asList("FULLSCREEN fullscreen", "EXIT_FULLSCREEN exitFullscreen", "FULLSCREEN fullscreen"), linear().subList(5, 8));
    }

    @Test
    public void tapOnTheOverlaysIsBroadcast() {
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a tap on the overlay container, and
        // the tap is the only broadcast.
        player.getOverlayContainer().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        player.getOverlayContainer().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        assertEquals(Arrays.asList(APSMediaPlayer.APSMoviePlayerWasTappedNotification), broadcasts);
    }

    @Test
    public void musicVolumeToZeroMutesEachTimeAndBackUnmutesOnce() {
        play(unit("/volume.mp4", 10000));
        AudioManager audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        // Volumes 5, 0, 3, 6, 0: each drop to 0 reports MUTE (twice), and the rise from 0 to 3
        // reports UNMUTE. The rise from 3 to 6 reports nothing, and the last 0 has no unmute after
        // it.
        for(int volume : new int[] {5, 0, 3, 6, 0}) {
            audio.setStreamVolume(STREAM_MUSIC, volume, 0);
            // The player hears volume changes through its observer on the system settings URI, so
            // each change is announced there.
            activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
            idle();
        }
        assertEquals(2, count("MUTE mute"));
        assertEquals(1, count("UNMUTE unmute"));
    }
}
