/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the track, the
 * asset folder and the sound type, and derives a file name from the track's URL. It writes the
 * bytes from open into a new MediaStore audio row and makes that row's URI the default for the
 * type. Every outcome, success or failure, ends in exactly one call to report, which sends a local
 * broadcast and posts a toast to the main thread.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, the notification sound or the alarm: copies it to the matching
 * public folder through MediaStore and hands it to RingtoneManager. The result is broadcast as
 * RINGTONE_SET or ERROR and shown as a toast.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR";
	/**
	 * Carries the message for the user on both the RINGTONE_SET and the ERROR broadcast.
	 */
	static final String EXTRA_MESSAGE = "com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to the ringtone. The same three-way choice picks the label,
		// the folder and the flags below.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String label = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound :
				type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
		if (item == null) {
			report(BROADCAST_ERROR, getString(R.string.unable_to_set_sound, label));
			return;
		}
		try {
			// The name is the URL's last path segment without its query; for example,
			// a/b/tone.wav?v=2 gives tone.wav. A URL that ends in a slash leaves the name empty,
			// hence the fallback below.
			String name = item.url.substring(item.url.lastIndexOf('/') + 1);
			int query = name.indexOf('?');
			if (query >= 0) {
				name = name.substring(0, query);
			}
			if (name.length() == 0) {
				name = "sound";
			}
			String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
					type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			// The test is on the name's ending, case included, so any name that does not end in
			// .wav is stored as MPEG audio.
			values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
			// The three flags place the row in the one sound list it belongs to; it is never
			// listed as music.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			// The two branches differ in order. From API 29 the row is inserted before the bytes
			// exist. Below API 29 the file is written first and then registered with its DATA
			// path.
			if (Build.VERSION.SDK_INT >= 29) {
				// Since Android 10 the file is written through MediaStore into the public folder.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException("MediaStore refused " + name);
				}
				copy(open(item, folder), getContentResolver().openOutputStream(uri));
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("Cannot create " + dir);
				}
				File file = new File(dir, name);
				copy(open(item, folder), new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// getContentUriForPath picks the internal or the external audio table from the
				// file's path.
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				if (uri == null) {
					throw new IOException("MediaStore refused " + file);
				}
			}
			// Changing the default sound needs the write-settings permission. Without it the
			// platform throws SecurityException, a RuntimeException, which ends in the error
			// report below.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			report(BROADCAST_RINGTONE_SET, getString(R.string.sound_set, item.title, label));
		} catch (IOException e) {
			e.printStackTrace();
			report(BROADCAST_ERROR, getString(R.string.unable_to_set_sound, label));
		} catch (RuntimeException e) {
			e.printStackTrace();
			report(BROADCAST_ERROR, getString(R.string.unable_to_set_sound, label));
		}
	}

	/**
	 * The track's bytes, from the assets or from its URL.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// A non-empty folder is placed before the asset name; for example, folder sounds and
			// url tone.wav open sounds/tone.wav.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		}
		return new URL(item.url).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			// Copies in chunks of 8192 bytes. The finally block closes both streams whether the
			// copy finishes or fails.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	private void report(String action, final String message) {
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		// onHandleIntent runs on a worker thread that has no Looper, so the toast is posted to the
		// main looper instead of being shown here.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
