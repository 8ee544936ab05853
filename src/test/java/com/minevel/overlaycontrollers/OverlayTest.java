package com.minevel.overlaycontrollers;

import static com.minevel.media.events.APSMediaEvent.APSMediaEventState.APSMediaEventStateFailed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minevel.PlayerTestCase;
import com.minevel.media.events.APSMediaOverlay;
import com.minevel.media.events.APSMediaUnit;
import com.minevel.utilities.APSMediaPlayerActionDelegate;
import com.minevel.utilities.Constants;
import com.minevel.utilities.WebBrowser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

public class OverlayTest extends PlayerTestCase {

    static final String TEXT = "com.minevel.mp.overlays.text";

    private final APSMediaOverlay skip = overlay("com.minevel.mp.overlays.skip", "0", "-1");

    /** Plays a unit with the overlays and a skip button shown from 0, then a next unit. */
    private void playWith(APSMediaOverlay... overlays) {
        APSMediaUnit unit = unit("/main.mp4", 30000);
        unit.overlays().addAll(Arrays.asList(overlays));
        unit.addOverlay(skip);
        play(unit, unit("/next.mp4", 30000));
        waitForEvent("IMPRESSION impression for ad", 1);
    }

    @Test
    public void overlayShowsPositionedFromItsStartToItsEndAndRepeats() {
        Constants.usageTrackerURL = url("/usage");
        APSMediaOverlay logo = overlay(TEXT, "2", "5", "text", "logo");
        logo.width = "50%";
        logo.height = "0.5625w";
        logo.absoluteOffsetX = "10";
        logo.position = APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionTopLeft;
        logo.fadeInDuration = 1;
        logo.repeatAfter = 10;
        logo.trackingURLs.put("finish", urls(url("/finish")));
        playWith(logo);
        assertEquals(1, player.getOverlayContainer().getChildCount());

        advance(2000);
        waitForEvent("IMPRESSION impression for ad", 2);
        View view = logo.controller.getView();
        assertSame(player.getOverlayContainer(), view.getParent());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
        assertEquals(Arrays.asList(160, 90, 10), Arrays.asList(lp.width, lp.height, lp.leftMargin));
        assertEquals(1000, view.getAnimation().getDuration());
        waitForRequest("/usage?type=overlays.");

        advance(4000);
        waitForRequest("/finish");
        assertFalse(player._overlaysDisplayed.contains(logo));
        assertEquals(1, player.getOverlayContainer().getChildCount());
        advance(6000);
        waitForEvent("IMPRESSION impression for ad", 3);
        assertEquals(2, player.getOverlayContainer().getChildCount());
    }

    @Test
    public void addedOverlaysShowUntrackedOnesUnreportedAndUnknownTypesNever() {
        Constants.usageTrackerURL = url("/usage");
        APSMediaOverlay unknown = overlay("nobody", "0", "-1");
        playWith(unknown);
        APSMediaOverlay added = overlay(TEXT, "0", "-1");
        added.metadata.put("skip_tracking", "true");
        player.addOverlays(new ArrayList<>(Arrays.asList(added)));
        waitForEvent("IMPRESSION impression for ad", 2);

        assertSame(player.getOverlayContainer(), added.controller.getView().getParent());
        assertEquals(APSMediaEventStateFailed, unknown.getState());
        assertEquals(2, player.getOverlayContainer().getChildCount());
        pause(200);
        assertEquals(1, count(requests, "/usage?type=overlays."));
    }

    @Test
    public void eachTypeShowsItsContent() throws Exception {
        bodies.put("/logo.png", Files.readAllBytes(Paths.get("src/main/res/drawable/loading_1.png")));
        APSMediaOverlay text = overlay(TEXT, "0", "-1", "text", "Hello");
        APSMediaOverlay image = overlay("com.minevel.mp.overlays.image", "0", "-1", "url", url("/logo.png"));
        APSMediaOverlay broken = overlay("com.minevel.mp.overlays.image", "0", "-1", "url", url("/missing.png"));
        APSMediaOverlay html = overlay("com.minevel.mp.overlays.html", "0", "-1", "url", url("/page.html"));
        APSMediaOverlay button = overlay("button", "0", "-1");
        playWith(text, image, broken, html, button);
        waitForEvent("IMPRESSION impression for ad", 5);

        assertEquals("Hello", ((TextView)text.controller.getView()).getText().toString());
        assertNotNull(((BitmapDrawable)((ImageView)image.controller.getView()).getDrawable()).getBitmap());
        assertEquals(APSMediaEventStateFailed, broken.getState());
        assertEquals("Open", ((TextView)button.controller.getView()).getText().toString());
        assertEquals(url("/page.html"), shadowOf((WebView)html.controller.getView()).getLastLoadedUrl());
        assertEquals("Skip", ((TextView)skip.controller.getView()).getText().toString());
        skip.controller.getView().performClick();
        advance(200);
        assertEquals(1, count("SKIP skip"));
        assertEquals(url("/next.mp4"), player.getCurrentPlayingUrl());
    }

    @Test
    public void openURLCommandsThePlayerAsksTheDelegateThenOpensBrowserOrApp() {
        play(unit("/a.mp4", 30000), unit("/b.mp4", 30000));
        player.openURL("apsplayer://pause");
        assertTrue(player.isPaused());
        player.openURL("apsplayer://play");
        assertTrue(player.isPlaying());
        player.openURL("apsplayer://fullscreen");
        assertTrue(player.isFullscreen());
        player.openURL("apsplayer://skip");
        advance(200);
        assertEquals(url("/b.mp4"), player.getCurrentPlayingUrl());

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
        assertFalse(player.openURL("host:offer"));
        player.openURL("https://example.com/offer");
        ShadowActivity.IntentForResult browser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(999, browser.requestCode);
        assertEquals(WebBrowser.class.getName(), browser.intent.getComponent().getClassName());
        assertEquals("https://example.com/offer", browser.intent.getStringExtra("url"));
        player.openURL("market://details?id=offer");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void tapsOpenLinksSkipAndCloseTheBrowserAsTheOverlayAsked() {
        APSMediaOverlay hide = overlay("button", "0", "-1", "text", "Offer", "url", "https://example.com/offer", "dismissAction", "hide");
        APSMediaOverlay html = overlay("com.minevel.mp.overlays.html", "0", "-1", "url", "about:blank");
        APSMediaOverlay later = overlay("button", "0", "-1", "url", "https://example.com/later", "dismissAction", "skip");
        playWith(hide, html, later);
        waitForEvent("IMPRESSION impression for ad", 4);
        assertEquals("Offer", ((TextView)hide.controller.getView()).getText().toString());

        hide.controller.getView().performClick();
        closeBrowser();
        assertEquals(0, hide.controller.getAlpha(), 0);

        WebView page = (WebView)html.controller.getView();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "apsplayer://pause");
        assertTrue(player.isPaused());

        later.controller.getView().performClick();
        closeBrowser();
        advance(500);
        assertEquals(url("/next.mp4"), player.getCurrentPlayingUrl());
    }

    private void closeBrowser() {
        ActivityController<WebBrowser> browser = Robolectric.buildActivity(WebBrowser.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        browser.get().finish();
        browser.pause().stop().destroy();
        idle();
    }

    @Test
    public void orientationChangeRepositionsVisibleOverlaysOnly() {
        APSMediaOverlay visible = overlay(TEXT, "0", "-1");
        APSMediaOverlay hidden = overlay(TEXT, "0", "-1");
        visible.width = hidden.width = "50%";
        visible.position = hidden.position = APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionTopLeft;
        playWith(visible, hidden);
        waitForEvent("IMPRESSION impression for ad", 3);
        hidden.controller.hideOverlay();
        player.setSize(200, 320);
        advance(100);
        player.orientationWillChange();
        assertEquals(100, visible.controller.getView().getLayoutParams().width);
        assertEquals(160, hidden.controller.getView().getLayoutParams().width);
    }
}
