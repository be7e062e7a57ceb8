/*
 * Logs a user in off the main thread while showing a non-cancelable progress dialog. The
 * background step posts the login, an MD5 hash of the password and device details to the API URL
 * through JSONParser. If the reply has authentication equal to 1, it decodes the Base64 club
 * settings and stores a login session. The result picks the completion callback or the error
 * callback with code 0. Execute it with the login then the password.
 */
package pl.Bo5.data;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.communication.Utils;
import pl.Bo5.model.Session;

public class Authentication  extends AsyncTask<String, Void, Boolean> {
	ProgressDialog progressDialog;
	OnSyncCompleted onSyncCompleted;
	OnSyncError onSyncError;
	Context context;

	public Authentication(Context context, OnSyncCompleted onSyncCompleted, OnSyncError onSyncError) {
		this.context = context;
		this.onSyncCompleted = onSyncCompleted;
		this.onSyncError = onSyncError;
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setMessage(this.context.getResources().getString(R.string.logging));
		this.progressDialog.setCancelable(false);
	}

	@Override
	protected void onPreExecute() {
		progressDialog.show();
	}

	@SuppressLint("UseSparseArrays")
	@Override
	protected Boolean doInBackground(String... params) {

		List<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair("action", "Authentication"));
		args.add(new BasicNameValuePair("login", params[0]));
		args.add(new BasicNameValuePair("password", Session.md5(params[1])));
		args.add(new BasicNameValuePair("device_name", Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.SERIAL + ", " + Build.ID + ")"));
		// Read through reflection on android.os.SystemProperties. Any failure is swallowed, so
		// device_serial is sent with a null value.
		String serialnumber = null;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);

			serialnumber = (String) (get.invoke(c, "ro.serialno"));
		} catch (final Exception e) {
		}

		args.add(new BasicNameValuePair("device_serial", serialnumber));
		args.add(new BasicNameValuePair("ip", Utils.getIPAddress(true)));
		args.add(new BasicNameValuePair("battery", String.valueOf(Utils.getBatteryLevel(context))));

		JSONParser jParser = new JSONParser();
		JSONObject json = jParser.get(B5Application.getApiUrl(),"POST", args);

		if(json == null) {
			return false;
		}

		try {
			int auth = (Integer) json.get("authentication");
			if(auth == 1) {
				// club_settings arrives Base64-encoded; club stays empty if the bytes cannot be
				// decoded as UTF-8.
				byte[] data = Base64.decode(json.get("club_settings").toString(), Base64.DEFAULT);
				String club = "";
				try {
					club = new String(data, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Session session = new Session(context);
				// The session keeps the login, the server's user_key and the decoded club
				// settings.
				session.createLoginSession(params[0],(String) json.get("user_key"),club);
			}
			else
			{
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The callback runs before the dialog is dismissed.
		if(result)
			onSyncCompleted.OnSyncCompleted();
		else
			onSyncError.OnSyncError(0);
		progressDialog.dismiss();
	}


}
