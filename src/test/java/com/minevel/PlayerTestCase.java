/*
 * Base class for Robolectric player tests. Before each test it starts an HTTP server on a free
 * loopback port serving bodies by path. It also builds an activity hosting the singleton player at
 * 320x180 and records tracking events and four local broadcast actions. After each test it
 * finishes the player and stops the server. idle and advance drive the main looper's fake clock,
 * while pause and waitFor let real time pass for background threads.
 */
package com.minevel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RelativeLayout;

import com.minevel.media.APSMediaPlayer;
import com.minevel.media.APSMediaTrackingEvents;
import com.minevel.media.events.APSMediaEvent;
import com.minevel.media.events.APSMediaOverlay;
import com.minevel.media.events.APSMediaUnit;
import com.minevel.utilities.APSMediaPlayerTrackingEventListener;
import com.minevel.utilities.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** A host activity embedding the player, records of what it sends, and an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestCase {

    protected static final String TEXT = "com.minevel.mp.overlays.text";

    protected Activity activity;
    protected RelativeLayout root;
    protected APSMediaPlayer player;
    /**
     * These lists are copy-on-write because they may grow on other threads, such as the server's,
     * while a test iterates them.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the most recent Bundle per event type.
     */
    protected final Map<APSMediaTrackingEvents.MediaEventType, Bundle> lastData = new HashMap<>();
    protected final List<String> requests = new CopyOnWriteArrayList<>();
    protected final List<String> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Maps a request path to the body served; a path with no entry gets a 404.
     */
    protected final Map<String, byte[]> bodies = new HashMap<>();
    protected HttpServer server;

    protected final APSMediaPlayerTrackingEventListener listener = new APSMediaPlayerTrackingEventListener() {
        @Override
        public synchronized void onTrackingEventReceived(APSMediaTrackingEvents.MediaEventType eventType, Bundle eventData) {
            // Stored as the type name, a space and the "description", for example "CLOCK_TICK
            // null" when there is none; linear and count match on these prefixes.
            events.add(eventType + " " + eventData.getString("description"));
            lastData.put(eventType, eventData);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void setUpPlayer() throws IOException {
        // Port 0 lets the OS pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestURI().toString());
                // The lookup uses only the path, so requests with query strings, like the usage
                // tracker's, still match; requests records the full URI with its query.
                byte[] body = bodies.get(exchange.getRequestURI().getPath());
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                exchange.getResponseBody().write(body == null ? new byte[0] : body);
                exchange.close();
            }
        });
        server.start();

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new RelativeLayout(activity);
        activity.setContentView(root);
        player = APSMediaPlayer.getInstance();
        player.init(activity, true);
        root.addView(player.viewController());
        player.setSize(320, 180);
        player.addTrackingEventListener(listener);
        IntentFilter filter = new IntentFilter(APSMediaPlayer.APSMoviePlayerFinishedNotification);
        filter.addAction(APSMediaPlayer.APSMoviePlayerWasTappedNotification);
        filter.addAction(APSMediaPlayer.APSMoviePlayerControlsDisplayedNotification);
        filter.addAction(APSMediaPlayer.APSMoviePlayerControlsHiddenNotification);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
        // Runs whatever init and setup posted to the main looper before the test starts.
        idle();
    }

    @After
    public void tearDownPlayer() {
        // Resets the static tracker URL so one test's setting cannot reach the next.
        Constants.usageTrackerURL = null;
        // The player is a singleton, so it is finished after every test; idle runs what finish
        // posted before the receiver and server go.
        APSMediaPlayer.getInstance().finish();
        idle();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        server.stop(0);
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A unit without controls whose URL the media player knows to last durationMs, prepared in 100 ms. */
    protected APSMediaUnit unit(String path, int durationMs) {
        APSMediaUnit unit = new APSMediaUnit();
        unit.url = url(path);
        unit.controlsDisplay = APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayNone;
        // Registered under the exact URL string, so the unit must be played with the same
        // url(path).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(unit.url), new ShadowMediaPlayer.MediaInfo(durationMs, 100));
        return unit;
    }

    protected void assertPlaying(String path) {
        assertEquals(url(path), player.getCurrentPlayingUrl());
    }

    protected static APSMediaOverlay overlay(String type, String start, String end, String... parameters) {
        APSMediaOverlay overlay = new APSMediaOverlay();
        overlay.type = type;
        overlay.setStartPoint(start);
        overlay.setEndPoint(end);
        // Parameters alternate name and value, so ("text", "Hi", "url", "x") sets two entries.
        for(int i = 0; i < parameters.length; i += 2) {
            overlay.parameters.put(parameters[i], parameters[i + 1]);
        }
        return overlay;
    }

    protected static ArrayList<String> urls(String... urls) {
        return new ArrayList<>(Arrays.asList(urls));
    }

    protected void play(APSMediaEvent... entries) {
        player.playMediaUnits(new ArrayList<>(Arrays.asList(entries)));
        // Advances 100 ms, matching the prepare delay that unit() registers.
        advance(100);
    }

    protected void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Moves the media clock on. */
    protected void advance(int ms) {
        // idleFor moves the looper's fake clock and runs what falls due, so advance(1000) fires
        // one-second timers without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Real time for background threads, with the main looper kept running. */
    protected void pause(int ms) {
        // Idling on both sides of the sleep runs main-thread work posted before it and work that
        // background threads posted during it.
        idle();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idle();
    }

    /** The events without ticks and state changes. */
    protected List<String> linear() {
        List<String> linear = new ArrayList<>();
        for(String event : events) {
            // Filters on the same type-name prefixes that the listener writes.
            if(!event.startsWith("CLOCK_TICK") && !event.startsWith("PLAYBACK_STATE")) {
                linear.add(event);
            }
        }
        return linear;
    }

    protected int count(String event) {
        return count(events, event);
    }

    protected static int count(List<String> list, String prefix) {
        int count = 0;
        for(String entry : list) {
            // A prefix such as "CLOCK_TICK" counts every tick whatever its description.
            count += entry.startsWith(prefix) ? 1 : 0;
        }
        return count;
    }

    /** Keeps the main looper running until times entries of list start with prefix. */
    protected void waitFor(List<String> list, String prefix, int times) {
        // Polls every 20 ms of real time while running the main looper, and fails after 10 s,
        // showing the list in the message.
        for(long end = System.currentTimeMillis() + 10000; count(list, prefix) < times; pause(20)) {
            if(System.currentTimeMillis() > end) {
                fail("no " + prefix + " in " + list);
            }
        }
    }

    protected void waitForEvent(String event, int times) {
        waitFor(events, event, times);
    }

    /** Until the player's one-second timer has ticked twice more. */
    protected void waitForTicks() {
        // Waiting for two more ticks than seen now means at least one whole tick interval passes
        // after the call.
        waitForEvent("CLOCK_TICK", count("CLOCK_TICK") + 2);
    }
}
