/*
 * Wraps android.media.MediaPlayer behind MediaPlayerBase and turns its callbacks into
 * MediaPlayerEvents for one listener. The expected order is setDataSource, then play(), which only
 * starts asynchronous preparation; onPrepared then starts playback, and later play() calls resume
 * it. Shared flags tie the calls together: mStartPlayback marks that preparation began, mIsReady
 * gates seeking, track and size queries, and mHasDataSource must be set again after stop(), which
 * resets the native player to idle. Time and position events come only from onUpdate, which the
 * caller must poll.
 */
package qualetec.universalmediaplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

//Class of native media player.
public class MediaPlayerNative implements MediaPlayerBase,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener
{
    //Self needed context link.
    private Context mContext;
    //Native MediaPlayer link for operations.
    private MediaPlayer mMediaPlayer;
    //Stores track volume value; the native player starts at full volume.
    private float mVolume = 1f;
    //Stores audio track id.
    private int mAudioTrackId = -1;
    //Stores SPU track id.
    private int mSpuTrackId = -1;
    //Stores track playback rate.
    private float mPlaybackRate = 1f;
    //Stores track buffer loading progress.
    private int mBufferingPercentage;
    //Checks start play initialization.
    private boolean mStartPlayback;
    //Checks track is playing.
    private boolean mIsPlaying;
    //Checks step for request buffering and start playback.
    private boolean mIsReady;
    //Checks that track was already released.
    private boolean mIsReleased;
    //Checks the native player holds a data source; stop() resets the player to idle without one.
    private boolean mHasDataSource;
    //Position when playback started or TimeChanged was last sent.
    private int mLastReportedTime;
    //Contains event listener.
    private OnEventListener mOnEventListener;

    /**
     * Constructor with context link.
     * 
     * @param context
     *                Context. Needed for playback droid specific content.
     **/
    public MediaPlayerNative(Context context) {
        mContext = context;
        // The native player is created once per instance; stop() resets it but never replaces it.
        mMediaPlayer = createPlayer();
    }

    //Create new native player instance and set listeners.
    private MediaPlayer createPlayer() {
        // The instance registers itself for all six native callbacks, so every event reaches the
        // listener through the overrides below.
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        return mediaPlayer;
    }

    @Override
    public void setVideoSurface(Surface surface) {
        // Passed straight to the native player with no state check.
        mMediaPlayer.setSurface(surface);
    }

    @Override
    public void setDataSource(Uri path, boolean useVlcOptions) {
        try {
            // On IOException mHasDataSource stays false, so a later play() returns false without
            // preparing.
            mMediaPlayer.setDataSource(mContext,path);
            mHasDataSource = true;
        } catch (IOException e) {
            Log.e(Constants.LOG_TAG, "Native player path error: " + e.toString());
            if (mOnEventListener != null) {
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.EncounteredError);
            }
        }
    }

    @Override
    public void setDataSource(AssetFileDescriptor afd) {
        try {
            // Offset and length limit reading to this asset's region of the package file, which
            // the descriptor can share with other assets.
            mMediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
            mHasDataSource = true;
        } catch (IOException e) {
            Log.e(Constants.LOG_TAG, "Native player asset file descriptor error: " + e.toString());
            if (mOnEventListener != null) {
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.EncounteredError);
            }
        }
    }

    @Override
    public boolean play() {
        // Once released, play() does nothing and reports failure.
        if (mIsReleased) {
            return false;
        }

        // The first call only starts asynchronous preparation; playback actually starts in
        // onPrepared. A second call before onPrepared does nothing, and with no data source
        // there is nothing to prepare.
        if (!mStartPlayback) {
            if (!mHasDataSource) {
                return false;
            }
            mStartPlayback = true;
            // prepareAsync returns at once; onPrepared fires later and starts playback itself, so
            // Opening is sent before any Playing.
            mMediaPlayer.prepareAsync();
            if (mOnEventListener != null) {
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Opening);
            }
        }
        else if (mIsReady) {
            mIsPlaying = true;
            mMediaPlayer.start();
            if (mOnEventListener != null) {
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Playing);
            }
        }

        return true;
    }

    @Override
    public void pause() {
        // Repeated pause calls send Paused only once, because the flag is cleared on the first.
        if (mIsPlaying) {
            mIsPlaying = false;
            mMediaPlayer.pause();
            if (mOnEventListener != null) {
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Paused);
            }
        }
    }

    @Override
    public void stop() {
        // Skipped when play() was never called, but Stopped is still sent to the listener.
        if (mStartPlayback) {
            mMediaPlayer.stop();
            // Reset returns the native player to idle, dropping its data source, which is why
            // mHasDataSource is cleared below.
            mMediaPlayer.reset();
        }

        if (mOnEventListener != null) {
            mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Stopped);
        }

        mIsPlaying = false;
        mStartPlayback = false;
        // Clearing these makes the next play() prepare again from the start, and the next media
        // find its own tracks.
        mIsReady = false;
        mHasDataSource = false;
        mAudioTrackId = -1;
        mSpuTrackId = -1;
    }

    @Override
    public void release() {
        // The flag is set before the native release so isReleased reports true from here on.
        mIsReleased = true;
        mMediaPlayer.release();
    }

    @Override
    public long duration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public void setVolume(int value) {
        //Setting volume in percents to android volume.
        mVolume = value/100f;
        mMediaPlayer.setVolume(mVolume, mVolume);
    }

    @Override
    public int getVolume() {
        // Returns what was last set, not a value read from the player; 100 until setVolume is
        // called.
        return (int)(mVolume * 100f);
    }

    @Override
    public int getAudioTracksLength() {
        int audioTracksCount = 0;
        // Returns 0 before onPrepared or below API 16, where track info is not read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady) {
            //Searching for audio track in all android tracks list.
            for (MediaPlayer.TrackInfo info : mMediaPlayer.getTrackInfo()) {
                if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    audioTracksCount++;
                }
            }
        }
        return audioTracksCount;
    }

    @Override
    public int getAudioTrackId(int index) {
        // Maps an index among audio tracks only to an index in the full track list, which
        // selectTrack expects. With tracks [video, audio, text, audio] and index 1, the loop skips
        // video (trackId 1), passes the first audio, skips text, and returns 3.
        int trackId = 0;
        int audioTrackIndex = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady) {
            //Searching for audio track in all android tracks list.
            for (MediaPlayer.TrackInfo info : mMediaPlayer.getTrackInfo()) {
                if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    if (index == audioTrackIndex) {
                        return trackId;
                    }
                    audioTrackIndex++;
                }
                trackId++;
            }
        }
        // An index past the last audio track yields the total track count; when not ready it
        // yields 0.
        return trackId;
    }

    @Override
    public String getAudioTrackName(int index) {
        String trackName = "";
        int audioTrackIndex = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady) {
            //Searching for audio track in all android tracks list.
            for (MediaPlayer.TrackInfo info : mMediaPlayer.getTrackInfo()) {
                if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    if (index == audioTrackIndex) {
                        // The language tag is returned; an out-of-range index or an unprepared
                        // player gives an empty string.
                        return info.getLanguage();
                    }
                    audioTrackIndex++;
                }
            }
        }
        return trackName;
    }

    @Override
    public int getAudioTrack() {
        // Lazily caches the full-list index of the first audio track, e.g. 1 for [video, audio];
        // it stays -1 if there is none or the player is not ready, and stop() clears the cache.
        if (mAudioTrackId < 0) {
            int trackId = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady) {
                //Searching for audio track in all android tracks list.
                for (MediaPlayer.TrackInfo info : mMediaPlayer.getTrackInfo()) {
                    if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        mAudioTrackId = trackId;
                        break;
                    }
                    trackId++;
                }
            }
        }
        return mAudioTrackId;
    }

    @Override
    public void setAudioTrack(int trackId) {
        // trackId is a full-list index as returned by getAudioTrackId; ids at or past the track
        // count, or calls before preparation, are ignored without notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady && trackId < mMediaPlayer.getTrackInfo().length) {
            mMediaPlayer.selectTrack(trackId);
            mAudioTrackId = trackId;
        }
    }

    @Override
    public int getSpuTracksLength() {
        int spuTracksCount = 0;
        // Counts timed text tracks, the native type used here for subtitles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady) {
            //Searching for timed text track in all android tracks list.
            for (MediaPlayer.TrackInfo info : mMediaPlayer.getTrackInfo()) {
                if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    spuTracksCount++;
                }
            }
        }
        return spuTracksCount;
    }

    @Override
    public int getSpuTrackId(int index) {
        // Same mapping as getAudioTrackId, but over timed text tracks.
        int trackId = 0;
        int spuTrackIndex = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady) {
            //Searching for timed text track in all android tracks list.
            for (MediaPlayer.TrackInfo info : mMediaPlayer.getTrackInfo()) {
                if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    if (index == spuTrackIndex) {
                        return trackId;
                    }
                    spuTrackIndex++;
                }
                trackId++;
            }
        }
        return trackId;
    }

    @Override
    public String getSpuTrackName(int index) {
        String trackName = "";
        int spuTrackIndex = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady) {
            //Searching for timed text track in all android tracks list.
            for (MediaPlayer.TrackInfo info : mMediaPlayer.getTrackInfo()) {
                if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    if (index == spuTrackIndex) {
                        return info.getLanguage();
                    }
                    spuTrackIndex++;
                }
            }
        }
        return trackName;
    }

    @Override
    public int getSpuTrack() {
        // Cached like getAudioTrack, using the first timed text track.
        if (mSpuTrackId < 0) {
            int trackId = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady) {
                //Searching for timed text track in all android tracks list.
                for (MediaPlayer.TrackInfo info : mMediaPlayer.getTrackInfo()) {
                    if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                        mSpuTrackId = trackId;
                        break;
                    }
                    trackId++;
                }
            }
        }
        return mSpuTrackId;
    }

    @Override
    public void setSpuTrack(int trackId) {
        // Same checks as setAudioTrack; selectTrack here switches the shown subtitle track.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady && trackId < mMediaPlayer.getTrackInfo().length) {
            mMediaPlayer.selectTrack(trackId);
            mSpuTrackId = trackId;
        }
    }

    @Override
    public boolean setSubtitleFile(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                // The file is added as a SubRip timed text source and then shows up among the
                // timed text tracks.
                mMediaPlayer.addTimedTextSource(path,MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
                return true;
            } catch (IOException e) {
                Log.e(Constants.LOG_TAG, "Native player subtitle file error: " + e.toString());
            }
        }

        // Also reached below API 16, where no subtitle file can be added.
        return false;
    }

    @Override
    public void setTime(long value) {
        if (mIsReady) {
            // The native seek takes int milliseconds, so the long is narrowed; calls before
            // preparation are dropped.
            mMediaPlayer.seekTo((int)value);
        }
    }

    @Override
    public long getTime() {
        return (mIsReady) ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void setPosition(float value) {
        if (mIsReady) {
            // The fraction is scaled by duration, e.g. 0.25 of 200000 ms seeks to 50000 ms.
            float newPosition = value * mMediaPlayer.getDuration();
            mMediaPlayer.seekTo((int)newPosition);
        }
    }

    @Override
    public float getPosition() {
        // The cast to float keeps the division from being integer, e.g. 50000 of 200000 ms gives
        // 0.25 instead of 0.
        return (mIsReady) ? (float)mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mIsPlaying;
    }

    @Override
    public boolean isReady() {
        return mIsReady;
    }

    @Override
    public boolean isSeekable() {
        // Reported as true for every source.
        return true;
    }

    @Override
    public boolean isReleased() {
        return mIsReleased;
    }

    @Override
    public void setPlaybackRate(float value) {
        // Below API 23 the rate is ignored. Before preparation it is stored and applied in
        // onPrepared; afterwards it goes straight to the player and mPlaybackRate is left as it
        // was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mIsReady) {
                mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(value));
            }
            else {
                mPlaybackRate = value;
            }
        }
    }

    @Override
    public float getPlaybackRate() {
       // Reads the live speed once prepared, the stored value before, and 1 below API 23.
       return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
               (mIsReady) ? mMediaPlayer.getPlaybackParams().getSpeed() : mPlaybackRate : 1f;
    }

    @Override
    public int getVideoWidth() {
        // Size is 0 until preparation completes.
        return (mIsReady) ? mMediaPlayer.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return (mIsReady) ? mMediaPlayer.getVideoHeight() : 0;
    }

    @Override
    public float getBufferingPercentage() {
        // Holds the last percent from onBufferingUpdate, 0 to 100; stop() does not reset it.
        return mBufferingPercentage;
    }

    @Override
    public void setOnEventListener(OnEventListener listener) {
        // Only one listener is kept; a new one replaces the old, and null silences all events.
        mOnEventListener = listener;
    }

    //Listeners.

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Buffering is sent on each native update, not only on changes.
        mBufferingPercentage = percent;
        if (mOnEventListener != null) {
            mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Buffering);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Flags are set before start so the listener sees a playing, ready player. setPlaybackRate
        // runs after mIsReady is true so the stored rate reaches the native player instead of just
        // being stored again.
        mIsReady = true;
        mIsPlaying = true;
        setPlaybackRate(mPlaybackRate);
        mMediaPlayer.start();
        // Baseline for onUpdate, so the first time events wait for playback to move past the
        // threshold.
        mLastReportedTime = mMediaPlayer.getCurrentPosition();
        if (mOnEventListener != null) {
            mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.Playing);
        }
    }

    @Override
    public void onUpdate() {
        // Events fire only when the position has moved more than TIME_CHANGE_OFFSET from the last
        // report, in either direction thanks to abs: from 1000 ms, a position of 1300 fires (300 >
        // 265) while 1200 does not. Backward seeks are caught the same way.
        if (mIsReady && Math.abs(mMediaPlayer.getCurrentPosition() - mLastReportedTime) > Constants.TIME_CHANGE_OFFSET) {
            if (mOnEventListener != null) {
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.PositionChanged);
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.TimeChanged);
            }
            // The baseline moves even without a listener.
            mLastReportedTime = mMediaPlayer.getCurrentPosition();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // mIsReady stays true, so a later play() restarts through start() without preparing again.
        mIsPlaying = false;
        if (mIsReady && mOnEventListener != null) {
            mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.EndReached);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors before play() are not reported. Returning false makes the native player call
        // onCompletion afterwards, which clears mIsPlaying and, if ready, also sends EndReached.
        if (mStartPlayback && mOnEventListener != null) {
            //Error code -38 (invalid operation for current state) is not reported.
            if (what != -38) {
                mOnEventListener.onEventListener(MediaPlayerBase.MediaPlayerEvents.EncounteredError);
            }
        }
        return false;
    }

    /**
     * Seeks send no event of their own; onUpdate sees the jump on its next poll.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Info messages are not handled and send no event.
        return false;
    }
}
