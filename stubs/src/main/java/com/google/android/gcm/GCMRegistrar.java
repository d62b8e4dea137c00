/*
 * Stand-in for the push client library (com.google.android.gcm.GCMRegistrar).
 * There is no push service here, so register() plays it: it issues a new registration id
 * and delivers it to the app's <package>.GCMIntentService as the service would, a start
 * intent with action com.google.android.c2dm.intent.REGISTRATION and the extra
 * registration_id. GCMBaseIntentService stores the delivered id in the app's
 * SharedPreferences "com.google.android.gcm" (key "regId"), where getRegistrationId reads
 * it ("" before one is stored).
 */
package com.google.android.gcm;

import java.util.UUID;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	private static ComponentName intentService(Context context) {
		return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	/** The push service runs in this process, so every device can take it. */
	public static void checkDevice(Context context) {
	}

	/** Registration ids are delivered to the app's GCMIntentService: the manifest must declare it. */
	public static void checkManifest(Context context) {
		try {
			// Checks only that the service is declared; the library's check also requires the
			// app's permission and broadcast receiver, throwing IllegalStateException without
			// them.
			context.getPackageManager().getServiceInfo(intentService(context), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No service " + intentService(context).getClassName() + " in the manifest");
		}
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setComponent(intentService(context));
		// senderIds are ignored and the id is made here; the library sends them to the push
		// service, which issues the id.
		intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
