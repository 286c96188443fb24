package qualetec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the device does for the players' tests: playable media, the expansion file, time. */
public final class Device {
    public static final String URL = "https://example.com/movie.mp4";
    public static final String MISSING = "https://example.com/missing.mp4";
    public static final byte[] MOVIE = "the movie's bytes".getBytes();

    private Device() {
    }

    /** The device can play URL, a video of 120 s that takes 100 ms to prepare. */
    public static void playable(Context context) {
        // Duration 120000 ms and a 100 ms preparation, so tests wait 200 ms to see the player
        // playing. The player must open a source equal to this one to get this info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(URL)), new ShadowMediaPlayer.MediaInfo(120000, 100));
    }

    /** The device cannot open MISSING. */
    public static void unopenable(Context context) {
        // Setting this source on a player throws this IOException instead of opening it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(MISSING)), new IOException("no such video"));
    }

    /** The store has put videos/movie.mp4 (MOVIE, stored) into the app's main expansion file. */
    public static void expansionFile(Context context) throws Exception {
        // The name is main.<version>.<package>.obb with version 1, the path the expansion lookup
        // builds for main version 1.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName()
                + "/main.1." + context.getPackageName() + ".obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            ZipEntry entry = new ZipEntry("videos/movie.mp4");
            // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
            // throws. Storing it uncompressed is also what lets it be read in place as a
            // descriptor.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(MOVIE.length);
            CRC32 crc = new CRC32();
            crc.update(MOVIE);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(MOVIE);
        }
    }

    /** The bytes of the file the libVLC stand-in was given, from what it printed. */
    public static byte[] vlcFile(String printed) throws Exception {
        // The path must start with / and end at a space, so a printed URL never matches. The first
        // local path wins.
        Matcher media = Pattern.compile("LibVLC setMedia (/\\S+) ").matcher(printed);
        assertTrue(printed, media.find());
        return Files.readAllBytes(Paths.get(media.group(1)));
    }

    /** The device can play any source, a video of 4 s; the last source opened is kept. */
    public static DataSource[] anySourcePlayable() {
        // This is a one-slot array so the provider lambda can hand back the source it was asked
        // for.
        DataSource[] opened = new DataSource[1];
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened[0] = source;
            return new ShadowMediaPlayer.MediaInfo(4000, 0);
        });
        return opened;
    }

    public static void passes(long ms) {
        // Advances the main looper's clock and runs what falls due, such as callbacks posted with
        // a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The events the native half logged for that player. */
    public static List<String> events(int index) {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // The space after the index keeps player 1 from matching player 10 or 11. Only the
            // last word, the event name, is kept.
            if (item.msg.startsWith("MediaPlayer " + index + " event ")) events.add(item.msg.substring(item.msg.lastIndexOf(' ') + 1));
        }
        return events;
    }
}
