// Stand-in for libVLC (a media engine with Android-only native code, not rebuilt here): it decodes
// nothing (length 0, no audio tracks, no video layout) but keeps what callers set and gives it back.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    public LibVLC(Context context) {
    }

    public void release() {
    }
}
