/*
 * Uploads the app's two sync report files, together with login and device details, to the server
 * in the background while a progress dialog shows. The dialog is built in the constructor, shown
 * in onPreExecute and dismissed in onPostExecute after onSyncCompleted or onSyncError has run.
 * doInBackground gathers the form fields and posts them through JSONParser.
 */
package pl.Bo5.data;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.activity.Main;

public class SendLog extends AsyncTask<String, Void, Boolean> {
	Context context;
	ProgressDialog progressDialog;
    	
	OnSyncCompleted onSyncCompleted;
	OnSyncError onSyncError;
	
	public SendLog(Context context, OnSyncCompleted onSyncCompleted, OnSyncError onSyncError) {
		this.context = context;
		this.onSyncCompleted = onSyncCompleted;
		this.onSyncError = onSyncError;
		
		this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setMessage(this.context.getResources().getString(R.string.sending_data));
	}
	
	@Override
	protected void onPreExecute() {
		this.progressDialog.show();
	}
	
	@SuppressLint("UseSparseArrays")
	@Override
	protected Boolean doInBackground(String... params) {
		// context must be a Main activity; any other Context fails this cast.
		Main main = (Main)context;
    	
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new BasicNameValuePair("action", "Authentication"));
		paramsList.add(new BasicNameValuePair("login", main.getApp().session.getLogin()));
		// device_name joins manufacturer and model with the serial and build ID in parentheses, in
		// the form "Maker Model (serial, id)".
		paramsList.add(new BasicNameValuePair("device_name", Build.MANUFACTURER+" "+Build.MODEL+" ("+Build.SERIAL+", "+Build.ID+")"));
		
		// read the device serial from the hidden system properties via reflection
		String serial = null;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			serial = (String) get.invoke(c, "ro.serialno");
		}
		catch (Exception e) {}
		// serial stays null when the reflective lookup throws, and the pair is still added with
		// that null value.
		paramsList.add(new BasicNameValuePair("device_serial", serial));
		
		StringBuffer fileContent = new StringBuffer("");
		// Reads the private file in 1024-char chunks and appends only the n chars each read
		// returned. A missing file leaves content empty, and the upload still goes ahead.
		try {
		    InputStreamReader fis = new InputStreamReader(context.openFileInput("syncdown.report"));
		    char[] buffer = new char[1024];
			while (true) {
		    	int n = fis.read(buffer); 
		    	if (n == -1)
		    		break;
		        fileContent.append(buffer, 0, n);
		    }
			fis.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		// Same read for the upload report, which is sent as the upload field.
		StringBuffer fileContentUpload = new StringBuffer("");
		try {
		    InputStreamReader fis = new InputStreamReader(context.openFileInput("syncup.report"));
		    char[] buffer = new char[1024];
			while (true) {
		    	int n = fis.read(buffer); 
		    	if (n == -1)
		    		break;
		        fileContentUpload.append(buffer, 0, n);
		    }
			fis.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		paramsList.add(new BasicNameValuePair("content", fileContent.toString()));
		paramsList.add(new BasicNameValuePair("upload", fileContentUpload.toString()));
		
        JSONParser jParser = new JSONParser();

        // Without a JSON reply (network down or server error) onSyncError is called.
        return jParser.get(B5Application.getServerUrl()+"android/send_log.php", "POST", paramsList) != null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			this.onSyncCompleted.OnSyncCompleted();
		}
		else {
			this.onSyncError.OnSyncError(0);
		}
		// The dialog is dismissed only after the callback, so it is still visible while the
		// callback runs.
		this.progressDialog.dismiss();
	}
}
