/*
 * Checks that playback runs before any licence answer, then points the licence URL at a local stub
 * server and rebuilds the player so that it asks that server. Once the licence is retrieved,
 * play() must throw LicenseInvalidException.
 */
package com.minevel.licensing;

import static org.junit.Assert.*;

import com.minevel.PlayerTestCase;
import com.minevel.media.APSMediaPlayer;
import com.minevel.stubs.LicenceServer;
import com.minevel.utilities.Constants;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class LicenceTest extends PlayerTestCase {

    @Test
    public void playbackStopsOnceTheLicenceServerHasRefused() throws Exception {
        play(unit("/before.mp4", 5000));
        assertTrue("no answer yet: playback is allowed", player.isPlaying());

        HttpServer licenceServer = LicenceServer.start(0);
        // The URL is built from the port the stub actually bound, which is read back from its
        // address.
        Constants.licenseServerURL = "http://127.0.0.1:" + licenceServer.getAddress().getPort() + "/";
        try {
            player.finish();
            player = APSMediaPlayer.getInstance();
            player.init(activity, true);
            // Polls at most 500 times at 20 ms each, about 10 s, until the validator has an
            // answer.
            for(int i = 0; i < 500 && !LicenseValidator.getInstance().isLicenseRetrieved(); i++) {
                pause(20);
            }
            assertTrue(LicenseValidator.getInstance().isLicenseRetrieved());
            play(unit("/after.mp4", 5000));
            assertFalse(player.isPlaying());
            player.play();
            // Reached only if play() returns normally. The expected exception skips this line, and
            // the empty catch absorbs it.
            fail("played without a licence");
        } catch (LicenseInvalidException expected) {
        } finally {
            // Runs even when an assertion fails, so the static URL is cleared and the server stops
            // before the next test.
            Constants.licenseServerURL = null;
            licenceServer.stop(0);
        }
    }
}
