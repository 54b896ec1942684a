package com.Fendetix.familydevlive2019;

/**
 * Forwards download completion for the captured item to the activity, and keeps some status
 * messages as the activity's download error.
 */
final class Audioplayer_1589077751_9a1db8216a$16 implements Downloader.DownloadListener {

	final Audioplayer_1589077751_9a1db8216a activity;
	final AudioItem item;

	Audioplayer_1589077751_9a1db8216a$16(Audioplayer_1589077751_9a1db8216a activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		Audioplayer_1589077751_9a1db8216a.deliverDownloadResult(activity, item, result);
	}

	@Override
	public final void onDownloadStatus(String message, int code)
	{
		// Only the codes DOWNLOAD_FAILED and STORAGE_NOT_AVAILABLE keep the message.
		if ((code == Downloader.DOWNLOAD_FAILED) || (code == Downloader.STORAGE_NOT_AVAILABLE))
			activity.downloadError = message;
	}
}
