/*
 * Receives the tags TrackInfo.read gathers, always on the main thread.
 */
package com.Fendetix.familydevlive2019;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
