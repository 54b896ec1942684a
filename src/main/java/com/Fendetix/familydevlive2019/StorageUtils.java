package com.Fendetix.familydevlive2019;

import android.os.Environment;

final class StorageUtils
{
	private StorageUtils()
	{
	}

	/**
	 * True when the external storage that holds the audio cache is mounted and writable.
	 */
	static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
