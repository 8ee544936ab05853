/*
 * Told, on the watchdog timer thread, when an event is still preloading after its timeout.
 */
package com.minevel.media.events;

public interface APSMediaEventTimeoutListener {

    void onEventTimeout(APSMediaEvent event);
}
