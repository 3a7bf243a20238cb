package com.bravenix.sholawat.walisongo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore as that kind of sound and makes it the default for its type; the sound type is
 * RingtoneManager's: 1 ringtone, 2 notification, 4 alarm.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing item makes copyTrack throw, and the catch below turns that into ERROR.
		AudioItem audioItem = intent.getParcelableExtra(
				"com.bravenix.sholawat.walisongo.SetRingtoneService.AUDIO_ITEM");
		String folder =
				intent.getStringExtra("com.bravenix.sholawat.walisongo.SetRingtoneService.AUDIO_FOLDER");
		// Ringtone when the sender gives no type.
		int soundType =
				intent.getIntExtra("com.bravenix.sholawat.walisongo.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String action = "com.bravenix.sholawat.walisongo.SetRingtoneService.RINGTONE_SET";
		try {
			File file = copyTrack(audioItem, folder, soundType);
			String name = file.getName();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
			// Exactly one flag is true for types 1, 2 and 4; any other type sets none.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, soundType == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, soundType == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, soundType == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null uri would make the default silent, so it counts as a failure.
			if (uri == null) {
				throw new IOException("MediaStore insert failed for " + file);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, soundType, uri);
		} catch (Exception e) {
			action = "com.bravenix.sholawat.walisongo.SetRingtoneService.ERROR";
		}
		Intent result = new Intent(action);
		// Receivers' filters must list CATEGORY_DEFAULT to match.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private File copyTrack(AudioItem audioItem, String folder, int soundType) throws IOException {
		// Any type other than 1 or 2 goes to Alarms.
		String type = soundType == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: soundType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
		File directory = Environment.getExternalStoragePublicDirectory(type);
		// Also false when the folder already exists; a folder that cannot be made shows up as the
		// FileOutputStream failing below.
		directory.mkdirs();
		// Named after the last path part of the uri, so a track with the same file name overwrites
		// an earlier copy.
		File file = new File(directory, new File(audioItem.uri).getName());
		// Assets sit under the playlist folder when one is set, as the activity opens them; any
		// other track is read from its URL.
		String path = folder != null && !"".equals(folder) ? folder + "/" + audioItem.uri : audioItem.uri;
		try (InputStream in = audioItem.isAsset() ? getAssets().open(path) : new URL(audioItem.uri).openStream();
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
		}
		return file;
	}
}
