package com.tapjoy;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/**
 * Stand-in for the Tapjoy ad SDK (not served by any registry; ad services are not rebuilt). It answers
 * each request at once with a plain placeholder and shows nothing full-screen.
 */
public class TapjoyConnect
{
	private static TapjoyConnect _instance = null;
	private Context _context;

	private TapjoyConnect(Context context)
	{
		_context = context;
	}

	public static void requestTapjoyConnect(Context context, String sAppId, String sSecretKey)
	{
		_instance = new TapjoyConnect(context);
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return _instance;
	}

	public void getFeaturedApp(TapjoyFeaturedAppNotifier notifier)
	{
		notifier.getFeaturedAppResponse(new TapjoyFeaturedAppObject());
	}

	/** The banner is a plain coloured view with a word on it. */
	public void getDisplayAd(TapjoyDisplayAdNotifier notifier)
	{
		TextView banner = new TextView(_context);
		banner.setText("Ad");
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.rgb(0, 90, 160));
		notifier.getDisplayAdResponse(banner);
	}

	public void actionComplete(String sActionId)
	{
	}

	public void showOffers()
	{
	}

	public void showFeaturedAppFullScreenAd()
	{
	}
}
