package com.Fendetix.familydevlive2019;

/**
 * Fills the activity's track fields from the fetched info and then shows dialog 2.
 */
final class Audioplayer_1589077794_f65aa52d96$17 implements TrackInfoListener {
    final Audioplayer_1589077794_f65aa52d96 activity;
    final AudioItem item;

    Audioplayer_1589077794_f65aa52d96$17(final Audioplayer_1589077794_f65aa52d96 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audioplayer_1589077794_f65aa52d96.resetTrackInfo(activity);
        activity.trackTitle = item.title;
        // Without info, artist, album and genre become empty strings rather than staying as they
        // were.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        }
        else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        // The comment is cleared in both cases. Title and description always come from the item,
        // not from trackInfo.
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audioplayer_1589077794_f65aa52d96.formatTrackInfo(activity);
        activity.trackInfoShown = true;
        Audioplayer_1589077794_f65aa52d96.removeTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
