// Stand-in for libVLC (a media engine with Android-only native code, not rebuilt here): it decodes
// nothing (length 0, no audio tracks, no video layout) but keeps what callers set and gives it back.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    public static class Slave {
        public static class Type {
            public static final int Subtitle = 0;
        }
    }

    private final String location;
    private final List<String> options = new ArrayList<>();
    private boolean hwDecoderEnabled;
    private boolean hwDecoderForced;

    public Media(LibVLC libVLC, Uri uri) {
        location = uri.toString();
    }

    public Media(LibVLC libVLC, String path) {
        location = path;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        // Only recorded for toString; nothing decodes.
        hwDecoderEnabled = enabled;
        hwDecoderForced = force;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void release() {
    }

    @Override
    public String toString() {
        return location + " options=" + options + " hwDecoder=" + hwDecoderEnabled + " forced=" + hwDecoderForced;
    }
}
