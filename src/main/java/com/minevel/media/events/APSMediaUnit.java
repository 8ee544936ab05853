/*
 * Describes a single playlist entry: what to play and with which renderer, how controls show,
 * autoplay, replay and seek settings, further fields for the player, and its own lists of
 * overlays, scheduled events and dynamically positioned events. The accessors hand out the live
 * lists, so callers edit them in place, and setEvents replaces the events list outright.
 * copyWithZone gives a copy whose lists and maps are new while their elements stay shared.
 */
package com.minevel.media.events;

import com.minevel.media.renderers.MediaPlayerRenderer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One playlist entry: a media URL with its overlays and events. A unit without a URL is played
 * by its overlays.
 */
public class APSMediaUnit extends APSMediaEvent {

    public enum APSMediaControlsDisplay {
        APSMediaControlsDisplayNone,
        APSMediaControlsDisplayTop,
        APSMediaControlsDisplayBottom
    }

    /** Which scheduled breaks a seek past them keeps. */
    public enum APSHandleSeekEvent {
        APSHandleSeekEventPlayAllBreaks,
        APSHandleSeekEventPlayFirstBreak,
        APSHandleSeekEventPlayLastBreak
    }

    public String url;
    public String manager;
    /**
     * Holds the rendererIdentifier of a renderer class; the default selects the
     * android.media.MediaPlayer renderer.
     */
    public String renderer = MediaPlayerRenderer.rendererIdentifier;
    public boolean canReplay = true;
    public boolean shouldAutoplay = true;
    public int initialPlaybackTime = 0;
    public boolean pinchToFullscreen;
    public APSMediaControlsDisplay controlsDisplay = APSMediaControlsDisplay.APSMediaControlsDisplayBottom;
    public HashMap<String, String> controlsParameters = new HashMap<>();
    public APSHandleSeekEvent seekHandling = APSHandleSeekEvent.APSHandleSeekEventPlayAllBreaks;
    public ArrayList<APSMediaUnit> buffet = new ArrayList<>();
    public boolean _positionedDynamicEvents;
    public int midcontentAdMinimumInitialOffset;
    public int midcontentAdMinimumFinalOffset;
    public int midcontentAdMinimumSpacing;

    /**
     * Private, but overlays(), events() and dynamicEvents() return these lists themselves, not
     * copies.
     */
    private ArrayList<APSMediaOverlay> _overlays = new ArrayList<>();
    private ArrayList<APSMediaEvent> _events = new ArrayList<>();
    private ArrayList<APSMediaEvent> _dynamicEvents = new ArrayList<>();

    public ArrayList<APSMediaOverlay> overlays() {
        return _overlays;
    }

    public ArrayList<APSMediaEvent> events() {
        return _events;
    }

    public ArrayList<APSMediaEvent> dynamicEvents() {
        return _dynamicEvents;
    }

    public void addOverlay(APSMediaOverlay overlay) {
        _overlays.add(overlay);
    }

    public void clearOverlays() {
        _overlays.clear();
    }

    public void setEvents(ArrayList<APSMediaEvent> events) {
        // The caller's list is adopted as is, so its later changes show up in the unit.
        _events = events;
    }

    /** A copy with its own lists. */
    public APSMediaUnit copyWithZone() {
        APSMediaUnit copy = new APSMediaUnit();
        // Base event fields come first. State and listeners are not copied, so the copy starts
        // Unloaded with no listeners.
        copyEventFieldsTo(copy);
        copy.url = url;
        copy.manager = manager;
        copy.renderer = renderer;
        copy.canReplay = canReplay;
        copy.shouldAutoplay = shouldAutoplay;
        copy.initialPlaybackTime = initialPlaybackTime;
        copy.pinchToFullscreen = pinchToFullscreen;
        copy.controlsDisplay = controlsDisplay;
        copy.controlsParameters = new HashMap<>(controlsParameters);
        copy.seekHandling = seekHandling;
        // New lists hold the same units, overlays and events, so a change to an overlay through
        // the copy also changes the original's overlay. cloneOverlay gives an independent one.
        copy.buffet = new ArrayList<>(buffet);
        copy._positionedDynamicEvents = _positionedDynamicEvents;
        copy.midcontentAdMinimumInitialOffset = midcontentAdMinimumInitialOffset;
        copy.midcontentAdMinimumFinalOffset = midcontentAdMinimumFinalOffset;
        copy.midcontentAdMinimumSpacing = midcontentAdMinimumSpacing;
        copy._overlays = new ArrayList<>(_overlays);
        copy._events = new ArrayList<>(_events);
        copy._dynamicEvents = new ArrayList<>(_dynamicEvents);
        return copy;
    }
}
