package com.braviro.origami.daisy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class CustomWebViewClient extends WebViewClient {
	public Game _game;
	public Activity _activity;
	public WebView _webview;
	public ProgressBar _progressBar;
	public GameScreen _gameScreen;

	public CustomWebViewClient(Game game, Activity activity, WebView webview, GameScreen gameScreen, ProgressBar progressBar){
		_game = game;
		_activity = activity;
		_webview = webview;
		_gameScreen = gameScreen;
		_progressBar = progressBar;
	}

	/**
	 * Returning true keeps the WebView from navigating on its own. A shop page's purchase link starts a
	 * purchase; any other link loads in this same WebView.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url)  {
		if (url.contains("buystars=")){
			// 9 is the length of "buystars=". The product id is the rest of the link.
			String sProductId = url.substring(url.lastIndexOf("buystars=")+9);
			_gameScreen.sendMessageToUI(GameScreen.BUY_STARS, sProductId);
		}
		else if (url.contains("papayas=")){
			// 8 is the length of "papayas=". Text after the count makes parseInt throw.
			int iPapayas = Integer.parseInt(url.substring(url.lastIndexOf("papayas=")+8));
			_gameScreen.sendMessageToUI(GameScreen.BUY_STARS_WITH_PAPAYAS, iPapayas);
		}
		else {
			view.loadUrl(url);
		}

		return true;
	}

	/**
	 * GameScreen's loop stops while the overlay is shown, so the page's own events update the progress
	 * (and, for the spend page, the featured ad once it has loaded).
	 */
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		_progressBar.setVisibility(View.VISIBLE);
		_gameScreen.sendMessageToUI(GameScreen.UPDATE_WEBVIEW_PROGRESS, null);
	}

	public void onPageFinished(WebView view, String url) {
		_progressBar.setVisibility(View.INVISIBLE);
		_gameScreen.sendMessageToUI(GameScreen.UPDATE_WEBVIEW_PROGRESS, null);
	}
}
