package com.braviro.origami.daisy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.braviro.android.AndroidFlower;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: the game-server stand-in, GameActivity in Robolectric, the device's part
 * for the surface and the focus. Writes the game screen and the activity's views to target/ and prints
 * what the screen shows. Not part of the normal test run: mvn -q test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame
{
	@Test
	public void startGame() throws Exception
	{
		GameTestSupport support = new GameTestSupport();
		GameActivity activity = support.start();
		Game game = support.game;
		save(support.drawGame(), "target/game-screen.png");
		View root = activity.getWindow().getDecorView();
		Bitmap views = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(views));
		save(views, "target/game-activity.png");

		AndroidFlower flower = game._visibleFlower;
		System.out.println("Flower: " + game.getScreenName() + ", height " + flower.getFormattedHeight() + " cm");
		long lWater = flower.getWaterTimeRemaining();
		long lSun = flower.getSunTimeRemaining();
		System.out.println("Water left: " + (lWater > 0 ? Game.formatHours(lWater) : "dry") + ", sun left: " + (lSun > 0 ? Game.formatHours(lSun) : "down"));
		System.out.println("Seeds: " + game._seedsAvailable + ", stars: " + game._starsAvailable + ", inbox: " + game.getMessageCount());
		System.out.println("Screens written to target/game-screen.png and target/game-activity.png");
		support.finish();
	}

	private static void save(Bitmap bitmap, String sPath) throws Exception
	{
		FileOutputStream out = new FileOutputStream(new File(sPath));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
