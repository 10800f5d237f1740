/*
 * Tests the notifier service and the alarm that starts it. One test plays the game through
 * GameTestSupport, turns notices off and on around Back presses, then fires the recorded alarm so
 * the service runs against the local flower server and posts a notice. The other calls
 * notifyUserIfNeeded directly on built flowers and checks the returned next-check delay and notice
 * id 1. It then runs the service for an unknown uid and against a local HttpServer whose answer is
 * marked failed. AndroidFlower's static multipliers are saved when the test object is built and
 * written back in tearDown, so a test's change to them does not reach the next.
 */
package com.braviro.origami.daisy;

import static com.braviro.origami.daisy.GameTestSupport.idle;
import static com.braviro.origami.daisy.GameTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.braviro.android.AndroidFlower;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import standin.FlowerServer;

/** A14: the flower notifications, and the notifier service's choice of notice. */
@RunWith(RobolectricTestRunner.class)
public class NotifierTest
{
	/**
	 * Taken from the service itself, so expected delays use the same hour the service does.
	 */
	static final long HOUR = NewbNotifierIntentService.MS_IN_HOUR;
	/**
	 * Read when the object is built, before the test body runs; JUnit builds one object per test.
	 */
	final int[] multipliers = {AndroidFlower.FERTILIZER_MULTIPLIER, AndroidFlower.FERTILIZER_SUPER_MULTIPLIER,
		AndroidFlower.WARP_SPEED_MULTIPLIER, AndroidFlower.WATER_BONUS_MULTIPLIER, AndroidFlower.GIGA_FERTILIZER_MULTIPLIER};
	final Application app = RuntimeEnvironment.getApplication();
	final NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Every notice count and getNotification(1) lookup below goes through this shadow.
	 */
	final ShadowNotificationManager notices = shadowOf(manager);
	/**
	 * Set only by the alarm test; the service test leaves it null and tearDown skips finishing.
	 */
	GameTestSupport s;

	@After
	public void tearDown()
	{
		if (s != null)
		{
			s.finish();
		}
		AndroidFlower.FERTILIZER_MULTIPLIER = multipliers[0];
		AndroidFlower.FERTILIZER_SUPER_MULTIPLIER = multipliers[1];
		AndroidFlower.WARP_SPEED_MULTIPLIER = multipliers[2];
		AndroidFlower.WATER_BONUS_MULTIPLIER = multipliers[3];
		AndroidFlower.GIGA_FERTILIZER_MULTIPLIER = multipliers[4];
	}

	@Test
	public void backWithNoticesOnSetsAlarmThatPostsTheFlowersNotice() throws Exception
	{
		s = new GameTestSupport();
		s.start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		s.closeInbox();
		s.tap(Game.BUTTON_NOTICES);
		waitFor(() -> !s.game.NOTICES_ENABLED);
		s.key(KeyEvent.KEYCODE_BACK);
		// With notices off, Back schedules no alarm and the activity stays open.
		assertNull(alarms.peekNextScheduledAlarm());
		s.tap(Game.BUTTON_NOTICES);
		waitFor(() -> s.game.NOTICES_ENABLED);
		s.key(KeyEvent.KEYCODE_BACK);
		// With notices on, Back finishes the activity and the alarm is scheduled.
		assertTrue(s.activity.isFinishing());  // what the game leaves goes on to the system
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The first trigger must fall within a minute of five minutes from now, then repeat every
		// fifteen minutes.
		assertEquals(System.currentTimeMillis() + 5 * 60000, alarm.triggerAtTime, 60000);
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);

		// the flower is left alone 13 hours with its sun down
		serverFlower(s.game._sPlayerUID)._lLastAccessStamp -= 13 * HOUR;
		alarms.fireAlarm(alarm);
		idle();
		// Firing the alarm starts the service's intent, which is then run by hand.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NewbNotifierIntentService.class.getName(), started.getComponent().getClassName());
		runService(started);
		Notification notice = notices.getNotification(1);
		assertEquals("Daisy sleeping", notice.tickerText.toString());
		assertEquals("Origami Daisy", shadowOf(notice).getContentTitle().toString());
		assertEquals(R.drawable.sunrise_48x48, notice.icon);
		assertEquals(GameActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

		// the next start stops the old service and cancels its notice and alarm
		s.finish();
		s.start();
		assertEquals(NewbNotifierIntentService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, notices.size());
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void serviceChoosesTheNoticeAndTheNextCheck() throws Exception
	{
		// The service is only created, never started, so its fields are set directly and
		// notifyUserIfNeeded is called without fetching.
		NewbNotifierIntentService service = Robolectric.buildService(NewbNotifierIntentService.class).create().get();
		service._sFlowerName = "Daisy";
		service.tempFlower = new AndroidFlower("", "", 0, 0, "", 0, null);

		// Sun 6 h with no water gives the dried-out notice with the watering-can icon and a check
		// again in one hour.
		assertChoice(service, "Daisy dried out!", HOUR, 6, 0, 0, 0);
		assertEquals(R.drawable.wateringcan_48x48, notices.getNotification(1).icon);
		// 0.25 h of water gives thirsty, with the next check at 900 000 + 5 000 = 905 000 ms.
		assertChoice(service, "Daisy thirsty!", HOUR / 4 + 5000, 6, 0.25, 0, 0);
		// warp speed 2 runs 0.8 game hours of water out in 0.4 real hours
		assertChoice(service, "Daisy thirsty!", HOUR * 2 / 5 + 5000, 6, 0.8, 0.8, 0);
		// Half an hour or three hours of water, or an auto-water item with none, post nothing.
		assertChoice(service, null, HOUR / 2, 6, 0.5, 0, 0);
		assertChoice(service, null, HOUR, 6, 3, 0, 0);
		assertChoice(service, null, HOUR, 6, 0, 0, 1);
		// Sun at exactly -12 h posts nothing and checks in 12 h; at -12.01 h the sleeping notice
		// appears and the next check is 25 h.
		assertChoice(service, null, 12 * HOUR, -12, 0, 0, 0);
		assertChoice(service, "Daisy sleeping", 25 * HOUR, -12.01, 0, 0, 0);
		assertChoice(service, "Daisy sleeping", 25 * HOUR, -36, 0, 0, 0);
		// Past -36 h the notice changes to lonely and the next check becomes 25 days, which is 600
		// hours.
		assertChoice(service, "Daisy is Lonely!", 25 * 24 * HOUR, -36.01, 0, 0, 0);
		assertEquals(R.drawable.sunrise_48x48, notices.getNotification(1).icon);

		// a uid the server does not know: nothing is posted
		manager.cancelAll();
		FlowerServer.start();
		Intent intent = new Intent(app, NewbNotifierIntentService.class);
		intent.putExtra(NewbNotifierIntentService.FLOWER_UID_NAME, "no-such-uid");
		intent.putExtra(NewbNotifierIntentService.FLOWER_TYPE_NAME, "Daisy");
		intent.putExtra(NewbNotifierIntentService.SERVER_ADDRESS, "http://flower-server.example");
		runService(intent);
		assertEquals(0, notices.size());

		// an answer marked failed is not read as the flower, and its multipliers are not applied
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeInt(NewbNotifierIntentService.RESULT_FAILED);
		new AndroidFlower("", "", 0, 0, "", 0, null).putFlowerIntoStream(d, false);
		d.writeLong(0);
		for (int i = 0; i < 5; i++)
		{
			d.writeInt(7);
		}
		// Port 0 lets the system pick a free port, which is read back for the server address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			x.sendResponseHeaders(200, bytes.size());
			x.getResponseBody().write(bytes.toByteArray());
			x.close();
		});
		server.start();
		intent.putExtra(NewbNotifierIntentService.SERVER_ADDRESS, "http://127.0.0.1:" + server.getAddress().getPort());
		runService(intent);
		server.stop(0);
		// The 7s were not applied, so warp speed keeps its saved value.
		assertEquals(multipliers[2], AndroidFlower.WARP_SPEED_MULTIPLIER);
		assertEquals(0, notices.size());
	}

	/** A flower with the given hours of sun, water and warp (at speed 2) and auto-water count. */
	void assertChoice(NewbNotifierIntentService service, String sTicker, long lNextCheck, double dSun, double dWater, double dWarp, int iAutoWater)
	{
		AndroidFlower flower = new AndroidFlower("", "", 0, 0, "", 0, null);
		// Hours become milliseconds through a truncating cast: -12.01 h gives -43 236 000 ms.
		flower._lSunTimeRemainingMs = (long)(dSun * HOUR);
		flower._lWaterTimeRemainingMs = (long)(dWater * HOUR);
		// The warp item's count is held in milliseconds of warp time.
		flower.addToItemCount(AndroidFlower.ITEM_WARP_SPEED, (long)(dWarp * HOUR));
		flower.addToItemCount(AndroidFlower.ITEM_AUTO_WATER, iAutoWater);
		service._currentFlower = flower;  // the flower the service compares is the one it last fetched
		manager.cancelAll();
		String sCase = "sun " + dSun + " water " + dWater;
		// The 2 is the warp speed the method's doc comment refers to.
		assertEquals(sCase, lNextCheck, service.notifyUserIfNeeded(flower, 2, 0));
		Notification notice = notices.getNotification(1);
		// A missing notice is compared as a null ticker, so the cases that expect no notice pass.
		assertEquals(sCase, sTicker, (notice == null) ? null : notice.tickerText.toString());
	}

	static void runService(Intent intent)
	{
		ServiceController<NewbNotifierIntentService> service = Robolectric.buildService(NewbNotifierIntentService.class, intent).create().startCommand(0, 1);
		// IntentService handles its intent on its own looper, found through the mServiceLooper
		// field; that looper is idled first, then the main looper for anything posted back.
		shadowOf((Looper)ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		idle();
		service.destroy();
	}

	/** The server stand-in's copy of the player's flower. */
	static AndroidFlower serverFlower(String sUid) throws Exception
	{
		// The server's player map is private, so it is read by reflection from the instance
		// FlowerServer.start() returns.
		Field players = FlowerServer.class.getDeclaredField("_playersByUid");
		players.setAccessible(true);
		Object player = ((Map<?, ?>)players.get(FlowerServer.start())).get(sUid);
		Field flower = player.getClass().getDeclaredField("_flower");
		flower.setAccessible(true);
		return (AndroidFlower)flower.get(player);
	}
}
