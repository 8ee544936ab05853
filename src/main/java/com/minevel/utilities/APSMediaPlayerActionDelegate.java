/*
 * Contract for URL handling: canRespondTo tests a URL, respondTo handles it.
 */
package com.minevel.utilities;

public interface APSMediaPlayerActionDelegate {

    boolean canRespondTo(String url);

    boolean respondTo(String url);
}
