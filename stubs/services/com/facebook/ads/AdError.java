/*
 * Stand-in for the Audience Network SDK's AdError: the reason a load failed, given to the listener's onError.
 */
package com.facebook.ads;

public class AdError {
    private final String errorMessage;

    AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
