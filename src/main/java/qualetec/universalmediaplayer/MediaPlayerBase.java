package qualetec.universalmediaplayer;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.view.Surface;

//Media player interface.
public interface MediaPlayerBase {
    /**
     * MediaPlayer events list.
     */
    enum MediaPlayerEvents{
        /**
         * Order of the constants matters if ordinal values are passed across to another side; add
         * new events only at the end.
         */
        Empty,
        Opening,
        Buffering,
        Prepared,
        Playing,
        Paused,
        Stopped,
        EndReached,
        EncounteredError,
        TimeChanged,
        PositionChanged,
        SnapshotTaken
    }

    /**
     * Event listeners.
     */
    interface OnEventListener{
        /**
         * Carries only the event kind; the listener must query the player for values such as time
         * or buffering.
         */
        void onEventListener(MediaPlayerEvents event);
    }

    /**
     * Sets listener for player events.
     */
    void setOnEventListener(OnEventListener listener);

    /**
     * Sets surface for video output.
     */
    void setVideoSurface(Surface surface);

    /**
     * Loads media content.
     */
    void setDataSource(Uri path, boolean useVlcOptions);

    /**
     * Loads media content from Android asset package.
     */
    void setDataSource(AssetFileDescriptor afd);

    /**
     * Start's playback.
     */
    boolean play();

    /**
     * Pause's playback.
     */
    void pause();

    /**
     * Stop's playback.
     */
    void stop();

    /**
     * Release all resources, that was used in playback.
     */
    void release();

    /**
     * Get's track duration.
     * @return Duration in ms.
     */
    long duration();

    /**
     * Sets track's volume.
     */
    void setVolume(int value);
    /**
     * Returns track's volume.
     */
    int getVolume();

    /**
     * Returns count of audio tracks in current media content.
     */
    int getAudioTracksLength();

    /**
     * Return audio track id by index.
     */
    int getAudioTrackId(int index);

    /**
     * Return audio track name by index.
     */
    String getAudioTrackName(int index);

    /**
     * Returns audio track id in use in current time.
     */
    int getAudioTrack();

    /**
     * Sets current audio track.
     * @param trackId Id of track.
     */
    void setAudioTrack(int trackId);

    /**
     * Returns count of SPU tracks in current media content.
     */
    int getSpuTracksLength();

    /**
     * Return SPU track id by index.
     */
    int getSpuTrackId(int index);

    /**
     * Return SPU track name by index.
     */
    String getSpuTrackName(int index);

    /**
     * Returns SPU track id in use in current time.
     */
    int getSpuTrack();

    /**
     * Sets current SPU track.
     * @param trackId Id of track.
     */
    void setSpuTrack(int trackId);

    /**
     * Sets current SPU file path.
     * @param path File path.
     */
    boolean setSubtitleFile(String path);

    /**
     * Sets time position in media content.
     * @param value Position in ms.
     */
    void setTime(long value);

    /**
     * Returns position in media content.
     * @return Position in ms.
     */
    long getTime();

    /**
     * Sets relative position in media content.
     */
    void setPosition(float value);

    /**
     * Returns relative position in media content.
     */
    float getPosition();

    /**
     * Contains track current state.
     * @return true if track is playing.
     */
    boolean isPlaying();

    /**
     * Contains track current state.
     * @return true if track is ready for work with.
     */
    boolean isReady();

    /**
     * Contains track seekable information.
     * @return true if track is seekable.
     */
    boolean isSeekable();

    /**
     * Contains track current state.
     * @return true if track was released.
     */
    boolean isReleased();

    /**
     * Sets playback rate (speed).
     */
    void setPlaybackRate(float value);
    /**
     * Returns playback rate (speed).
     */
    float getPlaybackRate();

    /**
     * Returns video horizontal resolution.
     * @return Resolution in pixels.
     */
    int getVideoWidth();

    /**
     * Returns video vertical resolution.
     * @return Resolution in pixels.
     */
    int getVideoHeight();

    /**
     * Returns player buffering progress.
     */
    float getBufferingPercentage();

    /**
     * Method was created to ask player import updates, that it needs.
     */
    void onUpdate();
}
