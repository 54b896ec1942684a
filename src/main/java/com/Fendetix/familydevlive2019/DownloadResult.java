package com.Fendetix.familydevlive2019;

/**
 * The end of one download through the audio cache.
 */
final class DownloadResult {
    /**
     * The uri of the track.
     */
    final String uri;
    /**
     * The track's file in the cache, or null when the download failed.
     */
    final String filePath;
    final boolean success;

    DownloadResult(String uri, String filePath, boolean success) {
        this.uri = uri;
        this.filePath = filePath;
        this.success = success;
    }
}
