/*
 * Polls a server for messages on a background thread and shows each new one as a system
 * notification. onCreate loads the settings and maxId from NotificationConfig, then starts one
 * thread. Each round, that thread fetches notifyUrl, reads errcode and a msg array from the JSON
 * reply, posts the items whose no is above maxId, saves the new maxId and sleeps for duration.
 * onDestroy interrupts and joins the thread. Each notification carries click and delete broadcasts
 * with its no for NotificationBroadcastReceiver, and notification ids wrap at
 * NotificationConfig.number.
 */
package com.ixvatra.notificationservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ixvatra.dropdoll.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService extends Service {
    /**
     * Set in onCreate before the thread starts, and used by notification.
     */
    private NotificationManager manager = null;
    private Thread thread = null;
    /**
     * Next id passed to notify; showing an id that is already on screen replaces it, so ids 0 to
     * number - 1 are reused in turn.
     */
    private int id = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Both loads finish before the thread starts, so the first round sees the stored URL,
        // interval and maxId.
        NotificationConfig.loadConfig(this);
    	NotificationConfig.loadMaxId(this);

        Log.i("NotificationService", "onCreate");
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Poll the server and post every message newer than the stored maxId
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
            	// The loop runs until onDestroy interrupts the thread; a failed request, bad JSON or
            	// nonzero errcode skips that round and waits duration before polling again.
            	while(true) {
    	            Log.i("NotificationService", String.format("Sync push message.....URL: %s, Duration: %d, Number: %d", NotificationConfig.notifyUrl, NotificationConfig.duration, NotificationConfig.number));
    	            
    	            HttpURLConnection connection = null;
    	            InputStreamReader in = null;
    	            try {
    	                // notifyUrl and duration are read from the statics every round, not copied
    	                // once.
    	                URL url = new URL(NotificationConfig.notifyUrl);
    	                connection = (HttpURLConnection) url.openConnection();
    	                in = new InputStreamReader(connection.getInputStream());
    	                BufferedReader bufferedReader = new BufferedReader(in);
    	                StringBuffer strBuffer = new StringBuffer();
    	                String line = null;
    	                while ((line = bufferedReader.readLine()) != null)
    	                    strBuffer.append(line);

    	                String result = strBuffer.toString();
    	                JSONObject jsonObj = new JSONObject(result);
    	                Log.i("NotificationService", "Notifications: " + jsonObj.toString());
    	                // A missing errcode or msg key throws a JSONException, which is caught
    	                // below like any other failure.
    	                int errcode = jsonObj.getInt("errcode");
    	                if (errcode == 0) {
    	                	JSONArray msg = jsonObj.getJSONArray("msg");
    	                	int count = msg.length();
    	                	if (count > 0) {
    	                		// Each item is compared with the maxId stored before this round,
    	                		// while the local variable tracks the running highest, so the
    	                		// order of the reply does not matter. With a stored 10 and nos 12,
    	                		// 11 and 15, all three are posted and 15 is kept.
    	                		long maxId = NotificationConfig.maxId;
    	                		for(int idx = 0; idx < count; idx++) {
    	                			JSONObject item = msg.getJSONObject(idx);
    	                			String notice = item.getString("body");
    	                            long no = item.getLong("no");
    	                            if (no > NotificationConfig.maxId) {
    	                            	NotificationService.this.notification(no, notice);
    	                            	maxId = Math.max(no, maxId);
    	                            }
    	                		}
    	                		// maxId is saved after every non-empty reply, even when no item
    	                		// was new and the value is unchanged.
    	                		NotificationConfig.maxId = maxId;
    	                		NotificationConfig.saveMaxId(NotificationService.this);
    	                	}
    	                }

    	            } catch (Exception e) {
    	                e.printStackTrace();
    	            } finally {
    	                if (connection != null) connection.disconnect();
    	                if (in != null) {
    	                    try {
    	                        in.close();
    	                    } catch (IOException e) {
    	                        e.printStackTrace();
    	                    }
    	                }
    	            }

            		try {
            			Thread.sleep(NotificationConfig.duration);
            		} catch (InterruptedException e) {
            			return;
                    } 
            	}
            }
        });
        thread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("NotificationService", "onDestroy");
        try {
			// The interrupt ends the polling loop at its next sleep, so join waits at most for
			// the request in progress.
			thread.interrupt();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

    /**
     * Posts one notification for message no with the text notice, and wires its click and delete
     * to NotificationBroadcastReceiver.
     */
    private void notification(long no, String notice) {
        Intent clickIntent = new Intent(this, NotificationBroadcastReceiver.class);
        clickIntent.setAction("notification_clicked");
        clickIntent.putExtra(NotificationBroadcastReceiver.NO, no);
        // The request code (int)no keeps the PendingIntents of different messages apart. Click and
        // delete share the code but differ by action, so they also stay separate.
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int)no, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent cancelIntent = new Intent(this, NotificationBroadcastReceiver.class);
        cancelIntent.setAction("notification_cancelled");
        cancelIntent.putExtra(NotificationBroadcastReceiver.NO, no);
        PendingIntent pendingCancelIntent =  PendingIntent.getBroadcast(this, (int)no, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentText(notice)
        .setDefaults(Notification.DEFAULT_ALL)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .setDeleteIntent(pendingCancelIntent);
        // getNotification is the older name for build and returns the finished Notification.
        Notification notification = builder.getNotification();
        manager.notify(id, notification);
        // With number 3 the ids go 0, 1, 2, 0, so the fourth message replaces the first on screen.
        id = (id + 1) % NotificationConfig.number;
    }
}
