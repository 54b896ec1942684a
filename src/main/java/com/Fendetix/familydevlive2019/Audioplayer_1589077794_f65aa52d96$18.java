package com.Fendetix.familydevlive2019;

/**
 * Fills the track fields without any fetched info. Unlike the TrackInfoListener, it calls
 * access$5500 before the fields are set.
 */
final class Audioplayer_1589077794_f65aa52d96$18 implements Runnable {
    final Audioplayer_1589077794_f65aa52d96 owner;

    final AudioItem val$item;

    Audioplayer_1589077794_f65aa52d96$18(final Audioplayer_1589077794_f65aa52d96 owner, final AudioItem val$item) {
        this.owner = owner;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1589077794_f65aa52d96.access$5300(this.owner);
        Audioplayer_1589077794_f65aa52d96.access$5500(this.owner);
        this.owner.trackTitle = this.val$item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = this.val$item.description;
        Audioplayer_1589077794_f65aa52d96.access$5100(this.owner);
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}
