/*
 * start receives the unit itself while end takes nothing, so a plugin must keep any per-unit state
 * between the two calls.
 */
package com.minevel.utilities;

import com.minevel.media.events.APSMediaUnit;

/**
 * A DRM plugin, registered by the host in kAPSMediaPlayerDRMPluginsGroup. start takes over the
 * unit's playback (it plays the stream with APSMediaPlayer.playVideo); end runs at the unit's end.
 */
public interface UnitManager {

    void start(APSMediaUnit unit);

    void end();
}
