/*
 * Drives GameActivity end to end under Robolectric. Each test calls start(), which builds a fresh
 * GameTestSupport, launches the activity against the local flower server and keeps its Game in g.
 * The test then acts through taps, keys and clicks on the activity's window, and checks Game
 * fields, GameScreen's static visibility flags, overlay views and pixels of a bitmap the game is
 * drawn into. Server answers and the game thread arrive asynchronously, so waiting is done with
 * waitFor and idle, which run the main looper until a condition holds. tearDown finishes the
 * support so the game thread and static flags do not reach the next test; the last test builds a
 * bare Game with no activity.
 */
package com.braviro.origami.daisy;

import static com.braviro.origami.daisy.GameTestSupport.idle;
import static com.braviro.origami.daisy.GameTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.braviro.android.AndroidFlower;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The game as the player meets it: GameActivity in Robolectric against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	/**
	 * One hour in milliseconds, 60 × 60 × 1000, used to backdate stamps.
	 */
	private static final long HOUR = 3600000L;
	/**
	 * Stays null in a test that never calls start(), which tearDown checks for.
	 */
	private GameTestSupport s;
	private Game g;

	@After
	public void tearDown()
	{
		// The button-rules test never starts an activity, so there is nothing to finish.
		if (s != null)
		{
			s.finish();
		}
	}

	private void start()
	{
		// Resetting the static ids to -1 makes the first test's check for positive ids prove that
		// this start assigned them. It also makes the saved-game test prove that its id came back
		// from the file rather than a leftover static.
		Game._lPlayerLid = Game._lPlayerPid = -1;
		s = new GameTestSupport();
		s.start();
		g = s.game;
	}

	/**
	 * The cast is unchecked, so asking for the wrong view type fails with ClassCastException at
	 * the caller's assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	private <T extends View> T view(int iId)
	{
		return (T)s.activity.findViewById(iId);
	}

	/**
	 * Draws a fresh frame on each call and samples the centre of the button's rectangle, so the
	 * result follows the button's current image and state.
	 */
	private int pixel(int iButton)
	{
		Rect r = g._buttonRects[iButton];
		return s.drawGame().getPixel(r.centerX(), r.centerY());
	}

	/** Stops GameScreen's thread, so the test alone changes the game. */
	private void stopGameThread() throws Exception
	{
		// The join is bounded at 10 s; if the thread is still running after that, the test goes on
		// anyway.
		Thread thread = s.screen.getThread();
		s.screen.newStop();
		if (thread != null)
		{
			thread.join(10000);
		}
	}

	/** Waits until no refresh is asked for, under way or waiting to be taken. */
	private void settle()
	{
		// All four conditions are needed: a refresh may be asked for but not started, running,
		// holding a server connection open, or delivered as _newFlower and not yet taken by the
		// game.
		waitFor(() -> !g._bRefreshRequested && !g._bRefreshing && (Game.iNumConnections == 0) && (g._newFlower == null));
	}

	@Test
	public void startTakesPlayerAndFlowerFromServerAndDrawsSceneAndButtons()
	{
		start();
		// Both ids were reset to -1 in start(), so positive values must come from this start's
		// server answer.
		assertTrue((Game._lPlayerLid > 0) && (Game._lPlayerPid > 0));
		assertEquals(g._sPlayerUID, g.currentFlower.getPlayerUID());
		assertEquals("Daisy", g.getScreenName());
		assertEquals(100, g._seedsAvailable);
		assertEquals(10, g._starsAvailable);
		// Waits until the count is more than two past its value here, so the game thread has
		// ticked at least three times before the frame is sampled.
		long lTicks = s.screen._lTickCount;
		waitFor(() -> s.screen._lTickCount > lTicks + 2);
		// a new flower has no sun: the night sky, the ground, the buttons' images
		assertEquals(Color.rgb(16, 24, 56), s.drawGame().getPixel(5, 200));
		assertEquals(Color.rgb(70, 50, 30), s.drawGame().getPixel(2, 470));
		assertEquals(0xff1e6eff, pixel(Game.BUTTON_WATER));
		assertEquals(0xff28aa3c, pixel(Game.BUTTON_NAME));
	}

	@Test
	public void waterButtonWatersFlowerOnScreenAndServerAndItGrows()
	{
		start();
		// The welcome message would otherwise still be showing over the game when the button is
		// tapped.
		s.closeInbox();
		// The reference is kept because the server's answer replaces currentFlower with a new
		// object, so an identity change shows the answer has arrived.
		AndroidFlower before = g.currentFlower;
		s.tap(Game.BUTTON_WATER);
		// the server's copy comes back watered, with the sun up
		waitFor(() -> (g.currentFlower != before) && (g.currentFlower.getSunTimeRemaining() > 0) && (g.currentFlower.getWaterTimeRemaining() > 0));
		// _visibleFlower takes the new state later than currentFlower, so each of them is waited
		// on separately.
		waitFor(() -> g._visibleFlower.getSunTimeRemaining() > 0);
		long lHeight = g._visibleFlower.getHeightCm10m();
		// Growth of the visible flower shows the game thread is advancing it now that it has sun
		// and water.
		waitFor(() -> g._visibleFlower.getHeightCm10m() > lHeight);
		// Same sample point as the night-sky check in the first test.
		assertEquals(Color.rgb(135, 206, 235), s.drawGame().getPixel(5, 200));
	}

	@Test
	public void resumedFlowerAwayAWhileShowsTimePassingThenTheServersFlower() throws Exception
	{
		start();
		// No refresh may be in flight, or its answer could overwrite the backdated flower.
		settle();
		stopGameThread();  // the game pauses...
		// Moving the stamp back twice RESUME_REFRESH_MS puts the pause well past the refresh
		// threshold.
		g._lPausedStamp -= 2 * Game.RESUME_REFRESH_MS;  // ...long enough to ask the server again on resume
		// With last access three hours back, the game has up to three hours to play out before
		// showing the server's flower.
		g._visibleFlower._lLastAccessStamp -= 3 * HOUR;
		g._visibleFlower.setPlayerName("Old");
		s.screen.newResume();
		TextView text = view(R.id.passingText);
		waitFor(() -> GameScreen.bPassingVisible && text.getText().toString().startsWith("Time passing: "));
		// Any run of digits, dots and commas followed by one of the four unit words is accepted.
		assertTrue(text.getText().toString(), text.getText().toString().matches("Time passing: [0-9.,]+(days|hr|min|sec) remaining\\.\\.\\."));
		assertEquals(View.VISIBLE, view(R.id.passingLayout).getVisibility());
		assertEquals(1000, ((ProgressBar)view(R.id.passingProgress)).getMax());
		long lTotal = g.getTimePassingTotal();
		// The bounds are one hour and three hours plus a minute of slack: the 3 × 3 600 000 = 10
		// 800 000 ms backdate gives a limit of 10 860 000 ms.
		assertTrue(String.valueOf(lTotal), (lTotal > HOUR) && (lTotal < 3 * HOUR + 60000));
		// The overlay closes on its own once the time has played out.
		waitFor(() -> !GameScreen.bPassingVisible);
		assertEquals(View.INVISIBLE, view(R.id.passingLayout).getVisibility());
		assertEquals("Daisy", g._visibleFlower.getName());
	}

	@Test
	public void inboxShowsOldestFirstDoneShowsNextSkipDropsAll() throws Exception
	{
		start();
		TextView heading = view(R.id.messageHeadingText);
		TextView body = view(R.id.messageText);
		waitFor(() -> GameScreen.bMessageVisible);
		assertEquals("Inbox(1) From: Daisy", heading.getText().toString());
		assertTrue(body.getText().toString().startsWith("Welcome to your daisy!"));
		// a chat answer with three new messages, appended after the ones kept
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("");
		out.writeLong(100);
		out.writeLong(10);
		out.writeInt(20);
		out.writeInt(0);
		out.writeBoolean(false);
		out.writeInt(0);
		out.writeBoolean(false);
		out.writeInt(0);
		String[] messages = {"Ann", "first", "Bob", "Visit <a href=\"http://flower-server.example/\">the shop</a>", "Cy", "third"};
		out.writeInt(3);
		for (String sText : messages)
		{
			out.writeUTF(sText);
		}
		g._chatter.processRetrievalResults(new ByteArrayInputStream(bytes.toByteArray()));
		// The count is 3 while the welcome is still on screen, so a message being shown is no
		// longer counted.
		assertEquals(3, g.getMessageCount());
		view(R.id.messageDoneButton).performClick();
		idle();
		// The heading's number counts the message shown plus those after it: with Ann shown and
		// Bob and Cy waiting, it reads Inbox(3).
		assertEquals("Inbox(3) From: Ann", heading.getText().toString());
		assertEquals("first", body.getText().toString());
		view(R.id.messageDoneButton).performClick();
		idle();
		assertEquals("Inbox(2) From: Bob", heading.getText().toString());
		// The anchor is shown as its text only, and the link movement method makes that link
		// tappable.
		assertEquals("Visit the shop", body.getText().toString());
		assertTrue(body.getMovementMethod() instanceof LinkMovementMethod);
		// Skip drops Bob's message and Cy's unseen one together.
		view(R.id.messageSkipButton).performClick();
		idle();
		assertEquals(0, g.getMessageCount());
		assertFalse(GameScreen.bMessageVisible);
		assertEquals(View.INVISIBLE, view(R.id.messageLayout).getVisibility());
	}

	@Test
	public void nameOverlayListsSortedFlagsAndTappedRowSavesNameAndFlagOnServer()
	{
		start();
		s.closeInbox();
		s.tap(Game.BUTTON_NAME);
		waitFor(() -> GameScreen.bNameVisible);
		EditText name = view(R.id.nameEntry);
		assertEquals("Daisy", name.getText().toString());
		TableLayout table = view(R.id.flagTable);
		// One row for each ISO country code.
		assertEquals(Locale.getISOCountries().length, table.getChildCount());
		TableRow france = null;
		// An empty string compares at or below any name, so the first row always passes the order
		// check.
		String sPrevious = "";
		for (int i = 0; i < table.getChildCount(); i++)
		{
			TableRow row = (TableRow)table.getChildAt(i);
			assertTrue(((ImageView)row.getChildAt(0)).getDrawable() != null);
			String sCountry = ((TextView)row.getChildAt(1)).getText().toString();
			assertTrue(sPrevious + " before " + sCountry, sPrevious.compareTo(sCountry) <= 0);
			sPrevious = sCountry;
			if (sCountry.equals("France"))
			{
				france = row;
			}
		}
		// each flag shows a colour of its own
		int iFrance = flagColour(france.getChildAt(0));
		assertNotEquals(flagColour(((TableRow)table.getChildAt(0)).getChildAt(0)), iFrance);
		// The name is typed before the row is tapped, since tapping the row closes the overlay and
		// saves name and flag together.
		name.setText("Rosie");
		france.performClick();
		idle();
		assertFalse(GameScreen.bNameVisible);
		// the refresh's answer: the server's flower has the name, the server's player the flag
		waitFor(() -> "Rosie".equals(g.currentFlower.getName()));
		// The code comes from the tapped row; France gives FR.
		assertEquals("FR", g.getChosenFlagCode());
		s.tap(Game.BUTTON_NAME);
		waitFor(() -> GameScreen.bNameVisible);
		// On reopening, the chosen-flag image shows the same bitmap colour as France's row did.
		assertEquals(iFrance, flagColour(view(R.id.flagImageView)));
	}

	private static int flagColour(View flag)
	{
		return ((BitmapDrawable)((ImageView)flag).getDrawable()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void earnHelpAndMenuShowServerPagesThatBackOrDoneClose()
	{
		start();
		// The pages share this prefix and differ only in the show value: 4 for earn, 17 for help
		// and 0 for spend, each followed by menu=false.
		String sPage = "http://flower-server.example/iphoneflower.jsp?uid=" + g._sPlayerUID + "&gid=Daisy&device=android&show=";
		s.closeInbox();
		s.tap(Game.BUTTON_EARN);
		waitFor(() -> GameScreen.bEarnVisible);
		assertEquals(sPage + "4&menu=false", shadowOf((WebView)view(R.id.earnSeedsView)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, view(R.id.earnSeedsLayout).getVisibility());
		s.key(KeyEvent.KEYCODE_BACK);
		assertFalse(GameScreen.bEarnVisible);
		assertFalse(s.activity.isFinishing());
		assertEquals(View.INVISIBLE, view(R.id.earnSeedsLayout).getVisibility());

		((WebView)view(R.id.helpView)).loadUrl("about:blank");  // the first start showed the help page
		s.tap(Game.BUTTON_HELP);
		waitFor(() -> GameScreen.bHelpVisible);
		assertEquals(sPage + "17&menu=false", shadowOf((WebView)view(R.id.helpView)).getLastLoadedUrl());
		s.key(KeyEvent.KEYCODE_BACK);  // (the first start's help page closed with Done)
		assertFalse(GameScreen.bHelpVisible);
		assertEquals(View.INVISIBLE, view(R.id.helpLayout).getVisibility());

		// the featured-offer page, open when the surface comes back, closes with Done
		GameScreen.bMMADVisible = true;
		// surfaceChanged applies the static flag to the overlay, so the layout becomes visible
		// without any tap.
		s.screen.surfaceChanged(null, PixelFormat.RGBA_8888, GameTestSupport.WIDTH, GameTestSupport.HEIGHT);
		assertEquals(View.VISIBLE, view(R.id.mmadLayout).getVisibility());
		s.click(view(R.id.mmadDoneButton));
		assertFalse(GameScreen.bMMADVisible);
		assertEquals(View.INVISIBLE, view(R.id.mmadLayout).getVisibility());

		// Waits until no refresh is in flight before pressing Menu.
		settle();
		s.key(KeyEvent.KEYCODE_MENU);
		assertTrue(GameScreen.bSpendVisible);
		assertEquals(sPage + "0&menu=false", shadowOf((WebView)view(R.id.spendSeedsView)).getLastLoadedUrl());
		s.key(KeyEvent.KEYCODE_BACK);
		assertFalse(GameScreen.bSpendVisible);
		assertEquals(View.INVISIBLE, view(R.id.spendSeedsLayout).getVisibility());
	}

	@Test
	public void checkInSendsHeyzapTextAboutTheFlower()
	{
		start();
		// Recording starts before the tap so the check-in message is captured.
		s.record();
		s.tap(Game.BUTTON_CHECKIN);
		String sBrag = GameScreen.HEYZAP_BRAG + ":";
		waitFor(() -> s.sent.stream().anyMatch(m -> m.startsWith(sBrag)));
		// The "what:" prefix is cut off, leaving the message's obj as text.
		String sText = s.sent.stream().filter(m -> m.startsWith(sBrag)).findFirst().get().substring(sBrag.length());
		assertTrue(sText, sText.matches("My daisy Daisy is [0-9.,]+ cm tall!"));
	}

	@Test
	public void tapjoyFeaturedAppBannerAboveChatAndAdAfterSpendPageUnlessNoAds() throws Exception
	{
		start();
		s.record();
		// ShadowToast keeps the toast shown during start(), so it is visible here even though
		// recording began only now.
		assertTrue(ShadowToast.showedToast("Tapjoy Featured App ready!"));
		assertEquals(0xffe600e6, pixel(Game.BUTTON_FEATURED));
		View banner = s.screen._tapjoyBannerView;
		s.closeInbox();
		s.tap(Game.BUTTON_CHAT);
		waitFor(() -> GameScreen.bChatVisible);
		// Opening chat moves the banner into the chat layout, pinned to its top edge.
		assertSame(view(R.id.chatLayout), banner.getParent());
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams)banner.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
		// the chat's top bar stays clear of the banner, which takes taps as a real ad does
		banner.setClickable(true);
		Rect ad = new Rect();
		banner.getHitRect(ad);
		// Each of the four top-bar controls must have a hit rectangle disjoint from the banner's.
		for (int iId : new int[] {R.id.chatMenuSpinner, R.id.chatClickableNameSpinner, R.id.chatUpgradeFriendsButton, R.id.chatGetStarsButton})
		{
			Rect bar = new Rect();
			view(iId).getHitRect(bar);
			assertFalse(bar + " under the ad " + ad, Rect.intersects(ad, bar));
		}
		s.click(view(R.id.chatMenuSpinner));
		// The spinner opens a dialog; it is dismissed first, so Back closes the chat rather than
		// the dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		s.key(KeyEvent.KEYCODE_BACK);
		assertFalse(GameScreen.bChatVisible);

		settle();
		s.key(KeyEvent.KEYCODE_MENU);
		assertTrue(GameScreen.bSpendVisible);
		// the page loads to 100%
		WebView spend = view(R.id.spendSeedsView);
		Object provider = ReflectionHelpers.getField(spend, "mProvider");
		Class<?> providerClass = Class.forName("android.webkit.WebViewProvider");
		// The WebView's provider is swapped for a proxy that answers getProgress with 100 and
		// passes every other call to the original provider, so the page-finished handler sees a
		// full load.
		ReflectionHelpers.setField(spend, "mProvider", Proxy.newProxyInstance(providerClass.getClassLoader(), new Class<?>[] {providerClass},
			(proxy, method, args) -> method.getName().equals("getProgress") ? Integer.valueOf(100) : method.invoke(provider, args)));
		// The client's callback is invoked directly with the URL the spend page last loaded.
		shadowOf(spend).getWebViewClient().onPageFinished(spend, shadowOf(spend).getLastLoadedUrl());
		// This ad message carries a null obj, which the record handler writes as "null".
		String sAd = GameScreen.TAPJOY_FULLSCREEN_FEATURE + ":null";
		waitFor(() -> s.sent.contains(sAd));

		// With the game thread stopped, only the explicit maybeShowAd call below can send
		// anything.
		stopGameThread();
		s.sent.clear();
		// One no-ads item on the flower is enough to keep the same call from sending the ad.
		g.currentFlower.addToItemCount(AndroidFlower.ITEM_NO_ADS, 1);
		g.maybeShowAd(true);
		idle();
		assertFalse(s.sent.contains(sAd));
	}

	@Test
	public void keysAndTrackballMoveHighlightFireAndTouchPressIt()
	{
		start();
		s.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// No button is highlighted after start, so the first move lands on index 0.
		assertEquals(0, g._iHighlighted);  // the first move lands on the first button
		// Letter keys also move the highlight; from index 0, D then S end on BUTTON_CHECKIN.
		s.key(KeyEvent.KEYCODE_D);
		s.key(KeyEvent.KEYCODE_S);
		assertEquals(Game.BUTTON_CHECKIN, g._iHighlighted);
		// A trackball move of +1 on x steps the highlight one button to the right.
		s.screen.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1f, 0f, 0));
		assertEquals(Game.BUTTON_NOTICES, g._iHighlighted);
		Rect r = g._buttonRects[Game.BUTTON_NOTICES];
		// The highlight is drawn yellow at the left edge of the button's rectangle.
		assertEquals(Color.YELLOW, s.drawGame().getPixel(r.left, r.centerY()));
		int iOn = pixel(Game.BUTTON_NOTICES);
		// Centre fires the highlighted button, which toggles notices off; the tap below toggles
		// them back on and restores the image.
		s.key(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor(() -> !g.NOTICES_ENABLED);
		assertNotEquals(iOn, pixel(Game.BUTTON_NOTICES));
		s.tap(Game.BUTTON_NOTICES);
		waitFor(() -> g.NOTICES_ENABLED);
		assertEquals(iOn, pixel(Game.BUTTON_NOTICES));
	}

	@Test
	public void pausedGameIsSavedAndANewActivityStartsFromIt() throws Exception
	{
		start();
		String sUid = g._sPlayerUID;
		long lLid = Game._lPlayerLid;
		// Turned off so the restart can show that the setting was saved.
		g.NOTICES_ENABLED = false;
		s.closeInbox();
		// Added after closeInbox, so this is the inbox's only message when the game is saved.
		g.addMessage("Ann", "unread");
		File file = new File(s.activity.getFilesDir(), Game.DATA_FILE);
		// Finishing pauses the activity, which writes DATA_FILE.
		s.finish();  // pauses the activity
		s = null;
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		// The file begins with DATA_VERSION as an int, followed by the player uid as UTF.
		assertEquals(Game.DATA_VERSION, in.readInt());
		assertEquals(sUid, in.readUTF());
		in.close();
		start();
		assertEquals(sUid, g._sPlayerUID);
		// start() reset the static id to -1, so an equal value here was read back from the file.
		assertEquals(lLid, Game._lPlayerLid);
		assertEquals(sUid, g._visibleFlower.getPlayerUID());
		assertFalse(g.NOTICES_ENABLED);
		// A null URL means the help page was never loaded, so this start did not count as a first
		// start.
		assertEquals(null, shadowOf((WebView)view(R.id.helpView)).getLastLoadedUrl());  // no first-start help
		waitFor(() -> GameScreen.bMessageVisible);  // the saved inbox
		assertEquals("Inbox(1) From: Ann", ((TextView)view(R.id.messageHeadingText)).getText().toString());
	}

	@Test
	public void buttonRulesBeforeTheFlowerAndForTheFeaturedButton()
	{
		// A bare Game with no activity, screen thread or flower; layoutButtons alone fills
		// _buttonRects for the test screen size.
		Game game = new Game();
		game.layoutButtons(GameTestSupport.WIDTH, GameTestSupport.HEIGHT);
		Rect water = game._buttonRects[Game.BUTTON_WATER];
		Rect featured = game._buttonRects[Game.BUTTON_FEATURED];
		// no flower yet: a press is dropped
		game.setIsPushingFinger(true, water.centerX(), water.centerY());
		game.setIsPushingFinger(false, water.centerX(), water.centerY());
		game.checkButtons();
		assertFalse(game._bWaterRequested || game._bRefreshRequested);
		// no featured button until Tapjoy answers: not under the finger, not reached by the D-pad
		assertEquals(-1, game.getButtonAt(featured.centerX(), featured.centerY()));
		// Enough right presses to reach the featured index if it could be reached; the highlight
		// instead stops at BUTTON_NOTICES.
		for (int i = 0; i < Game.BUTTON_FEATURED + 1; i++)
		{
			game.setIsPushingRight(true);
			game.setIsPushingRight(false);
		}
		assertEquals(Game.BUTTON_NOTICES, game._iHighlighted);
		// Once the flag is set, the featured button answers hit tests and one more right press
		// reaches it.
		game._bTapjoyFeaturedAppResponseReceived = true;
		assertEquals(Game.BUTTON_FEATURED, game.getButtonAt(featured.centerX(), featured.centerY()));
		game.setIsPushingRight(true);
		assertEquals(Game.BUTTON_FEATURED, game._iHighlighted);
	}
}
