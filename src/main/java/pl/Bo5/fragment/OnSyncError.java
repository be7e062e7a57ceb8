/*
 * Callback contract that receives an HTTP error code when a sync fails.
 */
package pl.Bo5.fragment;

public interface OnSyncError {
	public void OnSyncError(int httpError);
}
