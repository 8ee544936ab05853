/*
 * Told of every state change of an event, on the thread that made the change.
 */
package com.minevel.media.events;

public interface APSMediaEventStateListener {

    void onEventStateChanged(APSMediaEvent event, APSMediaEvent.APSMediaEventState newEventState);
}
