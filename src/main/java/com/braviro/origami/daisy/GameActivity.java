package com.braviro.origami.daisy;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.android.vending.billing.BillingService;
import com.papaya.social.PPYSocial;
import com.tapjoy.TapjoyConnect;

/*
 * The launcher activity: shows the main layout, starts the game on its GameScreen and keeps the
 * billing, Papaya and Tapjoy services and the StarNotifier.
 */
public class GameActivity extends Activity
{
	public static final String TAPJOY_APP_ID = "YOUR_TAPJOY_APP_ID";
	public static final String TAPJOY_SECRET_KEY = "YOUR_TAPJOY_SECRET_KEY";
	public static final String PAPAYA_API_KEY = "YOUR_PAPAYA_API_KEY";

	public BillingService mBillingService = null;
	public StarNotifier _starNotifier = null;
	protected GameScreen _gameScreen;
	protected boolean _bPapayaInitialized = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Game._activity = this;
		_gameScreen = (GameScreen)findViewById(R.id.flowerSurfaceView);
		_gameScreen.setActivity(this);
		Game keptGame = (Game)getLastNonConfigurationInstance();
		if (keptGame != null)
		{
			_gameScreen.initWithGame(keptGame, this);
		}
		else
		{
			_gameScreen.initWithState(savedInstanceState, this);
		}
		Game._screen = _gameScreen;

		// the overlays' buttons that GameScreen.onClick handles and nothing else registers
		int[] buttonIds = {R.id.nameDoneButton, R.id.helpDoneButton, R.id.mmadDoneButton, R.id.messageDoneButton, R.id.messageSkipButton};
		for (int i = 0; i < buttonIds.length; i++)
		{
			findViewById(buttonIds[i]).setOnClickListener(_gameScreen);
		}
		_gameScreen.requestFocus();

		TapjoyConnect.requestTapjoyConnect(this, TAPJOY_APP_ID, TAPJOY_SECRET_KEY);
		TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(_gameScreen);
		TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(_gameScreen);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return _gameScreen._game;
	}

	/** Once the player's ids are known: notices that an earlier run left waiting are sent again. */
	public synchronized void startStarNotifier()
	{
		if (_starNotifier == null)
		{
			_starNotifier = new StarNotifier();
			_starNotifier.start();
		}
	}

	/** Called on every INIT_BILLING; sets the billing service up once. */
	public void setupBillingStuff()
	{
		if (mBillingService == null)
		{
			mBillingService = new BillingService(this);
			mBillingService.setPurchaseObserver(new BillingService.PurchaseObserver()
			{
				public void onPurchaseCompleted(String sSignedData, String sSignature, String sProductId, long lPurchaseTime)
				{
					startStarNotifier();
					_starNotifier.addNotice(sSignedData, sSignature, sProductId, lPurchaseTime);
				}
			});
		}
	}

	public void initializePapaya()
	{
		if (!_bPapayaInitialized)
		{
			_bPapayaInitialized = true;
			PPYSocial.initWithConfig(this, PAPAYA_API_KEY);
		}
	}

	/** Keys that no focused view took (in touch mode GameScreen holds no focus) follow GameScreen's rules; what it leaves goes to the system. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return (!_gameScreen.isFocused() && _gameScreen.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return (!_gameScreen.isFocused() && _gameScreen.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		_gameScreen.saveState(outState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		_gameScreen._game.saveData();
		_gameScreen.newStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		_gameScreen.newResume();
	}
}
