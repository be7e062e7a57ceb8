/*
 * Callback for a failed sync, given an integer error code.
 */
package pl.Bo5.data;

public interface OnSyncError {
	public void OnSyncError(int code);
}
