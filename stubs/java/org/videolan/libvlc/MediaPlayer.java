// Stand-in for libVLC (a media engine with Android-only native code, not rebuilt here): it decodes
// nothing (length 0, no audio tracks, no video layout) but keeps what callers set and gives it back.
// Events go to the listener through the main looper, as libVLC posts them.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds playback state in fields and turns play, pause and stop into events posted to the main
 * looper, so a listener sees them only after the calling code returns; subtitles added with
 * addSlave are the only tracks it ever lists.
 */
public class MediaPlayer {
    public static class Event {
        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int EndReached = 6;
        public static final int EncounteredError = 7;
        public static final int TimeChanged = 8;
        public static final int PositionChanged = 9;
        public static final int Vout = 10;
        public static final int ESAdded = 11;
        public static final int ESDeleted = 12;

        public final int type;

        Event(int type) {
            this.type = type;
        }

        /**
         * Always 0 in this stub, unlike libVLC, where a Buffering event reports how full the
         * buffer is as a percentage.
         */
        public float getBuffering() {
            return 0f;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<TrackDescription> spuTracks = new ArrayList<>();
    private final List<IVLCVout.Callback> callbacks = new ArrayList<>();
    private EventListener listener;
    private Media media;
    private boolean playing;
    private boolean released;
    private int volume = 100;
    private float rate = 1f;
    private long time;
    private float position;
    private int audioTrack = -1;
    private int spuTrack = -1;

    private final IVLCVout vout = new IVLCVout() {
        private Surface surface;

        @Override
        public void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) {
            surface = videoSurface;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void attachViews() {
            if (surface == null) return;
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            surface = null;
        }
    };

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener eventListener) {
        listener = eventListener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media newMedia) {
        media = newMedia;
        System.out.println("LibVLC setMedia " + media);
    }

    private void post(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onEvent(new Event(type));
            }
        });
    }

    public void play() {
        if (media == null) return;
        playing = true;
        post(Event.Opening);
        post(Event.Playing);
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        post(Event.Paused);
    }

    public void stop() {
        playing = false;
        time = 0;
        position = 0f;
        post(Event.Stopped);
    }

    public void release() {
        playing = false;
        released = true;
    }

    public long getLength() {
        return 0;
    }

    public int setVolume(int value) {
        volume = value;
        return 0;
    }

    public int getVolume() {
        return volume;
    }

    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    /**
     * Always fails in this stub, whereas libVLC selects the audio track with that id and returns
     * true.
     */
    public boolean setAudioTrack(int index) {
        return false;
    }

    public TrackDescription[] getSpuTracks() {
        return spuTracks.isEmpty() ? null : spuTracks.toArray(new TrackDescription[0]);
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int index) {
        for (TrackDescription track : spuTracks) {
            if (track.id == index) {
                spuTrack = index;
                return true;
            }
        }
        return false;
    }

    public boolean addSlave(int type, Uri uri, boolean select) {
        if (type != Media.Slave.Type.Subtitle) return false;
        TrackDescription track = new TrackDescription(spuTracks.size() + 1, uri.getLastPathSegment());
        spuTracks.add(track);
        if (select) spuTrack = track.id;
        return true;
    }

    public void setTime(long value) {
        time = value;
    }

    public long getTime() {
        return time;
    }

    public void setPosition(float value) {
        position = value;
    }

    public float getPosition() {
        return position;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isSeekable() {
        return media != null;
    }

    public boolean isReleased() {
        return released;
    }

    public void setRate(float value) {
        rate = value;
    }

    public float getRate() {
        return rate;
    }
}
