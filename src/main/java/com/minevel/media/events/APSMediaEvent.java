/*
 * Holds a timed item's start and end points, preload settings, tracking URLs and metadata, and
 * moves it through a small state machine. Setting a point stores the raw string and an integer
 * parsed from it at once; the adjust methods later replace values once the format or duration is
 * known. preload moves the event to Preloading and runs the subclass's load on the caller's thread
 * under a daemon watchdog timer, then settles on Preloaded or Failed; trigger marks it Triggered.
 * Every state change is pushed to the registered state listeners.
 */
package com.minevel.media.events;

import com.minevel.vast.APSVASTXMLNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Something that happens at a point of a unit, or a standalone playlist entry. Points are whole
 * seconds: a plain integer holds at once, "HH:MM:SS" resolves in adjustForAbsoluteDuration and
 * "N%" in adjustRelativeToDuration. An unresolved point reads as Integer.MAX_VALUE.
 */
public class APSMediaEvent {

    public enum APSMediaEventState {
        APSMediaEventStateUnloaded,
        APSMediaEventStatePreloading,
        APSMediaEventStatePreloaded,
        APSMediaEventStateTriggered,
        APSMediaEventStateFailed,
        APSMediaEventStateFinished
    }

    public int preloadInterval = 0;
    /**
     * In seconds: preload arms its watchdog for timeout * 1000 ms, so the default waits 10 s.
     */
    public int timeout = 10;
    public int preloadPoint;
    public boolean dynamicPosition;
    public HashMap<String, ArrayList<String>> trackingURLs = new HashMap<>();
    public HashMap<String, Object> metadata = new HashMap<>();

    String _startPointString = "0";
    String _endPointString = "-1";
    int _startPoint = 0;
    int _endPoint = -1;

    /**
     * Volatile because the watchdog timer thread reads it while preload runs on another thread.
     */
    private volatile APSMediaEventState _state = APSMediaEventState.APSMediaEventStateUnloaded;
    /**
     * Copy-on-write lists let notification loops, including the one on the timer thread, iterate
     * without locking while listeners register or unregister.
     */
    private final CopyOnWriteArrayList<APSMediaEventStateListener> _stateListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<APSMediaEventTimeoutListener> _timeoutListeners = new CopyOnWriteArrayList<>();

    public void setStartPoint(String point) {
        _startPointString = point;
        // Example: "15" gives 15 at once, while "00:00:15" or "25%" fail to parse and give
        // Integer.MAX_VALUE until adjusted.
        _startPoint = pointFromString(point);
    }

    public void setEndPoint(String point) {
        _endPointString = point;
        _endPoint = pointFromString(point);
    }

    public int startPoint() {
        return _startPoint;
    }

    public int endPoint() {
        return _endPoint;
    }

    private static int pointFromString(String point) {
        try {
            // trim lets surrounding spaces parse, so " 30 " gives 30.
            return Integer.parseInt(point.trim());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /** Resolves "HH:MM:SS" points. */
    public void adjustForAbsoluteDuration() {
        // Any -1 from durationFromString keeps the current value. Start and end are resolved
        // separately, so one point can be absolute while the other is not.
        int start = APSVASTXMLNode.durationFromString(_startPointString);
        if(start != -1) {
            _startPoint = start;
        }
        int end = APSVASTXMLNode.durationFromString(_endPointString);
        if(end != -1) {
            _endPoint = end;
        }
    }

    /** Resolves "N%" points against the duration in seconds. */
    public void adjustRelativeToDuration(int duration) {
        // Only points written with a trailing % are replaced, so other points keep whatever value
        // they already hold.
        if(_startPointString.endsWith("%")) {
            _startPoint = percentOf(_startPointString, duration);
        }
        if(_endPointString.endsWith("%")) {
            _endPoint = percentOf(_endPointString, duration);
        }
    }

    private static int percentOf(String percent, int duration) {
        // Example: "25%" of 120 s gives 25 * 120 / 100 = 30, and "12.5%" of 10 s gives 1.25,
        // truncated to 1. A malformed number before the % throws NumberFormatException.
        return (int)(Float.parseFloat(percent.replace("%", "")) * duration / 100);
    }

    public APSMediaEventState getState() {
        return _state;
    }

    public void updateState(APSMediaEventState state) {
        // The state is stored before listeners run, so a listener calling getState sees the new
        // value. Listeners run on the thread that changed the state.
        _state = state;
        for(APSMediaEventStateListener listener : _stateListeners) {
            listener.onEventStateChanged(this, state);
        }
    }

    public void registerEventStateListener(APSMediaEventStateListener listener) {
        // Registering the same listener twice is ignored, so each change reaches it once.
        if(!_stateListeners.contains(listener)) {
            _stateListeners.add(listener);
        }
    }

    public void unregisterEventStateListener(APSMediaEventStateListener listener) {
        _stateListeners.remove(listener);
    }

    public void registerTimeoutListener(APSMediaEventTimeoutListener listener) {
        if(!_timeoutListeners.contains(listener)) {
            _timeoutListeners.add(listener);
        }
    }

    public void unregisterEventTimeoutListener(APSMediaEventTimeoutListener listener) {
        _timeoutListeners.remove(listener);
    }

    /**
     * Loads on the calling thread, then Preloaded or Failed. Still Preloading timeout seconds
     * after it began, the timeout listeners are told.
     */
    public void preload() {
        updateState(APSMediaEventState.APSMediaEventStatePreloading);

        // A daemon timer, so a pending watchdog never keeps the process alive.
        Timer watch = new Timer(true);
        watch.schedule(new TimerTask() {
            @Override
            public void run() {
                // Fires only if load has not returned in time and nothing else has moved the state
                // on. Listeners are told, but load itself is not interrupted.
                if(_state == APSMediaEventState.APSMediaEventStatePreloading) {
                    for(APSMediaEventTimeoutListener listener : _timeoutListeners) {
                        listener.onEventTimeout(APSMediaEvent.this);
                    }
                }
            }
        }, timeout * 1000L);

        boolean loaded = load();
        // Stops a watchdog that has not fired yet.
        watch.cancel();

        // If a listener or another thread changed the state during load, that state stands and
        // load's result is dropped.
        if(_state == APSMediaEventState.APSMediaEventStatePreloading) {
            updateState(loaded ? APSMediaEventState.APSMediaEventStatePreloaded : APSMediaEventState.APSMediaEventStateFailed);
        }
    }

    /** The event's own loading, on the preloading thread; the base event has nothing to load. */
    protected boolean load() {
        return true;
    }

    /** Copies the fields of an event into copy, which stays Unloaded. */
    void copyEventFieldsTo(APSMediaEvent copy) {
        // State and listeners are not copied. trackingURLs and metadata get new maps, but the
        // lists inside trackingURLs stay shared with the original.
        copy.preloadInterval = preloadInterval;
        copy.timeout = timeout;
        copy.preloadPoint = preloadPoint;
        copy.dynamicPosition = dynamicPosition;
        copy.trackingURLs = new HashMap<>(trackingURLs);
        copy.metadata = new HashMap<>(metadata);
        copy._startPointString = _startPointString;
        copy._endPointString = _endPointString;
        copy._startPoint = _startPoint;
        copy._endPoint = _endPoint;
    }

    public void trigger() {
        updateState(APSMediaEventState.APSMediaEventStateTriggered);
    }
}
