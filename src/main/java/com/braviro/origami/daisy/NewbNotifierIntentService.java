package com.braviro.origami.daisy;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.braviro.android.AndroidFlower;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/* class for the service that retrieves the flower's stats and alerts
 * the user via phone notification when the flower needs their attention.
 */
public class NewbNotifierIntentService extends IntentService
{
	protected AndroidFlower			tempFlower;									// copy of the flower used for notification calculations

	protected Handler _mainThreadHandler = null;								// for easy communication with UI

	protected int _iCurrentIcon = ICON_APP;											// which notification icon is currently in place? - see ICON_??? below
	public static final int ICON_WATER = 0;										// defines to tell the icon 'set' what icon we are currently talking about
	public static final int ICON_SUNRISE = 1;
	public static final int ICON_APP = 2;

	/**
	 * 1000*60*60 = 3,600,000 fits in an int; later products are long, so MS_IN_YEAR
	 * (31,536,000,000, a 365-day year) does not overflow.
	 */
	public final static long MS_IN_HOUR = 1000 * 60 * 60;
	public final static long MS_IN_DAY = MS_IN_HOUR * 24;
	public final static long MS_IN_WEEK = MS_IN_DAY * 7;
	public final static long MS_IN_YEAR = MS_IN_DAY * 365;

	protected String			SERVER_LOCATION;
	private HttpHelp			httpHelper = null;
	protected long				_lLastRetrieveStamp;							// track the realtime that we last checked the server for stats
	protected int 				_iNumChecks = 0;								// how many consecutive checks have we performed? used below to determine when to stop checking
	protected boolean			_bContinue = true;								// is the service supposed to be running?? should it continue running?
	protected AndroidFlower 	_currentFlower = null;							// most recent data on the status of our flower
	protected String			_sUID;											// user's id
	protected String			_sFlowerName;									// name for this 'profile'

	protected long _lExpectedWarpEndStamp;
	protected long _lExpectedWaterEndStamp;
	protected long _lExpectedSunEndStamp;

	protected long _lNextFlowerCheckStamp;										// realtime when we should try the server again and check for an update on the flower's status

	public static final int MAX_CHECKS = 99;									// after more than this many checks the service stops checking

	protected long _lLastNotifiedStamp;	 										// last realtime that we notified the user of needs
	/**
	 * Grouped thousands with two decimals, e.g. 1234.5 becomes "1,234.50"; separators follow the
	 * default locale.
	 */
	public static NumberFormat SUN_FORMATTER = new DecimalFormat( "#,###,##0.00" );

	public final static int RESULT_ERROR = -1;									// server reported an error
	public final static int RESULT_FAILED = 0;									// no exceptions occured but the server did not respond with success
	public final static int RESULT_SUCCESS = 1;									// the request completed successfully

	/**
	 * Keys of the extras read in onHandleIntent; the FLOWER_TYPE_NAME value is stored as the
	 * flower name.
	 */
	public static final String SERVER_ADDRESS = "serveraddress";				// these are used by the Intent that creates the service, defined so we know which flower and so on
	public static final String FLOWER_UID_NAME = "floweruid";
	public static final String FLOWER_TYPE_NAME = "flowertype";

	public NewbNotifierIntentService()
	{
		super( "NewbNotifierIntentService" );

		// The Handler binds to the looper of the constructing thread, which for a service is the
		// main thread, so toasty() can post from the onHandleIntent worker thread.
		_mainThreadHandler = new Handler();
		_lLastNotifiedStamp = System.currentTimeMillis();
	}

	/**********************************************************************************************
	 * Toast a short status message to the user (via the provided handler).
	 */
	public void toasty( final String sMessage )
	{
		_mainThreadHandler.post( new Runnable()
		{
			public void run()
			{
				Toast.makeText( getApplicationContext(), sMessage, Toast.LENGTH_SHORT ).show();
			}
		} );
	}
	/** ********************************************************************************************
	* posts a status bar notification that opens the game when clicked.
	*/
	public void notify( String sShortMessage, String sLongMessage )
	{
		//Get the notification manager which will show/remove our notification
		String serviceName = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(serviceName);

		// _iCurrentIcon must be set before calling notify(); any value other than water or sunrise
		// falls back to the app icon.
		int icon = 0;
		if(_iCurrentIcon == ICON_WATER) {
			icon = R.drawable.wateringcan_48x48;
		}
		else if(_iCurrentIcon == ICON_SUNRISE){
			icon = R.drawable.sunrise_48x48;
		}
		else {
			icon = R.drawable.icon;
		}

		//create a Notification object with the data to be shown
		CharSequence tickerText = sShortMessage;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);

		Context context = getApplicationContext();
		CharSequence contentTitle = "Origami " + _sFlowerName;
		CharSequence contentText = sLongMessage;

		Intent notificationIntent = new Intent(this, GameActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		// Request code 0 with no flags gives the same PendingIntent for every notice, all opening
		// GameActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
		final int HELLO_ID = 1;
		//Important: make sure you are using the same ID if you want
		//the notification to update, if not it will create a new one
		mNotificationManager.notify(HELLO_ID, notification);
	}

	/**********************************************************************************************
	 * Connect with the server and using the appropriate phone ID, retrieve the latest
	 * flower info, then notify the user if needed and schedule the next check.
	 */
	protected void retrieveFlowerFromServer()
	{
		// The count is checked before it is incremented, so 100 retrievals run after each reset (0
		// through 99), and the 101st call only clears _bContinue.
		if( _iNumChecks > MAX_CHECKS )
		{
			_bContinue = false;														// stop the service other than it's constant notifications
		}
		else
		{
			// Counted before the request, so failed or errored responses also use up checks.
			_iNumChecks++;

			try
			{
				_lLastRetrieveStamp = System.currentTimeMillis();

				httpHelper = new HttpHelp();

				final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				final DataOutputStream dataOut = new DataOutputStream( bytesOut );
				String sURL = SERVER_LOCATION + "/flowerstats.jsp";
				dataOut.writeUTF( _sUID );
				dataOut.writeUTF( _sFlowerName );
				final byte[] postBytes = bytesOut.toByteArray();
				final InputStream responseIn = httpHelper.postBytes( sURL, postBytes, false );

				long lNow = System.currentTimeMillis();

				// On a null response nothing is parsed and _lNextFlowerCheckStamp keeps its
				// previous value.
				if( responseIn != null )
				{
					final ByteArrayOutputStream bytesOut2 = new ByteArrayOutputStream();
					int iIn = responseIn.read();
					while( iIn != -1 )
					{
						bytesOut2.write( iIn );

						iIn = responseIn.read();
					}
					final byte[] bContent = bytesOut2.toByteArray();

					// The whole body is buffered first, so parsing does not depend on the
					// connection after cleanup().
					httpHelper.cleanup();

					final ByteArrayInputStream bytesIn = new ByteArrayInputStream( bContent );
					final DataInputStream dataIn = new DataInputStream( bytesIn );

					// Only RESULT_ERROR carries a message, and only RESULT_SUCCESS carries flower
					// data; any other status is left unread.
					final int success = dataIn.readInt();
					if( success == RESULT_ERROR )
					{
						final String sError = dataIn.readUTF();
						System.out.println( "problem retrieving flower from server: " + sError );
					}
					else if( success == RESULT_SUCCESS )
					{
						try
						{
							System.out.println( "Flower stat retrieval result type is 'SUCCESS'" );

							// Both flowers are created together, so tempFlower is non-null
							// whenever notifyUserIfNeeded runs.
							if( _currentFlower == null )
							{
								_currentFlower = new AndroidFlower( "", "", 0, 0, "", 0, null );
								tempFlower = new AndroidFlower( "", "", 0, 0, "", 0, null );  // one temp flower, reused for notification calculations
							}

							// The flower, access time and five multipliers are read in a fixed
							// order that must match the server's response layout.
							AndroidFlower.GetFlowerFromStream( dataIn, _currentFlower );

							final long lTimeSinceAccessedFlower = dataIn.readLong();
							final int iNewFertMultiplier = dataIn.readInt();
							final int iNewSuperMultiplier = dataIn.readInt();
							// Warp is later used as an integer divisor; a zero value throws inside
							// notifyUserIfNeeded, which then returns one hour.
							final int iNewWarpMultiplier = dataIn.readInt();
							final int iNewWaterMultiplier = dataIn.readInt();
							final int iNewGigaMultiplier = dataIn.readInt();

							// apply the multipliers sent by the server
							AndroidFlower.FERTILIZER_MULTIPLIER = iNewFertMultiplier;
							AndroidFlower.FERTILIZER_SUPER_MULTIPLIER = iNewSuperMultiplier;
							AndroidFlower.WARP_SPEED_MULTIPLIER = iNewWarpMultiplier;
							AndroidFlower.WATER_BONUS_MULTIPLIER = iNewWaterMultiplier;
							AndroidFlower.GIGA_FERTILIZER_MULTIPLIER = iNewGigaMultiplier;

							System.out.println( "retrieved flower from server: " + _currentFlower.toString() );

							// Runs after the static multipliers are replaced, so the estimate uses
							// the server's values.
							final long lTimeUntilNextNotification = notifyUserIfNeeded( _currentFlower, iNewWarpMultiplier, lTimeSinceAccessedFlower );
							_lNextFlowerCheckStamp = lNow + lTimeUntilNextNotification;
							// A gap above 3 days (259,200,000 ms) counts as an extra check; a
							// shorter gap resets the count and keeps the service going.
							if( lTimeUntilNextNotification > MS_IN_DAY * 3 )
								_iNumChecks++;  // if the next check is becoming too long without a response then at some point the service should stop trying to schedule checks
							else
							{
								_bContinue = true;
								_iNumChecks = 0;
							}
						}
						catch( Exception e )
						{
							// A partly read response keeps whatever fields were already applied
							// and retries in an hour.
							_lNextFlowerCheckStamp = lNow + MS_IN_HOUR; // try again in an hour
						}

					}
					dataIn.close();
				}
			}
			catch (Exception e1)
			{
				// Any request or stream failure stops further checks; the next-check stamp is not
				// updated.
				_bContinue = false;
				httpHelper.cleanup();

			}
		}
	}

	/**********************************************************************************************
	 * Using the most recently retrieved flower, check whether or not the user should be notified
	 * about the flower's needs.
	 * @param flower	most recently retrieved flower from the server
	 * @param iWarpSpeed	the current warp-speed bonus multiplier
	 * @param lRealTimeSinceAccessedFlowerMs	how long since the flower was last accessed, measured in REAL (system clock) time.
	 * @return	ms until we should check for more flower updates.
	 */
	protected long notifyUserIfNeeded( AndroidFlower flower, int iWarpSpeed, long lRealTimeSinceAccessedFlowerMs )
	{
		long lTimeUntilNextWarn = MS_IN_HOUR;  // the default next check time is in an hour
		try
		{
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream( bytesOut );
			// Copies _currentFlower, the object the caller passes, into tempFlower so passTime()
			// advances only the copy.
			_currentFlower.putFlowerIntoStream( dataOut, false );
			dataOut.flush();

			byte[] bytes = bytesOut.toByteArray();
			ByteArrayInputStream bytesIn = new ByteArrayInputStream( bytes );
			DataInputStream dataIn = new DataInputStream( bytesIn );

			AndroidFlower.GetFlowerFromStream( dataIn, tempFlower );

			// Moves the copy forward by the real time elapsed since its last access stamp.
			tempFlower.passTime( tempFlower._lLastAccessStamp + lRealTimeSinceAccessedFlowerMs, -1 );  // estimate time local to the flower's clock

			// REALTIME estimates from different elements, warp speed progresses you through these estimates and so takes longer (in realtime)
			final long lWarpRemainingGameMs = Math.max(0L, tempFlower.getItemCount( AndroidFlower.ITEM_WARP_SPEED ));
			// Example: 6 game hours of warp at speed 3 take 2 real hours.
			final long lWarpRemainingREALMs = lWarpRemainingGameMs / iWarpSpeed;
			final long lEstimatedWaterRemainingMs = tempFlower.getWaterTimeRemaining();
			final long lEstimatedSunRemainingMs = tempFlower.getSunTimeRemaining();
			final long lEstimatedGigaRemainingMs = tempFlower.getItemCount( AndroidFlower.ITEM_GIGA_FERTILIZER );

			// Only the part of each span covered by remaining warp runs at warp speed. Example: 10
			// h of water, 4 h of warp, speed 4 gives 4/4 + 6 = 7 real hours.
			final long lWaterWarpingGameMs = Math.min( lEstimatedWaterRemainingMs, lWarpRemainingGameMs );
			final long lSunWarpingGameMs = Math.min( lEstimatedSunRemainingMs, lWarpRemainingGameMs );
			final long lGigaWarpingGameMs = Math.min( lEstimatedGigaRemainingMs, lWarpRemainingGameMs );
			final long lWaterREALWarpingMs = lWaterWarpingGameMs / iWarpSpeed;  // how much realtime (wall clock time) does warp take now to cover these values?
			final long lSunREALWarpingMs = lSunWarpingGameMs / iWarpSpeed;  // how much realtime (wall clock time) does warp take now to cover these values?
			final long lGigaREALWarpingMs = lGigaWarpingGameMs / iWarpSpeed;  // how much realtime (wall clock time) does warp take now to cover these values?
			final long lEstimatedREALWaterMsRemaining = lEstimatedWaterRemainingMs - lWaterWarpingGameMs + lWaterREALWarpingMs;
			long lEstimatedREALSunMsRemaining = lEstimatedSunRemainingMs - lSunWarpingGameMs + lSunREALWarpingMs;
			final long lEstimatedREALGigaMsRemaining = lEstimatedGigaRemainingMs - lGigaWarpingGameMs + lGigaREALWarpingMs;

			// When the sun is overdue, the raw negative value is kept so the -12 and -36 hour
			// thresholds measure real overdue time, not time divided by warp.
			if(lEstimatedSunRemainingMs < 0L) {
				lEstimatedREALSunMsRemaining = lEstimatedSunRemainingMs;
			}

			// hours remaining are measured in real hours
			double dWaterHoursRemaining = lEstimatedREALWaterMsRemaining / (1000.0 * 60 * 60);
			// An auto-water item pushes the water hours out of range of both water warnings.
			if(tempFlower.getItemCount(AndroidFlower.ITEM_AUTO_WATER) > 0) {
				dWaterHoursRemaining = 999999;
			}
			final double dSunHoursRemaining = lEstimatedREALSunMsRemaining / (1000.0 * 60 * 60);
			final double dGigaHoursRemaining = lEstimatedREALGigaMsRemaining / (1000.0 * 60 * 60);
			final double dWarpHoursRemaining = lWarpRemainingREALMs / (1000.0 * 60 * 60);

			boolean bTimeSet = false;

			// Sun checks come before water checks, and the longer overdue case (-36 h) must come
			// before -12 h, or it would never be reached.
			if(dSunHoursRemaining < -36) {
				bTimeSet = true;
				System.out.println("warn about forgetting to bring up the sun, flower is shrinking!");
				_iCurrentIcon = ICON_SUNRISE;
				notify(_sFlowerName + " is Lonely!", "I miss you :( Lets grow together again!");
				lTimeUntilNextWarn = 25 * MS_IN_DAY;

			}
			// if the sun has been down a while then remind the user
			else if(dSunHoursRemaining < -12) {
				bTimeSet = true;
				System.out.println("warn about forgetting to bring up the sun!");
				_iCurrentIcon = ICON_SUNRISE;
				notify(_sFlowerName + " sleeping", "Want to grow with me today? Click here!");
				lTimeUntilNextWarn = 25 * MS_IN_HOUR;
			}
			// if the sun is out but not yet past the warning deadline then try again in 12 hours
			else if(dSunHoursRemaining <= 0) {
				lTimeUntilNextWarn = 12L * MS_IN_HOUR;
				bTimeSet = true;
			}
			// if the flower has a water supply item, no water warning is needed
			else if(tempFlower.getItemCount(AndroidFlower.ITEM_AUTO_WATER) > 0) {
				bTimeSet = true;
			}
			// if the water is dry then notify the user so someone checks up on the plant
			else if(dWaterHoursRemaining <= .01d) {
				System.out.println("warn about water empty");
				_iCurrentIcon = ICON_WATER;
				// Keeps the one-hour default, so the empty warning repeats hourly.
				notify(_sFlowerName + " dried out!", "I'm dying! Please click here to water me!");
				bTimeSet = true;
			}
			else if(dWaterHoursRemaining < .5d){
				System.out.println("warn about water running out!");
				_iCurrentIcon = ICON_APP;
				notify(_sFlowerName + " thirsty!", "I'm getting thirsty, Click to water me.");
				lTimeUntilNextWarn = lEstimatedREALWaterMsRemaining + 5000;  // check again just after the water runs out
				bTimeSet = true;
			}
			// Reached only when water has at least 0.5 h left, so the result is between 30 and 60
			// minutes.
			if(!bTimeSet)
				lTimeUntilNextWarn = Math.min( lTimeUntilNextWarn, lEstimatedREALWaterMsRemaining );  // check again no later than when the water runs out

		}
		catch( Exception e )
		{
			lTimeUntilNextWarn = MS_IN_HOUR;  // try again in an hour

		}

		return lTimeUntilNextWarn;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		_bContinue = false;
		synchronized ( this )
		{
			// This is Object.notify() with no arguments, not the two-argument notify(); it wakes
			// any thread waiting on this object's monitor.
			notify();
		}
	}

	/**********************************************************************************************
	 * Reads the flower to check from the intent extras and checks it on the server.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// getExtras() returns null if no extras were added, and the next line would then throw
		// outside the try.
		Bundle extras = intent.getExtras();

		_sUID = extras.getString( FLOWER_UID_NAME );
		_sFlowerName = extras.getString( FLOWER_TYPE_NAME );
		SERVER_LOCATION = extras.getString( SERVER_ADDRESS );

		System.out.println( "Daisy Service::OnStartCommand(), flower(" + _sFlowerName + "), uid(" + _sUID + ")" );

		// first check is due now
		_lNextFlowerCheckStamp = System.currentTimeMillis();

		try
		{
			// Resets the last-notified time for each new intent.
			_lLastNotifiedStamp = System.currentTimeMillis();

			retrieveFlowerFromServer();
		}
		catch( Exception e )
		{
		}
	}
}
