/*
 * Declares the contract that each playback back end implements and that MobileMediaPlayer drives
 * through a single reference. A back end receives a data source and a Surface to draw into, then
 * takes transport, volume, track, seek and rate calls. It reports what happens through one
 * OnEventListener as MediaPlayerEvents values. onUpdate is the per-frame hook that the owner calls
 * after it consumes a new video frame.
 */
package qualetec.mobilemediaplayer;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.view.Surface;

public interface MediaPlayerBase {

    /**
     * Events a back end reports; MobileMediaPlayer forwards each of them to native code except
     * TextureCreated and SnapshotTaken.
     */
    enum MediaPlayerEvents {
        Opening,
        Buffering,
        TextureCreated,
        Playing,
        Paused,
        Stopped,
        EndReached,
        EncounteredError,
        TimeChanged,
        PositionChanged,
        SnapshotTaken,
        Vout,
        ESAdded,
        ESDeleted
    }

    interface OnEventListener {
        void onEventListener(MediaPlayerEvents event);
    }

    /**
     * MobileMediaPlayer passes isAsset true only when an asset descriptor was found, and the Uri
     * is then the temp copy of that asset if the copy succeeded.
     */
    void setDataSource(Uri uri, boolean isAsset);

    void setDataSource(AssetFileDescriptor assetFileDescriptor);

    void setVideoSurface(Surface surface);

    boolean play();

    void pause();

    void stop();

    void setVolume(int volume);

    int getVolume();

    int getAudioTracksLength();

    void setAudioTrack(int index);

    int getAudioTrack();

    int getAudioTrackId(int index);

    String getAudioTrackName(int index);

    int getSpuTracksLength();

    void setSpuTrack(int index);

    int getSpuTrack();

    int getSpuTrackId(int index);

    String getSpuTrackName(int index);

    boolean setSubtitleFile(String filename);

    void setTime(long time);

    long getTime();

    void setPosition(float position);

    float getPosition();

    boolean isSeekable();

    void setPlaybackRate(float value);

    float getPlaybackRate();

    int getVideoWidth();

    int getVideoHeight();

    float getBufferingPercentage();

    boolean isPlaying();

    boolean isReleased();

    boolean isReady();

    long duration();

    /**
     * Called by MobileMediaPlayer right after each new frame is latched into the texture.
     */
    void onUpdate();

    void setOnEventListener(OnEventListener listener);

    void release();
}
