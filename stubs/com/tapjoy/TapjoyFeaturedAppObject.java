package com.tapjoy;

/**
 * Stand-in for the Tapjoy ad SDK (not served by any registry): a featured app, here a plain placeholder.
 */
public class TapjoyFeaturedAppObject
{
	public String name = "Featured app";
}
