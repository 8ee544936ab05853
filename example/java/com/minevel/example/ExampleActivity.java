/*
 * Builds a bare layout, puts the shared APSMediaPlayer's view into it at 640 by 360, subscribes
 * itself to tracking events and hands the player one APSMediaUnit per entry of URLS as a playlist.
 * Each tracking event is printed with its description. PLAYLIST_FINISHED raises playlistFinished,
 * the flag that ExampleRun polls to know playback is over.
 */
package com.minevel.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.minevel.media.APSMediaPlayer;
import com.minevel.media.APSMediaTrackingEvents;
import com.minevel.media.events.APSMediaEvent;
import com.minevel.media.events.APSMediaUnit;
import com.minevel.utilities.APSMediaPlayerTrackingEventListener;

import java.util.ArrayList;

/**
 * A host app's part: embed the player, listen to its events and play a playlist of two units.
 */
public class ExampleActivity extends Activity implements APSMediaPlayerTrackingEventListener {

    public static final String[] URLS = {"https://media.example.com/intro.mp4", "https://media.example.com/feature.mp4"};

    /**
     * Written from the tracking callback and read by the test loop; nothing resets it once it is
     * true.
     */
    public boolean playlistFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        setContentView(layout);

        APSMediaPlayer player = APSMediaPlayer.getInstance();
        player.init(this, true);
        layout.addView(player.viewController());
        player.setSize(640, 360);
        player.addTrackingEventListener(this);

        // The list is typed as events, since a unit is a kind of event. Each unit gets only its
        // url, so every other field keeps its default, such as the MediaPlayerRenderer identifier
        // as renderer.
        ArrayList<APSMediaEvent> units = new ArrayList<>();
        for(String url : URLS) {
            APSMediaUnit unit = new APSMediaUnit();
            unit.url = url;
            units.add(unit);
        }
        player.playMediaUnits(units);
    }

    @Override
    public void onTrackingEventReceived(APSMediaTrackingEvents.MediaEventType eventType, Bundle eventData) {
        // A Bundle without a description key prints as null, because Bundle.getString returns null
        // for a missing key.
        System.out.println("event " + eventType + ": " + eventData.getString("description"));
        if(eventType == APSMediaTrackingEvents.MediaEventType.PLAYLIST_FINISHED) {
            playlistFinished = true;
        }
    }
}
