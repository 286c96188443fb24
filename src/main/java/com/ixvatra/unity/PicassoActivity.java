package com.ixvatra.unity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Short-lived activity that takes one picture from the camera (action 1) or the album (action 2)
 * and sends it to the given Unity object and callback as Base64 JPEG text, then finishes.
 */
public class PicassoActivity extends Activity {

	private String gameObject = "";
	private String callback = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Missing extras give null names, which are still passed to UnitySendMessage.
		gameObject = intent.getStringExtra("gameObject");
		callback = intent.getStringExtra("callback");

		// Any other action closes the activity at once.
		int action = intent.getIntExtra("action", 0);
		// The action doubles as the request code, so onActivityResult tells camera (1) from album
		// (2) by requestCode.
		switch (action) {
		case 1:
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), action);
			break;
		case 2:
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), action);
			break;
		default:
			finish();
			break;
		}
	}

	/**
	 * A cancelled or empty result sends an empty message, so Unity always hears back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String picture = "";
		if (resultCode == RESULT_OK && data != null) {
			Bitmap bmp = null;
			if (requestCode == 1) {
				// A capture asked for without an output URI returns only a bitmap in "data".
				bmp = (Bitmap) data.getParcelableExtra("data");
			} else if (data.getData() != null) {
				// A failure to open or decode is logged and the picture stays empty.
				try {
					InputStream in = getContentResolver().openInputStream(data.getData());
					bmp = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					Log.d("Picasso", "PicassoActivity: read failed " + e);
				}
			}
			if (bmp != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
				// Base64.DEFAULT breaks lines every 76 characters and ends with a line break.
				picture = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
			}
		}

		UnityPlayer.UnitySendMessage(gameObject, callback, picture);
		finish();
	}
}
