package com.android.vending.billing;

import android.content.Context;

/**
 * Stand-in for the market's in-app billing service (billing services are not rebuilt). A purchase
 * request answers unpaid: it never completes. Only test code may set PAID; then the purchase is handed,
 * as the store would, to the observer that the app registered.
 */
public class BillingService
{
	public interface PurchaseObserver
	{
		public void onPurchaseCompleted(String sSignedData, String sSignature, String sProductId, long lPurchaseTime);
	}

	public static boolean PAID = false;

	private PurchaseObserver _observer = null;

	public BillingService(Context context)
	{
	}

	public void setPurchaseObserver(PurchaseObserver observer)
	{
		_observer = observer;
	}

	/** Returns whether the purchase completed. */
	public boolean requestPurchase(String sProductId, String sDeveloperPayload)
	{
		if (!PAID || (_observer == null))
		{
			return false;
		}
		long lNow = System.currentTimeMillis();
		String sSignedData = "{\"productId\":\"" + sProductId + "\",\"developerPayload\":\"" + sDeveloperPayload + "\",\"purchaseTime\":" + lNow + "}";
		_observer.onPurchaseCompleted(sSignedData, "unsigned", sProductId, lNow);
		return true;
	}
}
