/*
 * Wraps Android's MediaPlayer behind MediaPlayerBase and turns its callbacks into
 * MediaPlayerEvents for one optional listener. A source is set first. play() then starts an
 * asynchronous prepare, and onPrepared starts playback and sets mIsReady, which gates seeking,
 * time, position and video-size queries. stop() resets the player to idle, so a new source has to
 * be set before the next play(). Track queries walk the TrackInfo list on Jelly Bean and later,
 * mapping per-type indexes (audio, timed text) to the global indexes that selectTrack takes.
 * PositionChanged and TimeChanged are emitted only when the owner calls onUpdate, which compares
 * the position with a cached one.
 */
package qualetec.mobilemediaplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

public class NativeMediaPlayer implements
    MediaPlayerBase,
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnInfoListener {

    private Context mContext;
    private MediaPlayer mMediaPlayer;
    private MediaPlayerBase.OnEventListener mOnEventListener;

    private boolean mIsReleased;

    private int mBufferingPercentage;
    /**
     * True from onPrepared until the next stop(); queries that need a prepared player return 0
     * while it is false.
     */
    private boolean mIsReady;
    /**
     * Set when play() starts the prepare and cleared by stop(); it tells a first play() (prepare)
     * apart from a later one (resume).
     */
    private boolean mStartPlayback;

    /**
     * Cached global track indexes; -1 means not looked up yet, so the getters search the track
     * list again.
     */
    private int mAudioTrackId = -1;
    private int mSpuTrackId = -1;
    /**
     * Last position in ms seen by onPrepared or onUpdate, used to detect movement between polls.
     */
    private int mCachedCurrentPosition;

    /**
     * Volume kept as 0..1, so getVolume can answer without asking the player. MediaPlayer starts
     * at full volume.
     */
    private float mVolume = 1f;
    /**
     * Set once the player holds a data source; reset by stop(), which returns it to idle.
     */
    private boolean mHasDataSource;

    /**
     * The surface and all six listeners are bound once here; the same MediaPlayer object is reused
     * after stop(), which only resets it.
     */
    public NativeMediaPlayer(Context context, Surface surface) {
        mContext = context;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setSurface(surface);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
    }

    public void setVideoSurface(Surface surface) {
        // The surface is swapped only while not playing; a call made during playback is ignored
        // without any event.
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.setSurface(surface);
        }
    }

    /**
     * The local flag is not used here. An IOException is logged and reported as EncounteredError,
     * and play() then refuses to prepare without a source.
     */
    public void setDataSource(Uri uri, boolean local) {
        try {
            mMediaPlayer.setDataSource(mContext, uri);
            mHasDataSource = true;
        }
        catch (IOException exc) {
            Log.e("Unity", "Native player path error: " + exc.toString());
            // Send event
            if (mOnEventListener != null) {
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.EncounteredError);
            }
        }
    }

    /**
     * Plays the byte range given by the descriptor's start offset and length, so an asset stored
     * inside a larger file is read at the right place; failure is reported as in the Uri overload.
     */
    public void setDataSource(AssetFileDescriptor afd) {
        try {
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mHasDataSource = true;
        }
        catch (IOException exc) {
            Log.e("Unity", "Native player asset file descriptor error: " + exc.toString());
            // Send event
            if (mOnEventListener != null) {
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.EncounteredError);
            }
        }
    }

    /**
     * The first call only starts an async prepare and reports Opening; actual playback begins in
     * onPrepared. Later calls resume with start() once prepared. The result is false only when
     * there is no data source to prepare.
     */
    public boolean play() {
        if (!mStartPlayback) {
            if (!mHasDataSource) return false;
            mMediaPlayer.prepareAsync();
            // Send event
            if (mOnEventListener != null) {
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Opening);
            }
            mStartPlayback = true;
        } else if (mIsReady) {
            mMediaPlayer.start();
        }
        return true;
    }

    public void pause() {
        // The Paused event is sent after pause() returns, whatever state the player was in.
        mMediaPlayer.pause();
        // Send event
        if (mOnEventListener != null) {
            mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Paused);
        }
    }

    /**
     * stop/reset run once prepared; a prepare still running is cancelled by reset alone. Reset
     * returns MediaPlayer to its idle state, so a data source must be set again before the next
     * play().
     */
    public void stop() {
        if (mIsReady) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            // Send event
            if (mOnEventListener != null) {
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Stopped);
            }
        } else if (mStartPlayback) {
            mMediaPlayer.reset();
        }
        // These flags are cleared on every path, including when nothing had been started.
        mStartPlayback = false;
        mIsReady = false;
        mHasDataSource = false;
        mAudioTrackId = -1;
        mSpuTrackId = -1;
    }

    /**
     * After this the MediaPlayer can't be used again; isReleased lets callers check that.
     */
    public void release() {
        mIsReleased = true;
        mMediaPlayer.release();
    }

    public long duration() {
        // Milliseconds from MediaPlayer; unlike the time queries, this is not gated by mIsReady.
        return mMediaPlayer.getDuration();
    }

    public void setVolume(int value) {
        // Maps the 0..100 scale to MediaPlayer's 0..1 gain on both channels, e.g. 50 becomes 0.5.
        mVolume = value / 100f;
        mMediaPlayer.setVolume(mVolume, mVolume);
    }

    public int getVolume() {
        // Rebuilds the 0..100 value from the cached gain; the int cast truncates any fraction.
        return (int) (mVolume * 100f);
    }

    /**
     * Counts audio tracks; below Jelly Bean the track API is absent and the result is 0.
     */
    public int getAudioTracksLength() {
        int audioTracksCount = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            for (MediaPlayer.TrackInfo trackInfo : mMediaPlayer.getTrackInfo()) {
                if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    audioTracksCount++;
                }
            }
        }
        return audioTracksCount;
    }

    /**
     * Turns the index-th audio track into its index in the full track list. With tracks [video,
     * audio, audio] and index 1, trackId reaches 2 when the second audio track breaks the loop. If
     * index is past the last audio track, the loop runs out and the total track count is returned.
     */
    public int getAudioTrackId(int index) {
        int trackId = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            int audioTracksCount = 0;
            for (MediaPlayer.TrackInfo trackInfo : mMediaPlayer.getTrackInfo()) {
                if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    if (index == audioTracksCount) {
                        break;
                    }
                    audioTracksCount++;
                }
                trackId++;
            }
        }
        return trackId;
    }

    /**
     * Returns the language of the index-th audio track, or an empty string when there is no such
     * track or the API is unavailable.
     */
    public String getAudioTrackName(int index) {
        String trackName = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            int audioTracksCount = 0;
            for (MediaPlayer.TrackInfo trackInfo : mMediaPlayer.getTrackInfo()) {
                if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    if (index == audioTracksCount) {
                        trackName = trackInfo.getLanguage();
                    }
                    audioTracksCount++;
                }
            }
        }
        return trackName;
    }

    /**
     * Caches the global index of the first audio track. The value stays -1 if there is none; it is
     * replaced by setAudioTrack and cleared by stop().
     */
    public int getAudioTrack() {
        if (mAudioTrackId < 0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                int trackId = 0;
                for (MediaPlayer.TrackInfo trackInfo : mMediaPlayer.getTrackInfo()) {
                    if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        mAudioTrackId = trackId;
                        break;
                    }
                    trackId++;
                }
            }
        }
        return mAudioTrackId;
    }

    public void setAudioTrack(int trackId) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // trackId is a global index into getTrackInfo(), as getAudioTrackId returns; values at
            // or past its length are ignored and leave the cache unchanged.
            if (trackId < mMediaPlayer.getTrackInfo().length) {
                mMediaPlayer.selectTrack(trackId);
                mAudioTrackId = trackId;
            }
        }
    }

    /**
     * Same counting as the audio methods, but over timed-text tracks, which serve as subtitles
     * here.
     */
    public int getSpuTracksLength() {
        int spuTracksCount = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            for (MediaPlayer.TrackInfo trackInfo : mMediaPlayer.getTrackInfo()) {
                if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    spuTracksCount++;
                }
            }
        }
        return spuTracksCount;
    }

    /**
     * Maps a subtitle index to a global track index the same way getAudioTrackId does for audio.
     */
    public int getSpuTrackId(int index) {
        int trackId = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            int spuTracksCount = 0;
            for (MediaPlayer.TrackInfo trackInfo : mMediaPlayer.getTrackInfo()) {
                if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    if (index == spuTracksCount) {
                        break;
                    }
                    spuTracksCount++;
                }
                trackId++;
            }
        }
        return trackId;
    }

    public String getSpuTrackName(int index) {
        String trackName = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            int spuTracksCount = 0;
            for (MediaPlayer.TrackInfo trackInfo : mMediaPlayer.getTrackInfo()) {
                if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    if (index == spuTracksCount) {
                        trackName = trackInfo.getLanguage();
                    }
                    spuTracksCount++;
                }
            }
        }
        return trackName;
    }

    /**
     * Caches the global index of the first timed-text track; it stays -1 when there is none.
     */
    public int getSpuTrack() {
        if (mSpuTrackId < 0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                int trackId = 0;
                for (MediaPlayer.TrackInfo trackInfo : mMediaPlayer.getTrackInfo()) {
                    if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                        mSpuTrackId = trackId;
                        break;
                    }
                    trackId++;
                }
            }
        }
        return mSpuTrackId;
    }

    public void setSpuTrack(int trackId) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            if (trackId < mMediaPlayer.getTrackInfo().length) {
                mMediaPlayer.selectTrack(trackId);
                mSpuTrackId = trackId;
            }
        }
    }

    public boolean setSubtitleFile(String path) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                Log.d("Unity", "Path: " + path);
                // The file is added as a SubRip timed-text source, so its track joins the
                // timed-text tracks listed by getTrackInfo.
                mMediaPlayer.addTimedTextSource(path, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
                return true;
            }
        } catch (IOException exc) {
            Log.e("Unity", "Native player subtitle file error: " + exc.toString());
        }
        // False below Jelly Bean or when the file can't be added.
        return false;
    }

    public void setTime(long value) {
        if (mIsReady) {
            // Milliseconds, narrowed to int because seekTo takes an int.
            mMediaPlayer.seekTo((int) value);
        }
    }

    public long getTime() {
        return mIsReady ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public void setPosition(float value) {
        if (mIsReady) {
            // value is a 0..1 fraction of the duration, e.g. 0.25 of 120000 ms seeks to 30000 ms.
            float newPosition = value * mMediaPlayer.getDuration();
            mMediaPlayer.seekTo((int) newPosition);
        }
    }

    public float getPosition() {
        // Current position divided by duration gives a 0..1 fraction; 0 until prepared.
        return mIsReady ? ((float) mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration()) : 0f;
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public boolean isReady() {
        return mIsReady;
    }

    public boolean isSeekable() {
        return true;
    }

    public boolean isReleased() {
        return mIsReleased;
    }

    public void setPlaybackRate(float value) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Only the speed is changed, so the other playback parameters are kept; needs Android
            // M and is ignored below it.
            mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(value));
        }
    }

    public float getPlaybackRate() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return mMediaPlayer.getPlaybackParams().getSpeed();
        }
        // Without playback params the rate is reported as normal speed.
        return 1;
    }

    public int getVideoWidth() {
        return mIsReady ? mMediaPlayer.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return mIsReady ? mMediaPlayer.getVideoHeight() : 0;
    }

    public float getBufferingPercentage() {
        // The 0..100 percentage stored by onBufferingUpdate, widened to float.
        return mBufferingPercentage;
    }

    public void setOnEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        mBufferingPercentage = percent;
        // Send event
        if (mOnEventListener != null) {
            mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Buffering);
        }
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback starts as soon as preparation finishes, so play() needs no second call. Playing
        // is sent before mIsReady is set, so isReady() read inside that handler still returns
        // false.
        mMediaPlayer.start();
        mCachedCurrentPosition = mMediaPlayer.getCurrentPosition();
        // Send event
        if (mOnEventListener != null) {
            mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Playing);
        }
        mIsReady = true;
    }

    public void onUpdate() {
        // Polling entry point, to be called repeatedly by the owner; nothing else sends
        // PositionChanged or TimeChanged.
        if (mIsReady)
        {
            // An event fires only when the position differs from the last poll, so a paused player
            // sends nothing.
            if (mCachedCurrentPosition != mMediaPlayer.getCurrentPosition()) {
                mCachedCurrentPosition = mMediaPlayer.getCurrentPosition();
                onPositionChanged(mMediaPlayer.getCurrentPosition());
            }
        }
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        // Send event
        if (mOnEventListener != null) {
            mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.EndReached);
        }
    }

    public boolean onError(MediaPlayer mediaPlayer, int what, int extra ) {
        // Send event
        if (mOnEventListener != null) {
            mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.EncounteredError);
        }
        // Returning false tells MediaPlayer the error was not handled, so it then calls
        // onCompletion, which sends EndReached after EncounteredError.
        return false;
    }

    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra ) {
        // Info codes are ignored; returning false marks them as unhandled.
        return false;
    }

    public void onSeekComplete(MediaPlayer mediaPlayer) {

    }

    /**
     * Each change goes out as two events, PositionChanged then TimeChanged; the position argument
     * itself is not forwarded.
     */
    public void onPositionChanged(int position) {
        // Send event
        if (mOnEventListener != null) {
            mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.PositionChanged);
            mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.TimeChanged);
        }
    }
}
