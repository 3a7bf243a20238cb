/*
 * Only the first path passed to execute is deleted, and File.delete's result reaches the callback
 * on the main thread in onPostExecute.
 */
package com.bravenix.sholawat.walisongo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports back on it.
 */
class FileDeleteTask
	extends AsyncTask<String, Void, Boolean>
	{
	interface FileDeleteCallback
		{
		void onDeleted(boolean deleted);
		}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback)
		{
		this.callback = callback;
		}

	@Override
	protected Boolean doInBackground(String... paths)
		{
		return new File(paths[0]).delete();
		}

	@Override
	protected void onPostExecute(Boolean deleted)
		{
		// With a null callback the file is still deleted, but nothing is reported.
		if (callback != null)
			callback.onDeleted(deleted);
		}
	}
