// Stand-in for the host platform's licence exception.
package com.g1.dcg.license;

public class LicenseException extends Exception {

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
