/*
 * Bridges one native-side video player, identified by an integer index, to a Java playback back
 * end, either VLCMediaPlayer or NativeMediaPlayer. The back end draws into a Surface built on a
 * SurfaceTexture whose GL texture name comes from native code. onFrameAvailable raises a flag
 * under the object's lock, and exportUpdateSurfaceTexture, called later, latches that frame and
 * sends its transform matrix to native code. exportSetDataSource resolves "file" paths against APK
 * assets or the expansion zip, and for the VLC back end it copies the asset to a temp file.
 * exportPlay passes the resolved source to the back end only on the first play after construction
 * or a stop. Activity lifecycle callbacks pause and resume playback and release everything when an
 * activity is destroyed.
 */
package qualetec.mobilemediaplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MobileMediaPlayer implements Application.ActivityLifecycleCallbacks,
        SurfaceTexture.OnFrameAvailableListener, MediaPlayerBase.OnEventListener {
    static {
        // Runs once when the class loads, before any instance calls the native methods declared at
        // the end.
        System.loadLibrary("media_player_helper");
    }

    /**
     * Set by onFrameAvailable and cleared once the frame is latched or playback is stopped; both
     * the reading and the writing happen under the lock on this.
     */
    private boolean mFrameAvailable = false;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    /**
     * GL texture name returned by native code for this index; the SurfaceTexture is built on it.
     */
    private int mSurfaceTexturePointer;
    /**
     * Sixteen floats holding the 4x4 texture transform, which is refilled on each latch and sent
     * to native code.
     */
    private float[] mSurfaceTransformMatrix;
    /**
     * Becomes the temp-file path when an asset was copied for the VLC back end.
     */
    private Uri mVideoPath;
    /**
     * Stays open for the native back end, which plays the asset directly from this descriptor.
     */
    private AssetFileDescriptor mVideoAssetFileDescriptor;
    /**
     * Deleted when a different source is set, or when a non-file source is set.
     */
    private File mVideoTempFile;
    private Context mContext;
    /**
     * True after a play; it stops later plays from setting the data source again until exportStop
     * clears it.
     */
    private boolean mStartPlayback;
    private int mNativeIndex;
    private boolean mUseNativePlayer;
    /**
     * Records whether the player was playing when an activity paused, so the resume can restore
     * that state.
     */
    private boolean mPlayingStateCache;
    private MediaPlayerBase mMediaPlayer;

    /**
     * The texture name must exist before the SurfaceTexture, the Surface wraps that texture, and
     * the back end is built with the Surface. That order must hold.
     */
    public MobileMediaPlayer(int nativeIndex, boolean useNativePlayer, String options) {
        mContext = UnityPlayer.currentActivity;
        // The callbacks registered on the Application fire for every activity of the app, not only
        // the Unity one.
        UnityPlayer.currentActivity.getApplication().registerActivityLifecycleCallbacks(this);
        mNativeIndex = nativeIndex;
        mUseNativePlayer = useNativePlayer;
        mSurfaceTexturePointer = genSurfaceTexturePointer(mNativeIndex);
        mSurfaceTexture = getSurfaceTexture(mSurfaceTexturePointer);
        mSurface = new Surface(mSurfaceTexture);
        mSurfaceTransformMatrix = new float[16];

        // useNativePlayer false selects the VLC back end and passes it the options string.
        if (!useNativePlayer) {
            mMediaPlayer = new VLCMediaPlayer(mContext, mSurface, options);
        } else {
            mMediaPlayer = new NativeMediaPlayer(mContext, mSurface);
        }

        // Routes back end events into onEventListener, which forwards them to native code.
        mMediaPlayer.setOnEventListener(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (mMediaPlayer == null) return;

        // Before any pause has happened the cache is false, so a resume with no earlier pause
        // leaves the player paused.
        if (mPlayingStateCache)
            mMediaPlayer.play();
        else
            mMediaPlayer.pause();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mMediaPlayer == null) return;

        // Read before pausing, because the pause changes what isPlaying reports.
        mPlayingStateCache = mMediaPlayer.isPlaying();
        mMediaPlayer.pause();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Skips the call when the back end is already released, so exportRelease does not run
        // twice.
        if (mMediaPlayer == null || mMediaPlayer.isReleased()) return;

        exportRelease();
    }

    /**
     * Wraps the native GL texture name and registers this object, so each new frame reaches
     * onFrameAvailable.
     */
    private SurfaceTexture getSurfaceTexture(int surfaceTexturePointer) {
        SurfaceTexture sTexture = new SurfaceTexture(surfaceTexturePointer);

        sTexture.setOnFrameAvailableListener(this);
        return sTexture;
    }

    private AssetFileDescriptor getAssetsFileDescriptor(Uri videoPath) {
        Activity currentActivity = UnityPlayer.currentActivity;
        AssetFileDescriptor tFileDescriptor = null;

        try {
            tFileDescriptor = currentActivity.getAssets().openFd(videoPath.getLastPathSegment());
        } catch(IOException ex) {
            ex.printStackTrace();
        }

        if(tFileDescriptor == null) {
            try {
                // The app's versionCode is used as the main expansion file version, and 0 is used
                // as the patch version.
                int mainVersion = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionCode;
                ZipResourceFile expansionFile =  APKExpansionSupport.getAPKExpansionZipFile(currentActivity, mainVersion, 0);

                // The first zip entry whose last path segment equals the requested one is used.
                for (ZipResourceFile.ZipEntryRO entry : expansionFile.getAllEntries()) {
                    if (Uri.parse(entry.mFileName).getLastPathSegment().equals(videoPath.getLastPathSegment())) {
                        tFileDescriptor = entry.getAssetFileDescriptor();
                        break;
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        return tFileDescriptor;
    }

    /**
     * Copies the asset bytes to a temp file so that a path-based back end can open it. Returns
     * null for a null descriptor or a failed copy.
     */
    private File getTempFile(AssetFileDescriptor fileDescriptor, Uri videoPath) {
        File videoTempFile = null;

        if (fileDescriptor != null)
        {
            // Strips the last extension, so "clip.mp4" becomes the prefix "clip".
            String tempFileName = videoPath.getLastPathSegment().replaceFirst("[.][^.]+$", "");
            // File.createTempFile rejects prefixes shorter than three characters, so "ab" becomes
            // "abtmp".
            if (tempFileName.length() < 3) {
                tempFileName = tempFileName + "tmp";
            }

            // Takes the text after the last dot, so "clip.mp4" gives ".mp4". A name with no dot
            // has lastIndexOf -1, so the whole name becomes the suffix, as in ".clip".
            String tempFileNameExt = "." + videoPath.getLastPathSegment().substring(videoPath.getLastPathSegment().lastIndexOf(".") + 1,  videoPath.getLastPathSegment().length());

            try {
                videoTempFile = File.createTempFile(tempFileName, tempFileNameExt);
                videoTempFile.deleteOnExit();

                FileOutputStream out = new FileOutputStream(videoTempFile);
                FileInputStream in = fileDescriptor.createInputStream();

                // Copies the asset in 1024-byte chunks until read returns -1.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                // The passed descriptor is closed once copied; after this the VLC back end plays
                // from the temp file and not from the descriptor.
                fileDescriptor.close();
            } catch (IOException ex) {
                Log.e(Constants.LOG_TAG, "Can't create temporary file for current assets video: " + ex.toString());
                // Removes the partial copy so that no half-written file is left behind.
                if (videoTempFile != null) videoTempFile.delete();
                return null;
            }
        }

        return videoTempFile;
    }

    /**
     * Does nothing unless a frame has arrived since the last call. It takes the same lock as
     * onFrameAvailable, so a frame signalled during the update is not lost. updateTexImage needs
     * the GL context that owns the texture to be current on the calling thread.
     */
    public void exportUpdateSurfaceTexture() {
        synchronized (this) {
            if (mFrameAvailable) {
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mSurfaceTransformMatrix);

                setSurfaceTextureMatrix(mNativeIndex, mSurfaceTransformMatrix);
                // Cleared before onUpdate runs, so the next onFrameAvailable can raise the flag
                // again.
                mFrameAvailable = false;

                if (mMediaPlayer != null) {
                    mMediaPlayer.onUpdate();
                }
            }
        }
    }

    /**
     * A source whose URI string contains "file" anywhere is resolved as a possible asset. Any
     * other source, such as a stream URL, is used as given, and the asset state is dropped.
     */
    public void exportSetDataSource(String path) {
        String tempFileName = "";

        mVideoPath = Uri.parse(path);

        if(mVideoPath.toString().contains("file")) {
            // Takes the name of the existing temp copy; if the requested path names that same
            // file, the copy and the descriptor are kept as they are.
            if (mVideoTempFile != null) {
                tempFileName = mVideoTempFile.getAbsolutePath();
                tempFileName = tempFileName.substring(tempFileName.lastIndexOf("/") + 1);
            }

            if (!mVideoPath.getLastPathSegment().equals(tempFileName)) {
                if (mVideoTempFile != null) {
                    mVideoTempFile.delete();
                    mVideoTempFile = null;
                }

                if (mVideoAssetFileDescriptor != null) {
                    try {
                        mVideoAssetFileDescriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Resolves the asset again. When it is not found, the descriptor is null and
                // mVideoPath stays the path given, so exportPlay treats it as a plain file.
                mVideoAssetFileDescriptor = getAssetsFileDescriptor(mVideoPath);
                // Only the VLC back end needs the temp copy; the native back end uses the
                // descriptor directly.
                if (!mUseNativePlayer && mVideoAssetFileDescriptor != null) {
                    mVideoTempFile = getTempFile(mVideoAssetFileDescriptor, mVideoPath);
                    if (mVideoTempFile != null) {
                        // From here on, exportPlay hands the temp-file path to the back end
                        // instead of the requested path.
                        mVideoPath = Uri.parse(mVideoTempFile.getPath());
                    }
                } else {
                    Log.e(Constants.LOG_TAG, "Can't create temporary file for current assets video (AssetFileDescriptor == null)");
                }
            }
        } else {
            // A non-file source must not reuse an earlier asset, so the temp copy and the
            // descriptor are both discarded.
            if (mVideoTempFile != null) {
                mVideoTempFile.delete();
                mVideoTempFile = null;
            }

            if (mVideoAssetFileDescriptor != null) {
                try {
                    mVideoAssetFileDescriptor.close();
                    mVideoAssetFileDescriptor = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean exportPlay() {
        // Returns false without touching the player when no source has been set.
        if (mVideoPath == null || mVideoPath.equals(Uri.EMPTY)) return false;

        // The SurfaceTexture is null after exportStop, so a new texture name, SurfaceTexture and
        // Surface are built and given to the back end.
        if (mSurfaceTexture == null) {
            mSurfaceTexturePointer = genSurfaceTexturePointer(mNativeIndex);
            mSurfaceTexture = getSurfaceTexture(mSurfaceTexturePointer);
            mSurface = new Surface(mSurfaceTexture);
            mMediaPlayer.setVideoSurface(mSurface);
        }

        // The source is set only on the first play since construction or the last stop; later
        // calls only resume.
        if(!mStartPlayback) {
            // The native back end prefers the open descriptor, while VLC always takes a path and
            // is flagged as an asset when a descriptor was found.
            if (mUseNativePlayer) {
                if (mVideoAssetFileDescriptor != null)
                    mMediaPlayer.setDataSource(mVideoAssetFileDescriptor);
                else
                    mMediaPlayer.setDataSource(mVideoPath, false);
            } else {
                if (mVideoAssetFileDescriptor != null)
                    mMediaPlayer.setDataSource(mVideoPath, true);
                else
                    mMediaPlayer.setDataSource(mVideoPath, false);
            }
        }

        // true is returned whatever play() reports.
        mMediaPlayer.play();
        mStartPlayback = true;

        return true;
    }

    public void exportPause() {
        mMediaPlayer.pause();
    }

    /**
     * Releases the surface and the texture and clears mStartPlayback, so the next exportPlay
     * rebuilds both and sets the data source again.
     */
    public void exportStop() {
        mMediaPlayer.stop();

        mFrameAvailable = false;
        mStartPlayback = false;

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    /**
     * Stops first, so the surface is released before the back end, then detaches the lifecycle
     * callbacks. mMediaPlayer stays set, so exportIsReleased afterwards reports the back end's
     * isReleased.
     */
    public void exportRelease() {
        exportStop();
        mMediaPlayer.release();
        UnityPlayer.currentActivity.getApplication().unregisterActivityLifecycleCallbacks(this);

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    /**
     * This getter, like the export getters after it, returns a neutral value when there is no
     * player: 0, 0.0f, "", false, or true for exportIsReleased.
     */
    public long exportDuration() {
        return mMediaPlayer != null ? mMediaPlayer.duration() : 0;
    }

    public void exportSetVolume(int volume) {
        if (mMediaPlayer != null)
            mMediaPlayer.setVolume(volume);
    }

    public int exportGetVolume() {
        return mMediaPlayer != null ? mMediaPlayer.getVolume() : 0;
    }

    public int exportGetAudioTracksLength() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getAudioTracksLength();
        }

        return 0;
    }

    public int exportGetAudioTrackId(int trackIndex) {
        return mMediaPlayer != null ? mMediaPlayer.getAudioTrackId(trackIndex) : 0;
    }

    public String exportGetAudioTrackName(int trackIndex) {
        return mMediaPlayer != null ? mMediaPlayer.getAudioTrackName(trackIndex) : "";
    }

    public int exportGetAudioTrack() {
        return mMediaPlayer != null ? mMediaPlayer.getAudioTrack() : 0;
    }

    public void exportSetAudioTrack(int trackId) {
        if (mMediaPlayer != null)
            mMediaPlayer.setAudioTrack(trackId);
    }

    public int exportGetSpuTracksLength() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getSpuTracksLength();
        }

        return 0;
    }

    public int exportGetSpuTrackId(int trackIndex) {
        return mMediaPlayer != null ? mMediaPlayer.getSpuTrackId(trackIndex) : 0;
    }

    public String exportGetSpuTrackName(int trackIndex) {
        return mMediaPlayer != null ? mMediaPlayer.getSpuTrackName(trackIndex) : "";
    }

    public int exportGetSpuTrack() {
        return mMediaPlayer != null ? mMediaPlayer.getSpuTrack() : 0;
    }

    public void exportSetSpuTrack(int trackId) {
        if (mMediaPlayer != null)
            mMediaPlayer.setSpuTrack(trackId);
    }

    public boolean exportSetSubtitleFile(String filename) {
        return mMediaPlayer != null ? mMediaPlayer.setSubtitleFile(filename) : false;
    }

    public void exportSetTime(long value) {
        if (mMediaPlayer != null)
            mMediaPlayer.setTime(value);
    }

    public long exportGetTime() {
        return mMediaPlayer != null ? mMediaPlayer.getTime() : 0;
    }

    public void exportSetPosition(float value) {
        if (mMediaPlayer != null)
            mMediaPlayer.setPosition(value);
    }

    public float exportGetPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getPosition() : 0.0f;
    }

    public boolean exportIsPlaying() {
        return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
    }

    /**
     * Reports whether a frame is waiting for exportUpdateSurfaceTexture to latch it.
     */
    public boolean exportFrameAvailable() {
        return mMediaPlayer != null ? mFrameAvailable : false;
    }

    public boolean exportIsReady() {
        return mMediaPlayer != null ? mMediaPlayer.isReady() : false;
    }

    public boolean exportIsSeekable() {
        return mMediaPlayer != null ? mMediaPlayer.isSeekable() : false;
    }

    public boolean exportIsReleased() {
        return mMediaPlayer != null ? mMediaPlayer.isReleased() : true;
    }

    public void exportSetPlaybackRate(float value) {
        if (mMediaPlayer != null)
            mMediaPlayer.setPlaybackRate(value);
    }

    public float exportGetPlaybackRate() {
        return mMediaPlayer != null ? mMediaPlayer.getPlaybackRate() : 0.0f;
    }

    public int exportGetVideoWidth() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoWidth() : 0;
    }

    public int exportGetVideoHeight() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoHeight() : 0;
    }

    public float exportGetBufferingPercentage() {
        return mMediaPlayer != null ? mMediaPlayer.getBufferingPercentage() : 0.0f;
    }

    /**
     * Hands the callback value to native code under this instance's index.
     */
    public void exportSetMediaPlayerEventListener(int mediaPlayerCallback) {
        setMediaPlayerEventListener(mNativeIndex, mediaPlayerCallback);
    }

    /**
     * Frames that arrive before the back end is ready do not set the flag, so
     * exportUpdateSurfaceTexture skips them. It shares the lock on this with
     * exportUpdateSurfaceTexture.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            if (mMediaPlayer.isReady()) {
                mFrameAvailable = true;
            }
        }
    }

    /**
     * Each event is passed on with this instance's index. TextureCreated and SnapshotTaken have no
     * case, so they are not forwarded.
     */
    @Override
    public void onEventListener(MediaPlayerBase.MediaPlayerEvents event) {
        switch (event) {
            case Opening:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.Opening);
                break;
            case Buffering:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.Buffering);
                break;
            case Playing:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.Playing);
                break;
            case Paused:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.Paused);
                break;
            case Stopped:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.Stopped);
                break;
            case EndReached:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.EndReached);
                break;
            case EncounteredError:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.EncounteredError);
                break;
            case TimeChanged:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.TimeChanged);
                break;
            case PositionChanged:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.PositionChanged);
                break;
            case Vout:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.Vout);
                break;
            case ESAdded:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.ESAdded);
                break;
            case ESDeleted:
                onMediaPlayerEvent(mNativeIndex, MediaPlayerBase.MediaPlayerEvents.ESDeleted);
                break;
        }
    }

    /**
     * Returns the GL texture name that the SurfaceTexture for this index is built on.
     */
    private native int genSurfaceTexturePointer(int nativeIndex);

    /**
     * Receives the 4x4 transform after each latched frame.
     */
    private native void setSurfaceTextureMatrix(int nativeIndex, float[] matrix);

    private native void setMediaPlayerEventListener(int nativeIndex, int eventCallback);

    private native void onMediaPlayerEvent(int nativeIndex, MediaPlayerBase.MediaPlayerEvents event);

    private native void clearMediaPlayerTexture(int nativeindex);
}
