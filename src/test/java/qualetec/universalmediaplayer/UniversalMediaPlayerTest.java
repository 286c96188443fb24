/*
 * Tests UniversalMediaPlayer under Robolectric in native and VLC modes. Instead of reading a log,
 * each test polls integer state codes with exportGetState until it returns EMPTY, so every read
 * consumes what it returns. setUp resets two private static fields by reflection so that each test
 * starts the app for the first time, which the cache-clearing test depends on. Standard output is
 * captured for the printed "LibVLC setMedia" line, and time moves only through Device.passes.
 */
package qualetec.universalmediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import qualetec.Device;

@RunWith(RobolectricTestRunner.class)
public class UniversalMediaPlayerTest {
    /**
     * Codes returned by exportGetState; EMPTY means nothing is queued.
     */
    private static final int EMPTY = 0, OPENING = 1, PLAYING = 4, PAUSED = 5, STOPPED = 6, ERROR = 8, TIME = 9, POSITION = 10;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private ActivityController<UnityPlayerActivity> unity;

    /** Each test is a fresh start of the app: no lifecycle fragment yet, the cache not cleared. */
    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {"mLifecycleFragment", "mApplicationStarted"}) {
            Field field = UniversalMediaPlayer.class.getDeclaredField(name);
            field.setAccessible(true);
            // Static fields, so the receiver is null; mApplicationStarted gets false and
            // mLifecycleFragment gets null.
            field.set(null, name.equals("mApplicationStarted") ? (Object) false : null);
        }
        System.setOut(new PrintStream(out, true));
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Device.playable(app);
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    /**
     * Runs tasks the constructor posted to the main looper before the source is set; the player is
     * not started.
     */
    private UniversalMediaPlayer player(int index, boolean useNative, String options) {
        UniversalMediaPlayer player = new UniversalMediaPlayer(index, useNative, options);
        Device.passes(0);
        player.exportSetDataSource(Device.URL);
        return player;
    }

    private static List<Integer> states(UniversalMediaPlayer player) {
        List<Integer> states = new ArrayList<>();
        for (int state = player.exportGetState(); state != EMPTY; state = player.exportGetState()) states.add(state);
        return states;
    }

    @Test
    public void nativePlayerQueuesItsEventsForUnity() {
        UniversalMediaPlayer player = player(0, true, "");
        // The test expects handler code 0 on its own to open and start the player.
        player.nativeCallHandler(0);
        Device.passes(200);
        assertTrue(player.exportIsReady());
        assertTrue(player.exportIsPlaying());
        assertEquals(120000, player.exportDuration());
        assertEquals(Arrays.asList(OPENING, PLAYING), states(player));
        assertEquals(EMPTY, player.exportGetState());

        Device.passes(1000);
        // Handler code 1, after 1000 ms of play, is expected to queue POSITION then TIME.
        player.nativeCallHandler(1);
        assertEquals(Arrays.asList(POSITION, TIME), states(player));
        player.exportStop();
        // STOPPED is queued at once, without idling.
        assertEquals(Arrays.asList(STOPPED), states(player));
    }

    @Test
    public void nativePlayerWithoutASourceOrWithOneItCannotOpenDoesNotPlay() {
        assertFalse(new UniversalMediaPlayer(1, true, "").exportPlay());

        Device.unopenable(app);
        UniversalMediaPlayer player = new UniversalMediaPlayer(1, true, "");
        player.exportSetDataSource(Device.MISSING);
        player.exportPlay();
        Device.passes(200);
        assertFalse(player.exportIsPlaying());
        // An unopenable source queues only ERROR.
        assertEquals(Arrays.asList(ERROR), states(player));
    }

    @Test
    public void nativePlayerPausesStopsAndPlaysAgainFromItsSource() {
        UniversalMediaPlayer player = player(2, true, "");
        player.exportPlay();
        Device.passes(200);
        player.exportPause();
        assertFalse(player.exportIsPlaying());
        player.exportStop();
        assertTrue(player.exportPlay());
        // A second play during preparation must not queue a second OPENING; the expected list has
        // one OPENING, PLAYING pair after STOPPED.
        player.exportPlay();
        Device.passes(200);
        assertTrue(player.exportIsPlaying());
        assertEquals(Arrays.asList(OPENING, PLAYING, PAUSED, STOPPED, OPENING, PLAYING), states(player));
    }

    @Test
    public void nativePlayerSeeks() {
        UniversalMediaPlayer player = player(3, true, "");
        player.exportPlay();
        Device.passes(200);
        player.exportSetTime(30000);
        Device.passes(0);
        assertEquals(30000, player.exportGetTime());
        // 0.25 of the 120000 ms duration is 30000 ms, the same point the earlier seek reached.
        player.exportSetPosition(0.25f);
        Device.passes(0);
        assertEquals(0.25f, player.exportGetPosition(), 0.001f);
    }

    @Test
    public void volumeAndRateAreHeldUntilTheFirstFrameOfAReadyPlayer() {
        UniversalMediaPlayer player = player(4, true, "");
        player.exportSetVolume(40);
        player.exportSetPlaybackRate(1.5f);
        // A frame that comes before the player is ready neither counts nor applies the held volume
        // 40 and rate 1.5, so the ready player still shows 100 and 1.
        player.onFrameAvailable(null);
        player.exportPlay();
        Device.passes(200);
        assertEquals(100, player.exportGetVolume());
        assertEquals(1f, player.exportGetPlaybackRate(), 0f);

        // The first frame after readiness counts as frame 1 and applies the held values; after
        // that a new volume takes effect at once.
        player.onFrameAvailable(null);
        assertEquals(1, player.exportVideoFrameCount());
        assertEquals(40, player.exportGetVolume());
        assertEquals(1.5f, player.exportGetPlaybackRate(), 0f);
        player.exportSetVolume(50);
        assertEquals(50, player.exportGetVolume());
    }

    @Test
    public void theFirstStartClearsTheCacheDir() throws Exception {
        File left = new File(app.getCacheDir(), "left.tmp");
        assertTrue(left.createNewFile());
        // Creating the first player after the reset start flag must empty the cache dir.
        player(5, true, "");
        assertFalse(left.exists());

        File later = new File(app.getCacheDir(), "later.tmp");
        assertTrue(later.createNewFile());
        // Restarting the activity is not a new app start, so the cache is left alone.
        unity.pause().stop().restart().resume();
        assertTrue(later.exists());
    }

    @Test
    public void vlcPlayerPlaysWithItsOptionsAndTakesASubtitleFile() {
        // With "dxva2" the expected line shows hwDecoder=true and forced=true, and only
        // ":network-caching=300" as a media option.
        UniversalMediaPlayer player = player(6, false, "--avcodec-hw=dxva2\n:network-caching=300");
        assertTrue(player.exportPlay());
        // A 0 ms idle is enough for the VLC player to queue OPENING and PLAYING.
        Device.passes(0);
        assertEquals(Arrays.asList(OPENING, PLAYING), states(player));
        assertTrue(out.toString().contains("LibVLC setMedia " + Device.URL + " options=[:network-caching=300] hwDecoder=true forced=true"));

        assertTrue(player.exportSetSubtitleFile("file:///sdcard/movie.srt"));
        assertEquals(1, player.exportGetSpuTracksLength());
        // Adding the subtitle file is expected to select its track, whose id is the one at index
        // 0.
        assertEquals(player.exportGetSpuTrackId(0), player.exportGetSpuTrack());
    }

    @Test
    public void aFileFromTheExpansionFileIsCopiedForVlcAndGivenAsADescriptorToTheNativePlayer() throws Exception {
        Device.expansionFile(app);
        // The helper already set Device.URL; the next line replaces it.
        UniversalMediaPlayer vlc = player(7, false, "");
        vlc.exportSetDataSource("file:///sdcard/movie.mp4");
        vlc.exportPlay();
        assertArrayEquals(Device.MOVIE, Device.vlcFile(out.toString()));

        // Any source now opens as a 4000 ms video that prepares in 0 ms, and opened[0] records the
        // last one.
        DataSource[] opened = Device.anySourcePlayable();
        UniversalMediaPlayer player = player(8, true, "");
        player.exportSetDataSource("file:///sdcard/movie.mp4");
        player.exportPlay();
        Device.passes(100);
        assertEquals(4000, player.exportDuration());
        // The native player must have opened some source other than the plain file URI.
        assertNotEquals(DataSource.toDataSource(app, Uri.parse("file:///sdcard/movie.mp4")), opened[0]);
    }

    @Test
    public void thePlayerFollowsTheActivityLifecycle() {
        UniversalMediaPlayer player = player(9, true, "");
        player.exportPlay();
        Device.passes(200);
        unity.pause();
        assertFalse(player.exportIsPlaying());
        unity.resume();
        assertTrue(player.exportIsPlaying());
        // Destroying the activity must release the player.
        unity.pause().stop().destroy();
        assertTrue(player.exportIsReleased());
    }
}
