package com.braviro.origami.daisy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any failure, such as a broadcast with no extras making getExtras return null, is
		// swallowed, and no service starts.
		try {
			startMyService(context,intent);
		}catch(Exception e) {
		}
	}

	public void startMyService(Context context, Intent broadcastIntent) {
		// > use the extras from the broadcasting intent
		// > to create an intent of the service to start.
		// > starts a service..
		// > mr. alarmreceiver just triggered.
		Bundle bundle = broadcastIntent.getExtras();
		String sFlowerType = bundle.getString("flowertype");
		String sPlayerId = bundle.getString("floweruid");
		String sServerLocation = bundle.getString("serveraddress");
		// Forwards the three extras under the same keys.
		Intent intent = new Intent(context, NewbNotifierIntentService.class);
		intent.putExtra("flowertype",sFlowerType);
		intent.putExtra("floweruid",sPlayerId);
		intent.putExtra("serveraddress",sServerLocation);
		context.startService(intent);
	}

}
