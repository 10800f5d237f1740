package com.tapjoy;

/**
 * Stand-in for the Tapjoy ad SDK (not served by any registry): the listener of a featured-app request.
 */
public interface TapjoyFeaturedAppNotifier
{
	public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject);
	public void getFeaturedAppResponseFailed(String error);
}
