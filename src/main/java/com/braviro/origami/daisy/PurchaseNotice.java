package com.braviro.origami.daisy;

/**************************************************************************************************
 * a structure of type and signed string data to send to a server to notify it of purchases
 **************************************************************************************************/
public class PurchaseNotice
{
	public String _sSignatureString;
	public String _sSignature;
	public String _sProductId;

	public long _lServerResponse;
	public long _PurchaseStamp;

	/**
	 * These values are persisted in the notice file, and StarNotifier sorts loaded notices by
	 * comparing against UNTESTED.
	 */
	public static long SERVER_RESPONSE_VERIFIED = 0; 							// response codes from the server
	public static long SERVER_RESPONSE_INVALID = 1;
	public static long SERVER_RESPONSE_UNTESTED = 2;
}
