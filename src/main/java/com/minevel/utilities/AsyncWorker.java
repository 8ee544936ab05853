/*
 * A lazily created singleton wrapping one HandlerThread: init starts it, post queues runnables
 * that run one after another, and stop quits it. Posts before init or after stop are dropped
 * silently, and init after stop starts a fresh thread.
 */
package com.minevel.utilities;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs posted work in order on one background thread of its own.
 */
public class AsyncWorker {

    private static AsyncWorker instance;

    private HandlerThread _thread;
    private Handler _handler;

    public static synchronized AsyncWorker getInstance() {
        if(instance == null) {
            instance = new AsyncWorker();
        }
        return instance;
    }

    public synchronized void init() {
        if(_thread == null) {
            _thread = new HandlerThread("AsyncWorker");
            _thread.start();
            _handler = new Handler(_thread.getLooper());
        }
    }

    public synchronized void post(Runnable runnable) {
        if(_handler != null) {
            _handler.post(runnable);
        }
    }

    public synchronized void stop() {
        if(_thread != null) {
            // quit discards queued runnables that have not started.
            _thread.quit();
        }
        _thread = null;
        _handler = null;
    }
}
