package com.braviro.origami.daisy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
	/** what the game sent to the UI, as "what:obj", once record() is called */
	public final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

	/** Launches GameActivity, plays the surface and the window focus, waits for the server's flower and closes the first-run help. */
	public GameActivity start()
	{
		FlowerServer.start();
		resetStatics();
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		boolean bFirstStart = showSurface()._bShowHelpFirstTime;
		waitFor(() -> (game._gameState == 1) && (game._visibleFlower != null) && !game._bRefreshing);
		// a first start opens the help page once: close it, as the player would, to reach the game
		if (bFirstStart)
		{
			waitFor(() -> GameScreen.bHelpVisible);
			click(activity.findViewById(R.id.helpDoneButton));
		}
		return activity;
	}

	/** The device's part for the controller's (new) activity: its surface and the window focus. */
	public Game showSurface()
	{
		activity = controller.get();
		screen = (GameScreen)activity.findViewById(R.id.flowerSurfaceView);
		game = screen._game;
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView)Shadow.extract(screen)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		}
		controller.windowFocusChanged(true);
		return game;
	}

	/** From now on, what the game sends to the UI is noted in sent on its way. */
	public void record()
	{
		screen._UIThreadHandler = new Handler(Looper.getMainLooper())
		{
			public void handleMessage(Message msg)
			{
				sent.add(msg.what + ":" + msg.obj);
				screen.handleMessage(msg);
			}
		};
	}

	/** A finger down and up at (x, y) of the view, through the activity's window, once no "talking to the server" screen holds the taps. */
	public void touch(View view, int x, int y)
	{
		waitFor(() -> !GameScreen.bProgressVisible);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
	}

	/** A finger on one of the game's buttons, once the refresh that the last action asked for is back. */
	public void tap(int iButton)
	{
		waitForRefresh();
		Rect r = game._buttonRects[iButton];
		touch(screen, r.centerX(), r.centerY());
	}

	/** A finger on the middle of a view. */
	public void click(View view)
	{
		touch(view, view.getWidth() / 2, view.getHeight() / 2);
		idle();
	}

	/** A key pressed and let go, through the activity's window. */
	public void key(int iCode)
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, iCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, iCode));
		idle();
	}

	/** New inbox messages (a new player's welcome) show once the game runs, emptying the inbox: Skip closes them. */
	public void closeInbox()
	{
		waitFor(() -> game.getMessageCount() == 0);
		if (GameScreen.bMessageVisible)
		{
			click(activity.findViewById(R.id.messageSkipButton));
		}
		assertFalse(GameScreen.bMessageVisible);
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
