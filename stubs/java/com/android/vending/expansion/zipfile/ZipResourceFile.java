// Replacement for the Play Store's APK expansion zip library (not served): lists the entries of
// the expansion zips and gives a descriptor over an entry's stored bytes inside its zip.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ZipResourceFile {
    public static final class ZipEntryRO {
        private final File mFile;
        public final String mFileName;
        private final long mOffset;
        private final long mLength;
        private final boolean mStored;

        ZipEntryRO(File file, ZipArchiveEntry entry) {
            mFile = file;
            mFileName = entry.getName();
            mOffset = entry.getDataOffset();
            mLength = entry.getCompressedSize();
            mStored = entry.getMethod() == ZipArchiveEntry.STORED;
        }

        /** Only an uncompressed entry can be read in place; a compressed one gives null. */
        public AssetFileDescriptor getAssetFileDescriptor() {
            if (!mStored) return null;
            try {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
                return new AssetFileDescriptor(pfd, mOffset, mLength);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private final List<ZipEntryRO> entries = new ArrayList<>();

    void addPatchFile(File file) throws IOException {
        try (ZipFile zip = ZipFile.builder().setFile(file).get()) {
            Enumeration<ZipArchiveEntry> all = zip.getEntries();
            while (all.hasMoreElements()) {
                ZipArchiveEntry entry = all.nextElement();
                // Entries with the same name in the main and patch files are both kept here. In
                // the Play Store library, the patch entry replaces the main one.
                if (!entry.isDirectory()) entries.add(new ZipEntryRO(file, entry));
            }
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return entries.toArray(new ZipEntryRO[0]);
    }
}
