/*
 * Robolectric tests that play units through the player set up by PlayerTestCase and check
 * overlays: when they appear, leave and return, where they sit, what each type shows, and how
 * taps, page links and openURL steer playback. They also cover the controls bar, a midroll and the
 * YouTube and Vimeo overlays that drive units without a URL. Most tests build units with playWith,
 * which also adds the shared skip button, so every impression count waited on includes it. Tests
 * move the clock with advance and let posted work run with idle or pause before they check
 * requests, events or views.
 */
package com.minevel.overlaycontrollers;

import static com.minevel.media.events.APSMediaEvent.APSMediaEventState.APSMediaEventStateFailed;
import static com.minevel.media.APSMediaPlayer.MPMoviePlaybackState.*;
import static com.minevel.media.events.APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionTopLeft;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.minevel.PlayerTestCase;
import com.minevel.media.APSMediaPlayer;
import com.minevel.media.events.APSMediaOverlay;
import com.minevel.media.events.APSMediaUnit;
import com.minevel.utilities.APSMediaPlayerActionDelegate;
import com.minevel.utilities.Constants;
import com.minevel.utilities.WebBrowser;
import com.minevel.vastplayer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

public class OverlayTest extends PlayerTestCase {

    /**
     * Prefix of the overlay type names; the plain text type comes from PlayerTestCase as TEXT, and
     * a bare name such as button is passed as it stands.
     */
    static final String OVERLAYS = "com.minevel.mp.overlays.";

    /**
     * One skip button shared by the tests through playWith, so it accounts for one impression in
     * each count and its label and click are checked in eachTypeShowsItsContent.
     */
    private final APSMediaOverlay skip = overlay(OVERLAYS + "skip", "0", "-1");

    /**
     * Counts impression events, one per overlay shown, so a count of n means n overlays have
     * appeared so far, the skip button among them.
     */
    private void waitForOverlays(int shown) {
        waitForEvent("IMPRESSION impression for ad", shown);
    }

    /**
     * Only for overlays whose view is a TextView (text, button and skip); any other view throws
     * ClassCastException here.
     */
    private static String text(APSMediaOverlay overlay) {
        return ((TextView)overlay.controller.getView()).getText().toString();
    }

    /** Plays a unit with the overlays and a skip button shown from 0, then a next unit. */
    private void playWith(APSMediaOverlay... overlays) {
        // Both units last 30000 ms, longer than any advance these tests make, and the second unit
        // is where a skip or a skip dismissAction leads.
        APSMediaUnit unit = unit("/main.mp4", 30000);
        unit.overlays().addAll(Arrays.asList(overlays));
        // The skip button goes in after the given overlays; waitForOverlays(1) waits only for the
        // first impression, so tests that need all overlays wait again with the full count.
        unit.addOverlay(skip);
        play(unit, unit("/next.mp4", 30000));
        waitForOverlays(1);
    }

    @Test
    public void overlayShowsPositionedFromItsStartToItsEndAndRepeats() {
        // Set before play, so the usage reports land in the recorded requests.
        Constants.usageTrackerURL = url("/usage");
        // Shown from 2 s to 5 s. In the checks below, width 50% gives 160 px, so the container is
        // 320 px wide; height 0.5625w gives 0.5625 × 160 = 90; absoluteOffsetX 10 becomes the left
        // margin; and fadeInDuration 1 becomes a 1000 ms animation.
        APSMediaOverlay logo = overlay(TEXT, "2", "5", "text", "logo");
        logo.width = "50%";
        logo.height = "0.5625w";
        logo.absoluteOffsetX = "10";
        logo.position = kAPSMediaOverlayPositionTopLeft;
        logo.fadeInDuration = 1;
        logo.repeatAfter = 10;
        logo.trackingURLs.put("finish", urls(url("/finish")));
        playWith(logo);
        // Before 2 s only the skip button is attached.
        assertEquals(1, player.getOverlayContainer().getChildCount());

        // At 2 s the logo makes the second impression, after the skip button.
        advance(2000);
        waitForOverlays(2);
        View view = logo.controller.getView();
        assertSame(player.getOverlayContainer(), view.getParent());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
        assertEquals(Arrays.asList(160, 90, 10), Arrays.asList(lp.width, lp.height, lp.leftMargin));
        assertEquals(1000, view.getAnimation().getDuration());
        waitFor(requests, "/usage?type=overlays.", 1);

        // At 6 s, past the 5 s end, the finish URL is requested and the logo leaves both the
        // displayed list and the container.
        advance(4000);
        waitFor(requests, "/finish", 1);
        assertFalse(player._overlaysDisplayed.contains(logo));
        assertEquals(1, player.getOverlayContainer().getChildCount());
        // At 12 s, 10 s after its first start, the logo is expected back as the third impression.
        advance(6000);
        waitForOverlays(3);
        assertEquals(2, player.getOverlayContainer().getChildCount());
    }

    @Test
    public void addedOverlaysShowUntrackedOnesUnreportedAndUnknownTypesNever() {
        Constants.usageTrackerURL = url("/usage");
        // A type with no controller behind it; it is expected to fail and add no view.
        APSMediaOverlay unknown = overlay("nobody", "0", "-1");
        playWith(unknown);
        APSMediaOverlay added = overlay(TEXT, "0", "-1");
        // Marked to send no usage report, which the count at the end checks.
        added.metadata.put("skip_tracking", "true");
        player.addOverlays(new ArrayList<>(Arrays.asList(added)));
        waitForOverlays(2);

        assertSame(player.getOverlayContainer(), added.controller.getView().getParent());
        // The failed overlay added no view, so the two children are the skip button and the added
        // overlay.
        assertEquals(APSMediaEventStateFailed, unknown.getState());
        assertEquals(2, player.getOverlayContainer().getChildCount());
        // The pause lets any late usage request arrive; exactly one is expected, although two
        // overlays are on screen.
        pause(200);
        assertEquals(1, count(requests, "/usage?type=overlays."));
    }

    @Test
    public void eachTypeShowsItsContent() throws Exception {
        // Real PNG bytes served at /logo.png so the image overlay can decode a bitmap;
        // /missing.png is never served.
        bodies.put("/logo.png", Files.readAllBytes(Paths.get("src/main/res/drawable/loading_1.png")));
        APSMediaOverlay text = overlay(TEXT, "0", "-1", "text", "Hello");
        APSMediaOverlay image = overlay(OVERLAYS + "image", "0", "-1", "url", url("/logo.png"));
        APSMediaOverlay broken = overlay(OVERLAYS + "image", "0", "-1", "url", url("/missing.png"));
        APSMediaOverlay html = overlay(OVERLAYS + "html", "0", "-1", "url", url("/page.html"));
        APSMediaOverlay button = overlay("button", "0", "-1");
        playWith(text, image, broken, html, button);
        // Five impressions, not six: the image whose URL is not served fails and never shows.
        waitForOverlays(5);

        assertEquals("Hello", text(text));
        assertNotNull(((BitmapDrawable)((ImageView)image.controller.getView()).getDrawable()).getBitmap());
        assertEquals(APSMediaEventStateFailed, broken.getState());
        // A button overlay given no text shows Open.
        assertEquals("Open", text(button));
        assertEquals(url("/page.html"), shadowOf((WebView)html.controller.getView()).getLastLoadedUrl());
        assertEquals("Skip", text(skip));
        // The click is expected to log one SKIP event and move to the second unit within 200 ms.
        skip.controller.getView().performClick();
        advance(200);
        assertEquals(1, count("SKIP skip"));
        assertPlaying("/next.mp4");
    }

    @Test
    public void openURLCommandsThePlayerAsksTheDelegateThenOpensBrowserOrApp() {
        play(unit("/a.mp4", 30000), unit("/b.mp4", 30000));
        // apsplayer URLs are commands to the player itself; nothing is opened.
        player.openURL("apsplayer://pause");
        assertTrue(player.isPaused());
        player.openURL("apsplayer://play");
        assertTrue(player.isPlaying());
        player.openURL("apsplayer://fullscreen");
        assertTrue(player.isFullscreen());
        // skip needs a clock step before the next unit plays.
        player.openURL("apsplayer://skip");
        advance(200);
        assertPlaying("/b.mp4");

        player.actionDelegate = new APSMediaPlayerActionDelegate() {
            @Override
            public boolean canRespondTo(String url) {
                return url.startsWith("host:");
            }

            @Override
            public boolean respondTo(String url) {
                return false;
            }
        };
        // The delegate claims host: URLs but respondTo returns false, and openURL is expected to
        // return that false.
        assertFalse(player.openURL("host:offer"));
        // A web URL starts WebBrowser for result, request code 999, with the URL in the url extra.
        player.openURL("https://example.com/offer");
        ShadowActivity.IntentForResult browser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(999, browser.requestCode);
        assertEquals(WebBrowser.class.getName(), browser.intent.getComponent().getClassName());
        assertEquals("https://example.com/offer", browser.intent.getStringExtra("url"));
        // A non-web scheme such as market goes to a plain ACTION_VIEW intent instead of
        // WebBrowser.
        player.openURL("market://details?id=offer");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void tapsOpenLinksSkipAndCloseTheBrowserAsTheOverlayAsked() {
        APSMediaOverlay hide = overlay("button", "0", "-1", "text", "Offer", "url", "https://example.com/offer", "dismissAction", "hide");
        APSMediaOverlay html = overlay(OVERLAYS + "html", "0", "-1", "url", "about:blank");
        APSMediaOverlay later = overlay("button", "0", "-1", "url", "https://example.com/later", "dismissAction", "skip");
        playWith(hide, html, later);
        // Four impressions: the three overlays and the skip button.
        waitForOverlays(4);
        assertEquals("Offer", text(hide));

        // The tap opens the browser; only once it closes does the hide dismissAction leave the
        // overlay at alpha 0.
        hide.controller.getView().performClick();
        closeBrowser();
        assertEquals(0, hide.controller.getAlpha(), 0);

        WebView page = (WebView)html.controller.getView();
        // A link loaded inside an html overlay is handled as a player command.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "apsplayer://pause");
        assertTrue(player.isPaused());

        // The skip dismissAction takes effect after the browser closes, moving playback to the
        // second unit.
        later.controller.getView().performClick();
        closeBrowser();
        advance(500);
        assertPlaying("/next.mp4");
        // A browser opened by openURL directly carries no dismissAction, so the SKIP count stays
        // at 1 after it closes.
        player.openURL("https://example.com/help");
        closeBrowser();
        advance(500);
        assertEquals(1, count("SKIP"));
    }

    private void closeBrowser() {
        // Needs a pending for-result start, and each call consumes one; with none, the intent
        // lookup fails with a NullPointerException.
        ActivityController<WebBrowser> browser = Robolectric.buildActivity(WebBrowser.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        browser.get().finish();
        // The finish is followed through to destroy, and idle then runs the work the player posted
        // on the browser's return.
        browser.pause().stop().destroy();
        idle();
    }

    @Test
    public void orientationChangeRepositionsVisibleOverlaysOnly() {
        APSMediaOverlay visible = overlay(TEXT, "0", "-1");
        APSMediaOverlay hidden = overlay(TEXT, "0", "-1");
        visible.width = hidden.width = "50%";
        visible.position = hidden.position = kAPSMediaOverlayPositionTopLeft;
        playWith(visible, hidden);
        waitForOverlays(3);
        // With the container resized to 200 px wide, 50% gives the visible overlay 100 px, while
        // the hidden one keeps 160 px, 50% of the former 320.
        hidden.controller.hideOverlay();
        player.setSize(200, 320);
        player.orientationWillChange();
        assertEquals(100, visible.controller.getView().getLayoutParams().width);
        assertEquals(160, hidden.controller.getView().getLayoutParams().width);
    }

    @Test
    public void controlsBarSitsBelowOrAboveTheOverlaysAndPlaysSeeksAndGoesFullscreen() {
        APSMediaUnit bottom = unit("/bottom.mp4", 20000);
        bottom.controlsDisplay = APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayBottom;
        APSMediaUnit top = unit("/top.mp4", 20000);
        top.controlsDisplay = APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayTop;
        play(bottom, top, unit("/bare.mp4", 20000));
        // After 3000 ms the seek bar reads 3000 of the 20000 ms unit.
        advance(3000);
        waitForTicks();
        ViewGroup bar = player.getMainView().findViewById(R.id.controlsoverlay);
        // For the bottom unit the overlay container is laid out above the bar, so the bar sits
        // below the overlays.
        assertEquals(R.id.controlsoverlay, controlsRule(RelativeLayout.ABOVE));
        assertEquals(Arrays.asList(APSMediaPlayer.APSMoviePlayerControlsDisplayedNotification), broadcasts);
        // The bar's children are expected in this order: play/pause, seek bar, fullscreen.
        TextView playPause = (TextView)bar.getChildAt(0);
        SeekBar seekBar = (SeekBar)bar.getChildAt(1);
        TextView fullscreen = (TextView)bar.getChildAt(2);
        assertEquals(Arrays.asList(20000, 3000), Arrays.asList(seekBar.getMax(), seekBar.getProgress()));
        seekBar.setProgress(8000);
        // Only the stop-tracking callback seeks, so setProgress alone would leave playback at 3000
        // ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        assertEquals(8000, player.currentPlaybackTime());

        // Labels name the action a tap performs: Pause while playing, Play while paused.
        assertEquals("Pause", playPause.getText().toString());
        playPause.performClick();
        assertTrue(player.isPaused());
        assertEquals("Play", playPause.getText().toString());
        playPause.performClick();
        assertTrue(player.isPlaying());
        fullscreen.performClick();
        assertEquals("Exit fullscreen", fullscreen.getText().toString());
        fullscreen.performClick();
        assertEquals("Fullscreen", fullscreen.getText().toString());

        // Moving to the top unit detaches the old bar and broadcasts that the controls were
        // hidden; the new bar sits above the overlays.
        player.next();
        waitForOverlays(2);
        assertEquals(null, bar.getParent());
        assertTrue(broadcasts.contains(APSMediaPlayer.APSMoviePlayerControlsHiddenNotification));
        assertEquals(R.id.controlsoverlay, controlsRule(RelativeLayout.BELOW));
        // The last unit has the default controls display, for which no bar is expected at all.
        player.next();
        pause(200);
        assertEquals(null, player.getMainView().findViewById(R.id.controlsoverlay));
    }

    /**
     * Reads one RelativeLayout rule of the overlay container, which gives the bar's id when the
     * container is placed relative to it.
     */
    private int controlsRule(int verb) {
        return ((RelativeLayout.LayoutParams)player.getOverlayContainer().getLayoutParams()).getRule(verb);
    }

    @Test
    public void midrollPlaysItsAdThenTheContentGoesOnWhereItWas() {
        APSMediaUnit content = unit("/content.mp4", 30000);
        // The ad unit is built only for its URL, which the midroll overlay carries.
        content.addOverlay(overlay(OVERLAYS + "midroll", "10", "-1", "url", unit("/ad.mp4", 5000).url));
        play(content, unit("/after.mp4", 5000));
        advance(10000);
        // The second START_PROCESSING is the ad's, started when the content reaches 10 s.
        waitForEvent("START_PROCESSING", 2);
        advance(100);
        assertPlaying("/ad.mp4");
        // The ad is marked so it cannot be replayed.
        assertFalse(player._currentUnit.canReplay);

        advance(5000);
        advance(100);
        assertPlaying("/content.mp4");
        // Content resumes near the 10000 ms it left, within 200 ms.
        assertEquals(10000, player.currentPlaybackTime(), 200);
        // The midroll is gone from the content unit, so it cannot start again when 10 s comes
        // around.
        assertTrue(player._currentUnit.overlays().isEmpty());
        advance(20000);
        advance(100);
        assertPlaying("/after.mp4");
    }

    /**
     * A unit with no URL and no controls bar, played only through its one hosted-video overlay.
     */
    private static APSMediaUnit hosted(String type, String videoId) {
        APSMediaUnit unit = new APSMediaUnit();
        unit.controlsDisplay = APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayNone;
        unit.addOverlay(overlay(OVERLAYS + "" + type, "0", "-1", "videoId", videoId));
        return unit;
    }

    @Test
    public void youtubeVideoPlaysAUrlLessUnitAndWithoutAKeyItEndsInError() throws Exception {
        player.setYouTubeApiKey("developer-key");
        // Serves the watch URL that the YouTube player builds from videoId clip, with a 4000 ms
        // duration and a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://www.youtube.com/watch?v=clip"), new ShadowMediaPlayer.MediaInfo(4000, 100));
        play(hosted("youtube", "clip"), hosted("youtube", "clip"), hosted("youtube", "clip"), unit("/after.mp4", 10000));
        waitForOverlays(1);
        // The 100 ms step covers the preparation delay, after which playback has started once.
        advance(100);
        assertEquals(1, count("START start"));
        assertEquals(4000, player.duration());
        assertEquals(MPMoviePlaybackPlaying, player.playbackState());
        advance(1000);
        assertEquals(1000, player.currentPlaybackTime(), 150);
        player.pause();
        assertEquals(MPMoviePlaybackPaused, player.playbackState());
        player.play();
        assertTrue(player.isPlaying());

        // Playing to the 4000 ms end moves on to the second hosted unit, the second impression.
        advance(3000);
        waitForOverlays(2);
        advance(200);
        // With the key cleared, the third unit's player cannot initialize, which shows as one
        // ERROR event before /after.mp4 plays.
        player.setYouTubeApiKey(null);
        player.skip();
        waitForEvent("ERROR", 1);
        advance(100);
        assertPlaying("/after.mp4");
        // /after.mp4 lasts 10000 ms, so it is still playing 4000 ms later.
        advance(4000);
        assertTrue(player.isPlaying());
    }

    @Test
    public void vimeoPageEventsDriveAUrlLessUnit() {
        play(hosted("vimeo", "76979871"), unit("/after.mp4", 5000));
        waitForOverlays(1);
        WebView page = (WebView)player._overlaysDisplayed.get(0).controller.getView();
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("player.vimeo.com/video/76979871"));
        // Stands in for the page script, which reports player events through the VimeoEvents
        // interface.
        APSMediaPlayerVimeoOverlayController.PageEvents js = (APSMediaPlayerVimeoOverlayController.PageEvents)shadowOf(page).getJavascriptInterface("VimeoEvents");

        // onReady takes seconds: 5.0 becomes a 5000 ms duration, and the player answers by
        // evaluating player.play(); in the page.
        js.onReady(5.0);
        idle();
        assertEquals("player.play();", shadowOf(page).getLastEvaluatedJavascript());
        assertEquals(5000, player.duration());
        // Time updates also arrive in seconds: 2.5 becomes 2500 ms.
        js.onTimeUpdate(2.5);
        assertEquals(2500, player.currentPlaybackTime());
        player.pause();
        assertEquals(MPMoviePlaybackPaused, player.playbackState());
        assertEquals("player.pause();", shadowOf(page).getLastEvaluatedJavascript());
        player.skip();
        advance(100);
        assertPlaying("/after.mp4");
        // An end event from the page after the skip must not disturb /after.mp4, which keeps
        // playing.
        js.onEnded();
        advance(100);
        assertTrue(player.isPlaying());
    }
}
