/*
 * Stand-in for Firebase Auth's AuthResult: a finished sign-in.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
