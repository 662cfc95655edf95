/*
 * Stand-in for the Facebook SDK's AccessToken (Facebook Login can't be had here): the token the login screen gave.
 */
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
