/*
 * Runs the flower game: it loads saved state, keeps the player's flower and shows it on screen,
 * and shows an inbox, a grid of buttons and the key, trackball and touch input that move among
 * them. GameScreen's loop calls update, then draw and checkButtons. startRefresh sends a
 * background thread to the server, and the flower it gets back is handed over in _newFlower under
 * this object's lock; update picks it up on the next tick. When the flower comes back much older,
 * update plays the missing time forward on _visibleFlower over a few real seconds before it shows
 * the server's flower. saveData and loadData read and write the same fields in the same order.
 */
package com.braviro.origami.daisy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.braviro.android.AndroidFlower;
import com.braviro.android.AndroidUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

/*
 * The game itself: the player's flower as the server sends it, the flower on screen, the inbox, the
 * buttons and the input that moves among them. GameScreen's thread calls update, draw and checkButtons;
 * the server is asked on a thread of its own.
 */
public class Game
{
	public static final String SERVER_ADDRESS = "http://flower-server.example";
	public static final String GAME_URL = SERVER_ADDRESS + "/androidflower.jsp";
	public static final String CHAT_URL = SERVER_ADDRESS + "/chat.jsp";
	public static final String GAME_ID = "Daisy";
	public static final String DATA_FILE = "daisy.dat";
	public static final int DATA_VERSION = 1;
	/**
	 * The first int of a server reply must equal this before the user, the flower and the
	 * multipliers are read; any other value leaves the refresh failed.
	 */
	public static final int RESULT_SUCCESS = 1;

	/** A flower that comes back from the server this much older than the one on screen shows time passing. */
	public static final long TIME_PASSING_MIN_MS = 60 * 1000L;
	/** Real time the passing overlay takes, however long the flower was away. */
	public static final long TIME_PASSING_LENGTH_MS = 3000L;
	/** A pause longer than this asks the server again on resume. */
	public static final long RESUME_REFRESH_MS = 60 * 1000L;

	public static final int BUTTON_WATER = 0;
	public static final int BUTTON_CHAT = 1;
	public static final int BUTTON_EARN = 2;
	public static final int BUTTON_HELP = 3;
	public static final int BUTTON_NAME = 4;
	public static final int BUTTON_PAPAYA = 5;
	public static final int BUTTON_CHECKIN = 6;
	public static final int BUTTON_NOTICES = 7;
	public static final int BUTTON_FEATURED = 8;
	/**
	 * Buttons sit in rows of five: button i is in column i % 5 and row i / 5, so the nine buttons
	 * make rows 0-4 and 5-8, and up or down moves the highlight by five.
	 */
	public static final int BUTTON_COLUMNS = 5;
	/**
	 * Indexed by the BUTTON_ constants; draw swaps in its own label for the notices button.
	 */
	public static final String[] BUTTON_LABELS = {"Water", "Chat", "Earn", "Help", "Name", "Papaya", "Check in", "Notices", "Featured"};
	/**
	 * Parallel to the button constants; its length also sizes _buttonBitmaps and _buttonRects.
	 */
	protected static final int[] BUTTON_DRAWABLES = {R.drawable.button_water, R.drawable.chatterbox, R.drawable.earn_seeds64x64,
		R.drawable.help64x64, R.drawable.icon, R.drawable.papayabutton, R.drawable.heyzap_checkin_button_mdpi, R.drawable.noticeson,
		R.drawable.featured64x64};

	/**
	 * Groups thousands and keeps at most one decimal, so formatHours(5400000) gives "1.5 hr".
	 */
	public static NumberFormat FORMATTER = new DecimalFormat("#,###,##0.#");

	/**
	 * Static so that a Game kept across an activity restart reaches the new screen and activity;
	 * setScreen and GameActivity.onCreate set them.
	 */
	public static GameScreen _screen = null;
	public static GameActivity _activity = null;
	/**
	 * Stay -1 until the first successful server reply; takeUser sets them before it creates the
	 * ChatManager that uses them.
	 */
	public static long _lPlayerLid = -1;
	public static long _lPlayerPid = -1;
	/** Requests under way that the player waits for; HttpHelp counts them. */
	public static volatile int iNumConnections = 0;

	public String _sPlayerUID = null;
	public AndroidFlower currentFlower = null;
	public AndroidFlower previousFlower = null;
	public AndroidFlower _visibleFlower = null;
	public long _seedsAvailable = 0;
	public long _starsAvailable = 0;
	public int maxFriends = 0;
	public int usedFriends = 0;
	/**
	 * Each entry is {sender, body}, oldest first; the array is replaced whole under the lock, and
	 * its length always equals _iNumRecentMessages.
	 */
	public String[][] _recentMessages = new String[0][2];
	public int _iNumRecentMessages = 0;
	public ChatManager _chatter = null;
	/**
	 * 0 until the first server flower arrives, then 1; pressButton ignores every press while it is
	 * not 1.
	 */
	public int _gameState = 0;
	public boolean _bShowHelpFirstTime = false;
	public boolean NOTICES_ENABLED = true;
	public boolean _bRefreshRequested = false;
	public boolean _bTimePassing = false;
	public boolean _bStoppedOldNewbService = false;
	public boolean _bFiredFullFriendListToTapjoy = false;
	public boolean _bTapjoyFeaturedAppResponseReceived = false;
	public boolean _bTapjoyBannerResponseReceived = false;
	public boolean _bPapayaRefreshRequested = false;
	/**
	 * -1 means the count is not known yet, and draw then leaves the papaya figure out.
	 */
	public int _iPapayas = -1;

	protected boolean _bReadyToRun = false;
	protected boolean _bStarted = false;
	protected boolean _bPaused = false;
	protected long _lPausedStamp = 0;
	/**
	 * Volatile because the server thread clears it while the loop thread reads it to decide
	 * whether to start another refresh.
	 */
	protected volatile boolean _bRefreshing = false;
	/**
	 * Handoff slot between askServer's thread and update; both read and write it only under the
	 * lock on this.
	 */
	protected AndroidFlower _newFlower = null;
	protected boolean _bShowMessages = false;
	protected boolean _bWaterRequested = false;
	protected String _sNewScreenName = null;
	protected String _sNewFlagCode = null;
	protected String _sChosenFlagCode = "unknown";
	protected String _sSpendSeedsURL = null;
	protected boolean _bAdShownForPage = false;
	protected long _lLastActiveStamp = 0;

	/**
	 * Game time the replay covers, game time covered so far, the flower's stamp where the replay
	 * starts, and the real time it began.
	 */
	protected long _lTimePassingTotal = 1000;
	protected long _lTimePassingCurrent = 0;
	protected long _lTimePassingFromStamp = 0;
	protected long _lTimePassingRealStart = 0;

	protected static String[] _sortedFlagCodes = null;

	protected boolean _bBitmapsLoaded = false;
	protected Bitmap[] _buttonBitmaps = new Bitmap[BUTTON_DRAWABLES.length];
	protected Bitmap _noticesOffBitmap, _sunBitmap, _moonBitmap, _dirtBitmap, _stalkBitmap, _leafBitmap, _flowerBitmap;
	protected Rect[] _buttonRects = new Rect[BUTTON_DRAWABLES.length];
	protected int _iWidth = 0;
	protected int _iHeight = 0;
	protected int _iGroundY = 0;
	protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Button indexes, -1 for none: the highlight moved by keys, the button under a finger that is
	 * down, and a press waiting for checkButtons.
	 */
	protected int _iHighlighted = -1;
	protected int _iFingerButton = -1;
	protected int _iPendingPress = -1;
	protected boolean _bPushingFire, _bPushingUp, _bPushingDown, _bPushingLeft, _bPushingRight;

	public Game()
	{
		// Loads before the uid check, so a saved uid is kept and only a missing one is made fresh.
		loadData();
		if (_sPlayerUID == null)
		{
			// a new install: a lasting id of its own, and the help page once
			_sPlayerUID = UUID.randomUUID().toString();
			_bShowHelpFirstTime = true;
		}
	}

	/*********************************** loop ***********************************/

	public void setScreen(GameScreen screen, Context context, GameActivity activity)
	{
		_screen = screen;
		_activity = activity;
		if (_chatter != null)
		{
			_chatter._screen = screen;  // a kept game's chat talks to the new activity's screen
		}
		// Before the view has a size, 320x480 stands in; draw lays the buttons out again once the
		// canvas size differs.
		loadBitmaps();
		layoutButtons(screen.getWidth() > 0 ? screen.getWidth() : 320, screen.getHeight() > 0 ? screen.getHeight() : 480);
		// Only the first screen starts a refresh and the papaya setup; a Game kept across a
		// restart comes through here again without repeating them.
		if (!_bStarted)
		{
			_bStarted = true;
			requestRefresh();
			screen.sendMessageToUI(GameScreen.INIT_PAPAYA, null);
		}
		// Set last, once the bitmaps and layout exist that draw needs.
		_bReadyToRun = true;
	}

	public boolean isReadyToRun()
	{
		return _bReadyToRun;
	}

	public void setNotReadyToRun()
	{
		_bReadyToRun = false;
	}

	/** bOverlayOnly: the loop stops for an overlay or a lost focus; otherwise the screen goes and the game is saved. */
	public void pause(boolean bOverlayOnly)
	{
		_bPaused = true;
		// update compares this stamp with the resume time to decide whether the flower needs a
		// fresh copy from the server.
		_lPausedStamp = System.currentTimeMillis();
		if (!bOverlayOnly)
		{
			// Only a full pause saves; an overlay pause keeps everything in memory.
			saveData();
		}
	}

	public void requestRefresh()
	{
		_bRefreshRequested = true;
	}

	public void update(long lTick)
	{
		long lNow = System.currentTimeMillis();
		// GameScreen's loop may still update once on the thread that pause() stopped: that is no resume
		if (_bPaused && (Thread.currentThread() == _screen.getThread()))
		{
			_bPaused = false;
			// For example, a pause of 90 seconds exceeds the 60-second limit and asks the server
			// again; one of 30 seconds does not.
			if (lNow - _lPausedStamp > RESUME_REFRESH_MS)
			{
				requestRefresh();
			}
		}
		// Only one request runs at a time; a request made while one runs waits for the first
		// update after _bRefreshing clears.
		if (_bRefreshRequested && !_bRefreshing)
		{
			startRefresh();
		}

		AndroidFlower newFlower;
		// Taking and clearing the slot under one lock means each flower from the server thread is
		// taken exactly once.
		synchronized (this)
		{
			newFlower = _newFlower;
			_newFlower = null;
		}
		if (newFlower != null)
		{
			takeServerFlower(newFlower, lNow);
		}

		if (_bTimePassing)
		{
			// Maps real time onto game time and caps it at the total. With a total of 7,200,000
			// ms, 1,500 ms of real time gives 1500 * 7200000 / 3000 = 3,600,000, halfway through.
			_lTimePassingCurrent = Math.min(_lTimePassingTotal, (lNow - _lTimePassingRealStart) * _lTimePassingTotal / TIME_PASSING_LENGTH_MS);
			// Replays the visible flower up to the game time reached so far, counted from the
			// stamp it was last seen at.
			_visibleFlower.passTime(_lTimePassingFromStamp + _lTimePassingCurrent, -1);
			if (_lTimePassingCurrent >= _lTimePassingTotal)
			{
				// When the replay ends, the server's flower takes its place, so any drift from the
				// replay does not stay.
				_visibleFlower = copyFlower(currentFlower);
				_bTimePassing = false;
				_screen.sendMessageToUI(R.id.passingLayout, GameScreen.INVISIBLE_INT);
			}
		}
		else if ((_visibleFlower != null) && !_bRefreshing)
		{
			// the flower grows as time passes; it waits while the server is asked
			_visibleFlower.passTime(lNow, -1);
		}

		// Messages wait until the replay ends and no message overlay is showing; the flag stays
		// set until then.
		if (_bShowMessages && !_bTimePassing && !GameScreen.bMessageVisible)
		{
			_bShowMessages = false;
			_screen.sendMessageToUI(R.id.messageLayout, GameScreen.VISIBLE_INT);
		}
	}

	/** The server's flower arrives: it is shown at once, or after time passes when it was away a while. */
	protected void takeServerFlower(AndroidFlower newFlower, long lNow)
	{
		// On the first arrival there is no old flower, so previousFlower is the new one and is
		// never null after this.
		previousFlower = (currentFlower != null) ? currentFlower : newFlower;
		currentFlower = newFlower;
		_gameState = 1;
		// Compares the last access stamps. For example, 1,300,000 against 1,000,000 gives 300,000
		// ms, above the 60,000 minimum, so 300,000 ms of growth plays over 3 seconds. No visible
		// flower yet gives 0 and a direct show.
		long lAway = (_visibleFlower == null) ? 0 : newFlower._lLastAccessStamp - _visibleFlower._lLastAccessStamp;
		if (lAway > TIME_PASSING_MIN_MS)
		{
			// Never less than 1000, which keeps the replay's division range at least one second.
			_lTimePassingTotal = Math.max(1000, lAway);
			_lTimePassingCurrent = 0;
			_lTimePassingFromStamp = _visibleFlower._lLastAccessStamp;
			_lTimePassingRealStart = lNow;
			_bTimePassing = true;
			_screen.sendMessageToUI(R.id.passingLayout, GameScreen.VISIBLE_INT);
		}
		else
		{
			// A copy, so passTime on the visible flower never changes currentFlower.
			_visibleFlower = copyFlower(newFlower);
		}
		// A new install's help page opens once, after its first flower arrives.
		if (_bShowHelpFirstTime)
		{
			_bShowHelpFirstTime = false;
			_screen.sendMessageToUI(R.id.helpLayout, GameScreen.VISIBLE_INT);
		}
	}

	public long getTimePassingTotal()
	{
		return _lTimePassingTotal;
	}

	public long getTimePassingCurrent()
	{
		return _lTimePassingCurrent;
	}

	/*********************************** server ***********************************/

	protected void startRefresh()
	{
		// The pending water, name and flag are copied and cleared before the thread starts, so
		// changes made during the request go with the next one.
		_bRefreshRequested = false;
		_bRefreshing = true;
		final boolean bWater = _bWaterRequested;
		final String sName = _sNewScreenName;
		final String sFlag = _sNewFlagCode;
		_bWaterRequested = false;
		_sNewScreenName = null;
		_sNewFlagCode = null;
		new Thread()
		{
			public void run()
			{
				// On failure the copied changes are merged back; a name or flag set again in the
				// meantime wins over the older one.
				if (!askServer(bWater, sName, sFlag))
				{
					// kept for the next refresh
					_bWaterRequested |= bWater;
					if (_sNewScreenName == null) _sNewScreenName = sName;
					if (_sNewFlagCode == null) _sNewFlagCode = sFlag;
				}
				// Cleared only after the merge, so the next update's check already sees the
				// restored changes.
				_bRefreshing = false;
			}
		}.start();
	}

	/**
	 * One exchange with the server: the player's uid and what changed (watering, name, flag) go out;
	 * the player's AndroidUser and AndroidFlower streams and the five multipliers come back.
	 */
	protected boolean askServer(boolean bWater, String sName, String sFlag)
	{
		// The request is the uid, the game id, the water flag and then the name and flag, with
		// null sent as an empty string; the reply is read back in a fixed order that must match
		// the server.
		HttpHelp httpHelper = new HttpHelp();
		boolean bDone = false;
		try
		{
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bytesOut);
			dataOut.writeUTF(_sPlayerUID);
			dataOut.writeUTF(GAME_ID);
			dataOut.writeBoolean(bWater);
			dataOut.writeUTF(sName == null ? "" : sName);
			dataOut.writeUTF(sFlag == null ? "" : sFlag);
			InputStream responseIn = httpHelper.postBytes(GAME_URL, bytesOut.toByteArray(), true);
			// A null stream leaves bDone false, so startRefresh keeps the changes for another try.
			if (responseIn != null)
			{
				DataInputStream dataIn = new DataInputStream(responseIn);
				if (dataIn.readInt() == RESULT_SUCCESS)
				{
					AndroidUser user = AndroidUser.getUserFromStream(dataIn, null);
					AndroidFlower flower = AndroidFlower.GetFlowerFromStream(dataIn, null);
					// The multipliers are static on AndroidFlower, so each reply changes them for
					// every flower at once.
					AndroidFlower.FERTILIZER_MULTIPLIER = dataIn.readInt();
					AndroidFlower.FERTILIZER_SUPER_MULTIPLIER = dataIn.readInt();
					AndroidFlower.WARP_SPEED_MULTIPLIER = dataIn.readInt();
					AndroidFlower.WATER_BONUS_MULTIPLIER = dataIn.readInt();
					AndroidFlower.GIGA_FERTILIZER_MULTIPLIER = dataIn.readInt();
					// The user's counts and messages are stored before the flower is handed to
					// update.
					takeUser(user);
					synchronized (this)
					{
						_newFlower = flower;
					}
					bDone = true;
				}
			}
		} catch (Exception e)
		{
			System.out.println("problem asking the server: " + e);
		}
		httpHelper.cleanup();
		return bDone;
	}

	protected void takeUser(AndroidUser user)
	{
		// Holds the lock so saveData and draw never see the counts half updated; undelivered
		// messages are moved into the inbox oldest first until the user has none.
		synchronized (this)
		{
			_lPlayerLid = user.getNumericId();
			_lPlayerPid = user.getPid();
			_seedsAvailable = (long)user.getAvailablePointsNotSync();
			_starsAvailable = user.getAvailableStarsNotSync();
			maxFriends = user.getMaxFriends();
			usedFriends = user.getFriendsCountCached();
			_sChosenFlagCode = user.getChosenCountryCode(true);
			while (user.getNumUndeliveredMessages() > 0)
			{
				addMessage(user.getOldestUndeliveredMessageSender(), user.getOldestUndeliveredMessageBody());
				user.removeOldestUndeliveredMessage();
				_bShowMessages = true;
			}
		}
		// Made once, with the ids from the first successful reply; setScreen later points it at a
		// new screen.
		if (_chatter == null)
		{
			_chatter = new ChatManager(CHAT_URL, _lPlayerLid, _lPlayerPid, _screen, this);
		}
		if (_activity != null)
		{
			// Called on each success; startStarNotifier starts the notifier only the first time.
			_activity.startStarNotifier();
		}
	}

	protected String getPageURL(int iShow)
	{
		// iShow picks the page, and the uid tells the server whose flower it is.
		return SERVER_ADDRESS + "/iphoneflower.jsp?uid=" + _sPlayerUID + "&gid=" + GAME_ID + "&device=android&show=" + iShow + "&menu=false";
	}

	public String getEarnSeedsURL()
	{
		return getPageURL(GameScreen.SHOW_OFFERS);
	}

	public String getHelpURL()
	{
		return getPageURL(GameScreen.SHOW_HELP);
	}

	/** The page set last, once; the menu page when none is set. */
	public String getSpendSeedsURL()
	{
		// A set page is used once and then falls back to the menu; clearing _bAdShownForPage lets
		// maybeShowAd show the ad once for the new page.
		String sURL = (_sSpendSeedsURL != null) ? _sSpendSeedsURL : getPageURL(GameScreen.SHOW_MENU);
		_sSpendSeedsURL = null;
		_bAdShownForPage = false;
		return sURL;
	}

	public void setSpendSeedsURL(String sURL)
	{
		_sSpendSeedsURL = sURL;
	}

	public boolean hasDisabledAds()
	{
		return (currentFlower != null) && (currentFlower.getItemCount(AndroidFlower.ITEM_NO_ADS) > 0);
	}

	/** The featured ad shows once for each spend page, unless forced, and never when ads are disabled. */
	public void maybeShowAd(boolean bForce)
	{
		if (_bTapjoyFeaturedAppResponseReceived && !hasDisabledAds() && (bForce || !_bAdShownForPage))
		{
			_bAdShownForPage = true;
			_screen.sendMessageToUI(GameScreen.TAPJOY_FULLSCREEN_FEATURE, null);
		}
	}

	public void refreshPapayas(boolean bForce)
	{
		// A pending request or a forced call sends one refresh message and clears the request.
		if (_bPapayaRefreshRequested || bForce)
		{
			_bPapayaRefreshRequested = false;
			_screen.sendMessageToUI(GameScreen.REFRESH_PAPAYA, null);
		}
	}

	/*********************************** inbox ***********************************/

	protected synchronized void addMessage(String sSender, String sBody)
	{
		// Grows the array by one each time, copying the old entries; the whole array is replaced
		// while the lock is held.
		String[][] sNewMessages = new String[_iNumRecentMessages + 1][];
		System.arraycopy(_recentMessages, 0, sNewMessages, 0, _iNumRecentMessages);
		sNewMessages[_iNumRecentMessages] = new String[] {sSender, sBody};
		_recentMessages = sNewMessages;
		_iNumRecentMessages++;
	}

	public synchronized int getMessageCount()
	{
		return _iNumRecentMessages;
	}

	/** The oldest message as {sender, body}, taken out of the inbox; null when it is empty. */
	public synchronized String[] getAndRemoveCurrentMessage()
	{
		if (_iNumRecentMessages == 0)
		{
			return null;
		}
		String[] sMessage = _recentMessages[0];
		// Drops the first entry; with one message left this gives an empty array and a count of 0.
		_recentMessages = Arrays.copyOfRange(_recentMessages, 1, _iNumRecentMessages);
		_iNumRecentMessages--;
		return sMessage;
	}

	public void removeCurrentMessagePermanently()
	{
		getAndRemoveCurrentMessage();
	}

	/*********************************** name and flag ***********************************/

	public String getScreenName()
	{
		// An empty name until a flower has been loaded or received.
		return (_visibleFlower != null) ? _visibleFlower.getName() : "";
	}

	public void setScreenName(String sName)
	{
		// Only a new, different name is queued; it shows at once on the visible flower and goes to
		// the server with the next refresh.
		if ((sName != null) && !sName.equals(getScreenName()))
		{
			_sNewScreenName = sName;
			if (_visibleFlower != null)
			{
				_visibleFlower.setPlayerName(sName);
			}
		}
	}

	public String getChosenFlagCode()
	{
		return _sChosenFlagCode;
	}

	public void setChosenFlagCode(String sCode)
	{
		// Shown at once and queued for the next refresh.
		_sChosenFlagCode = sCode;
		_sNewFlagCode = sCode;
	}

	/** The platform's ISO country codes, sorted by country name. */
	protected static synchronized String[] getSortedFlagCodes()
	{
		// Built once on first use; the method is synchronized so two threads do not both sort it.
		if (_sortedFlagCodes == null)
		{
			String[] sCodes = Locale.getISOCountries();
			Arrays.sort(sCodes, new Comparator<String>()
			{
				public int compare(String a, String b)
				{
					// Sorted by the display names of the device's default locale, so the order
					// follows the device language.
					return getCountryForFlagCode(a).compareTo(getCountryForFlagCode(b));
				}
			});
			_sortedFlagCodes = sCodes;
		}
		return _sortedFlagCodes;
	}

	public int getNumFlagCodes()
	{
		return getSortedFlagCodes().length;
	}

	public String getFlagCodeForAlphabeticalIndex(int i)
	{
		// i counts in sorted order; an index outside 0..getNumFlagCodes()-1 throws.
		return getSortedFlagCodes()[i];
	}

	public static String getCountryForFlagCode(String sCode)
	{
		return new Locale("", sCode).getDisplayCountry();
	}

	/** A flag's placeholder: a plain solid image in a colour of its own, made from the code. */
	public Bitmap getFlagImage(String sCode)
	{
		Bitmap flag = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
		// Alpha is forced to opaque, and the hash times a fixed constant, shifted right by 8,
		// fills the 24 colour bits; the same code always gives the same colour.
		flag.eraseColor(0xff000000 | (sCode.hashCode() * 0x9E3779B1 >>> 8));
		return flag;
	}

	/*********************************** save and restore ***********************************/

	public void saveData()
	{
		// Written in exactly the order loadData reads; loadData skips any file whose first int
		// differs from DATA_VERSION.
		try
		{
			DataOutputStream dataOut = new DataOutputStream(_activity.openFileOutput(DATA_FILE, Context.MODE_PRIVATE));
			// Locked so the server thread's takeUser or addMessage cannot change the counts or the
			// inbox halfway through the write.
			synchronized (this)
			{
				dataOut.writeInt(DATA_VERSION);
				dataOut.writeUTF(_sPlayerUID);
				dataOut.writeBoolean(_bShowHelpFirstTime);
				dataOut.writeBoolean(NOTICES_ENABLED);
				dataOut.writeLong(_seedsAvailable);
				dataOut.writeLong(_starsAvailable);
				dataOut.writeUTF(_sChosenFlagCode);
				dataOut.writeInt(_iNumRecentMessages);
				for (int i = 0; i < _iNumRecentMessages; i++)
				{
					dataOut.writeUTF(_recentMessages[i][0]);
					dataOut.writeUTF(_recentMessages[i][1]);
				}
				// A flag first, so loadData knows whether flower bytes follow.
				dataOut.writeBoolean(_visibleFlower != null);
				if (_visibleFlower != null)
				{
					_visibleFlower.putFlowerIntoStream(dataOut, false);
				}
			}
			dataOut.close();
		} catch (Exception e)
		{
			System.out.println("problem saving the game: " + e);
		}
	}

	/** On a first start there is no file, and the game starts new. */
	protected void loadData()
	{
		try
		{
			DataInputStream dataIn = new DataInputStream(_activity.openFileInput(DATA_FILE));
			// A file of another version is skipped, and the game starts as a new install with a
			// fresh uid.
			if (dataIn.readInt() == DATA_VERSION)
			{
				_sPlayerUID = dataIn.readUTF();
				_bShowHelpFirstTime = dataIn.readBoolean();
				NOTICES_ENABLED = dataIn.readBoolean();
				_seedsAvailable = dataIn.readLong();
				_starsAvailable = dataIn.readLong();
				_sChosenFlagCode = dataIn.readUTF();
				int iMessages = dataIn.readInt();
				for (int i = 0; i < iMessages; i++)
				{
					addMessage(dataIn.readUTF(), dataIn.readUTF());
					// Restored messages show again once the game is running.
					_bShowMessages = true;
				}
				if (dataIn.readBoolean())
				{
					_visibleFlower = AndroidFlower.GetFlowerFromStream(dataIn, null);
				}
			}
			// A missing file or a short read ends in the catch; fields already read keep their
			// loaded values.
			dataIn.close();
		} catch (Exception e)
		{
		}
	}

	/**
	 * Deep copy by writing the flower to bytes and reading it back; if that fails the same object
	 * is returned and is then shared.
	 */
	protected static AndroidFlower copyFlower(AndroidFlower flower)
	{
		try
		{
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			flower.putFlowerIntoStream(new DataOutputStream(bytesOut), false);
			return AndroidFlower.GetFlowerFromStream(new DataInputStream(new ByteArrayInputStream(bytesOut.toByteArray())), null);
		} catch (Exception e)
		{
			return flower;
		}
	}

	/*********************************** buttons and input ***********************************/

	protected boolean isButtonShown(int iButton)
	{
		// The featured button appears only once the featured-ad reply has come in; every other
		// button always shows.
		return (iButton != BUTTON_FEATURED) || _bTapjoyFeaturedAppResponseReceived;
	}

	protected int getButtonCount()
	{
		// Featured is the last button, so hiding it gives 8 and removes only the last cell.
		return isButtonShown(BUTTON_FEATURED) ? BUTTON_FEATURED + 1 : BUTTON_FEATURED;
	}

	protected void layoutButtons(int iWidth, int iHeight)
	{
		_iWidth = iWidth;
		_iHeight = iHeight;
		// With a width of 320 and a height of 480: cell 64, size min(64, 56) = 56, row height 80,
		// top 480 - 160 = 320, ground 312. Button 7 sits in column 2, row 1, at x = 128 + 4 = 132,
		// y = 400.
		int iCell = iWidth / BUTTON_COLUMNS;
		int iSize = Math.min(64, iCell - 8);
		int iRowHeight = iSize + 24;
		int iTop = iHeight - 2 * iRowHeight;
		_iGroundY = iTop - 8;
		for (int i = 0; i < _buttonRects.length; i++)
		{
			int x = (i % BUTTON_COLUMNS) * iCell + (iCell - iSize) / 2;
			int y = iTop + (i / BUTTON_COLUMNS) * iRowHeight;
			_buttonRects[i] = new Rect(x, y, x + iSize, y + iSize);
		}
	}

	protected int getButtonAt(int x, int y)
	{
		// Only buttons that are shown can be hit; a point outside all of them gives -1.
		for (int i = 0; i < getButtonCount(); i++)
		{
			if ((_buttonRects[i] != null) && _buttonRects[i].contains(x, y))
			{
				return i;
			}
		}
		return -1;
	}

	/** Moves the highlight; the first move lands on the first button. */
	protected synchronized void moveHighlight(int iStep)
	{
		int iCount = getButtonCount();
		// The first move lands on button 0; a move that would leave the range is ignored. From 6,
		// up goes to 1; from 7, down would give 12, past 8, so it stays.
		if (_iHighlighted < 0)
		{
			_iHighlighted = 0;
		}
		else if ((_iHighlighted + iStep >= 0) && (_iHighlighted + iStep < iCount))
		{
			_iHighlighted += iStep;
		}
	}

	public void setIsPushingUp(boolean b)
	{
		// Moves only when the key goes from up to down, so a held key moves once.
		if (b && !_bPushingUp) moveHighlight(-BUTTON_COLUMNS);
		_bPushingUp = b;
	}

	public void setIsPushingDown(boolean b)
	{
		if (b && !_bPushingDown) moveHighlight(BUTTON_COLUMNS);
		_bPushingDown = b;
	}

	public void setIsPushingLeft(boolean b)
	{
		if (b && !_bPushingLeft) moveHighlight(-1);
		_bPushingLeft = b;
	}

	public void setIsPushingRight(boolean b)
	{
		if (b && !_bPushingRight) moveHighlight(1);
		_bPushingRight = b;
	}

	public synchronized void setIsPushingFire(boolean b)
	{
		// Fire queues the highlighted button, again only on the press edge; with no highlight it
		// does nothing.
		if (b && !_bPushingFire && (_iHighlighted >= 0))
		{
			_iPendingPress = _iHighlighted;
		}
		_bPushingFire = b;
	}

	public void setMovedTrackball(float x, float y)
	{
		// The larger axis decides the move; a zero movement does nothing, since both absolute
		// values are 0 and x is 0.
		if (Math.abs(x) >= Math.abs(y))
		{
			if (x != 0) moveHighlight(x > 0 ? 1 : -1);
		}
		else
		{
			moveHighlight(y > 0 ? BUTTON_COLUMNS : -BUTTON_COLUMNS);
		}
	}

	/** A finger presses the button it goes down on, when it comes up on it again. */
	public synchronized void setIsPushingFinger(boolean bDown, int x, int y)
	{
		// A press counts only when the finger goes down and comes up on the same button; sliding
		// off and back on still counts, because setMovingFinger follows the finger.
		int iButton = getButtonAt(x, y);
		if (bDown)
		{
			_iFingerButton = iButton;
			if (iButton >= 0) _iHighlighted = iButton;
		}
		else
		{
			if ((iButton >= 0) && (iButton == _iFingerButton))
			{
				_iPendingPress = iButton;
			}
			_iFingerButton = -1;
		}
	}

	public synchronized void setMovingFinger(int x, int y)
	{
		// Off every button it becomes -1, which lets a lift there press nothing.
		_iFingerButton = getButtonAt(x, y);
		if (_iFingerButton >= 0) _iHighlighted = _iFingerButton;
	}

	public void setPressedAnything()
	{
		_lLastActiveStamp = System.currentTimeMillis();
	}

	/** Runs the press that input left waiting. */
	public void checkButtons()
	{
		// Taken and cleared before running, so each queued press runs once.
		int iButton = _iPendingPress;
		_iPendingPress = -1;
		if ((iButton >= 0) && isButtonShown(iButton))
		{
			pressButton(iButton);
		}
	}

	protected void pressButton(int iButton)
	{
		// Presses are dropped before the first server flower and while time is passing; they are
		// not kept for later.
		if ((_gameState != 1) || _bTimePassing)
		{
			return;
		}
		switch (iButton)
		{
			case BUTTON_WATER:
				// Waters both flowers so the screen changes at once; the flag sends the watering
				// with the refresh asked for here.
				_visibleFlower.attendFlower();
				currentFlower.attendFlower();
				_bWaterRequested = true;
				requestRefresh();
				break;
			case BUTTON_CHAT:
				_screen.sendMessageToUI(R.id.chatLayout, GameScreen.VISIBLE_INT);
				break;
			case BUTTON_EARN:
				_screen.sendMessageToUI(R.id.earnSeedsLayout, GameScreen.VISIBLE_INT);
				break;
			case BUTTON_HELP:
				_screen.sendMessageToUI(R.id.helpLayout, GameScreen.VISIBLE_INT);
				break;
			case BUTTON_NAME:
				_screen.sendMessageToUI(R.id.nameLayout, GameScreen.VISIBLE_INT);
				break;
			case BUTTON_PAPAYA:
				_screen.sendMessageToUI(GameScreen.OPEN_PAPAYA, null);
				break;
			case BUTTON_CHECKIN:
				_screen.sendMessageToUI(GameScreen.HEYZAP_BRAG, "My daisy " + getScreenName() + " is " + _visibleFlower.getFormattedHeight() + " cm tall!");
				break;
			case BUTTON_NOTICES:
				// The new setting is kept by saveData and changes the button's image and label in
				// draw.
				NOTICES_ENABLED = !NOTICES_ENABLED;
				break;
			case BUTTON_FEATURED:
				_screen.sendMessageToUI(GameScreen.TAPJOY_FULLSCREEN_FEATURE, null);
				break;
		}
	}

	/*********************************** drawing ***********************************/

	protected Bitmap loadBitmap(int iId)
	{
		return BitmapFactory.decodeResource(_activity.getResources(), iId);
	}

	protected synchronized void loadBitmaps()
	{
		// Loads only once; recycleAllBitmaps clears the flag, so the next setScreen loads them
		// again.
		if (_bBitmapsLoaded)
		{
			return;
		}
		for (int i = 0; i < BUTTON_DRAWABLES.length; i++)
		{
			_buttonBitmaps[i] = loadBitmap(BUTTON_DRAWABLES[i]);
		}
		_noticesOffBitmap = loadBitmap(R.drawable.noticesoff);
		_sunBitmap = loadBitmap(R.drawable.sun);
		_moonBitmap = loadBitmap(R.drawable.moon);
		_dirtBitmap = loadBitmap(R.drawable.dirt_mound1);
		_stalkBitmap = loadBitmap(R.drawable.stalk1);
		_leafBitmap = loadBitmap(R.drawable.leaf1);
		_flowerBitmap = loadBitmap(R.drawable.flower1);
		_bBitmapsLoaded = true;
	}

	public synchronized void recycleAllBitmaps()
	{
		if (!_bBitmapsLoaded)
		{
			return;
		}
		// The flag clears first, so draw stops using the bitmaps before they are recycled.
		_bBitmapsLoaded = false;
		for (Bitmap bitmap : _buttonBitmaps)
		{
			bitmap.recycle();
		}
		_noticesOffBitmap.recycle();
		_sunBitmap.recycle();
		_moonBitmap.recycle();
		_dirtBitmap.recycle();
		_stalkBitmap.recycle();
		_leafBitmap.recycle();
		_flowerBitmap.recycle();
	}

	protected static String formatHours(long lMs)
	{
		// For example, 9,000,000 ms gives "2.5 hr".
		return FORMATTER.format(lMs / 3600000.0) + " hr";
	}

	/** Day or night by the sun, the flower by its height, its numbers, and the buttons unless an overlay covers them. */
	public synchronized void draw(Canvas canvas, boolean bOverlayShown)
	{
		// Nothing is drawn until the bitmaps are loaded, which also covers the time after they are
		// recycled.
		if ((canvas == null) || !_bBitmapsLoaded)
		{
			return;
		}
		if ((canvas.getWidth() != _iWidth) || (canvas.getHeight() != _iHeight))
		{
			layoutButtons(canvas.getWidth(), canvas.getHeight());
		}
		AndroidFlower flower = _visibleFlower;
		// Day when the flower has sun time left; with no flower yet the sky is night.
		boolean bDay = (flower != null) && (flower.getSunTimeRemaining() > 0);
		canvas.drawColor(bDay ? Color.rgb(135, 206, 235) : Color.rgb(16, 24, 56));
		canvas.drawBitmap(bDay ? _sunBitmap : _moonBitmap, _iWidth - _sunBitmap.getWidth() - 16, 16, null);
		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(Color.rgb(70, 50, 30));
		canvas.drawRect(0, _iGroundY, _iWidth, _iHeight, _paint);

		int iCenter = _iWidth / 2;
		canvas.drawBitmap(_dirtBitmap, null, new Rect(iCenter - 64, _iGroundY - 24, iCenter + 64, _iGroundY + 8), null);
		_paint.setColor(bDay ? Color.BLACK : Color.WHITE);
		_paint.setTextSize(16);
		if (flower == null)
		{
			canvas.drawText("Loading your flower...", 8, 24, _paint);
		}
		else
		{
			// the stalk grows with the height's order of magnitude, to full at a million cm
			double dCm = flower.getItemCount(AndroidFlower.ITEM_BILLIONS) * 1e9 + flower.getHeightCm10m() / 1e7;
			// For example, 999 cm gives log10(1000) / 6 = 0.5, and 1,000,000 cm or more gives 1.
			double dGrowth = Math.min(1.0, Math.log10(1 + dCm) / 6);
			// With the ground at 312 the span is 152, so a growth of 0.5 puts the top at 312 - 16
			// - 76 = 220.
			int iTop = _iGroundY - 16 - (int)(dGrowth * (_iGroundY - 160));
			canvas.drawBitmap(_stalkBitmap, null, new Rect(iCenter - 4, iTop, iCenter + 4, _iGroundY - 16), null);
			int iLeafY = (iTop + _iGroundY) / 2;
			canvas.drawBitmap(_leafBitmap, null, new Rect(iCenter, iLeafY - 12, iCenter + 32, iLeafY + 12), null);
			// The bloom grows from 16 px at no growth to 64 px at full growth.
			int iBloom = 16 + (int)(dGrowth * 48);
			canvas.drawBitmap(_flowerBitmap, null, new Rect(iCenter - iBloom / 2, iTop - iBloom / 2, iCenter + iBloom / 2, iTop + iBloom / 2), null);

			canvas.drawText(getScreenName(), 8, 24, _paint);
			canvas.drawText("Height: " + flower.getFormattedHeight() + " cm", 8, 44, _paint);
			long lWater = flower.getWaterTimeRemaining();
			canvas.drawText(lWater > 0 ? "Water: " + formatHours(lWater) : "Water: dry!", 8, 64, _paint);
			long lSun = flower.getSunTimeRemaining();
			canvas.drawText(lSun > 0 ? "Sun: " + formatHours(lSun) : "Sun: down", 8, 84, _paint);
		}
		// Counts show even before a flower arrives; the papaya figure appears only once it is
		// known.
		canvas.drawText("Seeds: " + _seedsAvailable + "  Stars: " + _starsAvailable + (_iPapayas >= 0 ? "  Papayas: " + _iPapayas : ""), 8, 104, _paint);

		// An overlay hides the buttons, while the sky, flower and numbers stay drawn.
		if (bOverlayShown)
		{
			return;
		}
		_paint.setTextSize(12);
		_paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < getButtonCount(); i++)
		{
			Rect rect = _buttonRects[i];
			// The notices button takes its off image and label from the current setting.
			Bitmap bitmap = ((i == BUTTON_NOTICES) && !NOTICES_ENABLED) ? _noticesOffBitmap : _buttonBitmaps[i];
			canvas.drawBitmap(bitmap, null, rect, null);
			String sLabel = (i == BUTTON_NOTICES) ? (NOTICES_ENABLED ? "Notices on" : "Notices off") : BUTTON_LABELS[i];
			_paint.setStyle(Paint.Style.FILL);
			_paint.setColor(Color.WHITE);
			canvas.drawText(sLabel, rect.centerX(), rect.bottom + 14, _paint);
			// Filled while a finger is on the button, or while fire is held on the highlighted
			// one; the highlight gets a yellow outline on top.
			if ((i == _iFingerButton) || ((i == _iHighlighted) && _bPushingFire))
			{
				_paint.setColor(Color.argb(110, 255, 255, 255));
				canvas.drawRect(rect, _paint);
			}
			if (i == _iHighlighted)
			{
				_paint.setStyle(Paint.Style.STROKE);
				_paint.setStrokeWidth(3);
				_paint.setColor(Color.YELLOW);
				canvas.drawRect(rect, _paint);
			}
		}
		// The paint is shared between frames, so fill and left alignment are set back for the next
		// call.
		_paint.setStyle(Paint.Style.FILL);
		_paint.setTextAlign(Paint.Align.LEFT);
	}
}
