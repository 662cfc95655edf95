/*
 * Stand-in for Firebase Auth (the sign-in service can't be had here). signInWithCredential refuses a token that is
 * not JWT-shaped (header.payload.signature); otherwise the user is read from the token's payload (sub, email, name,
 * picture) and kept as the current user until signOut.
 */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * Unlike Firebase, no server checks the token: its payload is read as given, and any token
     * without exactly three dot-separated parts fails.
     */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String[] parts = credential.token == null ? new String[0] : credential.token.split("\\.", -1);
        try {
            if (parts.length != 3) {
                throw new IllegalArgumentException("not a JWT");
            }
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            String picture = payload.optString("picture", null);
            currentUser = new FirebaseUser(payload.getString("sub"), payload.optString("email", null),
                    payload.optString("name", null), picture == null ? null : Uri.parse(picture), credential.token);
        } catch (Exception e) {
            return Tasks.forException(new FirebaseException("The supplied auth credential is malformed: " + e.getMessage()));
        }
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }
}
