package com.Fendetix.familydevlive2019;

import android.content.Intent;

/**
 * Player screen of the playlist of Audioplayer_1589077794_f65aa52d96_PlaylistManager. Dialog 2
 * shows title, artist, album, genre, comment and description of a track.
 */
public class Audioplayer_1589077794_f65aa52d96 extends PlayerActivity {
    private static final String PLAYLIST_FILE = "Audioplayer_1589077794_f65aa52d96.playlist";
    private static final String CACHE_FILE = "Audioplayer_1589077794_f65aa52d96.cache";

    /**
     * The status message kept for the download in progress.
     */
    String downloadError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoShown;

    static void deliverDownloadResult(Audioplayer_1589077794_f65aa52d96 activity, AudioItem item,
            DownloadResult result) {
        activity.showDownloadResult(item, result, activity.downloadError);
    }

    static void formatTrackInfo(Audioplayer_1589077794_f65aa52d96 activity) {
        activity.trackInfoText = activity.getString(R.string.track_info_f65aa52d96,
                activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre,
                activity.trackComment, activity.trackDescription);
    }

    static void resetTrackInfo(Audioplayer_1589077794_f65aa52d96 activity) {
        activity.clearTrackInfo();
    }

    static void removeTrackInfoDialog(Audioplayer_1589077794_f65aa52d96 activity) {
        activity.removeDialog(2);
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1589077794_f65aa52d96_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1589077794_f65aa52d96_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1589077794_f65aa52d96_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void expandShippedPlaylist() {
        Playlist playlist = new Playlist("familydevlive2019", getString(R.string.player_1589077794_f65aa52d96));
        Audioplayer_1589077794_f65aa52d96_PlaylistManager.setCurrentPlaylist(playlist);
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
        downloadError = null;
        return new Audioplayer_1589077794_f65aa52d96$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1589077794_f65aa52d96$17(this, item);
    }

    @Override
    Runnable createItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1589077794_f65aa52d96$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1589077794_f65aa52d96$19(this);
    }
}
