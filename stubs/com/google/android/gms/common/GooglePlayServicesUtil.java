// Stand-in for Google Play services' availability check (not served here): the Firebase
// stand-in beside it is always there, so the services count as available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * Always false here; in Play services, SERVICE_MISSING counts as user-recoverable.
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}
}
