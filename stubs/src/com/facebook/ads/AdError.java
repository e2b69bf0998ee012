// Stand-in for Facebook Audience Network.
package com.facebook.ads;

/**
 * The real AdError offers getErrorCode and getErrorMessage; this one keeps both values but exposes
 * neither.
 */
public class AdError {
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
