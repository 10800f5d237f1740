package com.tapjoy;

import android.view.View;

/**
 * Stand-in for the Tapjoy ad SDK (not served by any registry): the listener of a banner request.
 */
public interface TapjoyDisplayAdNotifier
{
	public void getDisplayAdResponse(View adView);
	public void getDisplayAdResponseFailed(String error);
}
