package com.braviro.origami.daisy;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

/**********************************************************************
 * Class for tracking star purchases and notifying the server
 * of these purchases so that users are not stuck in a purchase limbo
 **********************************************************************/
public class StarNotifier implements Runnable
{
	public Thread _notifierThread = null;

	public Vector<PurchaseNotice> _waitingNotices = null;
	public Vector<PurchaseNotice> _checkedNotices = null;

	public static final String DATA_FILE = "notifier.dat";
	public HttpHelp _httpHelper = null;
	public String _sConnectionURL = null;

	/******************************************************************
	 * Construct this miniature service and read from the data file
	 * if anyone has previously been waiting to be notified
	 ******************************************************************/
	public StarNotifier()
	{
		_waitingNotices = new Vector<PurchaseNotice>();
		_checkedNotices = new Vector<PurchaseNotice>();

		// The player pid is read once, at construction.
		_sConnectionURL = "https://flowers.example/buystars.jsp?pid=" + Game._lPlayerPid;

		_httpHelper = new HttpHelp();

		try
		{
			// On first run the file is absent and both lists stay empty; if a read fails midway,
			// the notices read so far are kept.
			final FileInputStream fileIn = Game._activity.openFileInput( DATA_FILE );
			final DataInputStream dataIn = new DataInputStream( fileIn );

			final int iNumNotices = dataIn.readInt();
			for( int i = 0; i < iNumNotices; i++ )
			{
				final PurchaseNotice notice = new PurchaseNotice();
				notice._sSignatureString = dataIn.readUTF();
				notice._sSignature = dataIn.readUTF();
				notice._sProductId = dataIn.readUTF();
				notice._PurchaseStamp = dataIn.readLong();
				notice._lServerResponse = dataIn.readLong();

				// A notice the server answered with a code other than VERIFIED or INVALID is saved
				// in the waiting list and loads here into 'checked'.
				if( notice._lServerResponse == PurchaseNotice.SERVER_RESPONSE_UNTESTED )
					_waitingNotices.add( notice );
				else  // notices the server already answered go in the 'checked' list
					_checkedNotices.add( notice );
			}
		}
		catch ( FileNotFoundException e ){}
		catch ( Exception e ){}
	}

	/**************************************************************************
	 * Add a new purchase notice to the list of purchases to notify the server
	 * about.
	 **************************************************************************/
	public void addNotice( String sSignatureString, String sSignature, String sProductId, long lPurchaseStamp )
	{
		synchronized( this )
		{
			final PurchaseNotice notice = new PurchaseNotice();
			notice._sSignatureString = sSignatureString;
			notice._sSignature = sSignature;
			notice._sProductId = sProductId;
			notice._PurchaseStamp = lPurchaseStamp;
			notice._lServerResponse = PurchaseNotice.SERVER_RESPONSE_UNTESTED;

			_waitingNotices.add( notice );

			// Saved before the thread starts, so the notice survives a crash that happens before
			// the server is contacted.
			saveNotices();
		}

		// Called outside the lock.
		start();
	}

	/*******************************************************************
	 * (re)write the waiting notices to the data file,
	 * if a crash occurs in the middle of purchase then the 
	 * notification will still be processed upon restart.
	 *******************************************************************/
	public void saveNotices()
	{
		synchronized( this )
		{
			FileOutputStream fileOut;
			DataOutputStream dataOut;
			try
			{
				fileOut = Game._activity.openFileOutput( DATA_FILE, Activity.MODE_PRIVATE );
				dataOut = new DataOutputStream( fileOut );

				final Iterator<PurchaseNotice> itr = _waitingNotices.iterator();
				// The count comes first and the field order must match the reads in the
				// constructor.
				dataOut.writeInt( _waitingNotices.size() );
				while( itr.hasNext() )
				{
					final PurchaseNotice notice = itr.next();

					dataOut.writeUTF( notice._sSignatureString );
					dataOut.writeUTF( notice._sSignature );
					dataOut.writeUTF( notice._sProductId );
					dataOut.writeLong( notice._PurchaseStamp );
					dataOut.writeLong( notice._lServerResponse );
				}

				dataOut.flush();
			}
			catch( Exception e )
			{
				return;
			}

			try
			{
				dataOut.close();
				fileOut.close();
			}
			catch( Exception e ){}
		}
	}

	/***********************************************************************************************
	 * Start a thread that notifies the server about an outstanding purchase assuming the
	 * thread is not currently running
	 ***********************************************************************************************/
	public void start()
	{
		synchronized( this )
		{
			// Allows at most one started, not-yet-running thread; run() clears the field at once
			// so later start() calls can queue another.
			if( _notifierThread == null )
			{
				_notifierThread = new Thread( this );
				_notifierThread.start();
			}
		}
	}

	public void stop()
	{
		// Only clears the reference; a running thread is not interrupted.
		_notifierThread = null;
	}

	/*********************************************************************************
	 * Thread method for executing this class.. sends the first waiting purchase
	 * notice to the server and records its response.
	 *********************************************************************************/
	public void run()
	{
		try
		{
			_notifierThread = null;

			synchronized( this )
			{
				_notifierThread = null;

				// Each run handles at most one notice; the rest wait for another start().
				if( _waitingNotices.size() > 0 )
				{
					try
					{
						Game._screen.sendMessageToUI( GameScreen.TOAST_MESSAGE_FLAG, "Notify the server of a star purchase" );
						final PurchaseNotice notice = _waitingNotices.get( 0 );  // notification process is FIFO

						if( notice._lServerResponse != PurchaseNotice.SERVER_RESPONSE_UNTESTED )  // if the server has already processed this then we need not to again
						{
							_waitingNotices.remove( notice );
							_checkedNotices.add( notice );
						}
						else
						{
							final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
							final DataOutputStream dataOut = new DataOutputStream( bytesOut );

							dataOut.writeLong( Game._lPlayerLid );
							dataOut.writeLong( Game._lPlayerPid );
							dataOut.writeUTF( notice._sProductId );
							dataOut.writeUTF( notice._sSignatureString );
							dataOut.writeUTF( notice._sSignature );
							dataOut.writeLong( notice._PurchaseStamp );

							final byte[] bPurchase = bytesOut.toByteArray();
							// The POST is made while holding the lock, so addNotice() and
							// saveNotices() block until the reply arrives.
							final InputStream responseIn = _httpHelper.postBytes( _sConnectionURL, bPurchase, false );
							// With no response the notice stays UNTESTED at the head of the list
							// and is resent on a later run.
							if( responseIn != null )
							{
								final DataInputStream dataIn = new DataInputStream( responseIn );
								final long lResponse = dataIn.readLong();

								// An unknown response code is stored but the notice stays waiting;
								// the next run moves it to 'checked' without resending.
								notice._lServerResponse = lResponse;
								if( lResponse == PurchaseNotice.SERVER_RESPONSE_VERIFIED )
								{
									Game._screen.sendMessageToUI( GameScreen.TOAST_MESSAGE_FLAG, "Star purchase COMPLETE! (check your inbox)" );
									_waitingNotices.remove( notice );
									_checkedNotices.add( notice );
								}
								else if( lResponse == PurchaseNotice.SERVER_RESPONSE_INVALID )
								{
									_waitingNotices.remove( notice );
									_checkedNotices.add( notice );
								}
							}

							_httpHelper.cleanup();

							// Persists after each attempt so answered notices are not resent after
							// a restart.
							saveNotices();
						}
					}
					catch( Exception eNotifyingServer )
					{
						// The notice stays in the waiting list with whatever response was already
						// recorded.
						Game._screen.sendMessageToUI( GameScreen.TOAST_MESSAGE_FLAG, "Problem notifying server" );
						eNotifyingServer.printStackTrace();
					}
				}
			}
		}
		catch( Exception eNotifier )
		{
			eNotifier.printStackTrace();
		}
	}
}
