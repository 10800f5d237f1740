package com.braviro.origami.daisy;

import static com.braviro.origami.daisy.GameTestSupport.idle;
import static com.braviro.origami.daisy.GameTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.android.vending.billing.BillingService;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.FlowerServer;

/** A10 buying stars, A11 papayas, and the shop pages' web view client. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
	static final String SHOP = "http://flower-server.example/iphoneflower.jsp";
	final Context app = RuntimeEnvironment.getApplication();
	GameTestSupport s = new GameTestSupport();

	@After
	public void tearDown()
	{
		// These flags are static and outlive the test, so a later test would otherwise see paid,
		// verified purchases.
		BillingService.PAID = false;
		FlowerServer.VERIFY_PURCHASES = false;
		if (s.controller != null)
		{
			s.finish();
		}
	}

	@Test
	public void buyStarsLinkGoesThroughBillingAndStarNotifier() throws Exception
	{
		s.start();
		WebView shop = openShop();
		CustomWebViewClient client = (CustomWebViewClient)shadowOf(shop).getWebViewClient();
		View progress = s.activity.findViewById(R.id.spendProgress);
		// an ordinary link loads in the same view; the progress bar shows while a page loads
		assertTrue(client.shouldOverrideUrlLoading(shop, SHOP + "?show=3"));
		assertEquals(SHOP + "?show=3", shadowOf(shop).getLastLoadedUrl());
		client.onPageStarted(shop, SHOP + "?show=3", null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		client.onPageFinished(shop, SHOP + "?show=3");
		assertEquals(View.INVISIBLE, progress.getVisibility());

		// the billing stand-in answers unpaid: no notice
		long lStars = s.game._starsAvailable;
		StarNotifier notifier = s.activity._starNotifier;
		// While PAID is false, the billing stub returns false and never calls the observer, so no
		// notice is made and the data file is never written.
		assertTrue(client.shouldOverrideUrlLoading(shop, SHOP + "?buystars=stars_50"));
		idle();
		assertEquals(0, notifier._waitingNotices.size() + notifier._checkedNotices.size());
		assertFalse(app.getFileStreamPath(StarNotifier.DATA_FILE).exists());

		BillingService.PAID = true;
		FlowerServer.VERIFY_PURCHASES = true;
		// The stub now hands a signed JSON with the player's lid as developerPayload to the
		// observer, and the server credits the digits of the product id, here 50, and answers
		// VERIFIED.
		client.shouldOverrideUrlLoading(shop, SHOP + "?buystars=stars_50");
		waitForNotices(notifier, 1);
		PurchaseNotice notice = notifier._checkedNotices.get(0);
		assertEquals("stars_50", notice._sProductId);
		assertTrue(notice._sSignatureString.contains("\"developerPayload\":\"" + Game._lPlayerLid + "\""));
		assertEquals(PurchaseNotice.SERVER_RESPONSE_VERIFIED, notice._lServerResponse);
		assertEquals("Star purchase COMPLETE! (check your inbox)", ShadowToast.getTextOfLatestToast());
		// The file exists by now but holds a count of 0, because a verified notice is no longer
		// kept as pending.
		assertEquals(0, savedNoticeCount());
		s.key(KeyEvent.KEYCODE_BACK);  // closes the shop and refreshes: the stars arrive
		s.waitForRefresh();
		assertEquals(lStars + 50, s.game._starsAvailable);
		s.closeInbox();  // the server's note on the stars
	}

	@Test
	public void waitingNoticeIsResentOnStartAndAnInvalidVerdictFiled() throws Exception
	{
		// Hand-writes two saved notices: a count, then for each one the signed data, signature,
		// product id, stamp and last server response.
		DataOutputStream out = new DataOutputStream(app.openFileOutput(StarNotifier.DATA_FILE, Context.MODE_PRIVATE));
		out.writeInt(2);
		for (String sProduct : new String[] {"stars_20", "stars_10"})
		{
			out.writeUTF("{\"productId\":\"" + sProduct + "\"}");
			out.writeUTF("unsigned");
			out.writeUTF(sProduct);
			out.writeLong(1000);
			// stars_20 is saved as untested, so it must be sent again, while stars_10 already has
			// a verdict.
			out.writeLong(sProduct.equals("stars_20") ? PurchaseNotice.SERVER_RESPONSE_UNTESTED : PurchaseNotice.SERVER_RESPONSE_VERIFIED);
		}
		out.close();

		s.start();
		StarNotifier notifier = s.activity._starNotifier;
		waitForNotices(notifier, 2);
		// the answered notice was filed at once, the waiting one after the server's verdict
		assertEquals("stars_10", notifier._checkedNotices.get(0)._sProductId);
		assertEquals(PurchaseNotice.SERVER_RESPONSE_VERIFIED, notifier._checkedNotices.get(0)._lServerResponse);
		assertEquals("stars_20", notifier._checkedNotices.get(1)._sProductId);
		// VERIFY_PURCHASES is false here, so buyStars answers INVALID for the resent notice.
		assertEquals(PurchaseNotice.SERVER_RESPONSE_INVALID, notifier._checkedNotices.get(1)._lServerResponse);
		assertEquals(0, notifier._waitingNotices.size());
		assertEquals(0, savedNoticeCount());
	}

	@Test
	public void papayaButtonRefreshesBalanceAndShopLinksPayFromFourHundred() throws Exception
	{
		s.start();
		assertTrue(s.activity._bPapayaInitialized);
		// The balance is -1 until it is queried; the Papaya stub always answers 0.
		assertEquals(-1, s.game._iPapayas);
		s.closeInbox();
		s.tap(Game.BUTTON_PAPAYA);
		waitFor(() -> s.game._iPapayas == 0);

		WebView shop = openShop();
		CustomWebViewClient client = (CustomWebViewClient)shadowOf(shop).getWebViewClient();
		int iToasts = ShadowToast.shownToastCount();
		// Below 400 papayas no payment is attempted, so the toast count stays the same.
		assertTrue(client.shouldOverrideUrlLoading(shop, SHOP + "?papayas=399"));
		idle();
		assertEquals(iToasts, ShadowToast.shownToastCount());
		// At 400 a payment is attempted, and the stub fails every payment.
		assertTrue(client.shouldOverrideUrlLoading(shop, SHOP + "?papayas=400"));
		idle();
		assertEquals("Not enough papayas to buy stars", ShadowToast.getTextOfLatestToast());
	}

	/** Closes the welcome message and opens the shop with the MENU key. */
	WebView openShop()
	{
		s.closeInbox();
		s.waitForRefresh();
		s.key(KeyEvent.KEYCODE_MENU);
		waitFor(() -> GameScreen.bSpendVisible);
		return (WebView)s.activity.findViewById(R.id.spendSeedsView);
	}

	/** The notifier holds its lock while it sends a notice and saves the verdict. */
	static void waitForNotices(StarNotifier notifier, int iChecked)
	{
		waitFor(() -> {
			// Reading the size under the notifier's lock avoids seeing the list while a notice is
			// only partly filed.
			synchronized (notifier)
			{
				return notifier._checkedNotices.size() == iChecked;
			}
		});
	}

	int savedNoticeCount() throws Exception
	{
		DataInputStream in = new DataInputStream(app.openFileInput(StarNotifier.DATA_FILE));
		// Only the leading count is read, which is enough to tell how many notices are still
		// saved.
		int iCount = in.readInt();
		in.close();
		return iCount;
	}
}
