/*
 * Mutable record of a purchase: product id, signature strings, a stamp, and a server response code
 * taken from the SERVER_RESPONSE constants.
 */
package com.braviro.android;

public class PurchaseNotice {
	public static long SERVER_RESPONSE_VERIFIED = 0;
	public static long SERVER_RESPONSE_INVALID = 1;
	public static long SERVER_RESPONSE_UNTESTED = 2;
			
	public long _lServerResponse;
	public long _PurchaseStamp;
	public String _sProductId;
	public String _sSignatureString;
	public String _sSignature;
}
