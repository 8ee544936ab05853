/*
 * Static helpers for the player: a root check, the main view's size in dp, and dp-to-pixel
 * conversion, all using the system display density.
 */
package com.minevel.utilities;

import android.content.res.Resources;
import android.os.Build;

import com.minevel.media.APSMediaPlayer;

import java.io.File;

public class VPUtilities {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su"};

    public static boolean isRooted() {
        // A build signed with test keys counts as rooted before any file is checked.
        if(Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // Otherwise an su file at any listed path counts, and the first one found ends the search.
        for(String path : SU_PATHS) {
            if(new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** The player's main view width in dp: as setSize set it, else as laid out. */
    public static int getWidth() {
        int width = APSMediaPlayer.getInstance().getMainViewWidth();
        // A negative stored width means no size was set. For example, 480 px laid out at density
        // 2.0 gives 240 dp, truncated.
        return (int)((width >= 0 ? width : APSMediaPlayer.getInstance().getMainView().getWidth()) / density());
    }

    /** The player's main view height in dp: as setSize set it, else as laid out. */
    public static int getHeight() {
        int height = APSMediaPlayer.getInstance().getMainViewHeight();
        return (int)((height >= 0 ? height : APSMediaPlayer.getInstance().getMainView().getHeight()) / density());
    }

    /** Points (dp), as overlay sizes are given on the other platform, to pixels. */
    public static int iPhoneXToAndroid(int x) {
        // Rounded, not truncated: 15 dp at density 1.5 is 22.5, giving 23 px.
        return Math.round(x * density());
    }

    public static int iPhoneYToAndroid(int y) {
        return Math.round(y * density());
    }

    private static float density() {
        // Resources.getSystem() gives the whole display's density, independent of any activity.
        return Resources.getSystem().getDisplayMetrics().density;
    }
}
