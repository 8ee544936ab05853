/*
 * A singleton stopwatch: the reading is _elapsed plus, while running, the uptime since _startedAt,
 * with -1 meaning stopped.
 */
package com.minevel.utilities;

import android.os.SystemClock;

/**
 * A stopwatch in milliseconds, the position of a stream that reports no duration.
 */
public enum LivestreamInternalTimer {
    INSTANCE;

    private int _elapsed = 0;
    private long _startedAt = -1;

    public synchronized void start() {
        // Calling start() while running changes nothing, whereas start(fromMs) always restarts
        // from the given position.
        if(_startedAt < 0) {
            _startedAt = SystemClock.uptimeMillis();
        }
    }

    public synchronized void start(int fromMs) {
        _elapsed = fromMs;
        _startedAt = SystemClock.uptimeMillis();
    }

    public synchronized void stop() {
        _elapsed = getCurrentTime();
        _startedAt = -1;
    }

    public synchronized void reset() {
        _elapsed = 0;
        _startedAt = -1;
    }

    public synchronized int getCurrentTime() {
        // For example, after start(2000) at uptime 5000, the reading at uptime 6500 is 3500.
        return _startedAt < 0 ? _elapsed : _elapsed + (int)(SystemClock.uptimeMillis() - _startedAt);
    }
}
