/*
 * Checks which renderer the player picks and how it moves between renderers: ranking, fallback
 * from ExoPlayer to MediaPlayer on error, buffet alternatives for units that fail, DRM units
 * routed through a registered UnitManager, and host hooks on the renderer's surface. Every
 * Robolectric MediaPlayer created is recorded, so a test can fire errors on it or read its data
 * source.
 */
package com.minevel.media.renderers;

import static org.junit.Assert.*;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import com.minevel.PlayerTestCase;
import com.minevel.media.APSMediaPlayer;
import com.minevel.media.events.APSMediaUnit;
import com.minevel.utilities.UnitManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RendererTest extends PlayerTestCase {

    private final List<ShadowMediaPlayer> mediaPlayers = new ArrayList<>();

    /** The host's DRM plugin: it records its calls and leaves playVideo to the test. */
    public static class Drm implements UnitManager {
        /**
         * Static, so the instance the player creates writes to the same list the test reads.
         */
        static final List<String> calls = new ArrayList<>();

        @Override
        public void start(APSMediaUnit unit) {
            calls.add("start " + unit.url);
        }

        @Override
        public void end() {
            calls.add("end");
        }
    }

    @Before
    public void recordMediaPlayers() {
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                mediaPlayers.add(shadow);
            }
        });
    }

    @After
    public void restoreExoPlayerRank() {
        // Puts ExoPlayerRenderer's static rank back to 2 after each test, so the renderer choice
        // doesn't carry over.
        ReflectionHelpers.setStaticField(ExoPlayerRenderer.class, "priorityIndex", 2);
    }

    @Test
    public void unitsPlayOnTheHighestRankedRendererKeptBetweenUnits() {
        // Before any unit the renderer is the MediaPlayer one. Playing moves to the ExoPlayer
        // renderer, and that same instance carries on into the .m3u8 unit.
        assertEquals(MediaPlayerRenderer.rendererIdentifier, player.player().type());
        play(unit("/one.mp4", 1000), unit("/two.m3u8", 1000));
        IVeeplayRenderer renderer = player.player();
        assertEquals(ExoPlayerRenderer.rendererIdentifier, renderer.type());
        assertTrue(player.isPlaying());
        advance(1100);
        assertSame(renderer, player.player());
        assertPlaying("/two.m3u8");
        assertTrue(player.isPlaying());
    }

    @Test
    public void exoPlayerErrorSwitchesToMediaPlayerAtThePositionReached() {
        play(unit("/switch.mp4", 10000));
        advance(1000);
        player.onActivityPaused();
        advance(1000);
        player.onActivityResumed();
        advance(2000);
        // An error on the first recorded MediaPlayer makes the player switch to the MediaPlayer
        // renderer.
        mediaPlayers.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        advance(200);
        assertEquals(MediaPlayerRenderer.rendererIdentifier, player.player().type());
        assertTrue(player.isPlaying());
        // 3000 ms were played before the error, since the paused second does not count. Then 100
        // of the 200 ms that follow are played on the new renderer.
        assertEquals(3000 + 100, player.currentPlaybackTime());
        // The second MediaPlayer opens the same URL.
        assertEquals(DataSource.toDataSource(url("/switch.mp4")), mediaPlayers.get(1).getDataSource());
    }

    @Test
    public void failedUnitPlaysItsBuffetAlternativesNext() {
        APSMediaUnit broken = unit("/broken.mp4", 5000);
        APSMediaUnit alternative = unit("/alternative.mp4", 5000);
        for(APSMediaUnit failing : Arrays.asList(broken, alternative)) {
            failing.trackingURLs.put("error", urls(url("/error")));
            // Both the unit and its first alternative fail to open, so playback falls through to
            // the last resort. Each failure fetches its error URL, which gives two /error
            // requests.
            ShadowMediaPlayer.addException(DataSource.toDataSource(failing.url), new IOException("unreachable"));
        }
        broken.buffet.add(alternative);
        broken.buffet.add(unit("/last-resort.mp4", 5000));
        play(broken, unit("/next.mp4", 5000));
        advance(200);

        assertPlaying("/last-resort.mp4");
        assertTrue(player.isPlaying());
        waitFor(requests, "/error", 2);
    }

    @Test
    public void drmUnitsRunThroughTheirRegisteredManager() {
        // Units naming drm go to Drm. The unit naming an unregistered manager is not played, so
        // its caption's impression never appears.
        player.registerClassInGroup(Drm.class, APSMediaPlayer.kAPSMediaPlayerDRMPluginsGroup, "drm");
        APSMediaUnit protectedUnit = unit("/protected.mp4", 2000);
        protectedUnit.manager = "drm";
        APSMediaUnit unknown = unit("/unknown.mp4", 2000);
        unknown.manager = "nobody";
        unknown.addOverlay(overlay(TEXT, "0", "-1", "text", "orphan caption"));
        APSMediaUnit open = unit("/open.mp4", 2000);
        open.addOverlay(overlay(TEXT, "0", "-1", "text", "open caption"));
        play(protectedUnit, unknown, open);

        assertEquals("[start " + protectedUnit.url + "]", Drm.calls.toString());
        // While the manager holds the unit, the loading image (child 2) stays visible until the
        // host calls playVideo.
        assertEquals(View.VISIBLE, ((ViewGroup)player.viewController()).getChildAt(2).getVisibility());
        player.playVideo(protectedUnit.url);
        advance(200);
        assertTrue(player.isPlaying());
        advance(2000);
        // end() follows once the protected unit has finished.
        assertEquals("[start " + protectedUnit.url + ", end]", Drm.calls.toString());
        assertPlaying("/open.mp4");
        waitForEvent("IMPRESSION impression for ad", 1);
        pause(200);
        assertEquals(1, count("IMPRESSION impression for ad"));
    }

    @Test
    public void hostHooksReachTheCurrentRenderer() {
        player.setSecureSurfaceView(false);
        play(unit("/hooks.mp4", 10000));
        View surface = player.player().getView();
        assertEquals(0, (int)ReflectionHelpers.getField(surface, "mSurfaceFlags") & 0x80);
        assertFalse(surface.isLayoutRequested());
        // computeSurfaceSize makes the renderer's view request a new layout.
        player.computeSurfaceSize();
        assertTrue(surface.isLayoutRequested());
    }
}
