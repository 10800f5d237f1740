/*
 * Drives the real GameActivity under Robolectric through GameTestSupport, while a second player
 * talks to the FlowerServer on its own through login and chat, which build the same request bodies
 * as ChatManager. Each test opens the chat and waits for rows, reading their HTML from each web
 * view's last loaded data. It then acts through taps, keys, spinners and links. Posts carry sTag
 * so rows left by other tests on the same server never match. tearDown resets the static chat
 * time, the purchase check and the spinner property.
 */
package com.braviro.origami.daisy;

import static com.braviro.origami.daisy.GameTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.braviro.android.AndroidFlower;
import com.braviro.android.AndroidUser;
import com.braviro.android.ChatterPost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FlowerServer;

/** Chat as the player uses it (jobs A4, A5, A6), with a second player talking to the server directly. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest
{
	GameTestSupport s = new GameTestSupport();
	/**
	 * nanoTime gives a tag that differs between runs and between tests.
	 */
	String sTag = " " + System.nanoTime();

	@Before
	public void setUp()
	{
		ChatManager._lTimeAtLastRefresh = 0;  // the first poll fetches at once
		System.setProperty("robolectric.useRealSpinnerSelection", "true");  // the spinners fire on a change only, as on a device
		s.start();
		// the new player's welcome message shows once: skip it, so that BACK reaches the chat
		s.closeInbox();
		s.waitForRefresh();
		// The test waits until no message shows and no new flower is pending before opening the
		// chat.
		waitFor(() -> !GameScreen.bMessageVisible && (s.game._newFlower == null));
	}

	@After
	public void tearDown()
	{
		s.finish();
		ChatManager._lTimeAtLastRefresh = 0;
		// Only one test turns purchase checks on; resetting here keeps the rest unaffected.
		FlowerServer.VERIFY_PURCHASES = false;
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@SuppressWarnings("unchecked")
	<T extends View> T find(int iId)
	{
		// The cast is unchecked, so asking for the wrong view type fails only where the result is
		// used.
		return (T)s.activity.findViewById(iId);
	}

	void openChat()
	{
		s.tap(Game.BUTTON_CHAT);
		waitFor(() -> GameScreen.bChatVisible);
	}

	/** The chat rows' web views of one poster. */
	List<WebView> views(long lPid)
	{
		TableLayout table = find(R.id.chatTable);
		List<WebView> views = new ArrayList<WebView>();
		for (int i = 0; i < table.getChildCount(); i++)
		{
			TableRow row = (TableRow)table.getChildAt(i);
			// Each row's tag is its post, and its first child is the post's web view.
			if (((ChatterPost)row.getTag()).getPid() == lPid)
			{
				views.add((WebView)row.getChildAt(0));
			}
		}
		return views;
	}

	String text(long lPid)
	{
		String sText = "";
		for (WebView view : views(lPid))
		{
			// Rows are joined one per line, so one check can look for text in any of the poster's
			// rows.
			sText += shadowOf(view).getLastLoadDataWithBaseURL().data + "\n";
		}
		return sText;
	}

	static DataInputStream send(String sPage, ByteArrayOutputStream body) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL("http://flower-server.example/" + sPage).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toByteArray());
		// The whole answer is read before returning, so callers parse it from memory.
		return new DataInputStream(new ByteArrayInputStream(c.getInputStream().readAllBytes()));
	}

	/** Logs another player in with its own uid; returns its {lid, pid}. */
	static long[] login(String sUid) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeUTF(sUid);
		d.writeUTF("Daisy");
		d.writeBoolean(false);
		d.writeUTF("");
		d.writeUTF("");
		// The answer starts with an int that is skipped before the user record.
		DataInputStream in = send("androidflower.jsp", bytes);
		in.readInt();
		AndroidUser user = AndroidUser.getUserFromStream(in, null);
		return new long[] {user.getNumericId(), user.getPid()};
	}

	/** A chat.jsp exchange as ChatManager makes it, for player {lid, pid}; a String posts it, a Long befriends it. */
	static String chat(long[] player, int iMode, String sAction, Object extra) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeLong(player[0]);
		d.writeLong(player[1]);
		// The int after lid and pid is the add-friend mode; mode 1 is used where B's posts must
		// offer the add link.
		d.writeInt(iMode);
		if (extra instanceof String)
		{
			d.writeUTF("Daisy");
			d.writeUTF("Bob");
			d.writeUTF((String)extra);
		}
		else if (extra != null)
		{
			d.writeLong((Long)extra);
		}
		// Decoding as ISO-8859-1 maps each byte to one character, so contains() can look for plain
		// text inside the binary answer.
		return new String(send("chat.jsp?a=" + sAction + "&retrieve=age&oldest=5400000&max=500", bytes).readAllBytes(), "ISO-8859-1");
	}

	@Test
	public void chatShowsThePostsOfBothPlayersPostsTheEntryAndClosesOnBack() throws Exception
	{
		long[] b = login("b" + sTag);
		chat(b, 0, "post", "from B" + sTag);
		openChat();
		waitFor(() -> text(b[1]).contains("<b>Bob</b> : from B" + sTag));

		EditText entry = find(R.id.chatEntry);
		Button done = find(R.id.chatDoneButton);
		entry.setText("  ");
		done.performClick();
		// A blank entry sends nothing.
		assertNull(s.game._chatter._sChatMessage);
		// a plain one-line entry: a keyboard sends Enter as a key, and Enter posts
		EditorInfo info = new EditorInfo();
		entry.onCreateInputConnection(info);
		assertTrue((info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0);
		assertEquals(1, entry.getMaxLines());
		entry.setText("by ime" + sTag);
		assertTrue(entry.requestFocus());
		s.key(KeyEvent.KEYCODE_ENTER);
		waitFor(() -> text(Game._lPlayerPid).contains("by ime" + sTag));
		// Posting clears the entry.
		assertEquals("", entry.getText().toString());
		entry.setText("by done" + sTag);
		done.performClick();
		waitFor(() -> text(Game._lPlayerPid).contains("by done" + sTag));
		// Exactly two rows for the player means each entry was posted once.
		assertEquals(2, views(Game._lPlayerPid).size());
		String sSeenByB = chat(b, 0, "read", null);
		// B reads both posts with the leading space that chatThis adds.
		assertTrue(sSeenByB.contains(" by ime" + sTag) && sSeenByB.contains(" by done" + sTag));

		AndroidFlower before = s.game.currentFlower;
		assertTrue(entry.isFocused());
		s.key(KeyEvent.KEYCODE_BACK);
		assertFalse(GameScreen.bChatVisible);
		// Closing the chat drops its retriever thread, and the refresh it asks for brings a new
		// current flower.
		assertNull(s.game._chatter._retrieverThread);
		waitFor(() -> s.game.currentFlower != before);
		assertEquals(View.INVISIBLE, find(R.id.chatLayout).getVisibility());
		// BACK here only closes the chat and does not finish the activity.
		assertFalse(s.activity.isFinishing());
	}

	@Test
	public void chatAfterTheActivityIsRecreatedShowsNewPostsInTheNewScreen() throws Exception
	{
		Game game = s.game;
		s.controller.recreate();  // e.g. a keyboard opens: the new activity keeps the game
		// The recreated activity must show the same Game, so that the chat reaches the new
		// screen's table.
		assertSame(game, s.showSurface());
		long[] b = login("b" + sTag);
		chat(b, 0, "post", "after" + sTag);
		openChat();
		waitFor(() -> text(b[1]).contains("after" + sTag));
	}

	@Test
	public void addLinkBefriendsThePosterAndItsRowsAreFormattedAgain() throws Exception
	{
		long[] b = login("b" + sTag);
		chat(b, 1, "post", "add me" + sTag);
		openChat();
		waitFor(() -> text(b[1]).contains("<a href=\"?addfriend=" + b[1] + "\">Add Bob</a> : add me" + sTag));
		((Spinner)find(R.id.chatClickableNameSpinner)).setSelection(ChatManager.ADD_FRIENDS_MODE_CLICKABLE);
		waitFor(() -> s.game._chatter._iCurrentAddFriendMode == ChatManager.ADD_FRIENDS_MODE_CLICKABLE);

		WebView view = views(b[1]).get(0);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://flower-server.example/?addfriend=" + b[1]));
		// Once befriended, B's row is formatted again as a one-sided friend, red and underlined,
		// with the add link gone.
		waitFor(() -> text(b[1]).contains("<u><font color=\"red\">Bob</font></u>"));
		assertFalse(text(b[1]).contains("addfriend"));
		assertEquals(1, s.game.usedFriends);

		chat(b, 1, "friend", Game._lPlayerPid);
		chat(b, 1, "post", "thanks" + sTag);
		ChatManager._lTimeAtLastRefresh = 0;  // as a new action does: the next pass fetches at once
		// After B befriends back and posts again, both rows must lose the red.
		waitFor(() -> (views(b[1]).size() == 2) && !text(b[1]).contains("red"));
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
		// the green names, here 2.
		assertEquals(2, text(b[1]).split("<u><font color=\"green\">Bob</font></u>", -1).length - 1);
	}

	@Test
	public void fullFriendListOffersStarsAndTheUpgradeSpendsThemOnTheServer() throws Exception
	{
		long[] a = {Game._lPlayerLid, Game._lPlayerPid};
		for (int i = 0; i < 10; i++)
		{
			// Ten friends added for the player fill the list, as the get-stars button below shows.
			chat(a, 0, "friend", login("f" + i + sTag)[1]);
		}
		s.screen._tapjoyBannerView.setClickable(true);  // the ad above the bar takes taps, as a real one does
		openChat();
		Button getStars = find(R.id.chatGetStarsButton);
		Button upgrade = find(R.id.chatUpgradeFriendsButton);
		View friendsSpinner = find(R.id.chatClickableNameSpinner);
		waitFor(() -> getStars.getVisibility() == View.VISIBLE);
		// With the list full, the get-stars button takes the place of the upgrade button and the
		// mode spinner.
		assertEquals(View.INVISIBLE, upgrade.getVisibility());
		assertEquals(View.INVISIBLE, friendsSpinner.getVisibility());
		assertTrue(getStars.getText().toString(), getStars.getText().toString().endsWith(" more stars to upgrade"));
		s.record();
		s.click(getStars);
		// The tap sends the offer-wall request and closes the chat.
		assertTrue(s.sent.contains(GameScreen.TAPJOY_OFFERWALL + ":null"));
		waitFor(() -> !GameScreen.bChatVisible);
		s.waitForRefresh();  // closing chat asks for a refresh: it is back before the stars are bought

		FlowerServer.VERIFY_PURCHASES = true;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeLong(a[0]);
		d.writeLong(a[1]);
		d.writeUTF("stars_300");
		d.writeUTF("");
		d.writeUTF("");
		d.writeLong(0);
		// Buys stars_300 directly at the server for the player's own account, with purchase checks
		// on.
		send("buystars.jsp", bytes);
		openChat();
		waitFor(() -> (upgrade.getVisibility() == View.VISIBLE) && GameScreen.bMessageVisible);
		s.closeInbox();  // the server's note on the stars shows over the chat
		s.click(upgrade);
		// The upgrade raises max friends to 15 and shows the spinner again, leaving 10 stars.
		waitFor(() -> (s.game.maxFriends == 15) && (friendsSpinner.getVisibility() == View.VISIBLE));
		assertEquals(10, s.game._starsAvailable);
		assertEquals(View.INVISIBLE, upgrade.getVisibility());
	}

	@Test
	public void chatMenuClosesChatAndOpensTheChosenPage()
	{
		Spinner menu = find(R.id.chatMenuSpinner);
		WebView spendView = find(R.id.spendSeedsView);
		// an item that was there before and the mended one
		int[][] items = {{GameScreen.CHAT_MENU_SCORES, GameScreen.SHOW_SCORES}, {GameScreen.CHAT_MENU_REPORT_ABUSE, GameScreen.SHOW_REPORTABUSE}};
		for (int[] item : items)
		{
			openChat();
			menu.setSelection(item[0]);
			String sURL = "http://flower-server.example/iphoneflower.jsp?uid=" + s.game._sPlayerUID + "&gid=Daisy&device=android&show=" + item[1] + "&menu=false";
			waitFor(() -> sURL.equals(shadowOf(spendView).getLastLoadedUrl()));
			assertFalse(GameScreen.bChatVisible);
			assertTrue(GameScreen.bSpendVisible);
			// The menu goes back to position 0 after each choice, so choosing the same item again
			// still fires a change.
			assertEquals(0, menu.getSelectedItemPosition());
			// BACK closes the spend page before the next item is tried.
			s.key(KeyEvent.KEYCODE_BACK);
		}
	}
}
