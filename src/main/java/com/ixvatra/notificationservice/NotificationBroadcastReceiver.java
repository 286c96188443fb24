/*
 * Handles the click and delete broadcasts that NotificationService attaches to its notifications.
 * A click that carries a message number reloads the config and posts that number to readUrl on a
 * new thread, then opens the dropdoll app. A delete is only logged.
 */
package com.ixvatra.notificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Extra key that carries the message number; NotificationService sets it on both broadcasts.
	 */
	public static final String NO = "no";

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        final long no = intent.getLongExtra(NotificationBroadcastReceiver.NO, -1);
        Log.i("NotificationService", String.format("收到广播通知: %s", action));
        // -1 is the default for a missing extra, so broadcasts without a number are ignored.
        if (no != -1) {
        	// readUrl is a static that starts empty in a fresh process, so it is read from
        	// notification.cfg before use.
        	NotificationConfig.loadConfig(context);
	        if (action.equals("notification_clicked")) {
	        	Log.i("NotificationService", String.format("点击一条消息.....URL: %s&no=%d", NotificationConfig.readUrl, no));
	            // onReceive runs on the main thread, so the network call gets its own thread and
	            // the app launch does not wait for it.
	            new Thread()
	            {
	                @Override
	                public void run()
	                {
	                	try {
	                		URL url = new URL(NotificationConfig.readUrl);
	                		HttpURLConnection http = (HttpURLConnection) url.openConnection();
	                		http.setRequestMethod("POST");
	                		http.setDoOutput(true);
	                		http.setDoInput(true);

	                		PrintWriter writer = new PrintWriter(http.getOutputStream());

	                		// The body is form-style text, for example no=42.
	                		writer.write(String.format("no=%d", no));
	                		writer.flush();
	                		writer.close();

	                		// getResponseCode sends the request and waits for the reply; the code
	                		// is only logged.
	                		int rc = http.getResponseCode();

	                		Log.i("NotificationService", String.format("打开通知反馈： %d", rc));
	                		http.disconnect();

	                	} catch(Exception e) {
	                		e.printStackTrace();
	                	}
	                }
	            }.start();

	            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.ixvatra.dropdoll");
	            context.startActivity(launchIntent);

	        }
	        if (action.equals("notification_cancelled") ) {
	        	Log.i("NotificationService", "处理滑动清除和点击删除事件");
	        }
        }
    }
}
