/*
 * Receives each tracking event as a type plus a Bundle of details.
 */
package com.minevel.utilities;

import android.os.Bundle;

import com.minevel.media.APSMediaTrackingEvents;

public interface APSMediaPlayerTrackingEventListener {

    void onTrackingEventReceived(APSMediaTrackingEvents.MediaEventType eventType, Bundle eventData);
}
