package com.Fendetix.familydevlive2019;

/**
 * Download callback tied to one AudioItem of its owner.
 */
final class Audioplayer_1589077794_f65aa52d96$16 implements Downloader.DownloadListener {
    final Audioplayer_1589077794_f65aa52d96 owner;
    final AudioItem val$item;

    Audioplayer_1589077794_f65aa52d96$16(final Audioplayer_1589077794_f65aa52d96 owner, final AudioItem val$item) {
        this.owner = owner;
        this.val$item = val$item;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult downloadResult) {
        Audioplayer_1589077794_f65aa52d96.access$3300(this.owner, this.val$item, downloadResult);
    }

    @Override
    public final void onDownloadStatus(final String fileToDownload, final int sdCardError) {
        // Only error codes -3 and -1 record the file on the owner. Any other code is ignored.
        if (sdCardError == -3 || sdCardError == -1) {
            this.owner.fileToDownload = fileToDownload;
        }
    }
}
