package com.papaya.purchase;

import org.json.JSONObject;

/**
 * Stand-in for the Papaya payment SDK (not served by any registry): one payment request in papayas.
 */
public class PPYPayment
{
	private PPYPaymentDelegate _delegate;
	private int _iIconId;

	public PPYPayment(String sName, String sDescription, int iPapayas, JSONObject payload, PPYPaymentDelegate delegate)
	{
		_delegate = delegate;
	}

	public void setIconID(int iIconId)
	{
		_iIconId = iIconId;
	}

	public PPYPaymentDelegate getDelegate()
	{
		return _delegate;
	}
}
