/*
 * Fetches a JSON object from a host on port 6080 in the background. doInBackground stores the
 * reply in result. onPostExecute, which runs afterwards on the UI thread, then passes it to
 * onSyncCompleted or calls onSyncError with code 0.
 */
package pl.Bo5.data;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class PresenterReciver extends AsyncTask<String, Void, Boolean> {
	
	OnSyncCompletedWithResult onSyncCompleted;
	OnSyncError onSyncError;
	
	JSONObject result = null;
	
	public PresenterReciver(OnSyncCompletedWithResult onSyncCompleted, OnSyncError onSyncError) {
		this.onSyncCompleted = onSyncCompleted;
		this.onSyncError = onSyncError;
	}
	
	@Override
	protected void onPreExecute() {
	}
	
	@SuppressLint("UseSparseArrays")
	@Override
	protected Boolean doInBackground(String... params) {
		JSONParser jParser;
		// params[0] is the host. An optional params[1] gives the timeout in seconds as a decimal
		// string, so "3" means 3000 ms.
		if (params.length > 1) {
			jParser = new JSONParser(Integer.parseInt(params[1]));
		}
		else {
			jParser = new JSONParser();
		}

        JSONObject json = jParser.get("http://"+params[0]+":6080", "GET", new ArrayList<NameValuePair>());
        if (json == null) {
        	return false;
        }
        this.result = json;
		
        return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			this.onSyncCompleted.OnSyncCompletedWithResult(this.result);
		}
		else {
			this.onSyncError.OnSyncError(0);
		}
	}
}
