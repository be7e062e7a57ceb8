/*
 * Fetches the app package from the application's server URL on a background thread and saves it as
 * bo5.apk in the app's external files directory. Back on the main thread it opens the system
 * package installer on the file and reports success. A non-200 response or any exception yields
 * null, which is reported as error code 0.
 */
package pl.Bo5.communication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.Bo5.B5Application;
import pl.Bo5.data.OnSyncCompleted;
import pl.Bo5.data.OnSyncError;

/**
 * Downloads the app package from the club server and hands it to the system installer.
 */
public class AutoUpdate extends AsyncTask<Void, Void, File> {
	Activity activity;
	OnSyncCompleted onSyncCompleted;
	OnSyncError onSyncError;

	public AutoUpdate(Activity activity, OnSyncCompleted onSyncCompleted, OnSyncError onSyncError) {
		this.activity = activity;
		this.onSyncCompleted = onSyncCompleted;
		this.onSyncError = onSyncError;
	}

	@Override
	protected File doInBackground(Void... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(B5Application.getServerUrl() + "android/bo5.apk").openConnection();
			// Any status other than 200 yields null, which onPostExecute turns into the error
			// callback.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			File file = new File(activity.getExternalFilesDir(null), "bo5.apk");
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.close();
			in.close();
			return file;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(File file) {
		if (file == null) {
			onSyncError.OnSyncError(0);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start as its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		onSyncCompleted.OnSyncCompleted();
	}
}
