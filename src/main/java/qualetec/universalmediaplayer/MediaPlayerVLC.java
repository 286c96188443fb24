/*
 * Adapts LibVLC's MediaPlayer to the MediaPlayerBase interface, and forwards playback, seek,
 * volume, rate and track calls to one LibVLC player built in the constructor. The
 * newline-separated option string is split once, then applied to each Media that setDataSource
 * builds, with "avcodec-hw" lines turned into hardware-decoder settings. Video goes to a
 * caller-supplied Surface through IVLCVout: onNewLayout records the frame size and marks the
 * player ready, and onEvent stores the buffering level and relays player events to the registered
 * listener. The expected order is setOnEventListener, setVideoSurface, setDataSource, then play.
 * Once release has run, the getters return their defaults and isReleased returns true.
 */
package qualetec.universalmediaplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * A wrapper for LibVLC
 */
public class MediaPlayerVLC implements MediaPlayerBase, MediaPlayer.EventListener, IVLCVout.Callback
{
	/**
	 * Used only to create the LibVLC instance.
	 */
	private Context mContext;
	/**
	 * A stand-alone holder whose methods do nothing or return null or false; it is handed to
	 * IVLCVout together with the real Surface.
	 */
	private SurfaceHolder mSurfaceHolder;
	private LibVLC mLibVLC;
	private MediaPlayer mMediaPlayer;
	private MediaPlayerBase.OnEventListener mOnEventListener;

	/**
	 * Set by onNewLayout and reset to 0 by stop.
	 */
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	/**
	 * Holds the last value from a Buffering event; stop does not reset it.
	 */
	private float mBufferingPercentage = 0.0f;

	/**
	 * Becomes true on the first onNewLayout and false again after stop.
	 */
	private boolean mIsReady;

	/**
	 * Holds one entry per line of the constructor string, so "--a\n--avcodec-hw=any" gives two
	 * entries.
	 */
	private String[] mLibVLCOptions;

	/**
	 * Constructor
	 */
	public MediaPlayerVLC(Context context, String libvlcOptions)
	{
		mContext = context;

		// Initialize LibVLC
		if (this.InitLibVLC())
		{
			mLibVLCOptions = libvlcOptions.split("\n");    // Pass VLC options here.

			mSurfaceHolder = new SurfaceHolder()
			{
				@Override
				public void addCallback(Callback callback)
				{
				}

				@Override
				public void removeCallback(Callback callback)
				{
				}

				@Override
				public boolean isCreating()
				{
					return false;
				}

				@Override
				public void setType(int i)
				{
				}

				@Override
				public void setFixedSize(int i, int i1)
				{
				}

				@Override
				public void setSizeFromLayout()
				{
				}

				@Override
				public void setFormat(int i)
				{
				}

				@Override
				public void setKeepScreenOn(boolean b)
				{
				}

				@Override
				public Canvas lockCanvas()
				{
					return null;
				}

				@Override
				public Canvas lockCanvas(Rect rect)
				{
					return null;
				}

				@Override
				public void unlockCanvasAndPost(Canvas canvas)
				{
				}

				@Override
				public Rect getSurfaceFrame()
				{
					return null;
				}

				@Override
				public Surface getSurface()
				{
					return null;
				}
			};
			mSurfaceHolder.setKeepScreenOn(true);

			// Create a VLC player
			mMediaPlayer = new MediaPlayer(this.mLibVLC);
			// Player events arrive in onEvent.
			mMediaPlayer.setEventListener(this);
		}
	}

	//Init LibVLC
	private boolean InitLibVLC()
	{
		// Returns true only when the LibVLC constructor did not throw; any exception is logged
		// under the "Unity" tag.
		boolean ret = false;
		try
		{
			mLibVLC = new LibVLC(mContext);

			ret = true;
		}
		catch (Exception e)
		{
			Log.e("Unity", "Init LibVLC Error: " + e.toString());
		}

		return ret;
	}

	private Media InitMedia(Uri uri, boolean isAbsolutePath)
	{
		Media media;
		if (!isAbsolutePath)
		{
			media = new Media(mLibVLC, uri);
		}
		else
		{
			String path = uri.getPath();
			media = new Media(mLibVLC, path);
		}

		//HW decoder is off unless an "avcodec-hw" option enables it
		media.setHWDecoderEnabled(false, false);

		// Options are applied in order, so a later "avcodec-hw" line overrides an earlier one.
		// Those lines are never passed to addOption, and the "any" test is a substring match
		// anywhere in the line.
		for (String option : mLibVLCOptions)
		{
			if (option.contains("avcodec-hw"))
			{
				if (option.contains("any"))
				{
					media.setHWDecoderEnabled(true, false);
				}
				else
				{
					media.setHWDecoderEnabled(true, true);
				}
			}
			else
			{
				media.addOption(option);
			}
		}

		return media;
	}

	@Override
	public void setVideoSurface(Surface surface)
	{
		if (mMediaPlayer != null)
		{
			// The callback must be registered so that onNewLayout fires, and attachViews runs
			// after the surface is set.
			final IVLCVout vlcOut = mMediaPlayer.getVLCVout();
			vlcOut.setVideoSurface(surface, mSurfaceHolder);
			vlcOut.addCallback(this);
			vlcOut.attachViews();
		}
	}

	@Override
	public void setDataSource(Uri uri, boolean isAbsolutePath)
	{
		if (mLibVLC != null)
		{
			Media media = this.InitMedia(uri, isAbsolutePath);
			// No null check is needed here because, in the constructor, a non-null mLibVLC comes
			// with mMediaPlayer being created, and release clears both.
			mMediaPlayer.setMedia(media);

			// Only this local reference is released, once the media has been handed to the player.
			media.release();
		}
	}

	@Override
	public void setDataSource(AssetFileDescriptor assetFileDescriptor)
	{
	}

	@Override
	public boolean play()
	{
		// Returns true once play has been requested, not once playback has actually started.
		boolean ret = false;
		if (mLibVLC != null)
		{
			mMediaPlayer.play();
			ret = true;
		}

		return ret;
	}

	@Override
	public void pause()
	{
		if (mLibVLC != null)
		{
			mMediaPlayer.pause();
		}
	}

	@Override
	public void stop()
	{
		if(mLibVLC != null)
		{
			if (mMediaPlayer != null)
			{
				// Stopping also detaches the views, so setVideoSurface must be called again before
				// video shows after a stop.
				mMediaPlayer.stop();
				mMediaPlayer.getVLCVout().removeCallback(this);
				mMediaPlayer.getVLCVout().detachViews();
			}

			mVideoWidth = 0;
			mVideoHeight = 0;
			mIsReady = false;
		}
	}

	@Override
	public void release()
	{
		// The player is released before the LibVLC instance it was created from.
		this.stop();
		if (mMediaPlayer != null)
		{
			mMediaPlayer.getVLCVout().removeCallback(this);
			mMediaPlayer.getVLCVout().detachViews();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		mSurfaceHolder = null;

		if (mLibVLC != null)
		{
			mLibVLC.release();
			mLibVLC = null;
		}
	}

	@Override
	public long duration()
	{
		long time = 0;
		if (mMediaPlayer != null)
		{
			time = mMediaPlayer.getLength();
		}

		return time;
	}

	@Override
	public void setVolume(int volume)
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.setVolume(volume);
		}
	}

	@Override
	public int getVolume()
	{
		int volume = 0;
		if (mMediaPlayer != null)
		{
			volume = mMediaPlayer.getVolume();
		}

		return volume;
	}

	@Override
	public int getAudioTracksLength()
	{
		int ret = 0;
		if (mMediaPlayer != null)
		{
			MediaPlayer.TrackDescription[] audioTracks = mMediaPlayer.getAudioTracks();
			// getAudioTracks may return null, and in that case the count stays 0.
			if (audioTracks != null)
			{
				ret = mMediaPlayer.getAudioTracks().length;
			}
		}

		return ret;
	}

	@Override
	public int getAudioTrackId(int index)
	{
		int id = 0;
		if (mMediaPlayer != null)
		{
			// The index must lie in 0..getAudioTracksLength()-1, since it is not bounds-checked
			// and any other value throws.
			id = mMediaPlayer.getAudioTracks()[index].id;
		}

		return id;
	}

	@Override
	public String getAudioTrackName(int index)
	{
		String name = "";
		if (mMediaPlayer != null)
		{
			name = mMediaPlayer.getAudioTracks()[index].name;
		}

		return name;
	}

	@Override
	public int getAudioTrack()
	{
		int trackId = 0;
		if (mMediaPlayer != null)
		{
			// Returns a track id, which getAudioTrackId reports, not an index into the track list.
			trackId = mMediaPlayer.getAudioTrack();
		}

		return trackId;
	}

	@Override
	public void setAudioTrack(int trackId)
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.setAudioTrack(trackId);
		}
	}

	@Override
	public int getSpuTracksLength()
	{
		int ret = 0;
		if (mMediaPlayer != null)
		{
			MediaPlayer.TrackDescription[] spuTracks = mMediaPlayer.getSpuTracks();
			if (spuTracks != null)
			{
				ret = mMediaPlayer.getSpuTracks().length;
			}
		}

		return ret;
	}

	@Override
	public int getSpuTrackId(int index)
	{
		int id = 0;
		if (mMediaPlayer != null)
		{
			// The same index range applies, taken from getSpuTracksLength().
			id = mMediaPlayer.getSpuTracks()[index].id;
		}

		return id;
	}

	@Override
	public String getSpuTrackName(int index)
	{
		String name = "";
		if (mMediaPlayer != null)
		{
			name = mMediaPlayer.getSpuTracks()[index].name;
		}

		return name;
	}

	@Override
	public int getSpuTrack()
	{
		int trackId = 0;
		if (mMediaPlayer != null)
		{
			trackId = mMediaPlayer.getSpuTrack();
		}

		return trackId;
	}

	@Override
	public void setSpuTrack(int trackId)
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.setSpuTrack(trackId);
		}
	}

	@Override
	public boolean setSubtitleFile(String filePath)
	{
		boolean ret = false;
		if (mMediaPlayer != null)
		{
			// The path is parsed as a URI and attached as a subtitle slave; true asks the player
			// to select it.
			final Uri uri = Uri.parse(filePath);
			ret = mMediaPlayer.addSlave(Media.Slave.Type.Subtitle, uri, true);
		}

		return ret;
	}

	@Override
	public void setTime(long time)
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.setTime(time);
		}
	}

	@Override
	public long getTime()
	{
		long elapsedTime = 0;
		if (mMediaPlayer != null)
		{
			elapsedTime = mMediaPlayer.getTime();
		}

		return elapsedTime;
	}

	@Override
	public void setPosition(float pos)
	{
		// The position is a fraction of the length, so 0.5 on a 120000 ms file seeks to about
		// 60000 ms.
		if (mMediaPlayer != null)
		{
			mMediaPlayer.setPosition(pos);
		}
	}

	@Override
	public float getPosition()
	{
		float pos = 0.0f;
		if (mMediaPlayer != null)
		{
			pos = mMediaPlayer.getPosition();
		}

		return pos;
	}

	@Override
	public boolean isPlaying()
	{
		boolean ret = false;
		if (mMediaPlayer != null)
		{
			ret = mMediaPlayer.isPlaying();
		}

		return ret;
	}

	@Override
	public boolean isReady()
	{
		boolean ret = false;
		if (mMediaPlayer != null)
		{
			// The ready flag is reported only while a player exists.
			ret = mIsReady;
		}

		return ret;
	}

	@Override
	public boolean isSeekable()
	{
		boolean ret = false;
		if (mMediaPlayer != null)
		{
			ret = mMediaPlayer.isSeekable();
		}

		return ret;
	}

	@Override
	public boolean isReleased()
	{
		// Reports true after release has set the player to null.
		boolean ret = true;
		if (mMediaPlayer != null)
		{
			ret = mMediaPlayer.isReleased();
		}

		return ret;
	}

	@Override
	public void setPlaybackRate(float rate)
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.setRate(rate);
		}
	}

	@Override
	public float getPlaybackRate()
	{
		float rate = 0.0f;
		if (mMediaPlayer != null)
		{
			rate = mMediaPlayer.getRate();
		}

		return rate;
	}

	@Override
	public int getVideoWidth()
	{
		int videoWidth = 0;
		if (mMediaPlayer != null)
		{
			videoWidth = mVideoWidth;
		}

		return videoWidth;
	}

	@Override
	public int getVideoHeight()
	{
		int videoHeight = 0;
		if (mMediaPlayer != null)
		{
			videoHeight = mVideoHeight;
		}

		return videoHeight;
	}

	@Override
	public float getBufferingPercentage()
	{
		float percentage = 0.0f;
		if (mMediaPlayer != null)
		{
			percentage = mBufferingPercentage;
		}

		return percentage;
	}

	@Override
	public void setOnEventListener(OnEventListener onEventListener)
	{
		mOnEventListener = onEventListener;
	}

	@Override
	public void onUpdate()
	{

	}

	@Override
	public void onEvent(MediaPlayer.Event event)
	{
		switch (event.type)
		{
			case MediaPlayer.Event.Opening:
				mOnEventListener.onEventListener(MediaPlayerEvents.Opening);
				break;

			case MediaPlayer.Event.Buffering:
				// The buffering value is kept for getBufferingPercentage before the listener is
				// told.
				mBufferingPercentage = event.getBuffering();
				mOnEventListener.onEventListener(MediaPlayerEvents.Buffering);
				break;

			case MediaPlayer.Event.Playing:
				mOnEventListener.onEventListener(MediaPlayerEvents.Playing);
				break;

			case MediaPlayer.Event.Paused:
				mOnEventListener.onEventListener(MediaPlayerEvents.Paused);
				break;

			case MediaPlayer.Event.Stopped:
				mOnEventListener.onEventListener(MediaPlayerEvents.Stopped);
				break;

			case MediaPlayer.Event.EndReached:
				mOnEventListener.onEventListener(MediaPlayerEvents.EndReached);
				break;

			case MediaPlayer.Event.EncounteredError:
				mOnEventListener.onEventListener(MediaPlayerEvents.EncounteredError);
				break;

			case MediaPlayer.Event.TimeChanged:
				mOnEventListener.onEventListener(MediaPlayerEvents.TimeChanged);
				break;

			case MediaPlayer.Event.PositionChanged:
				mOnEventListener.onEventListener(MediaPlayerEvents.PositionChanged);
				break;

			default:
				break;
		}
	}

	@Override
	public void onNewLayout(IVLCVout vlcVout, int width, int height, int visible_width, int visible_height, int sar_num, int sar_den)
	{
		// Only the full frame size is kept; the visible size and the sample aspect ratio are
		// ignored.
		mVideoWidth = width;
		mVideoHeight = height;
		mIsReady = true;
	}

	@Override
	public void onSurfacesCreated(IVLCVout vlcVout)
	{

	}

	@Override
	public void onSurfacesDestroyed(IVLCVout vlcVout)
	{

	}

}
