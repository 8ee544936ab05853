/*
 * Holds one static parser turning a clock-style duration string into seconds.
 */
package com.minevel.vast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class APSVASTXMLNode {

    private static final Pattern DURATION = Pattern.compile("(\\d+):(\\d{2}):(\\d{2})(\\.\\d{1,3})?");

    /**
     * "HH:MM:SS" or "HH:MM:SS.mmm" to whole seconds; -1 for anything else.
     */
    public static int durationFromString(String duration) {
        Matcher matcher = DURATION.matcher(duration.trim());
        if(!matcher.matches()) {
            return -1;
        }
        // The fraction is matched but dropped: "01:02:03.900" gives 3600 + 120 + 3 = 3723. Minutes
        // and seconds are not range-checked.
        return Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60 + Integer.parseInt(matcher.group(3));
    }
}
