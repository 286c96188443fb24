package qualetec.universalmediaplayer;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.ViewGroup;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Bridges a VLC or native Android player to Unity. Frames go to a SurfaceTexture whose texture
 * name and transform matrix are shared with the native side. Player events are queued for polling.
 */
public class UniversalMediaPlayer implements CustomLifecycleCallbacks, SurfaceTexture.OnFrameAvailableListener, MediaPlayerBase.OnEventListener {

    static {
        // The library must be loaded before the constructor calls nativeInit.
        System.loadLibrary("UniversalMediaPlayer");

    }

    // events for native call handler
    private enum NativeCallEvents
    {
        /**
         * The native side sends these by position, so reordering or inserting values changes which
         * action an id triggers.
         */
        Play,
        Update
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// Unity Native Methods							                                                ////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // defines java interface for media player texture
    private native int genSurfaceTexturePointer(int mediaPlayerIndex);
    private native void clearMediaPlayerTexture(int mediaPlayerIndex);
    private native void setSurfaceTextureMatrix(int mediaPlayerIndex, float [] surfaceTextureTransformMatrix);
    private native void nativeInit(int mediaPlayerIndex);

    ////////////////////////////////////////////////////////////////////////////////////////////////

    // application start flag for the first initialisation
    private static boolean mApplicationStarted = false;
    private static LifecycleFragment mLifecycleFragment = null;

    // Native MediaPlayer or VLC MediaPlayer
    private MediaPlayerBase mMediaPlayer = null;
    // Surface Texture for video mediaPlayer
    private SurfaceTexture mSurfaceTexture = null;
    // main video mediaPlayer surface
    private Surface mSurface = null;

    // video asset file descriptor
    private AssetFileDescriptor mVideoAssetFileDescriptor = null;
    // video url uri
    private Uri mVideoPath = null;
    // video temp file for vlc if we play video from assets
    private File mVideoTempFile = null;

    // surface texture pointer
    private int mSurfaceTexturePointer = 0;
    // cached mPlayingStateCache state
    private boolean mPlayingStateCache = false;
    // unity activity
    private Activity mActivity = UnityPlayer.currentActivity;
    // surface texture transformation matrix
    private float[] mSurfaceTransformMatrix = null;
    // application native player index
    private int mNativeIndex = 0;
    // player can have native or external mediaPlayer
    private boolean mUseNativePlayer = false;
    // video frame counter
    private int mFrameCount = 0;

    // cache for volume and rate
    private int mVolumeCache = -1;
    /**
     * -1 means no cached value.
     */
    private float mRateCache = -1f;

    // playing state
    private boolean mIsStopped = false;

    // media mediaPlayer events queue
    private Queue<MediaPlayerBase.MediaPlayerEvents> mMediaPlayerEvents;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// Constructor															    ////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public UniversalMediaPlayer(int mediaPlayerIndex, boolean useNative, String argv) {

        // initialise player on native side
        nativeInit(mediaPlayerIndex);

        // store player index
        mNativeIndex = mediaPlayerIndex;
        // define if we use native player or external mediaPlayer
        mUseNativePlayer = useNative;

        // create new surface texture transform matrix variable
        mSurfaceTransformMatrix = new float[16];

        // init media mediaPlayer events queue
        mMediaPlayerEvents = new LinkedList<MediaPlayerBase.MediaPlayerEvents>();

        // The fragment is static, so it is attached once and every player instance subscribes to
        // the same one.
        if (mLifecycleFragment == null) {
            // get root view
            ViewGroup rootView = mActivity.findViewById(android.R.id.content);
            // create a new fragment
            mLifecycleFragment = new LifecycleFragment();
            // attach to activity
            FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
            fragmentTransaction.add(rootView.getId(), mLifecycleFragment);
            fragmentTransaction.commit();
        }

        // subscribe to the activity lifecycle events
        mLifecycleFragment.AddLifecycleListener(this);

        // player is VLC player 
        if (!useNative) {
            mMediaPlayer = new MediaPlayerVLC(mActivity, argv);
        } else {
            // player is native media player
            mMediaPlayer = new MediaPlayerNative(mActivity);
        }
        // subscribe to the media mediaPlayer events
        mMediaPlayer.setOnEventListener(this);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// Activity lifecycle callbacks												    ////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStarted() {
        // first start - clear files left in the cache directory
        if (!mApplicationStarted) {
            // Only the first onStarted in the process runs this, because the flag is static. It
            // deletes every file directly in the cache directory.
            File[] tempFiles = mActivity.getCacheDir().listFiles();
            if (tempFiles != null) {
                for (File file : tempFiles) {
                    file.delete();
                }
            }
            mApplicationStarted = true;
        }
    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onResumed() {
        if (mMediaPlayer != null) {
            // restore mPlayingStateCache state
            if (mPlayingStateCache) {
                // Restores the state onPaused saved. Before any pause the cache is false, so a
                // resume pauses the player.
                mMediaPlayer.play();
            } else {
                mMediaPlayer.pause();
            }
        }
    }

    @Override
    public void onPaused() {
        if (mMediaPlayer != null) {
            // save cached mPlayingStateCache playing state
            mPlayingStateCache = mMediaPlayer.isPlaying();
            // pause mediaPlayer
            mMediaPlayer.pause();
        }
    }

    @Override
    public void onDestroyed() {
        // The isReleased check keeps exportRelease from running on a player that is already
        // released.
        if (mMediaPlayer != null && !mMediaPlayer.isReleased()) {
            exportRelease();
            Log.d("Unity", "onDestroyed");
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// MediaPlayer private methods						                                        ////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // create surface texture with appropriate texture pointer
    private SurfaceTexture getSurfaceTexture(int surfaceTexturePointer) {
        // The texture name comes from genSurfaceTexturePointer, so frames land in the texture the
        // native side created.
        SurfaceTexture sTexture = new SurfaceTexture(surfaceTexturePointer);
        // set on frame available surface texture call back
        sTexture.setOnFrameAvailableListener(this);
        return sTexture;
    }

    // get asset file descriptor if current video from assets or package
    private AssetFileDescriptor getAssetsFileDescriptor(Uri videoPath) {

        // current activity
        Activity activity = UnityPlayer.currentActivity;

        AssetFileDescriptor tFileDescriptor = null;
        try {
            // attempt to get file descriptor from asset
            tFileDescriptor = activity.getAssets().openFd(videoPath.getLastPathSegment());
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        //if null get file descriptor from package
        if (tFileDescriptor == null) {
            try {
                int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                // The main expansion file for the current version code is searched. The first
                // entry whose last path segment matches wins. Any exception, including a missing
                // expansion file, is printed and null is returned.
                ZipResourceFile resourceFile = APKExpansionSupport.getAPKExpansionZipFile(activity, versionCode, 0);
                for (ZipResourceFile.ZipEntryRO entry : resourceFile.getAllEntries()) {
                    Uri tUri = Uri.parse(entry.mFileName);
                    if (tUri.getLastPathSegment().equals(videoPath.getLastPathSegment())) {
                        tFileDescriptor = entry.getAssetFileDescriptor();
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return tFileDescriptor;
    }

    // get temporary video file from asset file descriptor
    private File getTempFile(AssetFileDescriptor afd, Uri videoPath) {

        File tVideoTempFile = null;
        if (afd != null) {

            // define file name
            String tFileName = videoPath.getLastPathSegment().replaceFirst("[.][^.]+$", "");
            if (tFileName.length() < 3) {
                tFileName += "tmp";
            }

            // define file extension
            // Keeps the text after the last dot, e.g. "clip.mp4" gives ".mp4". With no dot,
            // lastIndexOf returns -1 and the whole name is used, e.g. "clip" gives ".clip".
            String tFileNameExt = "." + videoPath.getLastPathSegment().substring(videoPath.getLastPathSegment().lastIndexOf(".") + 1, videoPath.getLastPathSegment().length());

            try {

                // create temporary file
                tVideoTempFile = File.createTempFile(tFileName, tFileNameExt);
                // The temp file is also removed when the VM exits, in addition to the explicit
                // deletes in exportSetDataSource and exportRelease.
                tVideoTempFile.deleteOnExit();

                // open and write file to stream
                FileOutputStream out = new FileOutputStream(tVideoTempFile);
                FileInputStream in = afd.createInputStream();
                byte[] buff = new byte[1024];
                int read = 0;
                // Copies the asset in 1 KB chunks until read returns -1 at end of stream.
                while ((read = in.read(buff)) != -1) {
                    out.write(buff, 0, read);
                }

                // close file resources
                in.close();
                out.close();
                // close asset file descriptor
                afd.close();

            } catch (IOException ex) {
                // A failure is logged and the partial copy deleted; the caller gets null.
                Log.e("Unity", "Can't create temporary file for current assets video: " + ex.toString());
                if (tVideoTempFile != null) tVideoTempFile.delete();
                tVideoTempFile = null;
            }
        }

        return tVideoTempFile;
    }

    // handle calls from the native side
    public void nativeCallHandler(int nativeCallEventID) {
        // The id from the native side is an ordinal of NativeCallEvents, so 0 means Play and 1
        // means Update. Any other value throws ArrayIndexOutOfBoundsException.
        NativeCallEvents action = NativeCallEvents.values()[nativeCallEventID];

        if (action == NativeCallEvents.Update) {
            exportUpdateSurfaceTexture();
        } else if (action == NativeCallEvents.Play) {
            exportPlay();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// MediaPlayer interface												                        ////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // update video texture
    public void exportUpdateSurfaceTexture() {
        // This shares the lock with onFrameAvailable, which SurfaceTexture may call on another
        // thread. exportPlay must have created mSurfaceTexture before any Update call reaches
        // this.
        synchronized (this) {
            // update surface texture
            mSurfaceTexture.updateTexImage();
            // get transform matrix for current frame
            mSurfaceTexture.getTransformMatrix(mSurfaceTransformMatrix);
            // send surface transformation matrix to native side
            setSurfaceTextureMatrix(mNativeIndex, mSurfaceTransformMatrix);
            // update mediaPlayer
            if (mMediaPlayer != null) mMediaPlayer.onUpdate();
        }
    }

    // set video data source
    public void exportSetDataSource(String mediaPath) {

        String currentFileName = "";
        mVideoPath = Uri.parse(mediaPath);

        // definitions for streaming assets path
        if (mVideoPath.toString().startsWith("file")) {

            // if we try to reload same file - do nothing
            if (mVideoTempFile != null) {
                currentFileName = mVideoTempFile.getAbsolutePath();
                currentFileName = currentFileName.substring(currentFileName.lastIndexOf("/") + 1);
            }
            // The source is re-resolved only when the requested file name differs from the current
            // temp file's name.
            if (!mVideoPath.getLastPathSegment().equals(currentFileName)) {
                // release video temp file
                if (mVideoTempFile != null) {
                    mVideoTempFile.delete();
                    mVideoTempFile = null;
                }

                // get video asset file descriptor, closing the previous one
                if (mVideoAssetFileDescriptor != null) {
                    try {
                        mVideoAssetFileDescriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mVideoAssetFileDescriptor = getAssetsFileDescriptor(mVideoPath);

                // get temporary file from asset file and open it
                if (!mUseNativePlayer && mVideoAssetFileDescriptor != null) {
                    // get temporary file from assets video file descriptor
                    mVideoTempFile = getTempFile(mVideoAssetFileDescriptor, mVideoPath);
                    if (mVideoTempFile != null) {
                        mVideoPath = Uri.parse(mVideoTempFile.getPath());
                    }
                }
            }
        } else {
            // release video temp file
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

    // start playing video
    public boolean exportPlay() {

        // if media uri not set - do nothing
        boolean result = true;
        // With no URI set, the player is left untouched and false is returned.
        if (mVideoPath == null || mVideoPath.equals(Uri.EMPTY)) {
            result = false;
        } else {
            // if we want to create a new player
            if (mSurfaceTexture == null) {
                // create new surface texture and set it to media mediaPlayer
                mSurfaceTexturePointer = genSurfaceTexturePointer(mNativeIndex);
                // create surface texture
                mSurfaceTexture = getSurfaceTexture(mSurfaceTexturePointer);
                // create new surface and set it to video mediaPlayer surface
                mSurface = new Surface(mSurfaceTexture);
                // set video surface to media mediaPlayer
                mMediaPlayer.setVideoSurface(mSurface);

                // open video with native or vlc mediaPlayer. check if video is from streaming assets or assets folder and open it with appropriate options
                if (mUseNativePlayer) {
                    if (mVideoAssetFileDescriptor != null) {
                        mMediaPlayer.setDataSource(mVideoAssetFileDescriptor);
                    } else {
                        mMediaPlayer.setDataSource(mVideoPath, false);
                    }
                } else {
                    if (mVideoAssetFileDescriptor != null) {
                        // true marks mVideoPath as the temp copy of an asset rather than the
                        // requested URI.
                        mMediaPlayer.setDataSource(mVideoPath, true);
                    } else {
                        mMediaPlayer.setDataSource(mVideoPath, false);
                    }
                }
            }
            // start media mediaPlayer
            mIsStopped = false;
            mMediaPlayer.play();
        }
        return result;
    }

    // pause video media mediaPlayer
    public void exportPause() {
        mMediaPlayer.pause();
    }

    // stop video media mediaPlayer
    public void exportStop() {
        mIsStopped = true;
        mMediaPlayer.stop();
        // Resetting the frame count makes volume and rate calls after a stop go to the caches
        // again until the next frame arrives. A value of -1 means nothing is pending.
        mFrameCount = 0;
        mVolumeCache = -1;
        mRateCache = -1f;
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    public void exportRelease() {
        // stop mediaPlayer
        exportStop();
        mMediaPlayer.release();
        // a released player no longer follows the activity lifecycle
        mLifecycleFragment.RemoveLifecycleListener(this);

        // exportStop has just released and nulled the texture and surface, so these checks
        // normally find null.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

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

    // check if video is playing
    public boolean exportIsPlaying() {
        boolean tResult = false;
        if (mMediaPlayer != null) tResult = mMediaPlayer.isPlaying();
        return tResult;
    }

    // check if video is ready for playing
    public boolean exportIsReady() {
        boolean tResult = false;
        if (mMediaPlayer != null) tResult = mMediaPlayer.isReady();
        return tResult;
    }

    // check if video is seekable
    public boolean exportIsSeekable() {
        boolean tResult = false;
        if (mMediaPlayer != null) tResult = mMediaPlayer.isSeekable();
        return tResult;
    }

    // check if player is released
    public boolean exportIsReleased() {
        boolean tResult = true;
        // With no player this reports released, unlike the other getters, which return 0, false or
        // "".
        if (mMediaPlayer != null) tResult = mMediaPlayer.isReleased();
        return tResult;
    }

    // get video duration
    public long exportDuration() {
        long tResult = 0;
        if (mMediaPlayer != null) tResult = mMediaPlayer.duration();
        return tResult;
    }

    // get video buffering percentage
    public float exportGetBufferingPercentage() {
        float tResult = 0;
        if (mMediaPlayer != null) tResult = mMediaPlayer.getBufferingPercentage();
        return tResult;
    }

    // get video current time
    public long exportGetTime() {
        long tResult = 0;
        if (mMediaPlayer != null) tResult = mMediaPlayer.getTime();
        return tResult;
    }

    // set video current time
    public void exportSetTime(long value) {
        if (mMediaPlayer != null) mMediaPlayer.setTime(value);
    }

    // get video position
    public float exportGetPosition() {
        float tResult = 0;
        if (mMediaPlayer != null) tResult = mMediaPlayer.getPosition();
        return tResult;
    }

    // set video position
    public void exportSetPosition(float value) {
        if (mMediaPlayer != null) mMediaPlayer.setPosition(value);
    }

    // get video playback rate
    public float exportGetPlaybackRate() {
        float tResult = 0;
        if (mMediaPlayer != null) tResult = mMediaPlayer.getPlaybackRate();
        return tResult;
    }

    // set video playback rate
    public void exportSetPlaybackRate(float value) {
        if (mMediaPlayer != null) {
            // if video not started playing - cache the rate value
            if (mFrameCount <= 0) {
                mRateCache = value;
            }
            // else set it directly to media mediaPlayer
            else {
                mMediaPlayer.setPlaybackRate(value);
            }
        }
    }

    // get video volume
    public int exportGetVolume() {
        int tResult = 0;
        if (mMediaPlayer != null) tResult = mMediaPlayer.getVolume();
        return tResult;
    }

    // set video volume
    public void exportSetVolume(int value) {
        if (mMediaPlayer != null) {
            // if video not started playing - cache the volume value
            if (mFrameCount <= 0) {
                mVolumeCache = value;
            }
            // else set it directly to media mediaPlayer
            else {
                mMediaPlayer.setVolume(value);
            }
        }
    }

    // get video width
    public int exportVideoWidth() {
        int tResult = 0;
        if (mMediaPlayer != null) tResult = mMediaPlayer.getVideoWidth();
        return tResult;
    }

    // get video height
    public int exportVideoHeight() {
        int tResult = 0;
        if (mMediaPlayer != null) tResult = mMediaPlayer.getVideoHeight();
        return tResult;
    }

    // get rendered video frames count
    public long exportVideoFrameCount() {
        return mFrameCount;
    }

    /**
     * Each call removes and returns the ordinal of the oldest queued event, or the ordinal of
     * Empty when the queue is empty, so the caller gets one event per call.
     */
    public int exportGetState() {
        int tResult = 0;
        // The queue is filled from player callbacks, so every read and write holds its lock.
        synchronized (mMediaPlayerEvents) {
            if (mMediaPlayerEvents.size() > 0) {
                MediaPlayerBase.MediaPlayerEvents tEvent = mMediaPlayerEvents.poll();
                tResult = tEvent.ordinal();
            } else {
                tResult = MediaPlayerBase.MediaPlayerEvents.Empty.ordinal();
            }
        }
        return tResult;
    }

    // get video audio tracks length
    public int exportGetAudioTracksLength() {
        int tResult = 0;
        if (mMediaPlayer != null) tResult = mMediaPlayer.getAudioTracksLength();
        return tResult;
    }

    // get video audio track id
    public int exportGetAudioTrackId(int trackIndex) {
        int tResult = 0;
        if (mMediaPlayer != null) tResult = mMediaPlayer.getAudioTrackId(trackIndex);
        return tResult;
    }

    // get video audio track name
    public String exportGetAudioTrackName(int trackIndex) {
        String tResult = "";
        if (mMediaPlayer != null) tResult = mMediaPlayer.getAudioTrackName(trackIndex);
        return tResult;
    }

    // get video audio track
    public int exportGetAudioTrack() {
        int tResult = 0;
        if (mMediaPlayer != null) tResult = mMediaPlayer.getAudioTrack();
        return tResult;
    }

    // set video audio track
    public void exportSetAudioTrack(int trackId) {
        if (mMediaPlayer != null) mMediaPlayer.setAudioTrack(trackId);
    }

    // get video spu tracks length
    public int exportGetSpuTracksLength() {
        int tResult = 0;
        if (mMediaPlayer != null) tResult = mMediaPlayer.getSpuTracksLength();
        return tResult;
    }

    // get video spu track id
    public int exportGetSpuTrackId(int trackIndex) {
        int tResult = 0;
        if (mMediaPlayer != null) tResult = mMediaPlayer.getSpuTrackId(trackIndex);
        return tResult;
    }

    // get video spu track name
    public String exportGetSpuTrackName(int trackIndex) {
        String tResult = "";
        if (mMediaPlayer != null) tResult = mMediaPlayer.getSpuTrackName(trackIndex);
        return tResult;
    }

    // get video spu track
    public int exportGetSpuTrack() {
        int tResult = 0;
        if (mMediaPlayer != null) tResult = mMediaPlayer.getSpuTrack();
        return tResult;
    }

    // set video spu track
    public void exportSetSpuTrack(int trackId) {
        if (mMediaPlayer != null) mMediaPlayer.setSpuTrack(trackId);
    }

    // set subtitle file
    public boolean exportSetSubtitleFile(String subtitlePath) {
        boolean tResult = false;
        if (mMediaPlayer != null) tResult = mMediaPlayer.setSubtitleFile(subtitlePath);
        return tResult;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// Overrides																                    ////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // surface texture on frame available
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            // Frames are counted only once the player reports ready, so frames arriving earlier
            // neither count nor release the cached values.
            if (mMediaPlayer.isReady()) {
                mFrameCount++;
            }
            // if we have frames we can apply cached values
            if (mFrameCount > 0) {
                // update the volume
                if (mVolumeCache >= 0) {
                    mMediaPlayer.setVolume(mVolumeCache);
                    mVolumeCache = -1;
                }

                // update the playback rate
                if (mRateCache >= 0f) {
                    mMediaPlayer.setPlaybackRate(mRateCache);
                    mRateCache = -1f;
                }
            }
        }
    }

    @Override
    public void onEventListener(MediaPlayerBase.MediaPlayerEvents eventType) {
        synchronized (mMediaPlayerEvents) {
            switch (eventType) {
                // Empty is never queued, because exportGetState uses it to mean "no event".
                case Empty:
                    break;
                case Opening:
                    mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.Opening);
                    break;
                case Buffering:
                    mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.Buffering);
                    break;
                case Playing:
                    mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.Playing);
                    break;
                case Paused:
                    mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.Paused);
                    break;
                case Stopped:
                    // Stopped is queued only after exportStop has set mIsStopped. Stops the player
                    // raises on its own, while mIsStopped is false, are not reported.
                    if (mIsStopped) mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.Stopped);
                    break;
                case EndReached:
                    mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.EndReached);
                    break;
                case EncounteredError:
                    mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.EncounteredError);
                    break;
                case TimeChanged:
                    mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.TimeChanged);
                    break;
                case PositionChanged:
                    mMediaPlayerEvents.add(MediaPlayerBase.MediaPlayerEvents.PositionChanged);
                    break;
                default:
                    break;
            }
        }
    }
}
