/*
 * Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient).
 * There is no Play services app to bind to: connect() always succeeds and delivers
 * onConnected(null) on the main thread, as the real client does once bound. The services
 * reached through the client (LocationServices.FusedLocationApi) use its context.
 */
package com.google.android.gms.common.api;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public final class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			// Every service is served in-process, nothing to bind per api.
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			// Connecting cannot fail here, so this listener is never called.
			return this;
		}

		/**
		 * Builds even with no api added, where the library's build throws
		 * IllegalArgumentException.
		 */
		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected = false;

	private final Runnable deliverConnected = new Runnable() {
		@Override
		public void run() {
			connected = true;
			for (ConnectionCallbacks callback : callbacks)
				callback.onConnected(null);
		}
	};

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		// A second connect before delivery replaces the pending one.
		handler.removeCallbacks(deliverConnected);
		handler.post(deliverConnected);
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		handler.removeCallbacks(deliverConnected);
		connected = false;
	}
}
