/*
 * Fills in PlayerActivity's hooks for one screen: the playlist manager it talks to, its playlist
 * and cache file names, and the objects that carry download and track-info callbacks back to it.
 * Each callback object holds the activity and, except the error runnable, one AudioItem, and it
 * works on the activity's fields through the static helpers here. A download's failure status is
 * parked in downloadError until onDownloadComplete hands it to showDownloadResult. Both track-info
 * paths close dialog 3, reset and refill the track fields, format trackInfoText, set
 * trackInfoReady and rebuild dialog 2. They differ only in where artist, album and year come from.
 */
package com.Fendetix.familydevlive2019;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of the playlist of Audioplayer_1589077751_9a1db8216a_PlaylistManager. Dialog 2
 * shows title, artist, album, year, comment and path of a track.
 */
public class Audioplayer_1589077751_9a1db8216a extends PlayerActivity {
    /**
     * This is the class's simple name plus ".playlist", the file LaunchApp copies a -Dplaylist
     * file to, so that file is the one createLoadIntent asks the manager to load.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1589077751_9a1db8216a.playlist";
    /**
     * Each screen has its own cache file name, handed out by getCacheFileName.
     */
    private static final String CACHE_FILE = "Audioplayer_1589077751_9a1db8216a.cache";

    /**
     * The status message kept for the download in progress.
     */
    String downloadError;
    /**
     * The two fill paths write these fields, and here only formatTrackInfo reads them, in the
     * order they are declared.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    /**
     * Both fill paths set this to true after trackInfoText is formatted; nothing in this class
     * sets it back to false.
     */
    boolean trackInfoReady;

    /**
     * downloadError is still null here when no status with a failure code arrived after
     * createDownloadListener reset it.
     */
    static void deliverDownloadResult(Audioplayer_1589077751_9a1db8216a activity, AudioItem item,
            DownloadResult result) {
        activity.showDownloadResult(item, result, activity.downloadError);
    }

    static void formatTrackInfo(Audioplayer_1589077751_9a1db8216a activity) {
        // The six fields are passed as format arguments in the order title, artist, album, year,
        // comment, path, so the string resource's placeholders are filled in that order.
        activity.trackInfoText = activity.getString(R.string.track_info_9a1db8216a,
                activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackYear,
                activity.trackComment, activity.trackPath);
    }

    static void resetTrackInfo(Audioplayer_1589077751_9a1db8216a activity) {
        activity.clearTrackInfo();
    }

    static void removeTrackInfoDialog(Audioplayer_1589077751_9a1db8216a activity) {
        // Activity.removeDialog drops the kept dialog 2, so the next showDialog(2) builds it anew
        // instead of showing the instance from an earlier track.
        activity.removeDialog(2);
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1589077751_9a1db8216a_PlaylistManager.getPrefix();
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1589077751_9a1db8216a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist getPlaylist() {
        // This is the manager's static playlist, which expandShippedPlaylist sets before the
        // service runs; LaunchApp reads track i's path from it after tapping item i.
        return Audioplayer_1589077751_9a1db8216a_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void expandShippedPlaylist() {
        // The playlist is set on the manager before the service starts, so getPlaylist returns it
        // at once rather than whatever the manager held before.
        Playlist playlist = new Playlist("familydevlive2019", getString(R.string.player_1589077751_9a1db8216a));
        Audioplayer_1589077751_9a1db8216a_PlaylistManager.setLoadedPlaylist(playlist);
        // The explicit intent carries resource array IDs, not the arrays, plus PLAYLIST_FILE and
        // the save flag set to true.
        startService(new Intent(getManagerPrefix() + "action.EXPAND", null, this,
                Audioplayer_1589077751_9a1db8216a_PlaylistManager.class)
                .putExtra(Audioplayer_1589077751_9a1db8216a_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1589077751_9a1db8216a_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1589077751_9a1db8216a_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1589077751_9a1db8216a_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1589077751_9a1db8216a_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audioplayer_1589077751_9a1db8216a_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    @Override
    String getCacheFileName() {
        return CACHE_FILE;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        // The field is cleared for each new listener so that a message kept from an earlier
        // download is not shown with this one's result.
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
     * Forwards download completion for the captured item to the activity, and keeps some status
     * messages as the activity's download error.
     */
    static final class ItemDownloadListener implements Downloader.DownloadListener {
        final Audioplayer_1589077751_9a1db8216a activity;
        final AudioItem item;

        ItemDownloadListener(Audioplayer_1589077751_9a1db8216a activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onDownloadComplete(DownloadResult result) {
            // This calls showDownloadResult with whatever downloadError holds when completion
            // arrives; for example, a DOWNLOAD_FAILED status with message m makes m the error
            // passed.
            deliverDownloadResult(activity, item, result);
        }

        @Override
        public final void onDownloadStatus(String message, int code) {
            // Only the codes DOWNLOAD_FAILED and STORAGE_NOT_AVAILABLE keep the message.
            if ((code == Downloader.DOWNLOAD_FAILED) || (code == Downloader.STORAGE_NOT_AVAILABLE))
                activity.downloadError = message;
        }
    }

    static final class ItemTrackInfoListener implements TrackInfoListener {
        final Audioplayer_1589077751_9a1db8216a activity;
        final AudioItem item;

        ItemTrackInfoListener(Audioplayer_1589077751_9a1db8216a activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before anything else, whether or not info was found.
            activity.removeDialog(3);
            resetTrackInfo(activity);
            // When trackInfo is null, artist, album and year are cleared, so values from an earlier
            // track never remain.
            activity.trackTitle = item.title;
            if (trackInfo != null) {
                activity.trackArtist = trackInfo.artist;
                activity.trackAlbum = trackInfo.album;
                activity.trackYear = trackInfo.year;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            // The comment is always empty and the path always comes from the item, since neither
            // is taken from trackInfo.
            activity.trackComment = "";
            activity.trackPath = item.path;
            formatTrackInfo(activity);
            // Every track field is filled and trackInfoReady is set before showDialog(2), so the
            // dialog reads complete data.
            activity.trackInfoReady = true;
            // Dialog 2 is removed after the fields are set and right before showDialog(2), so the
            // dialog is built from the new trackInfoText.
            removeTrackInfoDialog(activity);
            activity.showDialog(2);
        }
    }

    /**
     * Fills the track fields from the item alone, with empty artist, album, year and comment. The
     * ready flag is set before the dialog is shown.
     */
    static final class ItemInfoRunnable implements Runnable {
        final Audioplayer_1589077751_9a1db8216a activity;
        final AudioItem item;

        ItemInfoRunnable(Audioplayer_1589077751_9a1db8216a activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            resetTrackInfo(activity);
            // Here dialog 2 is removed before the fields are filled, the reverse of
            // ItemTrackInfoListener; either way it is gone before showDialog(2) rebuilds it.
            removeTrackInfoDialog(activity);
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackComment = "";
            activity.trackPath = item.path;
            formatTrackInfo(activity);
            activity.trackInfoReady = true;
            activity.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1589077751_9a1db8216a activity;

        TrackInfoErrorRunnable(Audioplayer_1589077751_9a1db8216a activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            // The dialog is removed first, then the error message is shown.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
