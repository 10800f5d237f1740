package com.braviro.origami.daisy;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Posts bytes to a server and hands back the answer's stream; cleanup() ends the connection.
 */
public class HttpHelp
{
	public static final int CONNECT_TIMEOUT_MS = 15000;
	public static final int READ_TIMEOUT_MS = 30000;

	protected HttpURLConnection _connection = null;
	protected boolean _bCounted = false;

	/**
	 * Returns the answer's stream, or null when the server can't be reached or does not answer 200 OK.
	 * bCountConnection: the player waits for this request, so it counts in Game.iNumConnections (the
	 * progress overlay) until cleanup().
	 */
	public InputStream postBytes(String sURL, byte[] bytes, boolean bCountConnection)
	{
		cleanup();
		if (bCountConnection)
		{
			countConnection(1);
			_bCounted = true;
		}
		try
		{
			_connection = (HttpURLConnection)new URL(sURL).openConnection();
			_connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			_connection.setReadTimeout(READ_TIMEOUT_MS);
			_connection.setRequestMethod("POST");
			_connection.setDoOutput(true);
			_connection.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = _connection.getOutputStream();
			out.write(bytes);
			out.close();
			if (_connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				return _connection.getInputStream();
			}
		} catch (Exception e)
		{
			System.out.println("problem posting to " + sURL + ": " + e);
		}
		cleanup();
		return null;
	}

	public void cleanup()
	{
		if (_connection != null)
		{
			_connection.disconnect();
			_connection = null;
		}
		if (_bCounted)
		{
			_bCounted = false;
			countConnection(-1);
		}
	}

	protected static synchronized void countConnection(int iChange)
	{
		Game.iNumConnections += iChange;
	}
}
