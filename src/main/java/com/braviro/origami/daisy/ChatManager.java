package com.braviro.origami.daisy;

import com.braviro.android.ChatterPost;
import com.tapjoy.TapjoyConnect;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

/*
 * This class retrieves the most recent messages from the daisy chat and puts
 * those in a queue. This thread also retrieves the player's seeds, stars and
 * friend counts.
 * 
 * It also tells the GameScreen instance when to scroll the chat and when to
 * show received messages.
 */
public class ChatManager implements Runnable{
	/****** TWEAKABLE VALUES ******/
	public static final long  MS_IN_10_MIN = 10 * 60 * 1000;
	public static final long  MS_IN_HOUR = 60 * 60 * 1000;
	public static final long  MS_IN_DAY = 24 * MS_IN_HOUR;
	/**
	 * MS_IN_DAY is a long, so 365 * MS_IN_DAY is computed in long arithmetic: 31,536,000,000 would
	 * not fit in an int.
	 */
	public static final long  MS_IN_YEAR = 365 * MS_IN_DAY;

	// It's important for all versions of all these PIDS to be < -1
	public static final long GALACTIC_USER_PID = -3;
	/**
	 * Kept below -1 because -1 marks "none" here, both for _lFriendCodeToAdd and for
	 * _lLastRetrievedMessageId. Posts from HEAP_USER_PID get the compost link in
	 * getFormattedPostText.
	 */
	public static final long HEAP_USER_PID = -2;

	/**
	 * Sent as the chatver query parameter on every request.
	 */
	public static final int VERSION = 2;

	public static final String PARAM_RETRIEVE_ACTION = "retrieve";
	public static final String RETRIEVE_ACTION_OLDEST_ID = "id";
	public static final String RETRIEVE_ACTION_OLDEST_AGE = "age";
	public static final String PARAM_RETRIEVE_AGE= "oldest";
	public static final String PARAM_RETRIEVE_MAX_MESSAGES= "max";
	public static final String PARAM_CHATTER_VERSION = "chatver";
	public static final String PARAM_MYPID = "mypid";
	public static final String PARAM_MYLID = "mylid";
	public static final String PARAM_ACTION = "a";

	public static final String PARAM_POST_NAME = "postname";
	public static final String PARAM_POST_GAMEID = "postgid";
	public static final String PARAM_POST_BODY = "postbody";
	public static final String PARAM_ADDFRIEND_PID = "friendpid";
	public static final String ACTION_POST = "post";
	public static final String ACTION_READ = "read";
	public static final String ACTION_ADDFRIEND = "friend";
	public static final String ACTION_UPGRADEFRIENDS = "upgradefriends";


	/**
	 * These are local selectors for the switch in getChats. The request carries the matching
	 * ACTION_* strings, not these numbers.
	 */
	public static final int ACTION_POST_INDEX = 0;
	public static final int ACTION_READ_INDEX = 1;
	public static final int ACTION_ADDFRIEND_INDEX = 2;
	public static final int ACTION_UPGRADEFRIENDS_INDEX = 3;

	public static final int ADD_FRIENDS_MODE_OFF = 0;
	public static final int ADD_FRIENDS_MODE_CLICKABLE = 1;
	public static final int ADD_FRIENDS_MODE_FRIENDFINDER = 2;
	
	/**
	 * 90,000 ms is 90 s. run() shows the message layout again once this much time has passed since
	 * _lMessagesDisplayedStamp.
	 */
	public static final long MESSAGES_DISPLAYED_DELAY = 90000L;

	/********************************/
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
	public static final int SHOW_OFFERHELP = 17;
	public static final int SHOW_OFFERPAGE = 18;
	public static final int SHOW_SCORES_SEEDS = 19;
	public static final int SHOW_COMPOST = 21;
	public static final int SHOW_TRANSFER = 22;
	public static final int SHOW_TESTCHAT = 23;
	public static final int SHOW_REPORTABUSE = 24;

	/**
	 * Static and shared by all managers. run() starts a new fetch thread only while fewer than 3
	 * are counted live.
	 */
	public static int chatThreadsLive=0;
	public int scrollWait = 0;

	protected Thread _retrieverThread = null;

	protected String _sConnectionURL;

	/**
	 * addFriend, chatThis and upgradeFriends push this back by 9,000,000 ms, so the next run()
	 * pass sees the 6000 ms gap as elapsed and fetches at once.
	 */
	public static long _lTimeAtLastRefresh=0L;
	public int _iCurrentAddFriendMode = ADD_FRIENDS_MODE_OFF;

	public String _sCurrentHeapPrize = "";
	public boolean _bIsBlocked = false;

	public long _lTimeAtLastMessageCheck = 0;
	public long _lFriendCodeToAdd = -1;

	public String _sChatMessage = null;

	public boolean _bUpgradeFriends = false;

	protected long _lPid;

	protected long _lId;

	private LinkedList<ChatterPost> _chats = null;

	private HttpHelp _httpHelper = null;

	/**
	 * Time the message layout was last shown. A friend update in the response moves it back
	 * 180,000 ms to bring the next showing forward.
	 */
	public long _lMessagesDisplayedStamp =0;

	/**
	 * Stays -1 until a post arrives. While -1, requests ask by age, otherwise by id.
	 */
	protected long _lLastRetrievedMessageId;

	protected GameScreen _screen;

	/**
	 * Keyed by poster pid and refreshed on every retrieval. getFormattedPostText unboxes these
	 * maps, so a post may only be formatted once its pid has an entry in all five.
	 */
	public HashMap<Long, Boolean> _PidClickableTable;
	public HashMap<Long, Boolean> _PidIsMyFriendTable;
	public HashMap<Long, Boolean> _PidHasFriendRoomTable;
	public HashMap<Long, Boolean> _PidHasMeAsFriendTable;
	public HashMap<Long, Boolean> _PidIsBlockedTable;

	public HashSet<Long> _changedPids;


	protected Game _game;

	public ChatManager(String sConnectionURL, long lId /* Flower LID */, long lPid /* Player PID */, GameScreen screen, Game game) {
		_sConnectionURL = sConnectionURL;
		_lPid = lPid;
		_lId = lId;
		_chats = new LinkedList<ChatterPost>();
		_httpHelper = new HttpHelp();

		_lLastRetrievedMessageId = -1;

		_screen = screen;
		
		_PidClickableTable = new HashMap<Long, Boolean>();	// Tracks which pids can have their chat entries clicked on.
		_PidIsMyFriendTable = new HashMap<Long, Boolean>();	// Tracks which pids are on this user's friend list
		_PidHasMeAsFriendTable = new HashMap<Long, Boolean>(); // Tracks which pids have this user on their friend list
		_PidHasFriendRoomTable = new HashMap<Long, Boolean>();	// Which pids have free rooms (can add user as a friend?)
		_PidIsBlockedTable = new HashMap<Long, Boolean>();	// Which pids are blocked
		
		_changedPids = new HashSet<Long>();	// changes pids go here, for semi-thread-safety

		_game  = game;
	}

	// Marks a pid whose chat entries need to be formatted again
	public synchronized void changedPid(long lPid){
		_changedPids.add(lPid);
	}
	
	public int getChatCount(){
		return _chats.size();
	}

	/**
	 * Returns the oldest queued post, or null when the queue is empty. Only the check inside the
	 * lock is binding; the outer check just skips locking when the queue is empty.
	 */
	public ChatterPost getChatForDisplay() {
		ChatterPost newChat = null;
		if ((_chats.size() > 0)){
			// Possible race condition here
			// Therefore I need to lock
			synchronized (_chats) {
				if ((_chats.size() > 0)){
					newChat = _chats.removeFirst();
				}				
			}
		}

		return newChat;
	}

	/**
	 * Sends one request. The body is lid, pid and add-friend mode, followed by any action fields.
	 * The query carries version, action, retrieval window and a cap of 20 posts. A pending action
	 * is cleared before sending and is not restored if the request throws.
	 */
	public void getChats(){
		try {
			StringBuffer urlBuff = new StringBuffer();
			
			urlBuff.append(_sConnectionURL);
			urlBuff.append("?").append(PARAM_CHATTER_VERSION).append("=").append(VERSION);	// Chatter Version

			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bytesOut);

			dataOut.writeLong(_lId);
			dataOut.writeLong(_lPid);
			dataOut.writeInt(_iCurrentAddFriendMode);
			
			byte[] bytes;

			// Holding this lock keeps addFriend, chatThis and upgradeFriends from changing the
			// pending fields while they are read and cleared.
			synchronized (this) {

				int iAction = ACTION_READ_INDEX;
				long lFriendPid = -1;
				String sMessage = null;

				// Only one action per request, in the order upgrade, then add friend, then post.
				// The others stay pending for a later call.
				if (_bUpgradeFriends){
					iAction = ACTION_UPGRADEFRIENDS_INDEX;
					_bUpgradeFriends = false;
				}
				else if (_lFriendCodeToAdd != -1){
					iAction = ACTION_ADDFRIEND_INDEX;
					lFriendPid = _lFriendCodeToAdd;
					_lFriendCodeToAdd = -1;
				}
				else if (_sChatMessage != null){
					iAction =ACTION_POST_INDEX;	// Actual chat message option
					sMessage = _sChatMessage;
					_sChatMessage = null;
				}

				switch(iAction){
				case ACTION_POST_INDEX:
					urlBuff.append("&").append(PARAM_ACTION).append("=").append(ACTION_POST);	// Chat message option
					// writeUTF prefixes each string with a 2-byte length, so each field is limited
					// to 65,535 encoded bytes.
					dataOut.writeUTF("Daisy");				// HARDCODE TO DAISY
					dataOut.writeUTF(_game._visibleFlower.getName()); // Send Flower Name for the Chat Image
					dataOut.writeUTF(sMessage);
					break;

				case ACTION_READ_INDEX:
					urlBuff.append("&").append(PARAM_ACTION).append("=").append(ACTION_READ);	// Chat read option
					break;

				case ACTION_ADDFRIEND_INDEX:
					urlBuff.append("&").append(PARAM_ACTION).append("=").append(ACTION_ADDFRIEND);
					dataOut.writeLong(lFriendPid);									// PID of new Friend
					break;

				case ACTION_UPGRADEFRIENDS_INDEX:
					urlBuff.append("&").append(PARAM_ACTION).append("=").append(ACTION_UPGRADEFRIENDS);
					break;

				default:
					break;
				}

				// Done sending all the chat info: compile
				bytes = bytesOut.toByteArray();

				// The first request asks for the last 5,400,000 ms. After that it asks from the
				// highest id queued plus one, so posts are not fetched twice.
				if (_lLastRetrievedMessageId == -1){
					urlBuff.append("&").append(PARAM_RETRIEVE_ACTION).append("=").append(RETRIEVE_ACTION_OLDEST_AGE);					// Oldest messages by age
					urlBuff.append("&").append(PARAM_RETRIEVE_AGE).append("=").append(5400000L);	// 1.5 hours ago.
				}
				else {
					urlBuff.append("&").append(PARAM_RETRIEVE_ACTION).append("=").append(RETRIEVE_ACTION_OLDEST_ID);										// Oldest messages after this id
					urlBuff.append("&").append(PARAM_RETRIEVE_AGE).append("=").append((_lLastRetrievedMessageId+1));
				}

				// Put a limit of 20 messages no matter what.
				urlBuff.append("&").append(PARAM_RETRIEVE_MAX_MESSAGES).append("=").append(20);	
			}

			String sURL = urlBuff.toString();

			InputStream responseIn = _httpHelper.postBytes(sURL, bytes, false);

			if (responseIn != null){
				processRetrievalResults(responseIn);
				_httpHelper.cleanup();
			}
		} catch (Exception e){
			// Do nothing
		}
	}

	/**
	 * Fields are read in the exact order the server writes them: prize, seeds, stars, max and used
	 * friends, blocked flag, an unused int, an optional friend update, then posts, then the
	 * message count with its string pairs. A read out of order shifts every later field. On any
	 * exception the rest is abandoned, and values already applied stay.
	 */
	public void processRetrievalResults(InputStream responseIn){
		// No mutex needed
		
		try {
			DataInputStream dataIn = new DataInputStream(responseIn);
			int iSize;
			
			_sCurrentHeapPrize = dataIn.readUTF();

			{ // Synch not needed: will never be written to on another thread.

				long lSeeds = dataIn.readLong();
				long lStars = dataIn.readLong();

				int maxFriends = dataIn.readInt();
				int usedFriends = dataIn.readInt();

				// These are only changed in processRetrievalResults()
				_game._starsAvailable = lStars;
				_game._seedsAvailable = lSeeds;

				_bIsBlocked = dataIn.readBoolean();

				_game.maxFriends = maxFriends;
				_game.usedFriends = usedFriends;


				/*  Track Tapjoy full friend list event */
				if (_game.usedFriends >= 10) {
					
					long lAge = _game.currentFlower._lLastAccessStamp - _game.currentFlower._lCreatedStamp;
					if(_game._bFiredFullFriendListToTapjoy == false && lAge > MS_IN_DAY){
						try {
							TapjoyConnect.getTapjoyConnectInstance().actionComplete("YOUR_TAPJOY_ACTION_ID");
							_game._bFiredFullFriendListToTapjoy = true;	// Say that it's been fired, so we don't fire it continually
						}
						catch (Exception e){
							// Don't need to do anything
						}
					}
				}
			}
			
			// Updated friends relationships, which we need before loading new chats
			boolean bAmIOnPostersFriendList = false;
			boolean bIsPosterMyFriend = false;
			boolean bPosterHasFriendRoom = false;
			
			// Read and discarded to keep later fields aligned.
			dataIn.readInt();
			if (dataIn.readBoolean()){
				// Moving the stamp back 3 minutes, twice MESSAGES_DISPLAYED_DELAY, makes run()
				// show the message layout on its next pass if recent messages exist.
				_lMessagesDisplayedStamp -= 180000L;
				
				long lFriendPid = dataIn.readLong();
				bAmIOnPostersFriendList = dataIn.readBoolean();
				bIsPosterMyFriend = dataIn.readBoolean();
				bPosterHasFriendRoom = dataIn.readBoolean();
	
				// This can go here cuz this is written by the UI thread
				_PidHasFriendRoomTable.put(lFriendPid, bPosterHasFriendRoom);
				_PidHasMeAsFriendTable.put(lFriendPid, bAmIOnPostersFriendList);
				_PidIsMyFriendTable.put(lFriendPid, bIsPosterMyFriend);
				changedPid(lFriendPid);
			}
			
			
			iSize = dataIn.readInt();

			long lMessageId;
			long lPosterPid;
			String sPosterGameId;
			String sPosterIconURL;
			String sPosterFlagURL;
			String sPosterName;
			String sPosterMessage;
			boolean bIsPostClickableNow;
			boolean bIsPosterMyFriendNow;
			boolean bAmIOnPostersFriendListNow;
			boolean bPosterHasFriendRoomNow;
			boolean bPosterIsBlockedNow;

			boolean bIsPostClickable;
			boolean bPosterWasBlocked;
			long lPosterAge = -1;
			long lNow = System.currentTimeMillis();
			int iNumChatsAdded = 0;
			ChatterPost post;
			int i;

			// Write to a temporary vector to avoid race conditions with the GalacticUI Thread
			Vector<ChatterPost> newPosts = new Stack<ChatterPost>();

			// See if we need to update our _chats
			for (i=0; i< iSize; i++){
				lMessageId = dataIn.readLong();
				lPosterPid = dataIn.readLong();
				// Discarded fields are still read so the record stays aligned.
				dataIn.readLong();
				sPosterGameId = dataIn.readUTF();
				sPosterIconURL = dataIn.readUTF();
				sPosterFlagURL = dataIn.readUTF();
				sPosterName = dataIn.readUTF();
				sPosterMessage = dataIn.readUTF();
				lPosterAge = dataIn.readLong();
				bIsPostClickableNow = dataIn.readBoolean();	
				
				bIsPosterMyFriendNow = dataIn.readBoolean();
				bAmIOnPostersFriendListNow = dataIn.readBoolean();
				bPosterHasFriendRoomNow = dataIn.readBoolean();
				dataIn.readInt();
				bPosterIsBlockedNow = dataIn.readBoolean();
				
				// If this is a chat site member who I already have and this info is different to the last, separate here
				try
				{
					// A pid not seen before makes get return null and unboxing throw. The catch
					// below treats that as a first sighting and flags no change.
					bIsPostClickable = _PidClickableTable.get(lPosterPid).booleanValue();
					bIsPosterMyFriend= _PidIsMyFriendTable.get(lPosterPid).booleanValue();	
					bAmIOnPostersFriendList = _PidHasMeAsFriendTable.get(lPosterPid).booleanValue();
					bPosterHasFriendRoom= _PidHasFriendRoomTable.get(lPosterPid).booleanValue();	
					bPosterWasBlocked = _PidIsBlockedTable.get(lPosterPid).booleanValue();
					
					if (bIsPostClickable != bIsPostClickableNow ||
						bIsPosterMyFriend != bIsPosterMyFriendNow ||
						bAmIOnPostersFriendList != bAmIOnPostersFriendListNow ||
						bPosterHasFriendRoom != bPosterHasFriendRoomNow ||
						bPosterIsBlockedNow != bPosterWasBlocked){
						changedPid(lPosterPid);
					}
				}
				catch (Exception e)
				{	
					// If no info, we're good
					bIsPostClickable = bIsPostClickableNow; 
					bIsPosterMyFriend = bIsPosterMyFriendNow; 
					bAmIOnPostersFriendList = bAmIOnPostersFriendListNow;
					bPosterHasFriendRoom =  bPosterHasFriendRoomNow;
					bPosterWasBlocked = bPosterIsBlockedNow;
				}
				
				// Update these tables now, so we have them after the next read
				_PidClickableTable.put(lPosterPid, bIsPostClickableNow);
				_PidIsMyFriendTable.put(lPosterPid, bIsPosterMyFriendNow);
				_PidHasMeAsFriendTable.put(lPosterPid,bAmIOnPostersFriendListNow);
				_PidHasFriendRoomTable.put(lPosterPid,bPosterHasFriendRoomNow);
				_PidIsBlockedTable.put(lPosterPid, bPosterIsBlockedNow);
				
				// Now create a chatter post
				post = new ChatterPost(
							-1,	// No flower yet !
							lPosterPid,
							sPosterName,
							sPosterIconURL,
							sPosterGameId,
							sPosterFlagURL,
							sPosterMessage,
							lNow-lPosterAge,	// Convert to stamp
							lMessageId
						);

				newPosts.add(post);
				iNumChatsAdded++;
			}


			int newMessages = dataIn.readInt();

			// Append the new posts to _chats
			synchronized (_chats){
				// Appended under the same lock getChatForDisplay uses, so a reader never sees half
				// a batch.
				if (iNumChatsAdded>0){
					for (i = 0 ;i < newPosts.size(); i++){
						_chats.add(newPosts.get(i));
						// The cursor moves only past queued posts, and max keeps it from moving
						// back if ids arrive out of order.
						_lLastRetrievedMessageId = Math.max(_lLastRetrievedMessageId, newPosts.get(i).getMessageId());
					}
				}
			}

			// If we have messages to read, make a new array
			// then copy everything over
			synchronized (_game) {
				// Grows the array by the count. For example, 3 kept rows plus 2 new gives 5. Old
				// rows are reused as they are, and each new row reads a sender string and a
				// message string.
				if (newMessages > 0){
					String[][] sNewMessages = new String[_game._iNumRecentMessages + newMessages][2];
					
					// Copy what we have down
					for(int old=0;old<_game._iNumRecentMessages;old++){
						sNewMessages[old]=_game._recentMessages[old];
					}
					
					// Then copy on the newstuff
					for (int m = _game._iNumRecentMessages; m<sNewMessages.length; m++){
						sNewMessages[m][0] = dataIn.readUTF();
						sNewMessages[m][1] = dataIn.readUTF();
					}
					
					// Update game pointer
					_game._recentMessages = sNewMessages;
					_game._iNumRecentMessages += newMessages;
				}
			}
		}
		catch (Exception e)
		{
			// Just let this fail: keep going.
		}
	}

	/**
	 * Builds one HTML row for a WebView. Branch order matters: the heap user and blocked posters
	 * are handled before any friend colouring. Every server string is escaped first.
	 */
	public String getFormattedPostText(int index, ChatterPost post){
		boolean bIsPosterClickable, bIsPosterMyFriend, bAmIOnPostersFriendList, bUserHasFriendRoom, bChatterHasFriendRoom;

		String sFlagURL = escapeHtml(post.getCountryFlagURL());

		StringBuffer sTextBuffer = new StringBuffer();
		sTextBuffer.setLength(0);		

		// Some chat posts are clickable, meaning that we can add these as friends and use seeds
		long lPosterPid = post.getPid();

		// Since the list could have cross the limit
		if (_game.maxFriends > _game.usedFriends)
			bUserHasFriendRoom = true;
		else
			bUserHasFriendRoom = false;


		bChatterHasFriendRoom = _PidHasFriendRoomTable.get(lPosterPid);
		bIsPosterMyFriend = _PidIsMyFriendTable.get(lPosterPid);
		bAmIOnPostersFriendList = _PidHasMeAsFriendTable.get(lPosterPid);
		bIsPosterClickable = _PidClickableTable.get(lPosterPid);

		String sChatterName = escapeHtml(post.getName());
		if (post.getPid() == HEAP_USER_PID){
			// Put a link in in front of here
			sTextBuffer.append("<b>").append(sChatterName).append("</b> : <a href=\"iphoneflower.jsp?show=").append(SHOW_COMPOST).append("&uid=").append(_game._sPlayerUID).append("&gid=").append("Daisy").append("\"> Contribute to the Heap! Current prize( "+escapeHtml(_sCurrentHeapPrize)+" )</a> : ");
		}
		else if (_PidIsBlockedTable.get(post.getPid())){
			sTextBuffer.append("<b>").append(sChatterName).append("</b> ");
			post.setMessage("I was bad");
		}
		// Poster is not on my list and is clickable: we may add them
		else if (Game._lPlayerPid != lPosterPid && !bIsPosterMyFriend && bIsPosterClickable){
			// If the user doesn't have a friend room, this option doesn't exist.
			if (bUserHasFriendRoom && (bChatterHasFriendRoom || bAmIOnPostersFriendList)){
				// I can add poster as friend
				sTextBuffer.append("<a href=\"?addfriend=").append(lPosterPid).append("\">Add ").append(sChatterName).append("</a> : ");
			}
			else {
				//I can't add POSTER; just make text blue anyway
				sTextBuffer.append("<font color=\"blue\">").append(sChatterName).append("</font> : ");
			}
		}
		// Poster has me on their list, but is not on mine.
		else if (Game._lPlayerPid != lPosterPid && !bIsPosterMyFriend && bAmIOnPostersFriendList && !bIsPosterClickable){
			sTextBuffer.append("<font color=\"orange\">").append(sChatterName).append("</font> : ");
		}

		// Us - name underlined in blue
		else if (Game._lPlayerPid == lPosterPid && bIsPosterClickable){
			sTextBuffer.append("<font color=\"blue\"><u>").append(sChatterName).append("</u></font> : ");
		}
		// We're on each others lists
		else if (Game._lPlayerPid != lPosterPid && bIsPosterMyFriend && bAmIOnPostersFriendList && bIsPosterClickable){
			sTextBuffer.append("<u><font color=\"green\">").append(sChatterName).append("</font></u> : ");
		}
		else if (Game._lPlayerPid != lPosterPid && bIsPosterMyFriend && bAmIOnPostersFriendList && !bIsPosterClickable){
			sTextBuffer.append("<font color=\"green\">").append(sChatterName).append("</font> : ");
		}		
		// Poster is on my list, but I'm not on theirs.
		else if (Game._lPlayerPid != lPosterPid && bIsPosterMyFriend && !bAmIOnPostersFriendList && bIsPosterClickable){
			sTextBuffer.append("<u><font color=\"red\">").append(sChatterName).append("</font></u> : ");
		}
		else if (Game._lPlayerPid != lPosterPid && bIsPosterMyFriend && !bAmIOnPostersFriendList && !bIsPosterClickable){
			sTextBuffer.append("<font color=\"red\">").append(sChatterName).append("</font> : ");
		}
		// Anyone else
		else {
			sTextBuffer.append("<b>").append(sChatterName).append("</b> : ");
		}
		// read after the branches: a blocked poster's message was replaced above
		sTextBuffer.append(escapeHtml(post.getMessage()));

		String sBgColor;

		// Even-numbered rows are grey and odd-numbered rows white, so rows alternate.
		if ((index%2) == 0){
			sBgColor = "#eeeeee";
		}
		else {
			sBgColor = "#ffffff";
		}

		String sText = 
			"<html><body bgColor="+ sBgColor+"><img src=\"" + sFlagURL + "\" /><img src=\"" + escapeHtml(post.getIconURL()) + "\" width=24 height=24 />" + sTextBuffer.toString() + "</body></html>";		

		return sText;
	}

	/**
	 * Escapes the five characters that could open a tag or close a quoted attribute. Each input
	 * character is handled once, so nothing is escaped twice. Null returns null.
	 */
	private static String escapeHtml(String s){
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch (c){
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * Starts the retriever only if none is running, so repeat calls add no thread.
	 */
	public void start(){
		synchronized (this) {
			if (_retrieverThread == null) {
				_retrieverThread = new Thread(this);
				_retrieverThread.start();
			}
		}
	}

	public void stop(){
		synchronized (this) {
			if (_retrieverThread != null){
				Thread tempT = _retrieverThread;
				// Clearing the field first makes run()'s loop condition fail. The interrupt then
				// ends a pending wait(100).
				_retrieverThread = null;
				tempT.interrupt();
			}
		}
	}

	public void addFriend(long lFriendCode){
		// Automatically updates the next time it can
		synchronized (this) {
			_lFriendCodeToAdd = lFriendCode;

			// 2500 * 3600 = 9,000,000 ms, or 2.5 hours. This fits in an int.
			_lTimeAtLastRefresh = _lTimeAtLastRefresh - 2500 * 3600;
			_lTimeAtLastMessageCheck = _lTimeAtLastMessageCheck - 2500 * 3600;
		}
	}

	/**
	 * Ignores null and blank input. Replaces < and > with parentheses and cuts words over 27
	 * characters to 27 plus "...", giving 30. Splitting with limit -1 keeps the empty strings
	 * between repeated spaces: "hi  there" becomes " hi  there", with a leading space.
	 */
	public void chatThis(String sMessage){
		String sNewChat,sTempChat;
		
		if (sMessage == null)
			return;
		
		sNewChat = sMessage.trim();
		if (sNewChat.length() == 0)
			return;
		synchronized (this) {

			// Strip the message before we talk about it
			// A space goes before every word.
			
			String[] splitMessage = sNewChat.replace("<", "(").replace(">", ")").split(" ", -1);
			sTempChat = "";
			for (int i = 0; i < splitMessage.length; i++) {
				// Keep max word length at 30 chars.
				// (Actually that 30 includes the extra three characters we add on afterwards)
				if (splitMessage[i].length() > 27) {
					splitMessage[i] = splitMessage[i].substring(0, Math.min(27, splitMessage[i].length()))+"...";
				}
				
				sTempChat = sTempChat + " " + splitMessage[i];
			}
			sNewChat = sTempChat;

			_sChatMessage = sNewChat;
			_lTimeAtLastRefresh = _lTimeAtLastRefresh - 2500 * 3600;
		}
	}

	public void upgradeFriends(){
		// Automatically updates the next time it can
		synchronized (this) {
			_lTimeAtLastRefresh = _lTimeAtLastRefresh - 2500 * 3600;
			_bUpgradeFriends = true;
		}
	}

	/**
	 * The loop runs until stop(), until the game's _chatter is a different manager, or until any
	 * exception. Each pass may start a fetch, handles scrolling, waits about 100 ms, and may show
	 * the message layout.
	 */
	public void run() {
		long lNow;
		// Keep our thread alive at all times.
		while(_retrieverThread != null && _game._chatter != null && _game._chatter == this){
			// Partial block here, this code does not need to be thread-safe
			lNow = System.currentTimeMillis();

			try {

				/*
				 * Household keeping actions
				 */
				if (GameScreen.bChatVisible && chatThreadsLive < 3){
					// abs treats a stamp just ahead of lNow as recent too. A fetch thread may set
					// such a stamp after lNow was read.
					if (Math.abs(lNow - _lTimeAtLastRefresh) >= 6000) {
						_lTimeAtLastRefresh = lNow;
						scrollWait++;
						Thread t = 
							new Thread(
								new Runnable() {
									public void run(){
										synchronized (ChatManager.class) { chatThreadsLive++; }
										_game._chatter.getChats(); // This is a blocking call
										// Resetting the stamp when the fetch ends makes the 6000
										// ms gap count from the end of the previous fetch.
										_lTimeAtLastRefresh = System.currentTimeMillis();
										synchronized (ChatManager.class) { chatThreadsLive--; }
								
									}	
								}
							);
						t.start();
					}
				}

				// A pass that starts a fetch raises this to 1 and lowers it straight back to 0, so
				// that pass sends no scroll.
				if (scrollWait > 0)	{
					scrollWait--;
				}
				else {
					_screen.sendMessageToUI(GameScreen.CHAT_SCROLL, null);	// Scroll the chat
				}

				synchronized(this){
					// Paces the loop at about 100 ms per pass. stop()'s interrupt ends the wait
					// early.
					wait(100);
				}

				// Show the message layout again after MESSAGES_DISPLAYED_DELAY.
				if (_game._iNumRecentMessages > 0 && lNow - _lMessagesDisplayedStamp > MESSAGES_DISPLAYED_DELAY) {
					// Show message layout
					_screen.sendMessageToUI(R.id.messageLayout, GameScreen.VISIBLE_INT);
					_lMessagesDisplayedStamp = lNow;
				}

			} catch (Exception e){
				_retrieverThread = null;
			}
		}
	}

}
