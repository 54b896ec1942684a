package com.Fendetix.familydevlive2019;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * The tags of a track's file. A tag the file lacks is "".
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
    String genre;

    /**
     * Reads the tags of the file off the main thread, then hands them to the listener on the main
     * thread, or runs onFailure there when the file can't be read.
     */
    static void read(final String path, final TrackInfoListener listener, final Runnable onFailure) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                final TrackInfo trackInfo = new TrackInfo();
                trackInfo.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                trackInfo.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                trackInfo.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
                trackInfo.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                mainHandler.post(() -> listener.onTrackInfo(trackInfo));
            } catch (RuntimeException e) {
                mainHandler.post(onFailure);
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // Nothing is left to read.
                }
            }
        }).start();
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
