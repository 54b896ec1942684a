package com.Fendetix.familydevlive2019;

/**
 * Fills the track fields without any fetched info. Unlike the TrackInfoListener, it calls
 * removeTrackInfoDialog before the fields are set.
 */
final class Audioplayer_1589077794_f65aa52d96$18 implements Runnable {
    final Audioplayer_1589077794_f65aa52d96 activity;

    final AudioItem item;

    Audioplayer_1589077794_f65aa52d96$18(final Audioplayer_1589077794_f65aa52d96 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1589077794_f65aa52d96.resetTrackInfo(activity);
        Audioplayer_1589077794_f65aa52d96.removeTrackInfoDialog(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audioplayer_1589077794_f65aa52d96.formatTrackInfo(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
