package com.braviro.origami.daisy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/*
 * Runs on the UI thread: every message that the game's threads send to the screen is handled by
 * GameScreen.handleMessage there.
 */
public class GameUIThreadHandler extends Handler
{
	protected GameScreen _screen;

	public GameUIThreadHandler(GameScreen screen)
	{
		super(Looper.getMainLooper());
		_screen = screen;
	}

	@Override
	public void handleMessage(Message msg)
	{
		_screen.handleMessage(msg);
	}
}
