package com.Fendetix.familydevlive2019;

final class Audioplayer_1589077751_9a1db8216a$17 implements TrackInfoListener
{
	final Audioplayer_1589077751_9a1db8216a activity;
	final AudioItem item;

	Audioplayer_1589077751_9a1db8216a$17(Audioplayer_1589077751_9a1db8216a activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audioplayer_1589077751_9a1db8216a.resetTrackInfo(activity);
		// When trackInfo is null, artist, album and year are cleared, so values from an earlier
		// track never remain.
		activity.trackTitle = item.title;
		if (trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackPath = item.path;
		Audioplayer_1589077751_9a1db8216a.formatTrackInfo(activity);
		// Every track field is filled and trackInfoReady is set before showDialog(2), so the
		// dialog reads complete data.
		activity.trackInfoReady = true;
		Audioplayer_1589077751_9a1db8216a.removeTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
