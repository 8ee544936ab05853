/*
 * Process-wide mutable settings read across the player; the display and bar fields start at Java
 * defaults, and both URLs start null.
 */
package com.minevel.utilities;

import android.view.Display;

public class Constants {

    public static boolean statusBarDefaultState;
    public static boolean deviceIsTablet;
    public static Display display;
    public static int statusBarHeight;
    public static int navigationBarHeight;

    /** The licence server that LicenseValidator asks; nothing is asked while it is null. */
    public static String licenseServerURL = null;

    /** Where APSUsageTracker sends usage; nothing is sent while it is null. */
    public static String usageTrackerURL = null;
}
