/*
 * Checked exception with a fixed message for a refused licence.
 */
package com.minevel.licensing;

public class LicenseInvalidException extends Exception {

    public LicenseInvalidException() {
        super("The licence server refused a licence for this application");
    }
}
