/*
 * Ties a second player screen to its own playlist manager, playlist file and cache file through
 * PlayerActivity's hooks, and keeps the text pieces for its track-info dialog on the activity.
 * Download callbacks store failure messages in downloadError and pass them to showDownloadResult
 * on completion; the field is cleared whenever a new listener is made. Track info comes either
 * from fetched TrackInfo, which supplies artist, album and genre, or from the item alone. Each
 * path clears dialog 3, refills the fields, formats trackInfoText, sets trackInfoShown and
 * rebuilds dialog 2. The error runnable only drops dialog 3 and shows a toast.
 */
package com.Fendetix.familydevlive2019;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of the playlist of Audioplayer_1589077794_f65aa52d96_PlaylistManager. Dialog 2
 * shows title, artist, album, genre, comment and description of a track.
 */
public class Audioplayer_1589077794_f65aa52d96 extends PlayerActivity {
    /**
     * This is the class's simple name with ".playlist", the file name that LaunchApp fills from
     * -Dplaylist before the screen starts.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1589077794_f65aa52d96.playlist";
    /**
     * getCacheFileName returns this name; it differs from the other screen's cache file.
     */
    private static final String CACHE_FILE = "Audioplayer_1589077794_f65aa52d96.cache";

    /**
     * The status message kept for the download in progress.
     */
    String downloadError;
    /**
     * ItemTrackInfoListener and ItemInfoRunnable fill these fields, and formatTrackInfo turns them
     * into trackInfoText; trackDescription takes the item's description, not its path.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Both fill paths set this to true after formatting; this class never sets it to false.
     */
    boolean trackInfoShown;

    static void deliverDownloadResult(Audioplayer_1589077794_f65aa52d96 activity, AudioItem item,
            DownloadResult result) {
        // The error passed is null when no DOWNLOAD_FAILED or STORAGE_NOT_AVAILABLE status came in
        // since createDownloadListener.
        activity.showDownloadResult(item, result, activity.downloadError);
    }

    static void formatTrackInfo(Audioplayer_1589077794_f65aa52d96 activity) {
        // The arguments follow the order title, artist, album, genre, comment, description, and
        // the string resource's placeholders are filled in that order.
        activity.trackInfoText = activity.getString(R.string.track_info_f65aa52d96,
                activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre,
                activity.trackComment, activity.trackDescription);
    }

    static void resetTrackInfo(Audioplayer_1589077794_f65aa52d96 activity) {
        activity.clearTrackInfo();
    }

    static void removeTrackInfoDialog(Audioplayer_1589077794_f65aa52d96 activity) {
        // This drops the kept dialog 2 so that showDialog(2) creates a fresh one instead of
        // reusing the earlier instance.
        activity.removeDialog(2);
    }

    @Override
    String getManagerPrefix() {
        // This manager exposes its prefix as getActionPrefix, and the EXPAND action below is built
        // on it.
        return Audioplayer_1589077794_f65aa52d96_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1589077794_f65aa52d96_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist getPlaylist() {
        // This reads the manager's static current playlist, which expandShippedPlaylist replaces
        // before starting the service.
        return Audioplayer_1589077794_f65aa52d96_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void expandShippedPlaylist() {
        Playlist playlist = new Playlist("familydevlive2019", getString(R.string.player_1589077794_f65aa52d96));
        // The playlist is set before startService, so getPlaylist already returns it, named from
        // the player string resource, while the service is still pending.
        Audioplayer_1589077794_f65aa52d96_PlaylistManager.setCurrentPlaylist(playlist);
        // Only the IDs of the four resource arrays are sent, together with PLAYLIST_FILE and the
        // save flag set to true.
        startService(new Intent(getManagerPrefix() + "action.EXPAND", null, this,
                Audioplayer_1589077794_f65aa52d96_PlaylistManager.class)
                .putExtra(Audioplayer_1589077794_f65aa52d96_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1589077794_f65aa52d96_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1589077794_f65aa52d96_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1589077794_f65aa52d96_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1589077794_f65aa52d96_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audioplayer_1589077794_f65aa52d96_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    @Override
    String getCacheFileName() {
        return CACHE_FILE;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        // A new listener starts with no error, so a failure message from an earlier download
        // cannot be shown for this one.
        downloadError = null;
        return new ItemDownloadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new ItemTrackInfoListener(this, item);
    }

    @Override
    Runnable createItemInfoRunnable(AudioItem item) {
        return new ItemInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    /**
     * Download callback tied to one AudioItem of its activity.
     */
    static final class ItemDownloadListener implements Downloader.DownloadListener {
        final Audioplayer_1589077794_f65aa52d96 activity;
        final AudioItem item;

        ItemDownloadListener(final Audioplayer_1589077794_f65aa52d96 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onDownloadComplete(final DownloadResult downloadResult) {
            // This hands over the result together with whatever downloadError holds at this
            // moment.
            deliverDownloadResult(activity, item, downloadResult);
        }

        @Override
        public final void onDownloadStatus(final String message, final int code) {
            // Only the codes DOWNLOAD_FAILED and STORAGE_NOT_AVAILABLE keep the message on the
            // activity. Any other code is ignored.
            if (code == Downloader.DOWNLOAD_FAILED || code == Downloader.STORAGE_NOT_AVAILABLE) {
                // For example, the status ("no card", STORAGE_NOT_AVAILABLE) followed by ("50%",
                // another code) leaves downloadError as "no card".
                activity.downloadError = message;
            }
        }
    }

    /**
     * Fills the activity's track fields from the fetched info and then shows dialog 2.
     */
    static final class ItemTrackInfoListener implements TrackInfoListener {
        final Audioplayer_1589077794_f65aa52d96 activity;
        final AudioItem item;

        ItemTrackInfoListener(final Audioplayer_1589077794_f65aa52d96 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 goes first in every case, before any field changes.
            activity.removeDialog(3);
            resetTrackInfo(activity);
            activity.trackTitle = item.title;
            // Without info, artist, album and genre become empty strings rather than staying as
            // they were.
            if (trackInfo != null) {
                activity.trackArtist = trackInfo.artist;
                activity.trackAlbum = trackInfo.album;
                activity.trackGenre = trackInfo.genre;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackGenre = "";
            }
            // The comment is cleared in both cases. Title and description always come from the
            // item, not from trackInfo.
            activity.trackComment = "";
            activity.trackDescription = item.description;
            formatTrackInfo(activity);
            // This is set after trackInfoText is formatted and before dialog 2 is rebuilt and
            // shown.
            activity.trackInfoShown = true;
            // Dialog 2 is removed only now, with the new text ready, so showDialog(2) builds it
            // from the current fields.
            removeTrackInfoDialog(activity);
            activity.showDialog(2);
        }
    }

    /**
     * Fills the track fields without any fetched info. Unlike the TrackInfoListener, it calls
     * removeTrackInfoDialog before the fields are set.
     */
    static final class ItemInfoRunnable implements Runnable {
        final Audioplayer_1589077794_f65aa52d96 activity;

        final AudioItem item;

        ItemInfoRunnable(final Audioplayer_1589077794_f65aa52d96 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            resetTrackInfo(activity);
            // Dialog 2 is already gone here, before the fields are set; showDialog(2) at the end
            // rebuilds it from them.
            removeTrackInfoDialog(activity);
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackComment = "";
            activity.trackDescription = item.description;
            formatTrackInfo(activity);
            activity.trackInfoShown = true;
            activity.showDialog(2);
        }
    }

    /**
     * Clears dialog 3 and shows a toast. Toast.makeText needs a thread with a Looper.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1589077794_f65aa52d96 activity;

        TrackInfoErrorRunnable(final Audioplayer_1589077794_f65aa52d96 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only dialog 3 is removed; the track fields and trackInfoText stay as they were.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
