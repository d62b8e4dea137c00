/*
 * Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult).
 * The result of a failed connection: an error code, and no resolution activity, since
 * there is no Play services app here to offer one.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Fixed false; the library's answers whether the error came with a resolution PendingIntent.
	 */
	public boolean hasResolution() {
		return false;
	}
}
