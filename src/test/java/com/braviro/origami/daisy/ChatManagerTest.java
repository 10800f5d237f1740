/*
 * Tests ChatManager's HTTP exchange with the server, the way an answer updates the game and the
 * chat, the HTML built for each post, how chatThis cleans an entry, and the add-friend link
 * handled by ChatterPostWebViewClient. setUp builds a Game with a visible flower and a ChatManager
 * wired to it as game._chatter, after saving the static player pid and activity that tearDown puts
 * back. account and post write answer bytes in the order processRetrievalResults reads them. The
 * tests feed those bytes in directly or serve them from a local HttpServer.
 */
package com.braviro.origami.daisy;

import static org.junit.Assert.*;

import com.braviro.android.AndroidFlower;
import com.braviro.android.ChatterPost;
import com.sun.net.httpserver.HttpServer;
import com.tapjoy.TapjoyConnect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ChatManager's request, answer and formatting rules, and the post link's add-friend rule. */
@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest
{
	Game game;
	ChatManager chat;
	/**
	 * The static values saved here are restored in tearDown so other tests see them unchanged.
	 */
	long savedPid;
	GameActivity savedActivity;

	@Before
	public void setUp()
	{
		savedPid = Game._lPlayerPid;
		// Pid 1 is the player's own, which the formatting test uses for the player's own posts.
		Game._lPlayerPid = 1;
		savedActivity = Game._activity;
		Game._activity = null;  // no saved game to load
		game = new Game();
		game._sPlayerUID = "me";
		game.maxFriends = 10;
		game.usedFriends = 2;
		game._visibleFlower = new AndroidFlower("Ann", "", 100, 1, "me", AndroidFlower.FLOWER_TYPE_DAISY, null);
		// The 100 and 1 given here open every request body, as the request test shows.
		chat = new ChatManager("http://127.0.0.1:1/chat.jsp", 100, 1, null, game);
		game._chatter = chat;
	}

	@After
	public void tearDown()
	{
		Game._lPlayerPid = savedPid;
		Game._activity = savedActivity;
		// The refresh time is static and chatThis changes it, so it is reset after each test.
		ChatManager._lTimeAtLastRefresh = 0;
	}

	/** The account part of an answer, up to the friend-update flag. */
	static DataOutputStream account(ByteArrayOutputStream bytes, long lSeeds, int iUsed) throws Exception
	{
		DataOutputStream d = new DataOutputStream(bytes);
		// Layout as written here: prize text, seeds, stars, max friends, used friends, a flag the
		// answer test reads back as _bIsBlocked, then an int written as 0.
		d.writeUTF("<prize>");
		d.writeLong(lSeeds);
		d.writeLong(7);
		d.writeInt(15);
		d.writeInt(iUsed);
		d.writeBoolean(true);
		d.writeInt(0);
		return d;
	}

	static void post(DataOutputStream d, long lId, long lPid, boolean bMyFriend) throws Exception
	{
		// The fields the answer test checks come back as id, pid, game id, icon, flag, name and
		// message; bMyFriend is the relation the second answer changes for pid 21.
		d.writeLong(lId);
		d.writeLong(lPid);
		d.writeLong(0);
		d.writeUTF("Daisy");
		d.writeUTF("icon.png");
		d.writeUTF("flag.png");
		d.writeUTF("Bob" + lId);
		d.writeUTF("msg" + lId);
		d.writeLong(0);
		d.writeBoolean(true);
		d.writeBoolean(bMyFriend);
		d.writeBoolean(false);
		d.writeBoolean(true);
		d.writeInt(0);
		d.writeBoolean(false);
	}

	@Test
	public void requestSendsOneActionInOrderAndRetrievesByAgeThenById() throws Exception
	{
		final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
		final List<byte[]> bodies = Collections.synchronizedList(new ArrayList<byte[]>());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = account(bytes, 5, 2);
		// No relation update follows the account part; one post with id 41 follows, then an empty
		// inbox.
		d.writeBoolean(false);
		d.writeInt(1);
		post(d, 41, 20, false);
		d.writeInt(0);
		final byte[] answer = bytes.toByteArray();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler records each request's query and body and answers every request with the
		// same bytes.
		server.createContext("/", x -> {
			queries.add(x.getRequestURI().getRawQuery());
			bodies.add(x.getRequestBody().readAllBytes());
			x.sendResponseHeaders(200, answer.length);
			x.getResponseBody().write(answer);
			x.close();
		});
		server.start();
		try
		{
			chat = new ChatManager("http://127.0.0.1:" + server.getAddress().getPort() + "/chat.jsp", 100, 1, null, game);
			// The mode chosen here is sent as the int 2 after the two longs in each request body.
			chat._iCurrentAddFriendMode = ChatManager.ADD_FRIENDS_MODE_FRIENDFINDER;
			chat.chatThis("hi");
			chat.addFriend(77);
			chat.upgradeFriends();
			for (int i = 0; i < 4; i++)
			{
				// Four passes send four requests, each carrying one queued action, so each action
				// needs its own pass.
				chat.getChats();
			}
		}
		finally
		{
			server.stop(0);
		}
		// The actions go out as upgrade, friend, post, then a plain read, not in the order they
		// were queued.
		assertEquals("chatver=2&a=upgradefriends&retrieve=age&oldest=5400000&max=20", queries.get(0));
		// After the first answer delivered post 41, requests switch from age to id and ask from
		// 42, the last id plus one.
		assertEquals("chatver=2&a=friend&retrieve=id&oldest=42&max=20", queries.get(1));
		assertEquals("chatver=2&a=post&retrieve=id&oldest=42&max=20", queries.get(2));
		assertEquals("chatver=2&a=read&retrieve=id&oldest=42&max=20", queries.get(3));

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream e = new DataOutputStream(expected);
		e.writeLong(100);
		e.writeLong(1);
		e.writeInt(2);
		assertArrayEquals(expected.toByteArray(), bodies.get(0));
		assertArrayEquals(expected.toByteArray(), bodies.get(3));
		e.writeLong(77);
		// The friend request adds pid 77 after the shared prefix.
		assertArrayEquals(expected.toByteArray(), bodies.get(1));
		expected.reset();
		e.writeLong(100);
		e.writeLong(1);
		e.writeInt(2);
		e.writeUTF("Daisy");
		e.writeUTF("Ann");
		// The post body carries the game id, the visible flower's name and the message with the
		// leading space chatThis adds.
		e.writeUTF(" hi");
		assertArrayEquals(expected.toByteArray(), bodies.get(2));
	}

	@Test
	public void answerIsAppliedFieldByFieldAndATruncatedAnswerKeepsWhatWasApplied() throws Exception
	{
		game.addMessage("Old", "kept");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = account(bytes, 5, 3);
		// Here a relation update follows: pid 9, then three flags, of which the middle false lands
		// in _PidIsMyFriendTable.
		d.writeBoolean(true);
		d.writeLong(9);
		d.writeBoolean(true);
		d.writeBoolean(false);
		d.writeBoolean(true);
		d.writeInt(2);
		post(d, 45, 20, false);
		post(d, 43, 21, false);
		// One inbox message with its sender and text follows the two posts.
		d.writeInt(1);
		d.writeUTF("Sys");
		d.writeUTF("hello");
		chat.processRetrievalResults(new ByteArrayInputStream(bytes.toByteArray()));

		assertEquals("<prize>", chat._sCurrentHeapPrize);
		assertEquals(5, game._seedsAvailable);
		assertEquals(7, game._starsAvailable);
		assertEquals(15, game.maxFriends);
		assertEquals(3, game.usedFriends);
		assertTrue(chat._bIsBlocked);
		assertEquals(-180000L, chat._lMessagesDisplayedStamp);
		assertTrue(chat._PidHasMeAsFriendTable.get(9L));
		assertFalse(chat._PidIsMyFriendTable.get(9L));
		assertTrue(chat._PidHasFriendRoomTable.get(9L));
		assertEquals(Collections.singleton(9L), chat._changedPids);
		// The last retrieved id is the highest received, 45, though that post came first.
		assertEquals(45, chat._lLastRetrievedMessageId);
		assertEquals(2, chat.getChatCount());
		ChatterPost first = chat.getChatForDisplay();
		assertEquals(45, first.getMessageId());
		assertEquals(20, first.getPid());
		assertEquals("Bob45", first.getName());
		assertEquals("msg45", first.getMessage());
		assertEquals("flag.png", first.getCountryFlagURL());
		assertEquals("icon.png", first.getIconURL());
		assertEquals("Daisy", first.getGameId());
		assertEquals(43, chat.getChatForDisplay().getMessageId());
		assertEquals(2, game.getMessageCount());
		// The inbox message is added after the one that was already there.
		assertArrayEquals(new String[] {"Old", "kept"}, game._recentMessages[0]);
		assertArrayEquals(new String[] {"Sys", "hello"}, game._recentMessages[1]);

		// a poster seen again: only a changed relation marks the pid; the answer ends before the
		// inbox strings it announced
		// (a full friend list of a flower over a day old is reported to Tapjoy)
		chat._changedPids.clear();
		TapjoyConnect.requestTapjoyConnect(RuntimeEnvironment.getApplication(), "", "");
		game.currentFlower = game._visibleFlower;
		// Moving the creation time back two days makes the flower over a day old.
		game.currentFlower._lCreatedStamp -= 2 * ChatManager.MS_IN_DAY;
		bytes.reset();
		d = account(bytes, 50, 10);
		d.writeBoolean(false);
		d.writeInt(2);
		post(d, 46, 20, false);
		post(d, 47, 21, true);
		d.writeInt(1);
		d.writeUTF("Sys");
		// This answer announces one inbox message but gives only its sender.
		chat.processRetrievalResults(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(50, game._seedsAvailable);
		assertTrue(game._bFiredFullFriendListToTapjoy);
		// Only pid 21, now my friend, is marked; pid 20's relation is unchanged.
		assertEquals(Collections.singleton(21L), chat._changedPids);
		assertEquals(2, chat.getChatCount());
		// The seeds and the new posts were applied before the answer ran out, while the incomplete
		// inbox message was not added.
		assertEquals(2, game.getMessageCount());
	}

	String format(int index, long lPid, boolean bClickable, boolean bMyFriend, boolean bOnTheirs, boolean bRoom, boolean bBlocked)
	{
		// All five tables are filled for the pid before formatting, since the text depends on each
		// of them.
		chat._PidClickableTable.put(lPid, bClickable);
		chat._PidIsMyFriendTable.put(lPid, bMyFriend);
		chat._PidHasMeAsFriendTable.put(lPid, bOnTheirs);
		chat._PidHasFriendRoomTable.put(lPid, bRoom);
		chat._PidIsBlockedTable.put(lPid, bBlocked);
		String s = chat.getFormattedPostText(index, new ChatterPost(-1, lPid, "Bob", "i.png", "Daisy", "f.png", "hi", 0, 1));
		// Even rows get #eeeeee and odd rows #ffffff; the flag image comes before the icon, which
		// is drawn at 24 by 24.
		String sHead = "<html><body bgColor=" + ((index % 2 == 0) ? "#eeeeee" : "#ffffff") + "><img src=\"f.png\" /><img src=\"i.png\" width=24 height=24 />";
		assertTrue(s, s.startsWith(sHead) && s.endsWith("</body></html>"));
		return s.substring(sHead.length(), s.length() - "</body></html>".length());
	}

	@Test
	public void postsAreFormattedByThePostersRelation()
	{
		chat._sCurrentHeapPrize = "<10 stars>";
		// The heap pid gets a link to the heap page, with its prize text escaped.
		assertEquals("<b>Bob</b> : <a href=\"iphoneflower.jsp?show=21&uid=me&gid=Daisy\"> Contribute to the Heap! Current prize( &lt;10 stars&gt; )</a> : hi",
				format(0, ChatManager.HEAP_USER_PID, false, false, false, false, false));
		// A blocked poster's row shows no message, whatever the other flags are.
		assertEquals("<b>Bob</b> I was bad", format(1, 50, true, false, false, true, true));
		// The add link shows for a clickable poster who is not my friend when either room or the
		// other side's list holds me, as in the next line.
		assertEquals("<a href=\"?addfriend=50\">Add Bob</a> : hi", format(0, 50, true, false, false, true, false));
		assertEquals("<a href=\"?addfriend=50\">Add Bob</a> : hi", format(0, 50, true, false, true, false, false));
		assertEquals("<font color=\"blue\">Bob</font> : hi", format(0, 50, true, false, false, false, false));
		// Without clickable, a poster who has me as a friend shows orange.
		assertEquals("<font color=\"orange\">Bob</font> : hi", format(0, 50, false, false, true, true, false));
		// Pid 1 is the player, shown blue and underlined when clickable, otherwise bold.
		assertEquals("<font color=\"blue\"><u>Bob</u></font> : hi", format(0, 1, true, false, false, true, false));
		assertEquals("<b>Bob</b> : hi", format(0, 1, false, false, false, true, false));
		// A friend who lists me back shows green and a one-sided friend red; clickable adds the
		// underline.
		assertEquals("<u><font color=\"green\">Bob</font></u> : hi", format(0, 50, true, true, true, true, false));
		assertEquals("<font color=\"green\">Bob</font> : hi", format(0, 50, false, true, true, true, false));
		assertEquals("<u><font color=\"red\">Bob</font></u> : hi", format(0, 50, true, true, false, true, false));
		assertEquals("<font color=\"red\">Bob</font> : hi", format(0, 50, false, true, false, true, false));
		assertEquals("<b>Bob</b> : hi", format(1, 50, false, false, false, true, false));
		game.usedFriends = game.maxFriends;
		// With the friend list full, the same poster who got the add link above is shown blue
		// instead.
		assertEquals("<font color=\"blue\">Bob</font> : hi", format(0, 50, true, false, true, true, false));

		chat._PidIsBlockedTable.put(60L, false);
		chat._PidClickableTable.put(60L, false);
		chat._PidIsMyFriendTable.put(60L, false);
		chat._PidHasMeAsFriendTable.put(60L, false);
		chat._PidHasFriendRoomTable.put(60L, false);
		// Angle brackets, ampersands and both quote marks are escaped in the name, the message and
		// both image URLs.
		assertEquals("<html><body bgColor=#eeeeee><img src=\"f&quot;.png\" /><img src=\"&lt;i&gt;\" width=24 height=24 /><b>&lt;Al &amp; &quot;Jo&quot;&gt;</b> : &lt;script&gt;&#39;x&#39;&lt;/script&gt;</body></html>",
				chat.getFormattedPostText(0, new ChatterPost(-1, 60, "<Al & \"Jo\">", "<i>", "Daisy", "f\".png", "<script>'x'</script>", 0, 1)));
	}

	@Test
	public void chatThisTrimsReplacesAndCutsLongWords()
	{
		ChatManager._lTimeAtLastRefresh = 10000000L;
		chat.chatThis(null);
		chat.chatThis(" \t ");
		assertNull(chat._sChatMessage);
		// Null and blank entries leave no message and do not touch the refresh time.
		assertEquals(10000000L, ChatManager._lTimeAtLastRefresh);
		chat.chatThis("  a <b>  c  ");
		// The entry is trimmed, angle brackets become round ones, inner spaces stay, and a leading
		// space is added.
		assertEquals(" a (b)  c", chat._sChatMessage);
		assertEquals(1000000L, ChatManager._lTimeAtLastRefresh);
		chat.chatThis("abcdefghijklmnopqrstuvwxyz1 abcdefghijklmnopqrstuvwxyz12");
		// A word of 27 characters stays whole; one of 28 is cut to its first 27 with "..."
		// appended.
		assertEquals(" abcdefghijklmnopqrstuvwxyz1 abcdefghijklmnopqrstuvwxyz1...", chat._sChatMessage);
	}

	@Test
	public void addLinkQueuesTheFriendOnlyWhileThePlayerHasRoom()
	{
		ChatterPostWebViewClient client = new ChatterPostWebViewClient(game, null, null, null);
		// The link is consumed and 77 is queued while 2 of 10 friend slots are used.
		assertTrue(client.shouldOverrideUrlLoading(null, "http://flower-server.example/?addfriend=77"));
		assertEquals(77, chat._lFriendCodeToAdd);
		chat._lFriendCodeToAdd = -1;
		game.usedFriends = game.maxFriends;
		assertTrue(client.shouldOverrideUrlLoading(null, "http://flower-server.example/?addfriend=78"));
		assertEquals(-1, chat._lFriendCodeToAdd);
		// Both pids are marked changed, including the one not queued because the list was full.
		assertEquals(new java.util.HashSet<Long>(java.util.Arrays.asList(77L, 78L)), chat._changedPids);
	}
}
