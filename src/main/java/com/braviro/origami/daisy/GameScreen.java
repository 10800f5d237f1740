/*
 * Runs the game loop on a background thread that draws into this SurfaceView, and moves every view
 * change onto the UI thread by posting what codes through a Handler. The loop in run calls tick,
 * which updates and draws the Game while no overlay is open; while an earn, spend, help, name or
 * chat overlay is open, it only posts progress updates. handleMessage interprets the negative
 * codes itself and passes any other code, taken as an R.id, to changeContentViewFromCurrentThread.
 * That method shows or hides overlays and sets the static b*Visible flags that both threads read.
 * newResume and newStop start and end the loop by replacing or clearing _gameThread, and each loop
 * exits once it is no longer the current _gameThread.
 */
package com.braviro.origami.daisy;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.braviro.android.ChatterPost;
import com.heyzap.sdk.HeyzapLib;
import com.papaya.purchase.PPYPayment;
import com.papaya.purchase.PPYPaymentDelegate;
import com.papaya.social.PPYSocial;
import com.papaya.social.PPYSocialQuery;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the surface callback, the loop's Runnable, the click, touch and spinner listener for the
 * overlay views, and the receiver for Tapjoy ad callbacks, so one instance routes all of these
 * into the same Game.
 */
public class GameScreen extends SurfaceView implements SurfaceHolder.Callback, Runnable,
													   View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener,
													   TapjoyFeaturedAppNotifier, TapjoyDisplayAdNotifier
{
	protected SurfaceHolder _surfaceHolder;
	protected Thread _gameThread;
	protected Game _game;
	protected GameActivity _activity;
	/**
	 * Set to true by the INIT_BILLING message just before the activity's billing setup runs.
	 */
	public boolean _bBillingInitialized = false;
	/**
	 * While true, tick returns at once; initWithState and initWithGame clear it.
	 */
	protected boolean _bWaitingForInit = true;
	/**
	 * Last WebView progress seen for each page, starting at -1 so the first
	 * UPDATE_WEBVIEW_PROGRESS after a page opens always redraws its bar.
	 */
	private int _earnProgress = -1;
	private int _spendProgress = -1;
	private int _helpProgress = -1;
	private int _mmadProgress = -1;
	/**
	 * Last passing-progress value that tick computed, on the same 0 to 1000 scale as the passing
	 * bar.
	 */
	private int _passingProgress = -1;
	/**
	 * Count of extra frames to draw after an overlay opens; tick sets it to 2 on each main frame
	 * and counts it down while an overlay is shown.
	 */
	private int _refreshFrames = 0;
	public int _chatTicks = 0;

	/**
	 * Screen codes put into the show= parameter of the spend-page URL that onItemSelected builds
	 * for the chat menu.
	 */
	public static final int SHOW_MENU = 0;
	public static final int SHOW_ITEMS = 1;
	public static final int SHOW_CHAT = 2;
	public static final int SHOW_EXCHANGE = 3;
	public static final int SHOW_OFFERS = 4;
	public static final int SHOW_DEFENSES = 5;
	public static final int SHOW_FRIENDS = 6;
	public static final int SHOW_5050 = 7;
	public static final int SHOW_5050_stars = 8;
	public static final int SHOW_ATTACK = 9;
	public static final int SHOW_INBOX = 10;
	public static final int SHOW_COMPUTERSTARS = 11;
	public static final int SHOW_DEMOGRAPHICS = 12;
	public static final int SHOW_STARS = 13;
	public static final int SHOW_NAME = 14;
	public static final int SHOW_STALKS = 15;
	public static final int SHOW_SCORES = 16;
	public static final int SHOW_HELP = 17;
	public static final int SHOW_OFFERPAGE = 18;
	public static final int SHOW_SCORES_SEEDS = 19;
	public static final int SHOW_COMPOST = 21;
	public static final int SHOW_TRANSFER = 22;
	public static final int SHOW_TESTCHAT = 23;	
	public static final int SHOW_REPORTABUSE = 24;	
	/**
	 * Static overlay flags, shared by every instance and read by the loop thread without a lock;
	 * changeContentViewFromCurrentThread and the show/hide methods set them on the UI thread.
	 */
	public static boolean bEarnVisible = false;
	public static boolean bSpendVisible = false;
	public static boolean bHelpVisible = false;
	public static boolean bMessageVisible = false;
	public static boolean bPassingVisible = false;
	public static boolean bNameVisible = false;
	public static boolean bProgressVisible = false;
	public static boolean bMMADVisible = false;
	public static boolean bChatVisible = false;
	public static long AUTO_SCROLL_DELAY = 5000;
	/**
	 * Negative message codes, kept apart from the positive R.id values that handleMessage passes
	 * on as view ids.
	 */
	public static final int CHAT_SCROLL = -78;
	public static final int HEYZAP_BRAG = -79;
	public static final int START_NEWB_INTENT = -80;
	public static final int OPEN_PAPAYA = -81;
	public static final int BUY_STARS = -87;
	public static final int INIT_BILLING = -86;
	public static final int REFRESH_PAPAYA = -84;
	public static final int BUY_STARS_WITH_PAPAYAS = -82;
	public static final int INIT_PAPAYA = -83;
	public static final int UPDATE_WEBVIEW_PROGRESS = -85;
	public static final int TOAST_MESSAGE_FLAG = -75;
	/**
	 * Boxed copies of View.INVISIBLE (4) and View.VISIBLE (0), sent as message objects and unboxed
	 * when compared with getVisibility() or passed on as a visibility.
	 */
	public static Integer INVISIBLE_INT = new Integer(4);
	public static Integer VISIBLE_INT = new Integer(0);
	protected Context _context;
	protected Handler _UIThreadHandler;
	protected Activity _myActivity;
	public static final String SAVESTATE_DATA = "state";
	/**
	 * WebView clients made on first use by the earn, spend and help cases and the chat table, then
	 * reused for every later load.
	 */
	private CustomWebViewClient customEarnViewClient = null;
	private CustomWebViewClient customSpendViewClient = null;
	private CustomWebViewClient customHelpViewClient = null;
	private ChatterPostWebViewClient chatPostViewClient = null;
	protected Button _convertButton;
	/**
	 * Flag count the flag table was last built for; fillFlagImageTable rebuilds only when the
	 * count differs, and makeNameDisplayInvisible sets it to 0.
	 */
	private int _lastTimeFlagCount = -1;
	/**
	 * Chat auto-scroll is on until the user touches the chat list; scrollChat turns it back on
	 * once the view is within 30 pixels of the bottom.
	 */
	public boolean _bAutoScroll = true;
	public long _lScrollingStoppedStamp = 0;
	public int _iScrolledAllTheWayCountRemaining = 10;
	public int _iLastScrollSpeed = 0;
	public int _iMaxFriends = 0;
	public int _iUsedFriends = 0;
	/**
	 * Friend-button mode last laid out by fixChatFriendsStuff; -1 matches no mode, so the next
	 * call lays out the buttons again.
	 */
	public int _iCurrentChatFriendMode = -1;
	/**
	 * Count of consecutive chat-scroll ticks that found the list already at the bottom; it drives
	 * trimming of old rows.
	 */
	public int _maxAt0Count = 0;
	/**
	 * Star count last written into the get-stars button text, so the text is rebuilt only when the
	 * balance changes.
	 */
	public long _lStarsShown = 0;
	/**
	 * Chat-block state last applied to the entry box and send button.
	 */
	public boolean _bWasBlocked = false;
	
	public static final int CHAT_FRIEND_MODE_CLICKABLE = 0;
	public static final int CHAT_FRIEND_MODE_UPGRADE = 1;
	public static final int CHAT_FRIEND_MODE_GETSTARS = 2;

	/**
	 * Positions in the chat menu spinner; position 0 is the chat itself and opens no page.
	 */
	public static final int CHAT_MENU_CHAT = 0;
	public static final int CHAT_MENU_HELP = 1;
	public static final int CHAT_MENU_ITEMS = 2;
	public static final int CHAT_MENU_HEAP = 3;
	public static final int CHAT_MENU_SEEDDRAW = 4;
	public static final int CHAT_MENU_STARDRAW = 5;
	public static final int CHAT_MENU_STAREXCHANGE = 6;
	public static final int CHAT_MENU_INBOX = 7;
	public static final int CHAT_MENU_SCORES = 8;
	public static final int CHAT_MENU_TRANSFERS = 9;
	public static final int CHAT_MENU_FRIENDS = 10;
	public static final int CHAT_MENU_REPORT_ABUSE = 11;

	public static final long TAPJOY_RETRIEVE_MIN = 2 * 1000;
	public static final int TAPJOY_VIEWID = -4000;
	public static final int TAPJOY_OFFERWALL = -88;
	public static final int TAPJOY_FULLSCREEN_FEATURE = -89;
	public long _lLastTapjoyRetrieveStamp = 0;
	public boolean bAddedTapjoyYet = false;
	public static int CHAT_DELAY_TICKS = 8;
	/**
	 * Banner view currently attached to the chat layout, removed before a newer banner is added.
	 */
	public View _lastTapjoyBannerViewAdded = null;

	/**
	 * Base for flag-row view ids: row i gets id flagIdStart + i, and onClick subtracts it to get
	 * the flag index back.
	 */
	private int flagIdStart = 10000000;
	/**
	 * Surface width at the last surfaceChanged, used to spot width changes while chat is open.
	 */
	int _lastWidth = 0;
	public static RelativeLayout _tapjoyAdContainer = null;
	public static int readded_times = 0;
	/**
	 * Count of ticks that got past the readiness check; Game.update receives it.
	 */
	protected long _lTickCount;
	/**
	 * A new String object, so this lock is distinct from any interned "ticker" literal; it guards
	 * _gameThread and is the object the loops wait on.
	 */
	private String TICKER_SYNCHRONIZER = new String("ticker"); 
	/**
	 * Once set, newResume starts no thread, run stops looping and touch events are not forwarded.
	 */
	public boolean _bKILL_GAME_PERMANENTLY = false;
	/**
	 * Makes the AsyncTask class load happen only on the first message handled.
	 */
	public boolean _bIntentHackTouched = false;

	/**
	 * Runs each posted message. The first calls also do some one-time setup, and then the what
	 * code chooses the action. Codes not listed here are treated as view ids with an Integer
	 * visibility in msg.obj, which must not be null because it is unboxed.
	 */
	public void handleMessage(Message msg) 
	{
		if(!_bIntentHackTouched) 
		{
			_bIntentHackTouched = true;
			// touch AsyncTask once from the UI thread
			try 
			{
				Class.forName("android.os.AsyncTask");
			} catch(Exception e) 
			{
			}
		}
		
		// Once per Game, stops the notifier service, removes notification 1 and cancels the
		// repeating alarm. The intent and request code match those onKeyDown uses to set it;
		// extras do not count when PendingIntents are matched. Any failure here is ignored.
		if(!_game._bStoppedOldNewbService) 
		{
			_game._bStoppedOldNewbService = true;
			Intent oldIntent = new Intent(_activity, NewbNotifierIntentService.class);
			_activity.stopService(oldIntent);
			try {

				NotificationManager mgr = ((NotificationManager)_activity.getSystemService(Context.NOTIFICATION_SERVICE));
				mgr.cancel(1);
				Intent myIntent = new Intent(_activity, AlarmReceiver.class);
				myIntent.putExtra("flowertype","Daisy");
				myIntent.putExtra("floweruid",_game._sPlayerUID);
				myIntent.putExtra("serveraddress","http://flower-server.example");
				PendingIntent pendingIntent = PendingIntent.getBroadcast(_activity, 111222333, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
			} catch(Exception e) {
			}
			
		}
		
		if (msg.what == TOAST_MESSAGE_FLAG)
		{
			Toast.makeText(_context, (String)msg.obj, Toast.LENGTH_LONG).show();
		}
		else if (msg.what == START_NEWB_INTENT)
		{
			// nothing to do
		}
		else if (msg.what ==TAPJOY_FULLSCREEN_FEATURE) 
		{
			TapjoyConnect.getTapjoyConnectInstance().showFeaturedAppFullScreenAd();
		}		
		else if (msg.what ==TAPJOY_OFFERWALL) 
		{
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
		}		
		else if (msg.what == CHAT_SCROLL)
		{
			scrollChat();
		}
		else if (msg.what == UPDATE_WEBVIEW_PROGRESS)
		{
			// Only the first visible page in the order earn, spend, help, mmad is checked. The bar
			// is redrawn only when the WebView's progress moved; the progress cases read the
			// WebView directly and ignore the value passed.
			if (bEarnVisible)
			{
				WebView earnView = (WebView)_activity.findViewById(R.id.earnSeedsView);
				if (earnView.getProgress() != _earnProgress)
				{
					changeContentViewFromCurrentThread(R.id.earnProgress, _earnProgress);
				}
				_earnProgress = earnView.getProgress();
			}
			else if (bSpendVisible)
			{
				WebView spendView = (WebView)_activity.findViewById(R.id.spendSeedsView);
				if (spendView.getProgress() != _spendProgress)
				{
					changeContentViewFromCurrentThread(R.id.spendProgress, _spendProgress);
				}
				_spendProgress = spendView.getProgress();
				// Runs on every progress message while the spend page stays at 100, not only on
				// the first.
				if(_spendProgress == 100) {
					_game.maybeShowAd(false);
				}
			}
			else if (bHelpVisible)
			{
				WebView helpView = (WebView)_activity.findViewById(R.id.helpView);
				if (helpView.getProgress() != _helpProgress)
				{
					changeContentViewFromCurrentThread(R.id.helpProgress, _helpProgress);
				}
				_helpProgress = helpView.getProgress();
			}
			else if (bMMADVisible)
			{
				WebView mmadView = (WebView)_activity.findViewById(R.id.mmadView);
				if (mmadView.getProgress() != _mmadProgress)
				{
					changeContentViewFromCurrentThread(R.id.mmadProgress, _mmadProgress);
				}
				_mmadProgress = mmadView.getProgress();
			}
		}
		else if (msg.what == BUY_STARS)
		{
			System.out.println("start stars purchase");
			// msg.obj holds the product id string; the player lid is passed as a string with the
			// request.
			String sStarsID = (String)msg.obj;
			_activity.mBillingService.requestPurchase(sStarsID, String.valueOf(_game._lPlayerLid));
		}
		else if (msg.what == INIT_BILLING)
		{
			_bBillingInitialized = true;
			_activity.setupBillingStuff();
		}
		else if (msg.what == HEYZAP_BRAG)
		{
			HeyzapLib.checkin(_context, (String)msg.obj);
		}
		else if (msg.what == OPEN_PAPAYA)
		{
			PPYSocial.showChat(_activity);
			_game._bPapayaRefreshRequested = true;
		}
		else if (msg.what == REFRESH_PAPAYA)
		{
			// Clears the refresh request before the query, so a new request made during the query
			// is not lost. A reply without a data field gives optInt's default of 0; a failure
			// stores -1.
			_game._bPapayaRefreshRequested = false;
	        PPYSocialQuery query = new PPYSocialQuery("papayas",  new PPYSocialQuery.QueryDelegate() {
	            public void onQueryResponse(PPYSocialQuery query, JSONObject response) {
	                _game._iPapayas = response.optInt("data");
	            }

	            public void onQueryFailed(PPYSocialQuery query, String error) {
	                _game._iPapayas = -1;
	            }
	        });
	        PPYSocial.query(query);
		}
		else if (msg.what == INIT_PAPAYA)
		{
			_activity.initializePapaya();
		}
		else if (msg.what == BUY_STARS_WITH_PAPAYAS)
		{
			// msg.obj must be an Integer; amounts below 400 do nothing.
			int iPapayas = (Integer)msg.obj;
			if(iPapayas >= 400)
			{
	            JSONObject payload = new JSONObject();
	            try
	            {
	                // The payload tags the payment with the player uid; a JSONException leaves it
	                // empty, and the payment is made anyway.
	                payload.putOpt("playeruid", _game._sPlayerUID);

	            } catch (JSONException e)
	            {}
				// Each outcome shows a toast and sets the Papaya refresh request, so the balance
				// is queried again later.
				PPYPaymentDelegate paymentDelegate = new PPYPaymentDelegate()
				{
		            public void onPaymentFinished(PPYPayment payment)
		            {
		                Toast.makeText(_activity, "Stars purchased using papayas!", Toast.LENGTH_LONG).show();
		                _game._bPapayaRefreshRequested = true;
		            }		            
		            public void onPaymentFailed(PPYPayment payment, int errorCode, String error)
		            {
		            	String sPaymentError = "Stars purchase using papayas failed";
		            	// Error code -1 gets the not-enough-papayas message; every other code gets
		            	// the generic one.
		            	if(errorCode == -1)
		            	{
		            		sPaymentError = "Not enough papayas to buy stars";
		            	}
		                Toast.makeText(_activity, sPaymentError, Toast.LENGTH_LONG).show();
		                _game._bPapayaRefreshRequested = true;
		            }
		            
		            public void onPaymentClosed(PPYPayment payment)
		            {
		                Toast.makeText(_activity, "Canceled star purchase using papayas", Toast.LENGTH_LONG).show();
		                _game._bPapayaRefreshRequested = true;
		            }
				};

				// The price equals the amount passed in, and the description shows it formatted
				// through Game.FORMATTER.
				PPYPayment p = new PPYPayment("Buy stars", "Buy stars using " + _game.FORMATTER.format(iPapayas) + " papayas.", iPapayas, payload, paymentDelegate);
				p.setIconID(R.drawable.icon);
		        PPYSocial.addPayment(_activity.getApplicationContext(), p);
			}
		}
		else 
		{
			changeContentViewFromCurrentThread(msg.what, (Integer)msg.obj);
		}	
	}	
	
	
	/**
	 * Checks the flag on the calling thread; since the flag changes only when the handler runs,
	 * several show messages can be queued before it flips.
	 */
	private void showProgressDialog()
	{
		if (!bProgressVisible)
		{
			sendMessageToUI(R.id.progressLayout, VISIBLE_INT);
		}
	}

	
	
	private void hideProgressDialog()
	{
		if (bProgressVisible)
		{
			sendMessageToUI(R.id.progressLayout, INVISIBLE_INT);
		}
	}

	
	/**
	 * Can be called from the loop thread; the message comes from Message's pool and is handled
	 * later, in order, by the handler's thread.
	 */
	public void sendMessageToUI(int what, Object obj)
	{
		Message msg = Message.obtain(_UIThreadHandler, what, obj);
		_UIThreadHandler.sendMessage(msg);			
	}

	
	public void setActivity(Activity _newActivity)
	{
		_myActivity = _newActivity;
	}
	
	/**
	 * Called from surfaceChanged to show again any overlay whose flag is set but whose view became
	 * invisible. The passing flag is cleared without touching its view, and the progress overlay
	 * is always hidden. Showing earn or spend again reloads its page.
	 */
	public synchronized void fixViewsAfterFocusChange()
	{		
		if (bEarnVisible)
		{
			View view = _activity.findViewById(R.id.earnSeedsLayout);
			if (view.getVisibility() == INVISIBLE_INT)
			{
				changeContentViewFromCurrentThread(R.id.earnSeedsLayout, VISIBLE_INT);
			}
		}
		if (bSpendVisible)
		{
			View view = _activity.findViewById(R.id.spendSeedsLayout);
			if (view.getVisibility() == INVISIBLE_INT)
			{
				changeContentViewFromCurrentThread(R.id.spendSeedsLayout, VISIBLE_INT);
			}
		}
		if (bHelpVisible)
		{
			View view = _activity.findViewById(R.id.helpLayout);
			if (view.getVisibility() == INVISIBLE_INT)
			{
				changeContentViewFromCurrentThread(R.id.helpLayout, VISIBLE_INT);
			}
		}
		if (bMessageVisible)
		{
			View view = _activity.findViewById(R.id.messageLayout);
			if (view.getVisibility() == INVISIBLE_INT)
			{
				changeContentViewFromCurrentThread(R.id.messageLayout, VISIBLE_INT);
			}
		}		
		if (bMMADVisible)
		{
			View view = _activity.findViewById(R.id.mmadLayout);
			if (view.getVisibility() == INVISIBLE_INT)
			{
				changeContentViewFromCurrentThread(R.id.mmadLayout, VISIBLE_INT);
			}
		}		
		if (bPassingVisible)
		{
			bPassingVisible = false;
		}
		if (bNameVisible)
		{
			View view = _activity.findViewById(R.id.nameLayout);
			if (view.getVisibility() == INVISIBLE_INT)
			{
				changeContentViewFromCurrentThread(R.id.nameLayout, VISIBLE_INT);
			}
		}
		if (bProgressVisible)
		{
			changeContentViewFromCurrentThread(R.id.progressLayout, INVISIBLE_INT);
		}
	}	
	
	
	/**
	 * Message and passing overlays are not counted, so the game keeps updating and drawing behind
	 * them.
	 */
	public synchronized boolean isMainVisible() 
	{
		return ((!bEarnVisible) && (!bSpendVisible) && 
				(!bHelpVisible) && (!bNameVisible) && (!bMMADVisible) && (!bChatVisible));
	}	
	
	/**
	 * Called by the chat scroll view's touch listener; scrollChat turns auto-scroll back on later.
	 */
	public void stopScrolling()
	{
		_lScrollingStoppedStamp = System.currentTimeMillis();
		_bAutoScroll = false;
	}
	
	/**
	 * Does nothing unless chat is shown. All queued posts are drained under the chatter lock, and
	 * the rows are built after the lock is released. Each post gets its own WebView row, with the
	 * table index it was appended at as its id. Example: 12 rows plus 3 new posts gives ids 12, 13
	 * and 14.
	 */
	public void fillChatTable()
	{
		if(bChatVisible) 
		{
			TableLayout table = (TableLayout)_activity.findViewById(R.id.chatTable);
			Vector<ChatterPost> newPosts = new Vector<ChatterPost>();
			// The new rows are appended after the existing ones, so the current child count is the
			// first new index.
			int iFirstChatIndex = table.getChildCount();  
			synchronized(_game._chatter) 
			{
				while(_game._chatter.getChatCount() > 0) 
				{
					newPosts.add(_game._chatter.getChatForDisplay());
				}
			}
			
			TableRow.LayoutParams rowLayout = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
			
			// The table has one column, stretched to full width.
			int columns = 1;
			for (int c=0; c< columns; c++)
			{
				table.setColumnStretchable(c, true);
			}

			for (int i=0; i< newPosts.size(); i++)
			{
				ChatterPost newPost = newPosts.get(i);
				TableRow row = new TableRow(_context);
				row.setLayoutParams(rowLayout);
               row.setPadding(1, 0, 1, 1);				
				// The row id is passed to getFormattedPostText again when scrollChat reformats the
				// row.
				row.setId(i + iFirstChatIndex);
				// The tag lets scrollChat find each row's post and poster id later.
				row.setTag(newPost);
				row.setScrollContainer(false);

				WebView postView = new WebView(_context);
				if(chatPostViewClient == null) 
				{
					chatPostViewClient = new ChatterPostWebViewClient(_game, _activity, postView, this);					
				}
				postView.setWebViewClient(chatPostViewClient);
				postView.setScrollContainer(false);
				postView.loadDataWithBaseURL("http://flower-server.example", _game._chatter.getFormattedPostText(i + iFirstChatIndex, newPost), "text/html", "UTF-8", null);
				row.addView(postView);
				table.addView(row, i + iFirstChatIndex);			
			}	
			((ScrollView)_activity.findViewById(R.id.chatScroll)).setSmoothScrollingEnabled(false);
		}
	} 
	
	/**
	 * Runs for each CHAT_SCROLL message. If posts are waiting it only adds them and returns, so
	 * scrolling resumes on the next message.
	 */
	public void scrollChat() 
	{
		fixChatFriendsStuff();
		TableLayout table = (TableLayout)_activity.findViewById(R.id.chatTable);
		
		if (_game._chatter.getChatCount() > 0)
		{
			fillChatTable();
			return;
		}
		
		ScrollView scrollView = (ScrollView)_activity.findViewById(R.id.chatScroll);
		int currentScroll = scrollView.getScrollY();
		int tableHeight = table.getHeight();

		int scrollHeight = scrollView.getHeight();
		
		// Pixels still below the visible part. Example: table 2000, view 500, scrollY 1200 gives
		// 300.
		int max = tableHeight - scrollHeight - currentScroll;
		max = Math.max(0, max);
		
		// With auto-scroll off, the view stays put while more than 30 pixels remain, and
		// auto-scroll turns back on once the user is that close to the bottom.
		if (!_bAutoScroll) {
			_iScrolledAllTheWayCountRemaining = 0;
			if (max > 30) 
			{
				return;
			} else {
				_bAutoScroll = true;
			}
		}
		
		if (max == 0)
		{
			_iLastScrollSpeed = 0;
			_maxAt0Count++;
			// After more than 10 straight ticks at the bottom with over 40 rows, the oldest row is
			// removed and the count restarts, so at most one row is dropped per 11 idle ticks.
			if ((_maxAt0Count > 10) && (table.getChildCount() > 40)) {
				table.removeViewAt(0);
				_maxAt0Count = 0;
			}
		} else {
			_maxAt0Count = 0;
			// Step is a seventieth of the remaining distance but at least 4 pixels. Example: 300
			// remaining gives 4, and 1400 gives 20.
			int y = Math.max(4, max/70);
			scrollView.scrollBy(0, y);
		}

		// The changed poster ids are copied and cleared under the chatter lock, so the WebView
		// reloads below run without holding it; the set stays null when nothing changed.
		HashSet<Long> changedPidsSet = null;
		synchronized(_game._chatter)
		{
			Iterator<Long> lChangedPidsItr = _game._chatter._changedPids.iterator();
			while(lChangedPidsItr.hasNext()) 
			{
				if(changedPidsSet == null) {
					changedPidsSet = new HashSet<Long>();
				}
				changedPidsSet.add(lChangedPidsItr.next());
			}
			_game._chatter._changedPids.clear();
		}
		// rows by a poster whose relation changed are formatted again
		for (int i = 0; (changedPidsSet != null) && (i < table.getChildCount()); i++)
		{
			TableRow row = (TableRow)table.getChildAt(i);
			ChatterPost post = (ChatterPost)row.getTag();
			if (changedPidsSet.contains(post.getPid()))
			{
				((WebView)row.getChildAt(0)).loadDataWithBaseURL("http://flower-server.example", _game._chatter.getFormattedPostText(row.getId(), post), "text/html", "UTF-8", null);
			}
		}
	}
	
	/**
	 * Chooses which friend control chat shows. If slots are free, the add-friend spinner is shown.
	 * If the list is under 200, the player can buy the next size (current max + 5) when they have
	 * the stars. Otherwise a get-stars button is shown. Example: max 50, used 50, 1000 stars, cost
	 * 20*55=1100, so get-stars asks for 1+(1100-1000)=101 more.
	 */
	public void fixChatFriendsStuff()
	{
		int friendModeShouldBe = CHAT_FRIEND_MODE_CLICKABLE;
		
		if (_game.maxFriends > _game.usedFriends)
		{
			friendModeShouldBe = CHAT_FRIEND_MODE_CLICKABLE;
		} else {
			if ((_game.maxFriends < 200) && (getFriendsListCost(_game.maxFriends + 5) <= _game._starsAvailable))
			{
				friendModeShouldBe = CHAT_FRIEND_MODE_UPGRADE;
			} else {
				friendModeShouldBe = CHAT_FRIEND_MODE_GETSTARS;
			}
		}

		Spinner menuSpinner = (Spinner)_activity.findViewById(R.id.chatMenuSpinner);
		menuSpinner.setEnabled(true);
		menuSpinner.setVisibility(View.VISIBLE);
		
		Spinner addFriendsSpinner = (Spinner)_activity.findViewById(R.id.chatClickableNameSpinner);
		// Buttons are laid out again only when the mode changes; makeChatDisplayVisible resets the
		// mode to -1 to force this.
		if (_iCurrentChatFriendMode != friendModeShouldBe)
		{
			Button upgradeFriendsButton = (Button)_activity.findViewById(R.id.chatUpgradeFriendsButton);
			Button getStars = (Button)_activity.findViewById(R.id.chatGetStarsButton);
			switch(friendModeShouldBe)
			{
				case CHAT_FRIEND_MODE_CLICKABLE :
				{
					addFriendsSpinner.setVisibility(View.VISIBLE);
					upgradeFriendsButton.setVisibility(View.INVISIBLE);
					getStars.setVisibility(View.INVISIBLE);
					break;
				}
				case CHAT_FRIEND_MODE_UPGRADE :
				{
					addFriendsSpinner.setVisibility(View.INVISIBLE);
					upgradeFriendsButton.setText("Upgrade friend list size!");
					upgradeFriendsButton.setVisibility(View.VISIBLE);
					upgradeFriendsButton.setEnabled(true);
					getStars.setVisibility(View.INVISIBLE);
					break;
				}
				case CHAT_FRIEND_MODE_GETSTARS :
				{
					addFriendsSpinner.setVisibility(View.INVISIBLE);
					upgradeFriendsButton.setVisibility(View.INVISIBLE);
					long iStarsNeededForUpgrade = 1 + (getFriendsListCost(_game.maxFriends + 5) - _game._starsAvailable);
					if(_game.maxFriends < 200) 
					{
						getStars.setText("Get " + iStarsNeededForUpgrade + " more stars to upgrade");
					} else 
					{
						getStars.setText("Get STARS");
					}
					getStars.setVisibility(View.VISIBLE);
					break;
				}
			}									
			_iCurrentChatFriendMode = friendModeShouldBe;			
		}
		
		// While an upgrade is pending in the chatter, the upgrade button is disabled.
		if(_game._chatter._bUpgradeFriends) 
		{
			Button upgradeFriendsButton = (Button)_activity.findViewById(R.id.chatUpgradeFriendsButton);
			upgradeFriendsButton.setEnabled(false);
		}
		
		if (_iCurrentChatFriendMode == CHAT_FRIEND_MODE_CLICKABLE)
		{
			if ((_iMaxFriends != _game.maxFriends) || (_iUsedFriends != _game.usedFriends))
			{
				_iMaxFriends = _game.maxFriends;
				_iUsedFriends = _game.usedFriends;
			}			
		} else if (_iCurrentChatFriendMode == CHAT_FRIEND_MODE_GETSTARS) {
			// In get-stars mode, the needed-stars text is rebuilt whenever the star balance
			// changes, using the same formula as above.
			if (_lStarsShown != _game._starsAvailable)
			{
				_lStarsShown = _game._starsAvailable;
				Button getStars = (Button)_activity.findViewById(R.id.chatGetStarsButton);
				long iStarsNeededForUpgrade = 1 + (getFriendsListCost(_game.maxFriends + 5) - _game._starsAvailable);
				if(_game.maxFriends < 200) 
				{
					getStars.setText("Get " + iStarsNeededForUpgrade + " more stars to upgrade");
				} else 
				{
					getStars.setText("Get STARS");
				}				
			}
		}
		
		// Acts only when the block state changes: the entry box and send button are enabled
		// exactly when not blocked, and typed text is cleared when a block starts.
		if(_bWasBlocked != _game._chatter._bIsBlocked) 
		{
			_bWasBlocked = _game._chatter._bIsBlocked;
			EditText postBox = (EditText)_activity.findViewById(R.id.chatEntry);
			Button chatButton = (Button)_activity.findViewById(R.id.chatDoneButton);
			chatButton.setEnabled(!_game._chatter._bIsBlocked);
			postBox.setEnabled(!_game._chatter._bIsBlocked);
			if(_bWasBlocked) 
			{
				postBox.setText("");
			}
		}
	}	
	
	/**
	 * Stars for a friend list of the given size, 20 per slot. Example: 55 slots cost 1100.
	 */
	public static int getFriendsListCost(int iMax) 
	{
		return 20 * iMax;
	}
	
	/**
	 * Rebuilds the flag list only when the flag count changed; otherwise it just deselects every
	 * row. Each flag is one clickable row with id flagIdStart + i, so onClick can find its index.
	 */
	public void fillFlagImageTable()
	{
		TableLayout table = (TableLayout)_activity.findViewById(R.id.flagTable);
		int newFlagCount = _game.getNumFlagCodes();
		if (newFlagCount != _lastTimeFlagCount)
		{
			_lastTimeFlagCount = newFlagCount;
			table.removeAllViews();
			TableRow.LayoutParams rowLayout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
			TableRow row = null;
			
			int columns = 1;
			int max = _game.getNumFlagCodes();
			for (int c=0; c< columns; c++)
			{
				table.setColumnStretchable(c, true);
			}
			
	        for (int i=0; i< max; i++)
	        {
	        	int flagId=flagIdStart + i;
	            int rowNum = i / columns;
	            int column = i % columns;
	            if (i % columns == 0)
	            {
	                row = new TableRow(_context);
	                row.setLayoutParams(rowLayout);
	                table.addView(row, rowNum);    

	                row.setPadding(5, 10, 5, 10);
	                
	                row.setId(flagId);
                    row.setOnClickListener(this);
	            }
	            String sCode = _game.getFlagCodeForAlphabeticalIndex(i);
	            
            	TextView countryText = new TextView(_context);
            	countryText.setText(_game.getCountryForFlagCode(sCode));
            	row.addView(countryText);
            	
            	ImageView newImg = new ImageView(_context);
	            newImg.setImageBitmap(_game.getFlagImage(sCode));            
                // Inserted at index column (0), so the flag image comes before the country name
                // that was added first.
                row.addView(newImg, column);
            }
		}
		else
		{
			for (int i=0; i< table.getChildCount(); i++)
			{
				TableRow row = (TableRow)table.getChildAt(i);
				row.setSelected(false);
			}
		}
	}
	
	
	/**
	 * Fills the name field and the current flag, builds the flag list and pauses the game loop
	 * through newStop before showing the screen.
	 */
	public void makeNameDisplayVisible()
	{
		View nameLayout = _activity.findViewById(R.id.nameLayout);
		ScrollView scrollView = (ScrollView)_activity.findViewById(R.id.flagScroll);
		scrollView.setVerticalScrollBarEnabled(true);
		EditText nameEdit = (EditText)_activity.findViewById(R.id.nameEntry);
		nameEdit.setText(_game.getScreenName());
		nameEdit.setLines(1);
		
		bNameVisible = true;
        ImageView flagImageView = (ImageView)_activity.findViewById(R.id.flagImageView);
		String sCode = _game.getChosenFlagCode();
		flagImageView.setImageBitmap(_game.getFlagImage(sCode));
		fillFlagImageTable();
		newStop();
		nameLayout.setVisibility(RelativeLayout.VISIBLE);
	}

	/**
	 * The chatEntry message clears the input box on the UI thread; its visibility value is
	 * ignored.
	 */
	public void sendChat()
	{
		EditText chatEntry = (EditText)_activity.findViewById(R.id.chatEntry);
		String sChatMessage = chatEntry.getText().toString();
		_game._chatter.chatThis(sChatMessage);
		sendMessageToUI(R.id.chatEntry, INVISIBLE_INT);
	}	
		
	/**
	 * Moves a banner that arrived since the last open into the chat layout, 320x53 at the top,
	 * unless ads are disabled. The banner is consumed, so each banner is added once. Then it sets
	 * up the entry box, list, spinners and buttons, pauses the game loop and starts the chatter.
	 */
	public void makeChatDisplayVisible()
	{
		View chatLayout = _activity.findViewById(R.id.chatLayout);		
		ScrollView scrollView = (ScrollView)_activity.findViewById(R.id.chatScroll);
		
		scrollView.setVerticalScrollBarEnabled(true);

		if (_tapjoyBannerView != null)
		{
			if (!_game.hasDisabledAds())
			{
				synchronized (chatLayout) {
					if(_tapjoyBannerView != null)  
					{
						RelativeLayout chatRel = (RelativeLayout)chatLayout;
						if (_lastTapjoyBannerViewAdded != null)
						{
							chatRel.removeView(_lastTapjoyBannerViewAdded);
						}
						RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(320,53);
						bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						chatRel.addView(_tapjoyBannerView, bannerParams);
						_lastTapjoyBannerViewAdded = _tapjoyBannerView;
						// Clearing the pending banner inside the lock stops the same view from
						// being added twice.
						_tapjoyBannerView = null;
					}
				}
			}
		}

		EditText chatEdit = (EditText)_activity.findViewById(R.id.chatEntry);
		chatEdit.setLines(1);
		chatEdit.setText("Hello!");

		bChatVisible = true;
		_iScrolledAllTheWayCountRemaining = 10;
		
		chatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction	(TextView exampleView, int actionId, KeyEvent event)
			{				
				// IME_NULL is what the Enter key on a hardware keyboard reports; every action
				// returns true, so the editor never handles it itself.
				if (actionId == EditorInfo.IME_NULL)
				{
					Game._screen.sendChat();
				}
				return true;
			}
		});
		chatEdit.setEnabled(true);
		chatEdit.setVisibility(TextView.VISIBLE);
		fillChatTable();
		scrollView.fullScroll(View.FOCUS_DOWN);
        Spinner clickableNameSpinner = (Spinner)_activity.findViewById(R.id.chatClickableNameSpinner);

		newStop();
		chatLayout.setVisibility(RelativeLayout.VISIBLE);
		scrollView.setOnTouchListener(this);
		_bAutoScroll = true;
		
		clickableNameSpinner.setSelection(_game._chatter._iCurrentAddFriendMode);
		clickableNameSpinner.setOnItemSelectedListener(this);
		
		Spinner menuSpinner = (Spinner)_activity.findViewById(R.id.chatMenuSpinner);
		// Selects the chat entry only when nothing is selected yet.
		if (menuSpinner.getSelectedItemPosition() < 0)
		{
			menuSpinner.setSelection(CHAT_MENU_CHAT);
		}
		menuSpinner.setOnItemSelectedListener(this);
		
		Button chatButton = (Button)_activity.findViewById(R.id.chatDoneButton);
		chatButton.setOnClickListener(this);
		
		Button upgradeFriendsButton = (Button)_activity.findViewById(R.id.chatUpgradeFriendsButton);
		upgradeFriendsButton.setOnClickListener(this);

		Button getStarsButton = (Button)_activity.findViewById(R.id.chatGetStarsButton);
		getStarsButton.setOnClickListener(this);

		// Forces fixChatFriendsStuff to lay out the friend buttons for the new screen.
		_iCurrentChatFriendMode = -1;
		fixChatFriendsStuff();

		_game._chatter.start();
	}	
	
	
	/**
	 * Clears the flag list and sets the built count to 0, so a later show builds it again. Stores
	 * the typed name, asks the game to refresh and restarts the loop.
	 */
	public void makeNameDisplayInvisible()
	{
		View nameLayout = _activity.findViewById(R.id.nameLayout);
		ScrollView scrollView = (ScrollView)_activity.findViewById(R.id.flagScroll);
		scrollView.setVerticalScrollBarEnabled(true);
		EditText nameEdit = (EditText)_activity.findViewById(R.id.nameEntry);
		bNameVisible = false;
		TableLayout table = (TableLayout)_activity.findViewById(R.id.flagTable);
		table.removeAllViews();
		_lastTimeFlagCount = 0;		
		_game.requestRefresh();
		_game.setScreenName(nameEdit.getText().toString());
		newResume();
		nameLayout.setVisibility(RelativeLayout.INVISIBLE);
	}	
	
	public void makeChatDisplayInvisible()
	{
		// The chatter stops before the layout is hidden, so no more posts are fetched for a closed
		// screen.
		_game._chatter.stop();
		View chatLayout = _activity.findViewById(R.id.chatLayout);
		ScrollView scrollView = (ScrollView)_activity.findViewById(R.id.chatScroll);
		scrollView.setVerticalScrollBarEnabled(true);
		bChatVisible = false;
		_game.requestRefresh();
		newResume();
		chatLayout.setVisibility(RelativeLayout.INVISIBLE);
	}	
	
	/**
	 * Must run on the UI thread, since it changes views. The view id picks the action, and unknown
	 * ids do nothing. For progress ids the visibility argument is not read.
	 */
	public void changeContentViewFromCurrentThread(int iViewId, int visibility)
	{
		switch(iViewId)
		{
			case R.id.nameLayout:
				if (visibility == VISIBLE_INT)
				{
					makeNameDisplayVisible();
				}
				else
				{
					makeNameDisplayInvisible();
				}
				break;
			case R.id.chatLayout:
				if (visibility == VISIBLE_INT)
				{
					makeChatDisplayVisible();
				}
				else
				{
					makeChatDisplayInvisible();
				}
				break;
			case R.id.chatEntry:
				EditText chatEntry = (EditText)_activity.findViewById(R.id.chatEntry);
				chatEntry.getText().clear();
				break;
			case R.id.earnSeedsLayout:
				if (visibility == VISIBLE_INT)
				{
					// Showing the name screen and hiding it again stores the name field, requests
					// a refresh and resumes the loop; newStop below then pauses the loop again for
					// this page.
					makeNameDisplayVisible();
					makeNameDisplayInvisible();
				}
				ProgressBar progress = (ProgressBar)_activity.findViewById(R.id.earnProgress);
				WebView earnView = (WebView)_activity.findViewById(R.id.earnSeedsView);
				if (customEarnViewClient == null)
				{
					customEarnViewClient = new CustomWebViewClient(_game, _activity, earnView, this, progress);
				}
				earnView.getSettings().setJavaScriptEnabled(true);
				earnView.setWebViewClient(customEarnViewClient);				
				if (visibility == VISIBLE_INT)
				{
					String sEarnUrl = _game.getEarnSeedsURL();
					earnView.loadUrl(sEarnUrl);		
					// If the view already reports the requested URL, reload is also called so the
					// page is fetched again.
					if(sEarnUrl.equals(earnView.getUrl())) 
					{
						earnView.reload();					
					}
					bEarnVisible = true;
					newStop();
				}
				else
				{
					_game.requestRefresh();
					bEarnVisible = false;
					newResume();
				}
				
				View earnLayoutView = _activity.findViewById(R.id.earnSeedsLayout);
				earnLayoutView.setVisibility(visibility);
				break;			

			case R.id.earnProgress:
				WebView earnView2 = (WebView)_activity.findViewById(R.id.earnSeedsView);
				ProgressBar earnProgress = (ProgressBar)_activity.findViewById(R.id.earnProgress);
				earnProgress.setIndeterminate(false);
				earnProgress.setSecondaryProgress(earnView2.getProgress());
				earnProgress.setMax(100);
				earnProgress.setProgress(earnView2.getProgress());
				break;
			case R.id.spendSeedsLayout:
				if (visibility == VISIBLE_INT)
				{
					makeNameDisplayVisible();
					makeNameDisplayInvisible();
				}
				WebView spendView = (WebView)_activity.findViewById(R.id.spendSeedsView);
				ProgressBar progress2 = (ProgressBar)_activity.findViewById(R.id.spendProgress);
				if (customSpendViewClient == null)
				{
					customSpendViewClient = new CustomWebViewClient(_game, _activity, spendView, this, progress2);
				}
				spendView.getSettings().setJavaScriptEnabled(true);
				// The spend view's history and cache are cleared on both show and hide.
				spendView.clearHistory();
				spendView.clearCache(true);
				spendView.setWebViewClient(customSpendViewClient);				
				if (visibility == VISIBLE_INT)
				{
					String sURL = _game.getSpendSeedsURL();
					spendView.loadUrl(sURL);		
					if(sURL.equals(spendView.getUrl())) 
					{
						spendView.reload();					
					}
					bSpendVisible = true;
					newStop();
				}
				else
				{
					_game.requestRefresh();
					bSpendVisible = false;
					newResume();
				}
				
				View spendLayoutView = _activity.findViewById(R.id.spendSeedsLayout);
				spendLayoutView.setVisibility(visibility);
				break;			

			case R.id.spendProgress:
				WebView spendView2 = (WebView)_activity.findViewById(R.id.spendSeedsView);
				ProgressBar spendProgress = (ProgressBar)_activity.findViewById(R.id.spendProgress);
				spendProgress.setIndeterminate(false);
				spendProgress.setSecondaryProgress(spendView2.getProgress());
				spendProgress.setMax(100);
				spendProgress.setProgress(spendView2.getProgress());
				break;
				
			case R.id.helpLayout:
				if (visibility == VISIBLE_INT)
				{
					makeNameDisplayVisible();
					makeNameDisplayInvisible();
				}
				WebView helpView = (WebView)_activity.findViewById(R.id.helpView);
				ProgressBar progress3 = (ProgressBar)_activity.findViewById(R.id.helpProgress);
				if (customHelpViewClient == null)
				{
					customHelpViewClient = new CustomWebViewClient(_game, _activity, helpView, this, progress3);
				}
				helpView.getSettings().setJavaScriptEnabled(true);
				helpView.clearHistory();
				helpView.setWebViewClient(customHelpViewClient);	
				
				if (visibility == VISIBLE_INT)
				{
					String sURL = _game.getHelpURL();
					helpView.loadUrl(sURL);		
					bHelpVisible = true;
					newStop();
				}
				else
				{
					_game.requestRefresh();
					bHelpVisible = false;
					newResume();
				}
				
				View helpLayoutView = _activity.findViewById(R.id.helpLayout);
				helpLayoutView.setVisibility(visibility);
				break;			
			case R.id.helpProgress:
				WebView helpView2 = (WebView)_activity.findViewById(R.id.helpView);
				ProgressBar helpProgress = (ProgressBar)_activity.findViewById(R.id.helpProgress);
				helpProgress.setIndeterminate(false);
				helpProgress.setSecondaryProgress(helpView2.getProgress());
				helpProgress.setMax(100);
				helpProgress.setProgress(helpView2.getProgress());				
				break;
				
			case R.id.messageLayout:
				View messageLayout = _activity.findViewById(R.id.messageLayout);
				messageLayout.setPadding(5, 5, 5, 5);
				messageLayout.setVerticalScrollBarEnabled(true);
				if (visibility == VISIBLE_INT)
				{
					// A new message is loaded only when none is showing. sMessage holds the sender
					// in [0] and the body in [1]; if none is left, the layout and flag stay as
					// they were.
					if (!bMessageVisible)
					{
						TextView messageText = (TextView)_activity.findViewById(R.id.messageText);
						TextView messageHeadingText = (TextView)_activity.findViewById(R.id.messageHeadingText);
						String[] sMessage = _game.getAndRemoveCurrentMessage();
						if (sMessage != null)
						{
							// The count includes the message just removed. Example: 2 left after
							// removal shows Inbox(3).
							messageHeadingText.setText("Inbox(" + (_game.getMessageCount() + 1) + ") From: " + sMessage[0]);
							// Bodies with an href are rendered as HTML with clickable links; other
							// bodies use mask 1 (Linkify.WEB_URLS) so plain URLs become links.
							if(sMessage[1].contains("href=")) 
							{
								messageText.setText(Html.fromHtml(sMessage[1]));
								messageText.setMovementMethod(LinkMovementMethod.getInstance());
							} else 
							{								
								messageText.setAutoLinkMask(1);
						        messageText.setLinksClickable(true);
								messageText.setText(sMessage[1]);
							}
							messageLayout.setVisibility(View.VISIBLE);
							bMessageVisible = true;
						}
					}
				}
				else
				{
					messageLayout.setVisibility(View.INVISIBLE);
					bMessageVisible = false;
				}
				break;			
			case R.id.passingLayout:
				View theView = _activity.findViewById(iViewId);
				theView.setVisibility(visibility);
				if (visibility == VISIBLE_INT)
				{
					bPassingVisible = true;
				}
				else
				{
					bPassingVisible = false;
				}
				break;
			case R.id.passingProgress: 
				ProgressBar passingProgress = (ProgressBar)_activity.findViewById(R.id.passingProgress);
				passingProgress.setIndeterminate(false);
				// Times come in milliseconds and are reduced to whole seconds. The total must be
				// at least 1000 ms, or the integer division below divides by zero.
				long lSecondsRemaining = (_game.getTimePassingTotal() - _game.getTimePassingCurrent()) / 1000;
				long lTotalSeconds = _game.getTimePassingTotal() / 1000;
				passingProgress.setMax(1000);
				// Elapsed share on a 0 to 1000 scale. Example: total 7200 s with 5400 s left gives
				// 1000-750=250.
				passingProgress.setProgress(1000 - (int)( ( 1000 * lSecondsRemaining ) / lTotalSeconds)); 
				
				// Remaining hours are cut to whole thousandths, then shown as days above 48 hours,
				// hours above 2, minutes above one minute, and seconds otherwise. Example: 5400 s
				// gives 1.5 hours, shown as 90 min.
				double dHoursX1000 = 1000 * lSecondsRemaining / 3600.0;
				long lHoursX1000 = (long)dHoursX1000;
				double dHours = (double)lHoursX1000  / 1000;
				String sRemainingTime = null;
				if(dHours > 48) 
				{
					dHours = dHours / 24;
					sRemainingTime = Game.FORMATTER.format(dHours);
					TextView txtView = (TextView)_activity.findViewById(R.id.passingText);	
					txtView.setText("Time passing: " + sRemainingTime + "days remaining...");
				} else if(dHours > 2) 
				{
					sRemainingTime = Game.FORMATTER.format(dHours);
					TextView txtView = (TextView)_activity.findViewById(R.id.passingText);	
					txtView.setText("Time passing: " + sRemainingTime + "hr remaining...");
				} else if(dHours > (double)1/60)  
				{
					dHours = dHours * 60;
					sRemainingTime = Game.FORMATTER.format(dHours);
					TextView txtView = (TextView)_activity.findViewById(R.id.passingText);	
					txtView.setText("Time passing: " + sRemainingTime + "min remaining...");
				} else
				{
					dHours = dHours * 3600;
					sRemainingTime = Game.FORMATTER.format(dHours);
					TextView txtView = (TextView)_activity.findViewById(R.id.passingText);	
					txtView.setText("Time passing: " + sRemainingTime + "sec remaining...");
				}
				break;
			case R.id.progressLayout:
				theView = _activity.findViewById(iViewId);
				theView.setVisibility(visibility);
				// Making the overlay clickable with this listener lets it take taps; onClick does
				// nothing for its id.
				theView.setClickable(true);
				theView.setOnClickListener(this);
				
				if (visibility == VISIBLE_INT)
				{
					bProgressVisible = true;
				}
				else
				{
					bProgressVisible = false;
				}
				break;
			// The mmad overlay only toggles visibility and its flag; it does not pause or resume
			// the loop.
			case R.id.mmadLayout:
				_activity.findViewById(iViewId).setVisibility(visibility);
				bMMADVisible = (visibility == VISIBLE_INT);
				break;
			case R.id.mmadProgress:
				WebView mmadView = (WebView)_activity.findViewById(R.id.mmadView);
				ProgressBar mmadProgress = (ProgressBar)_activity.findViewById(R.id.mmadProgress);
				mmadProgress.setIndeterminate(false);
				mmadProgress.setSecondaryProgress(mmadView.getProgress());
				mmadProgress.setMax(100);
				mmadProgress.setProgress(mmadView.getProgress());				
				break;
		}
	}
	
	/**
	 * Routes taps on overlay buttons and flag rows by view id; screen changes are posted rather
	 * than made here.
	 */
	public void onClick(View v)
	{
		int id = v.getId();
		if(id == R.id.nameDoneButton) 
		{
			sendMessageToUI(R.id.nameLayout, INVISIBLE_INT);
		} else if(id == R.id.chatUpgradeFriendsButton) 
		{
			_game._chatter.upgradeFriends();
		} else if(id == R.id.chatGetStarsButton) 
		{
			sendMessageToUI(R.id.chatLayout, INVISIBLE_INT);
			sendMessageToUI(TAPJOY_OFFERWALL, null);
		}
		else if(id == R.id.chatDoneButton) 
		{
			sendChat();
		} else if(id == R.id.chatDoneButton) 
		{
			sendMessageToUI(R.id.chatLayout, INVISIBLE_INT);
		}  else if(id == R.id.helpDoneButton) 
		{
			sendMessageToUI(R.id.helpLayout, INVISIBLE_INT);
		}  else if(id == R.id.mmadDoneButton) 
		{
			sendMessageToUI(R.id.mmadLayout, INVISIBLE_INT);
		}  else if(id == R.id.messageDoneButton) 
		{
			sendMessageToUI(R.id.messageLayout, INVISIBLE_INT);
			// The hide and show are handled in order; the hide clears bMessageVisible first, so
			// the show loads the next queued message.
			if (_game._iNumRecentMessages > 0)
			{
				sendMessageToUI(R.id.messageLayout, VISIBLE_INT);
			}
		}  else if(id == R.id.messageSkipButton) 
		{
			// Skip discards every queued message before closing the inbox.
			while (_game.getMessageCount() > 0)
			{
				_game.removeCurrentMessagePermanently();
			}
			sendMessageToUI(R.id.messageLayout, INVISIBLE_INT);
		} else if (id != R.id.progressLayout)
		{
			// any other id is a flag row of the name screen
			int flagIndex = v.getId()-flagIdStart;
			((TableRow)v).setSelected(true);
			String sCode = _game.getFlagCodeForAlphabeticalIndex(flagIndex);
			_game.setChosenFlagCode(sCode);
			sendMessageToUI(R.id.nameLayout, INVISIBLE_INT);
		}
	}
	
	public GameScreen(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_surfaceHolder = getHolder();
		_surfaceHolder.addCallback(this);
		
		// Every sendMessageToUI call posts to this handler.
		_UIThreadHandler = new GameUIThreadHandler(this);
		_context = context;
		_bKeepThreadRunning = false;
		// The view must be focusable to receive the key events handled in onKeyDown and onKeyUp.
		setFocusable(true);
	}

	public Thread getThread()
    {
    	return _gameThread;
    }

	/**
	 * Shows again any overlay whose view was hidden, binds the game to this screen, and closes
	 * chat if the width changed while it was open. Because _lastWidth starts at 0, this includes
	 * the first call.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		fixViewsAfterFocusChange();
		_game.setScreen(this, _context, _activity);

		if ((bChatVisible) && (_lastWidth != width))
		{
			changeContentViewFromCurrentThread(R.id.chatLayout, INVISIBLE_INT);
		}

		_lastWidth = width;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Starts the game loop thread as soon as the surface exists.
		newResume();			
	}

	protected boolean _bKeepThreadRunning;

	public void stopRunThread_old()
	{
		_gameThread = null;
		_bKeepThreadRunning = false;
	}
	/**
	 * Starts a loop thread under this object's lock only when none is set.
	 */
	public void resumeRunThread_old()
	{
		synchronized (this)
		{
			if (_gameThread == null)
			{
				_gameThread = new Thread(this);
				_bKeepThreadRunning = true;
				_gameThread.start();
			}
		}
	}
	
	/**
	 * Stops the loop and marks the game not ready, so tick returns early until the game is ready
	 * again; Papaya resources are released too.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		newStop();
		_game.pause(false);
		_game.setNotReadyToRun();
		
        PPYSocial.dispose();
	}		

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		if (hasWindowFocus)
		{
			newResume();
		}
		else
		{
			newStop();
		}
	}


	/**
	 * Starts a new loop thread under the ticker lock unless one is current or the game is killed.
	 * Because newStop only clears the field, the old thread may still be finishing its current
	 * pass. INIT_BILLING is posted on every call, including each touch that onTouchEvent passes
	 * through here.
	 */
	public void newResume()
	{
		synchronized(TICKER_SYNCHRONIZER) 
		{
			if(!_bKILL_GAME_PERMANENTLY) 
			{
				if(_gameThread == null) 
				{
					_gameThread = new Thread(this);
		    		_gameThread.start();
				}
			}
		}

	    System.out.println("resume: initialize billing again!");
		sendMessageToUI(INIT_BILLING, null);
	}
	/**
	 * Clearing _gameThread makes the running loop fail its identity check and exit; nothing
	 * notifies it, so a thread in a 1500 ms wait finishes that wait first.
	 */
	public void newStop()
	{
		synchronized(TICKER_SYNCHRONIZER) {
			_gameThread = null;
			if (_game != null)
			{
				_game.pause(true);
			}
		}
	}


	/**
	 * A loop that ticks with no canvas about every 30 ms and exits once it is no longer the
	 * current game thread.
	 */
	public void newRun() 
		{
			while(true)
			{
				tick(null);
				long lSleepTime = 30;

				synchronized(TICKER_SYNCHRONIZER) 
				{
					if(_gameThread != Thread.currentThread()) 
					{
						break;
					} 
					try 
					{
						TICKER_SYNCHRONIZER.wait(lSleepTime);
					} catch(Exception e) 
					{}
				}
			}
		}


	/**
	 * Loops while this thread is still _gameThread and the game is not killed. With an overlay
	 * open, it updates the progress dialog, posts a WebView progress update and waits 1500 ms.
	 * Otherwise it locks the canvas, waits 30 ms and ticks.
	 */
	@Override
	public void run()
	{		
		while (!_bKILL_GAME_PERMANENTLY && (_gameThread == Thread.currentThread()) )
		{
			if (_game == null)
			{
				continue;
			}
			if (bSpendVisible || bNameVisible || bEarnVisible ||
					 bHelpVisible || bChatVisible || (_game ==null))
			{
				// an overlay is shown: only keep the progress indicators updated
				if (_game != null)
				{
					// The progress overlay shows while network connections are open, except over
					// the help page, and hides when none remain.
					if (_game.iNumConnections == 0)
					{
						hideProgressDialog();
					}
					else if (!bHelpVisible)
					{
						showProgressDialog();
					}
				}
				if (bEarnVisible)
				{
					sendMessageToUI(GameScreen.UPDATE_WEBVIEW_PROGRESS, null);
				}
				else if (bSpendVisible)
				{
					sendMessageToUI(GameScreen.UPDATE_WEBVIEW_PROGRESS, null);
				}
				else if (bHelpVisible)
				{
					sendMessageToUI(GameScreen.UPDATE_WEBVIEW_PROGRESS, null);
				} else if (bMMADVisible)
				{
					sendMessageToUI(GameScreen.UPDATE_WEBVIEW_PROGRESS, null);
				}

				synchronized (TICKER_SYNCHRONIZER){
					if (_gameThread == Thread.currentThread()){
						try 
						{
							TICKER_SYNCHRONIZER.wait(1500);
						} catch (Exception e){}
					} else {
						break;
					}
				}
			}
			else
			{
				Canvas c = null;
				try
				{
					// A null rect locks the whole surface; lockCanvas can return null, and tick
					// then gets null.
					c = _surfaceHolder.lockCanvas(null);
					
					if (_game != null)
					{
						if (_game.iNumConnections == 0)
						{
							hideProgressDialog();
						}
						else if (!bHelpVisible)
						{
							showProgressDialog();
						}
					}
					
					// The tick runs while the ticker lock is held, so newResume and newStop wait
					// until the frame finishes.
					synchronized (TICKER_SYNCHRONIZER){
						if (_gameThread == Thread.currentThread()){
							try 
							{
								TICKER_SYNCHRONIZER.wait(30);
								tick(c);
							} catch (Exception e){}
						} else {
							break;
						}
					}
				}
				catch (Exception e)
				{
				}
				finally
				{
					// The canvas is posted even when the tick threw, so the surface is not left
					// locked.
					if (c != null)
					{
						_surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}
	}
	
	/**
	 * Makes a new Game; the bundle is not read.
	 */
	public void initWithState(Bundle state, GameActivity activity)
	{
		_activity = activity;
		_lTickCount = 0;
        _game = new Game();
        _bWaitingForInit = false;
	}

	/**
	 * Uses an existing Game; like initWithState, it lets ticks proceed.
	 */
	public void initWithGame(Game game, GameActivity activity)
	{
		_lTickCount = 0;
		_activity = activity;
		_bWaitingForInit = false;
        _game = game;
	}
	
	/**
	 * Only asks the game to save itself; nothing is written to outState.
	 */
	protected void saveState(Bundle outState)
	{
		_game.saveData();
	}
	
	/**
	 * Does nothing until a ready Game exists and init is done. It posts progress updates for the
	 * open page, and then either runs a full game frame or, behind an overlay, draws up to two
	 * refresh frames and waits 250 ms.
	 */
	protected void tick(Canvas c)
	{
		if ((_game == null) || ((_game != null) && (!_game.isReadyToRun())) || (_bWaitingForInit))
		{
			return;
		}
		
		_lTickCount++;

		if (bEarnVisible)
		{
			sendMessageToUI(UPDATE_WEBVIEW_PROGRESS, null);
		}
		else if (bSpendVisible)
		{
			sendMessageToUI(UPDATE_WEBVIEW_PROGRESS, null);
		}
		else if (bHelpVisible)
		{
			sendMessageToUI(UPDATE_WEBVIEW_PROGRESS, null);
		}
		else if (bMMADVisible)
		{
			sendMessageToUI(UPDATE_WEBVIEW_PROGRESS, null);
		}
		else if (bPassingVisible)
		{
			long lSecondsRemaining = (_game.getTimePassingTotal() - _game.getTimePassingCurrent()) / 1000;
			long lTotalSeconds = _game.getTimePassingTotal() / 1000;
			// Same 0 to 1000 scale as the passing bar; a message is posted only when the value
			// changes.
			int iNewProgress = 1000 - (int)( ( 1000 * lSecondsRemaining ) / lTotalSeconds);
			if (iNewProgress != _passingProgress)
			{
				sendMessageToUI(R.id.passingProgress, 0);
			}
			_passingProgress = iNewProgress;
		}

		if (isMainVisible())
		{
			// Keeps two frames ready to draw with the overlay flag once an overlay opens.
			_refreshFrames = 2; 
			synchronized(_game) 
			{
				_game.checkButtons();
			}
			_game.update(_lTickCount);

			_game.draw(c, false);
			_game.refreshPapayas(false);
		}
		else
		{
			synchronized(this) 
			{
				try
				{
					if (_refreshFrames > 0)
					{
						_refreshFrames--;
						_game.draw(c, true);
					}
					synchronized(_game) 
					{
						_game.checkButtons();
					}
					// wait releases this object's monitor, so synchronized methods such as
					// isMainVisible can run during the 250 ms pause.
					wait(250);
				}
				catch (InterruptedException e) {}
			}
		}
	}

	/**
	 * All input goes to the game while holding its lock. Movement and fire keys set push flags
	 * that onKeyUp clears.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		synchronized(_game) 
		{
			_game.setPressedAnything();
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_W:
					_game.setIsPushingUp(true);
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_S:
					_game.setIsPushingDown(true);
					return true;
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_A:
					_game.setIsPushingLeft(true);
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_D:
					_game.setIsPushingRight(true);
					return true;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_SPACE:
				case KeyEvent.KEYCODE_ENTER:
					_game.setIsPushingFire(true);
					return true;
				case KeyEvent.KEYCODE_MENU:
					if (_game != null)
					{
						if (!_game._bTimePassing)
						{
							// Menu opens the spend page only when no time is passing, game state
							// is 1, no connection is open, no refresh is pending, the first help
							// was shown, a previous flower exists, and no passing, earn or message
							// overlay is up. The key is consumed either way.
							if( (_game._gameState == 1) && (_game.iNumConnections == 0) && (!_game._bRefreshRequested))
							{
								if( (!_game._bShowHelpFirstTime) && (_game.previousFlower != null) && 
									(!bPassingVisible) && (!bEarnVisible) && (!bMessageVisible))
								{
									sendMessageToUI(R.id.spendSeedsLayout, VISIBLE_INT);
								}
							}
						}
					}					
					return true;
				case KeyEvent.KEYCODE_BACK:
					// Back closes the first open overlay in this order: mmad, earn, spend, help,
					// message, name, chat.
					if (bMMADVisible)
					{
						WebView mmadView = (WebView)_activity.findViewById(R.id.mmadView);
						mmadView.clearHistory();
						sendMessageToUI(R.id.mmadLayout, INVISIBLE_INT);
					}
					else if (bEarnVisible)
					{
						sendMessageToUI(R.id.earnSeedsLayout, INVISIBLE_INT);
					}
					else if (bSpendVisible)
					{
						WebView spendView = (WebView)_activity.findViewById(R.id.spendSeedsView);
						spendView.clearHistory();
						spendView.clearCache(false);
						sendMessageToUI(R.id.spendSeedsLayout, INVISIBLE_INT);
					}
					else if (bHelpVisible)
					{
						WebView helpView = (WebView)_activity.findViewById(R.id.helpView);
						helpView.clearHistory();
						sendMessageToUI(R.id.helpLayout, INVISIBLE_INT);
					}
					else if (bMessageVisible)
					{
						sendMessageToUI(R.id.messageLayout, INVISIBLE_INT);
					}
					else if (bNameVisible)
					{
						sendMessageToUI(R.id.nameLayout, INVISIBLE_INT);
					}
					else if (bChatVisible)
					{
						sendMessageToUI(R.id.chatLayout, INVISIBLE_INT);
					}
					else
					{
						// With no overlay open, notices get a repeating alarm, first in 5 minutes
						// and then every 15 minutes, with the same intent and request code that
						// handleMessage cancels. Alarm errors are only printed.
						if (_game.NOTICES_ENABLED) {
							try 
							{
								Calendar cal = Calendar.getInstance();
								cal.add(Calendar.MINUTE, 5);
								Intent intent = new Intent(_activity, AlarmReceiver.class);
								intent.putExtra("flowertype", "Daisy");
								intent.putExtra("floweruid", _game._sPlayerUID);
								intent.putExtra("serveraddress","http://flower-server.example");
								PendingIntent sender = PendingIntent.getBroadcast(_activity, 111222333, intent, PendingIntent.FLAG_UPDATE_CURRENT);
								AlarmManager am = (AlarmManager)_activity.getSystemService(Activity.ALARM_SERVICE);
								System.out.println("starting alarm, will fire in 5 minutes, then once every 15 minutes");
								am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, sender); 	
							} catch(Exception eStartingAlarm) 
							{
								System.out.println("problem starting the alarm: " + eStartingAlarm.toString());
								eStartingAlarm.printStackTrace();
							}
						}
		    			
						// Returning false lets the activity handle Back.
						_game.recycleAllBitmaps();
						// let the system handle the back key
		    			return false;
					}
					return true;

			}
		}
		return false;
	}

	/**
	 * Clears the push flags that onKeyDown set for the same keys.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		synchronized(_game) 
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_W:
					_game.setIsPushingUp(false);
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_S:
					_game.setIsPushingDown(false);
					return true;
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_A:
					_game.setIsPushingLeft(false);
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_D:
					_game.setIsPushingRight(false);
					return true;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_SPACE:
				case KeyEvent.KEYCODE_ENTER:
					_game.setIsPushingFire(false);
					return true;
			}
		}
		return false;
	}	
	
	/**
	 * Trackball press and release drive fire; move events carry relative motion, which is passed
	 * on as x and y.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		synchronized(_game) 
		{
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				_game.setPressedAnything();
				_game.setIsPushingFire(true);
				return true;
			case MotionEvent.ACTION_UP:
				_game.setIsPushingFire(false);
				return true;
			case MotionEvent.ACTION_MOVE:
				float moveX = event.getX();
				float moveY = event.getY();
				_game.setMovedTrackball(moveX, moveY); 
				_game.setPressedAnything();
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * A touch with no earn, help, name or spend overlay open restarts the loop through newResume.
	 * Down, up and move are passed to the game; other actions return false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean bHandled = true;
		if ((!bEarnVisible) && (!bHelpVisible) && (!bNameVisible) && (!bSpendVisible))
		{
			if (_game != null)
			{
				newResume();
			}
		}
		synchronized(_game) 
		{
			if(!_bKILL_GAME_PERMANENTLY) 
			{
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					_game.setPressedAnything();
					_game.setIsPushingFinger(true, (int)event.getX(), (int)event.getY());
					break;
				case MotionEvent.ACTION_UP:
					_game.setPressedAnything();
					_game.setIsPushingFinger(false, (int)event.getX(), (int)event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					_game.setPressedAnything();
					_game.setMovingFinger((int)event.getX(), (int)event.getY());	
					break;
				default:
					bHandled = false;
					break;
				}
			}
		}
		return bHandled;
	}

	/**
	 * Gaining focus turns chat auto-scroll off.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            _bAutoScroll = false;
        }
	}

	/**
	 * Set on the chat scroll view; any touch stops auto-scroll, and returning false lets the
	 * ScrollView still scroll.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {       
        stopScrolling();
        return false;
	}

	/**
	 * For the friends spinner, position 1 is clickable names, 2 is friend finder, and any other
	 * position turns adding off. Each chat menu entry closes chat, points the spend page at its
	 * screen code and opens it. The hide message is queued before the show, so it is handled
	 * first.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		Spinner friendsSpinner = (Spinner)_activity.findViewById(R.id.chatClickableNameSpinner);
		Spinner menuSpinner = (Spinner)_activity.findViewById(R.id.chatMenuSpinner);
		if (parent == friendsSpinner)
		{
			switch(position)
			{
				case 1:
				{
					_game._chatter._iCurrentAddFriendMode = ChatManager.ADD_FRIENDS_MODE_CLICKABLE;
					break;
				}
				case 2:
				{
					_game._chatter._iCurrentAddFriendMode = ChatManager.ADD_FRIENDS_MODE_FRIENDFINDER;
					break;
				}
				default:
				{
					_game._chatter._iCurrentAddFriendMode = ChatManager.ADD_FRIENDS_MODE_OFF;
					break;
				}
			}
		} 
		else if (parent == menuSpinner)
		{
			switch (position)
			{
				case CHAT_MENU_HELP:
					sendMessageToUI(R.id.chatLayout, INVISIBLE_INT);
					_game.setSpendSeedsURL("http://flower-server.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Daisy&device=android&show=" + SHOW_HELP + "&menu=false");
					sendMessageToUI(R.id.spendSeedsLayout, VISIBLE_INT);
					break;
				case CHAT_MENU_ITEMS:
					sendMessageToUI(R.id.chatLayout, INVISIBLE_INT);
					_game.setSpendSeedsURL("http://flower-server.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Daisy&device=android&show=" + SHOW_ITEMS + "&menu=false");
					sendMessageToUI(R.id.spendSeedsLayout, VISIBLE_INT);
					break;
				case CHAT_MENU_HEAP:
					sendMessageToUI(R.id.chatLayout, INVISIBLE_INT);
					_game.setSpendSeedsURL("http://flower-server.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Daisy&device=android&show=" + SHOW_COMPOST + "&menu=false");
					sendMessageToUI(R.id.spendSeedsLayout, VISIBLE_INT);
					break;
				case CHAT_MENU_SEEDDRAW:
					sendMessageToUI(R.id.chatLayout, INVISIBLE_INT);
					_game.setSpendSeedsURL("http://flower-server.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Daisy&device=android&show=" + SHOW_5050 + "&menu=false");
					sendMessageToUI(R.id.spendSeedsLayout, VISIBLE_INT);
					break;
				case CHAT_MENU_STARDRAW:
					sendMessageToUI(R.id.chatLayout, INVISIBLE_INT);
					_game.setSpendSeedsURL("http://flower-server.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Daisy&device=android&show=" + SHOW_5050_stars + "&menu=false");
					sendMessageToUI(R.id.spendSeedsLayout, VISIBLE_INT);
					break;
				case CHAT_MENU_SCORES:
					sendMessageToUI(R.id.chatLayout, INVISIBLE_INT);
					_game.setSpendSeedsURL("http://flower-server.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Daisy&device=android&show=" + SHOW_SCORES + "&menu=false");
					sendMessageToUI(R.id.spendSeedsLayout, VISIBLE_INT);
					break;
				case CHAT_MENU_STAREXCHANGE:
					sendMessageToUI(R.id.chatLayout, INVISIBLE_INT);
					_game.setSpendSeedsURL("http://flower-server.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Daisy&device=android&show=" + SHOW_EXCHANGE + "&menu=false");
					sendMessageToUI(R.id.spendSeedsLayout, VISIBLE_INT);
					break;
				case CHAT_MENU_INBOX:
					sendMessageToUI(R.id.chatLayout, INVISIBLE_INT);
					_game.setSpendSeedsURL("http://flower-server.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Daisy&device=android&show=" + SHOW_INBOX + "&menu=false");
					sendMessageToUI(R.id.spendSeedsLayout, VISIBLE_INT);
					break;
				case CHAT_MENU_TRANSFERS:
					sendMessageToUI(R.id.chatLayout, INVISIBLE_INT);
					_game.setSpendSeedsURL("http://flower-server.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Daisy&device=android&show=" + SHOW_TRANSFER + "&menu=false");
					sendMessageToUI(R.id.spendSeedsLayout, VISIBLE_INT);
					break;
				case CHAT_MENU_FRIENDS:
					sendMessageToUI(R.id.chatLayout, INVISIBLE_INT);
					_game.setSpendSeedsURL("http://flower-server.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Daisy&device=android&show=" + SHOW_FRIENDS + "&menu=false");
					sendMessageToUI(R.id.spendSeedsLayout, VISIBLE_INT);
					break;
				case CHAT_MENU_REPORT_ABUSE:
					sendMessageToUI(R.id.chatLayout, INVISIBLE_INT);
					_game.setSpendSeedsURL("http://flower-server.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Daisy&device=android&show=" + SHOW_REPORTABUSE + "&menu=false");
					sendMessageToUI(R.id.spendSeedsLayout, VISIBLE_INT);
					break;
			}
			// Resetting to position 0 lets the same entry be chosen again; position 0 matches no
			// case, so the reset opens nothing.
			menuSpinner.setSelection(CHAT_MENU_CHAT);
		}
	}

	/**
	 * Either spinner losing its selection turns friend-adding off.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0)
	{
		_game._chatter._iCurrentAddFriendMode = ChatManager.ADD_FRIENDS_MODE_OFF;
	}

	/**
	 * Marks the featured app as ready and shows the toast through the UI handler, not directly.
	 */
	@Override
	public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject) 
	{
		_game._bTapjoyFeaturedAppResponseReceived = true;
		sendMessageToUI(TOAST_MESSAGE_FLAG, "Tapjoy Featured App ready!");
	}

	@Override
	public void getFeaturedAppResponseFailed(String error) {
	}

	/**
	 * Banner waiting to be shown; makeChatDisplayVisible adds it the next time chat opens and then
	 * clears this field.
	 */
	public View _tapjoyBannerView = null;
	/**
	 * Only stores the banner and marks it received; it appears when chat next opens.
	 */
	@Override
	public void getDisplayAdResponse(View adView) 
	{
		_game._bTapjoyBannerResponseReceived = true;
		_tapjoyBannerView = adView;
	}

	/**
	 * A failed banner request leaves the flags unchanged and asks for no new banner.
	 */
	@Override
	public void getDisplayAdResponseFailed(String error) {
	}
}
