package com.papaya.social;

import android.content.Context;

import com.papaya.purchase.PPYPayment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Papaya social SDK (not served by any registry; social and payment services are not
 * rebuilt). Its chat shows nothing, the papaya balance is always 0 (unpaid) and every payment fails
 * with -1, not enough papayas.
 */
public class PPYSocial
{
	public static void initWithConfig(Context context, String sApiKey)
	{
	}

	public static void showChat(Context context)
	{
	}

	public static void query(PPYSocialQuery query)
	{
		JSONObject response = new JSONObject();
		try
		{
			response.put("data", 0);
		} catch (JSONException e)
		{
		}
		query.getDelegate().onQueryResponse(query, response);
	}

	public static void addPayment(Context context, PPYPayment payment)
	{
		payment.getDelegate().onPaymentFailed(payment, -1, "Not enough papayas");
	}

	public static void dispose()
	{
	}
}
