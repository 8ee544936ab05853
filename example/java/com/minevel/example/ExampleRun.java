/*
 * Registers a fake three-second media entry for each example URL with Robolectric's
 * ShadowMediaPlayer, then builds and starts ExampleActivity. It then advances the main looper 100
 * ms at a time, with a real 100 ms sleep between steps, until the activity reports that its
 * playlist finished.
 */
package com.minevel.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Runs ExampleActivity on Robolectric, the Android host here: the media player is told that each
 * URL lasts three seconds, and the clock moves on in real time until the playlist has finished.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws InterruptedException {
        for(String url : ExampleActivity.URLS) {
            // MediaInfo(3000, 200) gives a 3000 ms duration and a 200 ms preparation delay. It is
            // registered before the activity is built, so it exists when the player sets each data
            // source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 200));
        }
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        while(!activity.playlistFinished) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives work on other threads, such as preload watchdog timers, time to
            // progress while the main looper is idled.
            Thread.sleep(100);
        }
    }
}
