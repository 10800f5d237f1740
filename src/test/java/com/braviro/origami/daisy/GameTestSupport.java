package com.braviro.origami.daisy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.FlowerServer;

/** Starts the game as a device would, against the game-server stand-in. */
public class GameTestSupport
{
	public static final int WIDTH = 320;
	public static final int HEIGHT = 480;

	public ActivityController<GameActivity> controller;
	public GameActivity activity;
	public GameScreen screen;
	public Game game;

	/** Launches GameActivity, plays the surface and the window focus, waits for the server's flower and closes the first-run help. */
	public GameActivity start()
	{
		FlowerServer.start();
		resetStatics();
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		screen = (GameScreen)activity.findViewById(R.id.flowerSurfaceView);
		game = screen._game;
		boolean bFirstStart = game._bShowHelpFirstTime;
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView)Shadow.extract(screen)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		}
		controller.windowFocusChanged(true);
		waitFor(() -> (game._gameState == 1) && (game._visibleFlower != null) && !game._bRefreshing);
		// a first start opens the help page once: close it, as the player would, to reach the game
		if (bFirstStart)
		{
			waitFor(() -> GameScreen.bHelpVisible);
			screen.changeContentViewFromCurrentThread(R.id.helpLayout, GameScreen.INVISIBLE_INT);
		}
		return activity;
	}

	public static void resetStatics()
	{
		GameScreen.bEarnVisible = GameScreen.bSpendVisible = GameScreen.bHelpVisible = GameScreen.bMessageVisible = false;
		GameScreen.bPassingVisible = GameScreen.bNameVisible = GameScreen.bProgressVisible = false;
		GameScreen.bMMADVisible = GameScreen.bChatVisible = false;
		ChatManager.chatThreadsLive = 0;
	}

	/** Runs the UI thread's messages until the condition holds; fails after 20 s. */
	public static void waitFor(BooleanSupplier condition)
	{
		long lEnd = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			idle();
			try
			{
				Thread.sleep(20);
			} catch (InterruptedException e)
			{
			}
		}
		idle();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the refresh that the last action asked for to come back. */
	public void waitForRefresh()
	{
		waitFor(() -> !game._bRefreshRequested && !game._bRefreshing);
	}

	public Bitmap drawGame()
	{
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		game.draw(new Canvas(bitmap), false);
		return bitmap;
	}

	public void finish()
	{
		if (game._chatter != null)
		{
			game._chatter.stop();
		}
		Thread gameThread = screen.getThread();
		controller.pause().stop().destroy();
		screen._bKILL_GAME_PERMANENTLY = true;
		screen.newStop();
		try
		{
			// its last tick must not reach the next test's looper
			if (gameThread != null) gameThread.join(5000);
		} catch (InterruptedException e)
		{
		}
		resetStatics();
	}
}
