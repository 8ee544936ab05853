/*
 * A ContentObserver that, on each change notice, reads the music stream volume and calls the
 * delegate only if it differs from the last value. The constructor reads the starting volume, so a
 * notice without a real change reports nothing.
 */
package com.minevel.utilities;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Reports the music stream's volume whenever it differs from the last one seen.
 */
public class VolumeChangeObserver extends ContentObserver {

    private final AudioManager _audioManager;
    private final VolumeChangedInterface _delegate;
    private int _lastVolume;

    public VolumeChangeObserver(Context context, Handler handler, VolumeChangedInterface delegate) {
        // Change notices are delivered on the given handler's thread.
        super(handler);
        _audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        _delegate = delegate;
        _lastVolume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onChange(boolean selfChange) {
        int volume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if(volume != _lastVolume) {
            _lastVolume = volume;
            _delegate.volumeChanged(volume);
        }
    }
}
