/*
 * Keeps the notification settings and the highest message number seen in static fields that
 * NotificationService and NotificationBroadcastReceiver read. It stores them in two files in the
 * app's files directory. The settings go to notification.cfg as one JSON object, and maxId goes to
 * maxid.cache as decimal text; each has its own save and load method. A missing file, failed read,
 * empty data or bad content is logged or printed and leaves the fields as they were.
 */
package com.ixvatra.notificationservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationConfig {
	/**
	 * URL that NotificationService polls each round; it stays empty until loaded.
	 */
	public static String notifyUrl = "";
	/**
	 * URL that receives the number of a clicked notification.
	 */
	public static String readUrl = "";
	/**
	 * Milliseconds the polling thread sleeps between rounds; 60 * 1000 is one minute.
	 */
	public static long duration = 60 * 1000;
	/**
	 * Notification ids cycle through 0 to number - 1, which caps how many stay on screen; it is
	 * used as a modulus and must stay positive.
	 */
	public static int number = 1;
	/**
	 * Highest message number already shown; only messages with a larger number are posted. It is
	 * not part of the JSON config.
	 */
	public static long maxId = 0;
	
	/**
	 * Overwrites notification.cfg with the four settings; saveMaxId saves maxId separately.
	 */
	public static void saveConfig(Context context) {
		File dir = context.getFilesDir();
		File file = new File(dir, "notification.cfg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			JSONObject config = new JSONObject();
			config.put("notifyUrl", NotificationConfig.notifyUrl);
			config.put("readUrl", NotificationConfig.readUrl);
			config.put("duration", NotificationConfig.duration);
			config.put("number", NotificationConfig.number);
			out.write(config.toString().getBytes());
			out.flush();
		} catch (Exception e) {
            Log.i("NotificationService", "Save Config Failed: " + dir.getPath() + "notification.cfg");
		} finally {
			// If the FileOutputStream could not be created, out is null and close throws, which is
			// caught and logged here as well.
			try {
				out.close();
			} catch(Exception e) {
				Log.i("NotificationService", "Close Config Failed: " + dir.getPath() + "notification.cfg");
			}
		}
	}

	public static void loadConfig(Context context) {
		File dir = context.getFilesDir();
		File file = new File(dir, "notification.cfg");
        if (!file.exists()) {
            Log.i("NotificationService", "File Not Exist: " + file.getAbsolutePath());
            return;
        }
        StringBuilder data = new StringBuilder();
        BufferedReader reader = null;
        try {
               reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
                String line = null;
                // Lines are joined without separators, which is enough for a JSON object.
                while ((line = reader.readLine()) != null) {
                    data.append(line);
                }
                
        } catch (Exception e) {
            Log.i("NotificationService", "Read Config Failed: " + dir.getPath() + "notification.cfg");
        } finally {
        	try {
        		reader.close();
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        }
        
        try {
        	Log.i("NotificationService", "Load Config: data = " + data);
        	// Empty data, from an empty file or from a read that failed at once, skips parsing.
        	if (data.length() > 0) {
        		JSONObject config = new JSONObject(data.toString());
	        	// Each key is applied only if present, so a partial file keeps the current values
	        	// of the others.
	        	if(config.has("notifyUrl"))
	        		NotificationConfig.notifyUrl = config.getString("notifyUrl");
	        	if(config.has("readUrl"))
	        		NotificationConfig.readUrl = config.getString("readUrl");
	        	// duration is written as a long and read back with getInt, so 60000 round-trips
	        	// unchanged.
	        	if(config.has("duration"))
	        		NotificationConfig.duration = config.getInt("duration");
	        	if(config.has("number"))
	        		NotificationConfig.number = config.getInt("number");
	        	Log.i("NotificationService", String.format("Load Config: URL=%s, %s, Duration=%d, Number=%d", NotificationConfig.notifyUrl, NotificationConfig.readUrl, NotificationConfig.duration, NotificationConfig.number));	
        	} else
        		Log.i("NotificationService", "Load Config: EMPTY");
        } catch (JSONException e) {
        	e.printStackTrace();
        }
	}
	
	@SuppressLint("DefaultLocale")
	public static String args() {
		return String.format("URL: %s, %s, Duration: %d, Number: %d", notifyUrl, readUrl, duration, number);
	}
	
	/**
	 * Reads maxid.cache, as written by saveMaxId, back into maxId.
	 */
	public static void loadMaxId(Context context) {
		File dir = context.getFilesDir();
		File file = new File(dir, "maxid.cache");
        if (!file.exists()) {
            Log.i("NotificationService", "File Not Exist: " + file.getAbsolutePath());
            return;
        }
        StringBuilder data = new StringBuilder();
        BufferedReader reader = null;
        try {
               reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    data.append(line);
                }
                
        } catch (Exception e) {
            Log.i("NotificationService", "Read maxid Failed: " + dir.getPath() + "maxid.cache");
        } finally {
        	try {
        		reader.close();
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        }
        
        try {
        	Log.i("NotificationService", "Load maxid: data = " + data);
        	// The text "42" gives maxId 42; empty or non-numeric text throws
        	// NumberFormatException, which is printed and leaves maxId unchanged.
        	NotificationConfig.maxId = Long.parseLong(data.toString());
        	Log.i("NotificationService", String.format("Load maxid: %d", NotificationConfig.maxId));	
        } catch (NumberFormatException e) {
        	e.printStackTrace();
        }		
	}
	
	/**
	 * Overwrites maxid.cache with maxId as decimal digits, so 42 becomes "42" for loadMaxId to
	 * parse back.
	 */
	public static void saveMaxId(Context context) {
		File dir = context.getFilesDir();
		File file = new File(dir, "maxid.cache");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(String.format("%d", NotificationConfig.maxId).getBytes());
			out.flush();
		} catch (Exception e) {
            Log.i("NotificationService", "Save maxid Failed: " + dir.getPath() + "maxid.cache");
		} finally {
			try {
				out.close();
			} catch(Exception e) {
				Log.i("NotificationService", "Close mixid Failed: " + dir.getPath() + "maxid.cache");
			}
		}		
	}
}
