package com.Fendetix.familydevlive2019;

/**
 * Fills the owner's track fields from the fetched info and then shows dialog 2.
 */
final class Audioplayer_1589077794_f65aa52d96$17 implements TrackInfoListener {
    final Audioplayer_1589077794_f65aa52d96 owner;
    final AudioItem val$item;

    Audioplayer_1589077794_f65aa52d96$17(final Audioplayer_1589077794_f65aa52d96 owner, final AudioItem val$item) {
        this.owner = owner;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer_1589077794_f65aa52d96.access$5300(this.owner);
        this.owner.trackTitle = this.val$item.title;
        // Without info, artist, album and genre become empty strings rather than staying as they
        // were.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackGenre = trackInfo.genre;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        // The comment is cleared in both cases. Title and description always come from the item,
        // not from trackInfo.
        this.owner.trackComment = "";
        this.owner.trackDescription = this.val$item.description;
        Audioplayer_1589077794_f65aa52d96.access$5100(this.owner);
        this.owner.trackInfoShown = true;
        Audioplayer_1589077794_f65aa52d96.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
