package com.Fendetix.familydevlive2019;

/**
 * Download callback tied to one AudioItem of its activity.
 */
final class Audioplayer_1589077794_f65aa52d96$16 implements Downloader.DownloadListener {
    final Audioplayer_1589077794_f65aa52d96 activity;
    final AudioItem item;

    Audioplayer_1589077794_f65aa52d96$16(final Audioplayer_1589077794_f65aa52d96 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult downloadResult) {
        Audioplayer_1589077794_f65aa52d96.deliverDownloadResult(activity, item, downloadResult);
    }

    @Override
    public final void onDownloadStatus(final String message, final int code) {
        // Only the codes DOWNLOAD_FAILED and STORAGE_NOT_AVAILABLE keep the message on the
        // activity. Any other code is ignored.
        if (code == Downloader.DOWNLOAD_FAILED || code == Downloader.STORAGE_NOT_AVAILABLE) {
            activity.downloadError = message;
        }
    }
}
