/*
 * Stand-in for the Audience Network SDK's Ad type (no ad network can be had here): what each ad is to its listener.
 */
package com.facebook.ads;

public interface Ad {
}
