// Replacement of the old AMap location SDK (1.x, not served in that form): only the members the
// AMap wrapper calls; written for this project, not the vendor's code.
package com.amap.api.location;

/** The outcome of one fix: error code 0 means the fix is valid. */
public class AMapLocException {
    private final int errorCode;

    public AMapLocException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
