/*
 * Logs the action and extras of each broadcast it receives, then starts the notification service
 * through NotificationUtil.StartService.
 */
package com.ixvatra.notificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String msg = "";
		// Extras are flattened into "key: value, " pairs, and only for the log line.
		if (extras != null)
			for(String key: extras.keySet())
				msg += key + ": " + extras.get(key).toString() + ", ";
		Log.i("NotificationService", "Action: " + intent.getAction() + ", Params: " + msg);
		NotificationUtil.StartService(context);
	}
}
