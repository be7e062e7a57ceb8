/*
 * Sends a logout request for the stored session to the API on a background thread, then reports
 * the outcome to one of two callbacks. A non-cancelable progress dialog is shown during the
 * request. The dialog is built in the constructor, so the task must be created and executed on the
 * UI thread.
 */
package pl.Bo5.communication;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import pl.Bo5.B5Application;
import pl.Bo5.R;
import pl.Bo5.data.JSONParser;
import pl.Bo5.data.OnSyncCompleted;
import pl.Bo5.data.OnSyncError;
import pl.Bo5.model.Session;

public class Logout extends AsyncTask<String, Void, Boolean> {
	Context context;
	OnSyncCompleted onSyncCompleted;
	OnSyncError onSyncError;
	ProgressDialog progressDialog;
	String report = "";
	public Logout(
		Context _context, 
		OnSyncCompleted _onSyncCompleted, 
		OnSyncError _onSyncError
	)
	{
		context = _context;
		onSyncCompleted = _onSyncCompleted;
		onSyncError = _onSyncError;
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getResources().getString(R.string.downloading_data));
		progressDialog.setCancelable(false); 
	}

	@Override
    protected void onPreExecute() 
	{
		progressDialog.show();
	}
	
	@Override
	@SuppressLint("UseSparseArrays")
	protected Boolean doInBackground (String... params) 
	{
		
		// params are ignored. The login and OAuth token come from a new Session built from the
		// context.
		Session session = new Session(context);
		List<NameValuePair> args = new ArrayList<NameValuePair>();
	    args.add(new BasicNameValuePair("action", "logout"));
	    args.add(new BasicNameValuePair("login", session.getLogin()));
	    args.add(new BasicNameValuePair("oauth", session.getOAuth()));
		JSONParser jParser = new JSONParser();
		JSONObject json = jParser.get(B5Application.getApiUrl(), "POST", args);
		// Only a missing response counts as failure. The reply's content is not inspected.
		if (json == null)
			return false;
		
		return true;
	}

	@Override 
	protected void onPostExecute(Boolean result) 
	{
		// Runs on the UI thread. The error callback always receives code 0, and the dialog is
		// dismissed after either callback returns.
		if ( result )
			onSyncCompleted.OnSyncCompleted();
		else
			onSyncError.OnSyncError(0);		
		progressDialog.dismiss();
	}
}
