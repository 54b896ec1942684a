package com.Fendetix.familydevlive2019;

/**
 * Fills the track fields from the item alone, with empty artist, album, year and comment. The
 * ready flag is set before the dialog is shown.
 */
final class Audioplayer_1589077751_9a1db8216a$18
        implements Runnable
{
    final Audioplayer_1589077751_9a1db8216a activity;
    final AudioItem item;

    Audioplayer_1589077751_9a1db8216a$18(Audioplayer_1589077751_9a1db8216a activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1589077751_9a1db8216a.resetTrackInfo(activity);
        Audioplayer_1589077751_9a1db8216a.removeTrackInfoDialog(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audioplayer_1589077751_9a1db8216a.formatTrackInfo(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
