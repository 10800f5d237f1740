package com.heyzap.sdk;

import android.content.Context;

/**
 * Stand-in for the Heyzap check-in SDK (not served by any registry; social services are not rebuilt):
 * a check-in shows nothing.
 */
public class HeyzapLib
{
	public static void checkin(Context context, String sMessage)
	{
	}
}
