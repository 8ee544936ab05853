/*
 * Callback receiving the music stream's new volume from VolumeChangeObserver.
 */
package com.minevel.utilities;

public interface VolumeChangedInterface {

    void volumeChanged(int volume);
}
