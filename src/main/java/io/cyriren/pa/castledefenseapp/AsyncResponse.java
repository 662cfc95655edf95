/*
 * Single-method callback through which a finished download hands back one boolean result.
 */
package io.cyriren.pa.castledefenseapp;

/**
 * Told by DownloadFileFromURL once its files are fetched.
 */
public interface AsyncResponse {
    void processFinish(boolean output);
}
