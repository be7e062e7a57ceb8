/*
 * Callback for a finished sync that hands back the parsed JSON reply.
 */
package pl.Bo5.data;

import org.json.JSONObject;

public interface OnSyncCompletedWithResult {
	public void OnSyncCompletedWithResult(JSONObject result);
}
