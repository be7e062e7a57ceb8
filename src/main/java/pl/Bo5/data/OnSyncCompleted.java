/*
 * Callback for a finished sync that succeeds without any result data.
 */
package pl.Bo5.data;

public interface OnSyncCompleted {
	public void OnSyncCompleted();
}
