/*
 * Checked exception with a fixed message for playback refused on a rooted device.
 */
package com.minevel.licensing;

public class RootedPhoneException extends Exception {

    public RootedPhoneException() {
        super("Playback is restricted on rooted devices");
    }
}
