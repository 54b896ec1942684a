package com.Fendetix.familydevlive2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells its listener on the main thread whether it did.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
	public interface Listener
	{
		void onResult(boolean deleted);
	}

	private final Listener listener;

	public DeleteFileTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if (listener != null)
		{
			listener.onResult(deleted);
		}
	}
}
