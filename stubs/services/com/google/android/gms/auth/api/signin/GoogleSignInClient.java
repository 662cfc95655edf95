/*
 * Stand-in for Google Sign-In's GoogleSignInClient (Google Sign-In can't be had here): its intent opens the host's
 * sign-in screen, which answers with the account's fields as extras (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Unlike Google's client, whose intent opens the Play services sign-in, this intent only names an
 * action and extras.
 */
public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.requestEmail);
    }
}
