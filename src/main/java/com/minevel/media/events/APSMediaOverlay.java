/*
 * Adds to a media event the type and layout of a visual overlay, and ties it to a controller taken
 * from the player's overlay-controller group. During preload, load gets a new controller instance
 * for the type, links it back to this overlay and lets it load. trigger then has the controller
 * build its view in the player's activity. onUnload removes the view, sends the finish tracking
 * and marks the event Finished. Clones share the controller, and the point shift lets a copy be
 * placed later in the unit.
 */
package com.minevel.media.events;

import com.minevel.media.APSMediaPlayer;
import com.minevel.media.APSMediaTrackingEvents;
import com.minevel.overlaycontrollers.APSMediaPlayerOverlayController;

import java.util.HashMap;

/**
 * An event shown above the video by the controller registered under its type. Sizes and offsets
 * are in points, "N%" of the player, or "Nw"/"Nh" multiples of the other side.
 */
public class APSMediaOverlay extends APSMediaEvent {

    public enum APSMediaOverlayPosition {
        kAPSMediaOverlayPositionTopLeft,
        kAPSMediaOverlayPositionTopRight,
        kAPSMediaOverlayPositionBottomLeft,
        kAPSMediaOverlayPositionBottomRight,
        kAPSMediaOverlayPositionTop,
        kAPSMediaOverlayPositionBottom,
        kAPSMediaOverlayPositionFull
    }

    public String type;
    public HashMap<String, String> parameters = new HashMap<>();
    public String width = "100%";
    public String height = "100%";
    public String absoluteOffsetX;
    public String absoluteOffsetY;
    public APSMediaOverlayPosition position = APSMediaOverlayPosition.kAPSMediaOverlayPositionFull;
    public int zIndex;
    public float fadeInDuration;
    public int repeatAfter = -1;
    public APSMediaPlayerOverlayController controller;
    public APSMediaUnit parentUnit;

    /** A fresh controller of this type loads the overlay's data; Failed when none is registered. */
    @Override
    protected boolean load() {
        // Every preload asks for a new controller; a null result, as for a type with no registered
        // controller, makes the preload Failed.
        controller = (APSMediaPlayerOverlayController)APSMediaPlayer.getInstance().adapterForTypeInGroup(type, APSMediaPlayer.kAPSMediaPlayerOverlayControllersGroup);
        if(controller == null) {
            return false;
        }
        // The parent is set before load runs, so any use of it during load already sees this
        // overlay.
        controller.setParentOverlay(this);
        return controller.load();
    }

    /** On the main thread: the controller builds its view. */
    @Override
    public void trigger() {
        // Needs a controller from a successful load. The view is built before the event turns
        // Triggered, so state listeners hear Triggered only after the view exists.
        controller.buildView(APSMediaPlayer.getInstance().getActivity());
        super.trigger();
    }

    /** When its end point has passed: the view goes, with a finish ping. */
    public void onUnload() {
        controller.removeView();
        // The finish ping is sent before Finished is announced. The lookup passes null through
        // when no finish URLs were set.
        APSMediaPlayer.getInstance().trackforEvent(trackingURLs.get("finish"), "finish for non-linear", APSMediaTrackingEvents.MediaEventType.FINISH);
        updateState(APSMediaEventState.APSMediaEventStateFinished);
    }

    /** A copy of every field, Unloaded, with the same controller. */
    public APSMediaOverlay cloneOverlay() {
        APSMediaOverlay copy = new APSMediaOverlay();
        copyEventFieldsTo(copy);
        copy.type = type;
        copy.parameters = new HashMap<>(parameters);
        copy.width = width;
        copy.height = height;
        copy.absoluteOffsetX = absoluteOffsetX;
        copy.absoluteOffsetY = absoluteOffsetY;
        copy.position = position;
        copy.zIndex = zIndex;
        copy.fadeInDuration = fadeInDuration;
        copy.repeatAfter = repeatAfter;
        // The controller object is shared, so clone and original drive the same controller until
        // the clone's own preload replaces it with a new one.
        copy.controller = controller;
        copy.parentUnit = parentUnit;
        return copy;
    }

    /** Shifts both points by interval seconds; an end of -1 stays -1. */
    public void incrementStartAndEndPointsWithInterval(int interval) {
        // Example: start 10, end 15 and interval 30 give 40 and 45, while start 10 with end -1
        // gives 40 and keeps -1. The raw strings become plain digits too, so a point first written
        // as "25%" keeps its resolved value.
        setStartPoint(String.valueOf(startPoint() + interval));
        if(endPoint() != -1) {
            setEndPoint(String.valueOf(endPoint() + interval));
        }
    }
}
