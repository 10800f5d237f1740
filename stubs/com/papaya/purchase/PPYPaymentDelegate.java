package com.papaya.purchase;

/**
 * Stand-in for the Papaya payment SDK (not served by any registry): the listener of a payment.
 */
public interface PPYPaymentDelegate
{
	public void onPaymentFinished(PPYPayment payment);
	public void onPaymentFailed(PPYPayment payment, int errorCode, String error);
	public void onPaymentClosed(PPYPayment payment);
}
