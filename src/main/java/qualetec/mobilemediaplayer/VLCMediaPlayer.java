/*
 * Adapts libVLC's MediaPlayer to MediaPlayerBase and forwards its events as MediaPlayerEvents to
 * the listener. The constructor creates LibVLC, splits the newline-separated options and attaches
 * video output to the given Surface through a placeholder SurfaceHolder. If LibVLC can't be
 * created, the player stays null and most methods fall back to default values. setDataSource
 * builds a Media carrying those options, and play, pause and stop then drive the player. Readiness
 * and video size come from onNewLayout rather than from playback events, and stop() detaches the
 * views, which setVideoSurface attaches again.
 */
package qualetec.mobilemediaplayer;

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

public class VLCMediaPlayer implements
    MediaPlayerBase,
    MediaPlayer.EventListener,
    IVLCVout.Callback {

    private Context mContext;
    /**
     * Placeholder holder handed with the Surface to setVideoSurface; its methods do nothing and
     * return null or false.
     */
    private SurfaceHolder mSurfaceHolder;
    private LibVLC mLibVLC;
    private MediaPlayer mMediaPlayer;
    private MediaPlayerBase.OnEventListener mOnEventListener;

    /**
     * One libVLC option per line of the constructor's options string, applied to every Media.
     */
    private String[] mLibVLCOptions;

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    private float mBufferingPercentage = 0;
    /**
     * Set by onNewLayout once the video output reports a size; cleared by stop().
     */
    private boolean mIsReady;

    public VLCMediaPlayer(Context context, Surface surface, String options) {
        mContext = context;
        // When LibVLC can't be created the rest is skipped, so mLibVLCOptions and mMediaPlayer
        // stay null.
        if (initLibVLC()) {
            mLibVLCOptions = options.split("\n");
            mSurfaceHolder = new SurfaceHolder() {
                @Override
                public void addCallback(Callback callback) {

                }

                @Override
                public void removeCallback(Callback callback) {

                }

                @Override
                public boolean isCreating() {
                    return false;
                }

                @Override
                public void setType(int i) {

                }

                @Override
                public void setFixedSize(int i, int i1) {

                }

                @Override
                public void setSizeFromLayout() {

                }

                @Override
                public void setFormat(int i) {

                }

                @Override
                public void setKeepScreenOn(boolean b) {

                }

                @Override
                public Canvas lockCanvas() {
                    return null;
                }

                @Override
                public Canvas lockCanvas(Rect rect) {
                    return null;
                }

                @Override
                public void unlockCanvasAndPost(Canvas canvas) {

                }

                @Override
                public Rect getSurfaceFrame() {
                    return null;
                }

                @Override
                public Surface getSurface() {
                    return null;
                }
            };
            mSurfaceHolder.setKeepScreenOn(true);
            mMediaPlayer = initMediaPlayer(surface);
        }
    }

    private boolean initLibVLC() {
        try {
            mLibVLC = new LibVLC(mContext);
            return true;
        } catch (Exception e) {
            Log.e("Unity", "Init LibVLC Error: " + e.toString());
            return false;
        }
    }

    private MediaPlayer initMediaPlayer(Surface surface) {
        MediaPlayer mediaPlayer = new MediaPlayer(mLibVLC);
        mediaPlayer.setEventListener(this);
        IVLCVout vout = mediaPlayer.getVLCVout();
        // Binds output to the given Surface, registers for layout callbacks and attaches the
        // views, all before any media is set.
        vout.setVideoSurface(surface, mSurfaceHolder);
        vout.addCallback(this);
        vout.attachViews();
        return mediaPlayer;
    }

    private Media initMedia(Uri argument, boolean isPath) {
        Media media;
        // isPath chooses between passing the Uri itself and passing only its path string.
        if (!isPath) {
            media = new Media(mLibVLC, argument);
        } else {
            media = new Media(mLibVLC, argument.getPath());
        }
        // Hardware decoding starts off and is turned on only by an option.
        media.setHWDecoderEnabled(false, false);
        for (String option : mLibVLCOptions) {
            // Options naming avcodec-hw are not passed to libVLC as text; they enable hardware
            // decoding, with the second argument false for values containing "any" and true
            // otherwise. All other options are added to the Media as given.
            if (option.contains("avcodec-hw")) {
                if (option.contains("any")) {
                    media.setHWDecoderEnabled(true, false);
                } else {
                    media.setHWDecoderEnabled(true, true);
                }
            } else {
                Log.d("Unity", "Option: " + option);
                media.addOption(option);
            }
        }
        return media;
    }

    public void setVideoSurface(Surface surface) {
        if (mMediaPlayer != null) {
            IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoSurface(surface, mSurfaceHolder);
            // Registers the callback and attaches the views again, which is needed after stop()
            // has detached them.
            vout.addCallback(this);
            vout.attachViews();
        }
    }

    public void setDataSource(Uri uri, boolean isPath) {
        if (mLibVLC != null) {
            Media media = initMedia(uri, isPath);
            mMediaPlayer.setMedia(media);
            // The player holds the media from here on, so this wrapper's own reference is released
            // straight away.
            media.release();
        }
    }

    public void setDataSource(AssetFileDescriptor afd) {

    }

    public boolean play() {
        if (mLibVLC != null) {
            // Playback starts directly; Opening and Playing arrive later through onEvent.
            mMediaPlayer.play();
            return true;
        }
        return false;
    }

    public void pause() {
        if (mLibVLC != null) {
            mMediaPlayer.pause();
        }
    }

    public void stop() {
        if (mLibVLC != null) {
            if (mMediaPlayer != null) {
                // Stopping also removes the layout callback and detaches the views, so video needs
                // setVideoSurface again before the next play.
                mMediaPlayer.stop();
                mMediaPlayer.getVLCVout().removeCallback(this);
                mMediaPlayer.getVLCVout().detachViews();
            }
            // Size and readiness are reset, so queries report 0 and false until the next
            // onNewLayout.
            mVideoHeight = 0;
            mVideoWidth = 0;
            mIsReady = false;
        }
    }

    public void release() {
        // stop() runs first, so the callback removal and detach below repeat on output that is
        // already detached.
        stop();
        if (mMediaPlayer != null) {
            mMediaPlayer.getVLCVout().removeCallback(this);
            mMediaPlayer.getVLCVout().detachViews();
            // The fields are nulled after release, so later calls take the null-player defaults.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mSurfaceHolder = null;
        if (mLibVLC != null) {
            mLibVLC.release();
            mLibVLC = null;
        }
    }

    public long duration() {
        return mMediaPlayer != null ? mMediaPlayer.getLength() : 0;
    }

    public void setVolume(int value) {
        if (mMediaPlayer != null) {
            // The value is passed to libVLC unchanged, with no cached copy.
            mMediaPlayer.setVolume(value);
        }
    }

    public int getVolume() {
        return mMediaPlayer != null ? mMediaPlayer.getVolume() : 0;
    }

    public int getAudioTracksLength() {
        if (mMediaPlayer != null) {
            MediaPlayer.TrackDescription[] trackDescription = mMediaPlayer.getAudioTracks();
            if (trackDescription != null) {
                // getAudioTracks can return null when no tracks are known, which is counted as 0.
                return mMediaPlayer.getAudioTracks().length;
            }
        }
        return 0;
    }

    public int getAudioTrackId(int index) {
        // index is a position in the track description array; this maps it to libVLC's own track
        // id.
        return mMediaPlayer != null ? mMediaPlayer.getAudioTracks()[index].id : 0;
    }

    public String getAudioTrackName(int index) {
        return mMediaPlayer != null ? mMediaPlayer.getAudioTracks()[index].name : "";
    }

    public int getAudioTrack() {
        return mMediaPlayer != null ? mMediaPlayer.getAudioTrack() : 0;
    }

    public void setAudioTrack(int trackId) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setAudioTrack(trackId);
        }
    }

    public int getSpuTracksLength() {
        if (mMediaPlayer != null) {
            MediaPlayer.TrackDescription[] trackDescription = mMediaPlayer.getSpuTracks();
            if (trackDescription != null) {
                return mMediaPlayer.getSpuTracks().length;
            }
        }
        return 0;
    }

    public int getSpuTrackId(int index) {
        return mMediaPlayer != null ? mMediaPlayer.getSpuTracks()[index].id : 0;
    }

    public String getSpuTrackName(int index) {
        return mMediaPlayer != null ? mMediaPlayer.getSpuTracks()[index].name : "";
    }

    public int getSpuTrack() {
        return mMediaPlayer != null ? mMediaPlayer.getSpuTrack() : 0;
    }

    public void setSpuTrack(int trackId) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSpuTrack(trackId);
        }
    }

    public boolean setSubtitleFile(String subtitleFile) {
        return mMediaPlayer != null ? mMediaPlayer.addSlave(Media.Slave.Type.Subtitle, Uri.parse(subtitleFile), true) : false;
    }

    public void setTime(long value) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setTime(value);
        }
    }

    public long getTime() {
        return mMediaPlayer != null ? mMediaPlayer.getTime() : 0;
    }

    public void setPosition(float value) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setPosition(value);
        }
    }

    public float getPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getPosition() : 0f;
    }

    public boolean isPlaying() {
        return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
    }

    public boolean isReady() {
        return mMediaPlayer != null ? mIsReady : false;
    }

    public boolean isSeekable() {
        return mMediaPlayer != null ? mMediaPlayer.isSeekable() : false;
    }

    public boolean isReleased() {
        // A missing player counts as released, which covers both a failed LibVLC load and
        // release().
        return mMediaPlayer != null ? mMediaPlayer.isReleased() : true;
    }

    public void setPlaybackRate(float value) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setRate(value);
        }
    }

    public float getPlaybackRate() {
        // Without a player the rate reads 0, not normal speed.
        return mMediaPlayer != null ? mMediaPlayer.getRate() : 0f;
    }

    public int getVideoWidth() {
        return mMediaPlayer != null ? mVideoWidth : 0;
    }

    public int getVideoHeight() {
        return mMediaPlayer != null ? mVideoHeight : 0;
    }

    public float getBufferingPercentage() {
        return mMediaPlayer != null ? mBufferingPercentage : 0;
    }

    public void setOnEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    /**
     * Nothing to poll: libVLC pushes PositionChanged and TimeChanged through onEvent.
     */
    public void onUpdate() {

    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // Each libVLC event type maps one to one onto a MediaPlayerEvents value. The listener is
        // called directly, so setOnEventListener has to run before play().
        switch(event.type) {
            case MediaPlayer.Event.Opening:
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Opening);
                break;
            case MediaPlayer.Event.Playing:
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Playing);
                break;
            case MediaPlayer.Event.Paused:
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Paused);
                break;
            case MediaPlayer.Event.Stopped:
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Stopped);
                break;
            case MediaPlayer.Event.Buffering:
                // The Buffering event carries a 0..100 fill level, stored for
                // getBufferingPercentage.
                mBufferingPercentage = event.getBuffering();
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Buffering);
                break;
            case MediaPlayer.Event.EndReached:
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.EndReached);
                break;
            case MediaPlayer.Event.EncounteredError:
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.EncounteredError);
                break;
            case MediaPlayer.Event.Vout:
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Vout);
                break;
            case MediaPlayer.Event.PositionChanged:
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.PositionChanged);
                break;
            case MediaPlayer.Event.TimeChanged:
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.TimeChanged);
                break;
            case MediaPlayer.Event.ESAdded:
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.ESAdded);
                break;
            case MediaPlayer.Event.ESDeleted:
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.ESDeleted);
                break;
            // Event types not listed above are dropped.
            default:
                break;
        }
    }

    @Override
    public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // Only the full frame size is kept; visible size and sample aspect ratio are not used.
        // This callback is the only place that marks the player ready.
        mVideoWidth = width;
        mVideoHeight = height;
        mIsReady = true;
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }
}
