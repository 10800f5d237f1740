package com.papaya.social;

import org.json.JSONObject;

/**
 * Stand-in for the Papaya social SDK (not served by any registry): a named query and the delegate
 * that gets its answer.
 */
public class PPYSocialQuery
{
	public interface QueryDelegate
	{
		public void onQueryResponse(PPYSocialQuery query, JSONObject response);
		public void onQueryFailed(PPYSocialQuery query, String error);
	}

	private QueryDelegate _delegate;

	public PPYSocialQuery(String sName, QueryDelegate delegate)
	{
		_delegate = delegate;
	}

	public QueryDelegate getDelegate()
	{
		return _delegate;
	}
}
