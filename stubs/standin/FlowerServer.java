package standin;

import com.braviro.android.AndroidFlower;
import com.braviro.android.AndroidUser;
import com.braviro.android.ChatterFilterV1;
import com.braviro.android.ChatterPost;
import com.braviro.origami.daisy.GameScreen;
import com.braviro.origami.daisy.PurchaseNotice;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**************************************************************************************************
 * A stand-in for the game's server, for tests and local runs. It is not the real server: it keeps
 * every player in memory (AndroidUser and AndroidFlower, sent in their own stream formats) and
 * forgets them when it stops. HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (key store: the
 * PKCS12 file named by javax.net.ssl.trustStore) serve the same pages, routed by the last part of
 * the path. Requests are POSTs with a DataOutputStream body; answers are DataOutputStream bytes.
 *
 * androidflower.jsp  uid, gameId, water?, new name or "", new flag or "". An unknown uid gets a
 *                    new user and daisy with starting seeds, stars and a welcome message. Time is
 *                    passed, the flower watered and renamed as asked. Answer: 1, user stream,
 *                    flower stream, the five multipliers; the inbox then counts as delivered.
 * flowerstats.jsp    uid, flower type name (not checked: one flower a player). Answer: -1 and a
 *                    message, or 1, the flower as stored, ms since its _lLastAccessStamp and the
 *                    five multipliers. Time is NOT passed here: the client passes that time itself.
 * chat.jsp           ?a=post|read|friend|upgradefriends&retrieve=age|id&oldest=..&max=..; body
 *                    lid, pid, add-friend mode, then for post: gameId, name, message; for friend:
 *                    friend pid. Unknown pid: 404. Answer in ChatManager.processRetrievalResults
 *                    order: account, optional friend update, posts, new inbox messages.
 * buystars.jsp       lid, pid, product, signed data, signature, stamp. Signatures cannot be checked
 *                    here, so the answer is INVALID, unless VERIFY_PURCHASES (tests) is set: then
 *                    the digits of the product id are credited as stars and the answer is VERIFIED.
 * iphoneflower.jsp   the game's web pages: a tiny HTML page naming `show`, with shop links.
 **************************************************************************************************/
public class FlowerServer implements HttpHandler
{
	/** set true only by tests: buystars then trusts every purchase */
	public static boolean VERIFY_PURCHASES = false;

	public static final int RESULT_ERROR = -1;
	public static final int RESULT_SUCCESS = 1;
	public static final String ICON_URL = "http://flower-server.example/images/daisy.png";
	public static final String FLAG_URL = "http://flower-server.example/flags/";
	public static final int MAX_POSTS_KEPT = 500;
	/** the age the chat asks for when it has no post id yet (1.5 hours) */
	public static final long DEFAULT_CHAT_AGE_MS = 5400000L;

	private static FlowerServer _instance = null;

	protected static class Player
	{
		public AndroidUser _user;
		public AndroidFlower _flower;
		public int _iAddFriendMode = 0;
	}

	protected HashMap<String, Player> _playersByUid = new HashMap<String, Player>();
	protected HashMap<Long, Player> _playersByPid = new HashMap<Long, Player>();
	protected ArrayList<ChatterPost> _posts = new ArrayList<ChatterPost>();
	protected long _lNextLid = 1000;
	protected long _lNextPid = 5000;
	protected long _lNextPostId = 1;

	protected ExecutorService _executor;
	protected HttpServer _httpServer;
	protected HttpsServer _httpsServer;

	public static void main(String[] args) throws Exception { start(); Thread.currentThread().join(); }

	/**
	 * Starts the servers once; later calls return the running instance.
	 */
	public static synchronized FlowerServer start()
	{
		if (_instance == null)
		{
			FlowerServer server = new FlowerServer();
			try
			{
				server.listen();
			}
			catch (Exception e)
			{
				server.stop();
				throw new IllegalStateException("flower stand-in server could not start: " + e, e);
			}
			_instance = server;
		}
		return _instance;
	}

	protected void listen() throws Exception
	{
		_executor = Executors.newFixedThreadPool(4);
		_httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		_httpServer.createContext("/", this);
		_httpServer.setExecutor(_executor);
		_httpServer.start();

		String sStore = System.getProperty("javax.net.ssl.trustStore");
		if (sStore == null)
		{
			System.out.println("FlowerServer: no javax.net.ssl.trustStore, HTTPS not started");
			return;
		}
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream storeIn = new FileInputStream(sStore);
		try
		{
			keys.load(storeIn, password);
		}
		finally
		{
			storeIn.close();
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		_httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		_httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		_httpsServer.createContext("/", this);
		_httpsServer.setExecutor(_executor);
		_httpsServer.start();
	}

	public void stop()
	{
		synchronized (FlowerServer.class)
		{
			if (_httpServer != null)
			{
				_httpServer.stop(0);
			}
			if (_httpsServer != null)
			{
				_httpsServer.stop(0);
			}
			if (_executor != null)
			{
				_executor.shutdownNow();
			}
			if (_instance == this)
			{
				_instance = null;
			}
		}
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		int iStatus = 200;
		String sType = "application/octet-stream";
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		try
		{
			String sPath = exchange.getRequestURI().getPath();
			String sPage = sPath.substring(sPath.lastIndexOf('/') + 1);
			HashMap<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
			DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
			DataOutputStream dataOut = new DataOutputStream(bytesOut);

			if (sPage.equals("androidflower.jsp"))
			{
				login(dataIn, dataOut);
			}
			else if (sPage.equals("flowerstats.jsp"))
			{
				flowerStats(dataIn, dataOut);
			}
			else if (sPage.equals("chat.jsp"))
			{
				iStatus = chat(params, dataIn, dataOut);
			}
			else if (sPage.equals("buystars.jsp"))
			{
				buyStars(dataIn, dataOut);
			}
			else if (sPage.equals("iphoneflower.jsp"))
			{
				sType = "text/html; charset=utf-8";
				dataOut.write(webPage(params).getBytes("UTF-8"));
			}
			else
			{
				iStatus = 404;
			}
			dataOut.flush();
		}
		catch (EOFException e)
		{
			iStatus = 400;  // short body
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			iStatus = 500;
		}

		byte[] bytes = (iStatus == 200) ? bytesOut.toByteArray() : new byte[0];
		exchange.getResponseHeaders().set("Content-Type", sType);
		exchange.sendResponseHeaders(iStatus, (bytes.length == 0) ? -1 : bytes.length);
		OutputStream responseOut = exchange.getResponseBody();
		responseOut.write(bytes);
		responseOut.close();
	}

	/**
	 * androidflower.jsp: the game's login and refresh.
	 */
	protected synchronized void login(DataInputStream dataIn, DataOutputStream dataOut) throws Exception
	{
		String sUid = dataIn.readUTF();
		String sGameId = dataIn.readUTF();
		boolean bWater = dataIn.readBoolean();
		String sName = dataIn.readUTF();
		String sFlag = dataIn.readUTF();
		long lNow = System.currentTimeMillis();

		Player player = _playersByUid.get(sUid);
		if (player == null)
		{
			player = new Player();
			player._user = new AndroidUser(sUid, _lNextLid++, _lNextPid++);
			player._user.setDeviceType(AndroidUser.DEVICE_TYPE_ANDROID);
			player._flower = new AndroidFlower(sGameId, "", player._user.getNumericId(), player._user.getPid(), sUid, AndroidFlower.FLOWER_TYPE_DAISY, player._user);
			player._user.setManualPoints(100);
			player._user.addManualStars(10);
			player._user.addMessageToInbox("Daisy", "Welcome to your daisy! Water it and bring up the sun to make it grow.", true);
			_playersByUid.put(sUid, player);
			_playersByPid.put(player._user.getPid(), player);
		}
		AndroidUser user = player._user;
		AndroidFlower flower = player._flower;

		flower.passTime(lNow, -1);
		if (bWater)
		{
			flower.attendFlower();
		}
		if (sName.length() > 0)
		{
			flower.setPlayerName(sName);
			user.setRecentName(sName);
		}
		if (sFlag.length() > 0)
		{
			user.setChosenCountryCode(sFlag);
		}

		dataOut.writeInt(RESULT_SUCCESS);
		user.putUserIntoStream(dataOut, false);
		flower.putFlowerIntoStream(dataOut, false);
		writeMultipliers(dataOut);
		// each inbox message is delivered once
		while (user.getNumUndeliveredMessages() > 0)
		{
			user.removeOldestUndeliveredMessage();
		}
	}

	/**
	 * flowerstats.jsp: the notifier service's look at the flower, as last stored.
	 */
	protected synchronized void flowerStats(DataInputStream dataIn, DataOutputStream dataOut) throws Exception
	{
		String sUid = dataIn.readUTF();
		dataIn.readUTF();  // flower type name
		Player player = _playersByUid.get(sUid);
		if (player == null)
		{
			dataOut.writeInt(RESULT_ERROR);
			dataOut.writeUTF("no flower for uid(" + sUid + ")");
			return;
		}
		dataOut.writeInt(RESULT_SUCCESS);
		player._flower.putFlowerIntoStream(dataOut, false);
		dataOut.writeLong(System.currentTimeMillis() - player._flower._lLastAccessStamp);
		writeMultipliers(dataOut);
	}

	/**
	 * chat.jsp: one action, then the account, the posts asked for and the new inbox messages.
	 * Returns the HTTP status.
	 */
	protected synchronized int chat(HashMap<String, String> params, DataInputStream dataIn, DataOutputStream dataOut) throws Exception
	{
		dataIn.readLong();  // lid
		long lPid = dataIn.readLong();
		int iAddFriendMode = dataIn.readInt();
		Player me = _playersByPid.get(lPid);
		if (me == null)
		{
			return 404;
		}
		me._iAddFriendMode = iAddFriendMode;
		long lNow = System.currentTimeMillis();
		String sAction = params.containsKey("a") ? params.get("a") : "read";
		Player friend = null;

		if (sAction.equals("post"))
		{
			String sGameId = dataIn.readUTF();
			String sName = dataIn.readUTF();
			String sMessage = dataIn.readUTF();
			String sFlagURL = FLAG_URL + me._user.getChosenCountryCode(true).toLowerCase() + ".png";
			ChatterPost post = new ChatterFilterV1().filter(new ChatterPost(me._user.getNumericId(), lPid, sName, ICON_URL, sGameId, sFlagURL, sMessage, lNow, _lNextPostId++));
			if (post != null)
			{
				_posts.add(post);
				if (_posts.size() > MAX_POSTS_KEPT)
				{
					_posts.remove(0);
				}
			}
		}
		else if (sAction.equals("friend"))
		{
			long lFriendPid = dataIn.readLong();
			Player added = _playersByPid.get(lFriendPid);
			if ((added != null) && (added != me) && me._user.addFriend(lFriendPid, false))
			{
				added._user.addMessageToInbox("Daisy", me._flower.getName() + " added you as a friend!", true);
				friend = added;
			}
		}
		else if (sAction.equals("upgradefriends"))
		{
			int iCost = GameScreen.getFriendsListCost(me._user.getMaxFriends() + 5);
			if (me._user.spendStars(iCost))
			{
				me._user.addToMaxFriends(5);
			}
		}

		AndroidUser user = me._user;
		dataOut.writeUTF("");  // heap prize
		dataOut.writeLong((long)user.getAvailablePointsNotSync());
		dataOut.writeLong(user.getAvailableStarsNotSync());
		dataOut.writeInt(user.getMaxFriends());
		dataOut.writeInt(user.getFriendsCountCached());
		dataOut.writeBoolean(user.areMessagesBlocked());
		dataOut.writeInt(0);  // unused
		dataOut.writeBoolean(friend != null);
		if (friend != null)
		{
			dataOut.writeLong(friend._user.getPid());
			dataOut.writeBoolean(friend._user.isFriend(lPid));
			dataOut.writeBoolean(user.isFriend(friend._user.getPid()));
			dataOut.writeBoolean(hasFriendRoom(friend._user));
		}

		// posts, oldest first
		boolean bById = "id".equals(params.get("retrieve"));
		long lOldest = parseLong(params.get("oldest"), bById ? 0 : DEFAULT_CHAT_AGE_MS);
		long lMax = parseLong(params.get("max"), 20);
		ArrayList<ChatterPost> wanted = new ArrayList<ChatterPost>();
		for (int i = 0; (i < _posts.size()) && (wanted.size() < lMax); i++)
		{
			ChatterPost post = _posts.get(i);
			if (bById ? (post.getMessageId() >= lOldest) : (post.getTimeStamp() >= lNow - lOldest))
			{
				wanted.add(post);
			}
		}
		dataOut.writeInt(wanted.size());
		for (int i = 0; i < wanted.size(); i++)
		{
			ChatterPost post = wanted.get(i);
			Player poster = _playersByPid.get(post.getPid());
			dataOut.writeLong(post.getMessageId());
			dataOut.writeLong(post.getPid());
			dataOut.writeLong(post.getLid());
			dataOut.writeUTF(post.getGameId());
			dataOut.writeUTF(post.getIconURL());
			dataOut.writeUTF(post.getCountryFlagURL());
			dataOut.writeUTF(post.getName());
			dataOut.writeUTF(post.getMessage());
			dataOut.writeLong(lNow - post.getTimeStamp());
			dataOut.writeBoolean(poster._iAddFriendMode != 0);
			dataOut.writeBoolean(user.isFriend(post.getPid()));
			dataOut.writeBoolean(poster._user.isFriend(lPid));
			dataOut.writeBoolean(hasFriendRoom(poster._user));
			dataOut.writeInt(0);  // unused
			dataOut.writeBoolean(poster._user.areMessagesBlocked());
		}

		// new inbox messages, delivered once
		int iMessages = user.getNumUndeliveredMessages();
		dataOut.writeInt(iMessages);
		for (int i = 0; i < iMessages; i++)
		{
			dataOut.writeUTF(user.getOldestUndeliveredMessageSender());
			dataOut.writeUTF(user.getOldestUndeliveredMessageBody());
			user.removeOldestUndeliveredMessage();
		}
		return 200;
	}

	/**
	 * buystars.jsp: a store purchase to credit.
	 */
	protected synchronized void buyStars(DataInputStream dataIn, DataOutputStream dataOut) throws Exception
	{
		dataIn.readLong();  // lid
		long lPid = dataIn.readLong();
		String sProductId = dataIn.readUTF();
		dataIn.readUTF();  // signed data
		dataIn.readUTF();  // signature
		dataIn.readLong();  // purchase stamp
		Player player = _playersByPid.get(lPid);
		if (!VERIFY_PURCHASES || (player == null))
		{
			dataOut.writeLong(PurchaseNotice.SERVER_RESPONSE_INVALID);
			return;
		}
		long lStars = parseLong(sProductId.replaceAll("[^0-9]", ""), 0);
		player._user.addManualStars(lStars);
		player._user.setHasPurchasedSomething(true);
		player._user.addMessageToInbox("Daisy", "Your " + lStars + " stars have arrived!", true);
		dataOut.writeLong(PurchaseNotice.SERVER_RESPONSE_VERIFIED);
	}

	/**
	 * iphoneflower.jsp: the shop, help and offer pages shown in the game's web views.
	 */
	protected String webPage(HashMap<String, String> params)
	{
		long lShow = parseLong(params.get("show"), -1);
		String sPage = "<html><body><h3>Daisy page show=" + lShow + "</h3>\n";
		if ((lShow == GameScreen.SHOW_MENU) || (lShow == GameScreen.SHOW_ITEMS) || (lShow == GameScreen.SHOW_STARS))
		{
			sPage += "<a href=\"?buystars=stars_50\">Buy 50 stars</a><br/>\n<a href=\"?papayas=400\">Buy stars with 400 papayas</a>\n";
		}
		return sPage + "</body></html>\n";
	}

	protected static void writeMultipliers(DataOutputStream dataOut) throws IOException
	{
		dataOut.writeInt(AndroidFlower.FERTILIZER_MULTIPLIER);
		dataOut.writeInt(AndroidFlower.FERTILIZER_SUPER_MULTIPLIER);
		dataOut.writeInt(AndroidFlower.WARP_SPEED_MULTIPLIER);
		dataOut.writeInt(AndroidFlower.WATER_BONUS_MULTIPLIER);
		dataOut.writeInt(AndroidFlower.GIGA_FERTILIZER_MULTIPLIER);
	}

	protected static boolean hasFriendRoom(AndroidUser user)
	{
		return user.getFriendsCountCached() < user.getMaxFriends();
	}

	protected static long parseLong(String s, long lDefault)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (Exception e)
		{
			return lDefault;
		}
	}

	protected static HashMap<String, String> parseQuery(String sQuery) throws IOException
	{
		HashMap<String, String> params = new HashMap<String, String>();
		if (sQuery != null)
		{
			String[] pairs = sQuery.split("&");
			for (int i = 0; i < pairs.length; i++)
			{
				int iEquals = pairs[i].indexOf('=');
				if (iEquals > 0)
				{
					params.put(URLDecoder.decode(pairs[i].substring(0, iEquals), "UTF-8"), URLDecoder.decode(pairs[i].substring(iEquals + 1), "UTF-8"));
				}
			}
		}
		return params;
	}
}
