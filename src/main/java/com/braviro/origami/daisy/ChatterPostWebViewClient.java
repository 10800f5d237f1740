/*
 * Handles link taps in the chat web view. An add-friend link queues a friend request on the game's
 * chatter if the player has friend room, and marks that pid for reformatting. Any other link hides
 * the chat, stores the URL for the spend-seeds view and shows it. Returning true stops the web
 * view from loading the URL itself.
 */
package com.braviro.origami.daisy;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class ChatterPostWebViewClient extends WebViewClient {
	public Game _game;
	public Activity _activity;
	public WebView _webview;
	public ProgressBar _progressBar;
	public GameScreen _gameScreen;

	public ChatterPostWebViewClient(Game game, Activity activity, WebView webview, GameScreen gameScreen){
		_game = game;
		_activity = activity;
		_webview = webview;
		_gameScreen = gameScreen;
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url)  {
		if (url.contains("addfriend=")){
			// Adding 10, the length of "addfriend=", keeps the text after the last marker, so
			// "?addfriend=42" gives 42.
			String sFriendPid = url.substring(url.lastIndexOf("addfriend=")+10);
			
			// Since the list could have cross the limit
			long lFriendPid = Long.parseLong(sFriendPid);
			if (_game.maxFriends > _game.usedFriends){
				_game._chatter.addFriend(lFriendPid);
			}
			
			// Either way, tell the chatter to update the Pid color
			_game._chatter.changedPid(lFriendPid);
			
		}
		else {
			// Hide the chat layout
			_gameScreen.sendMessageToUI(R.id.chatLayout, GameScreen.INVISIBLE_INT);
			_game.setSpendSeedsURL(url);
			_gameScreen.sendMessageToUI(R.id.spendSeedsLayout, GameScreen.VISIBLE_INT);	
		}

		return true;
	}
}
