/*
 * Exercises MobileMediaPlayer under Robolectric through its export calls, in native mode
 * (useNative true) and in VLC mode. Native players open media through the shadowed MediaPlayer
 * that Device sets up, and their events are read back from the shared "Unity" log by player index.
 * Each test therefore uses indexes no other test uses. VLC players are checked through the "LibVLC
 * setMedia" line they print to standard output, which setUp captures. Time moves only when
 * Device.passes idles the main looper, so every wait is explicit.
 */
package qualetec.mobilemediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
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
import java.io.PrintStream;
import java.util.Arrays;

import qualetec.Device;

@RunWith(RobolectricTestRunner.class)
public class MobileMediaPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects standard output so the tests can search the setMedia line and Device.vlcFile can
     * pull the media path from it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Kept so tearDown can give later tests the real console back instead of this test's buffer.
     */
    private final PrintStream stdout = System.out;
    private ActivityController<UnityPlayerActivity> unity;

    @Before
    public void setUp() {
        // Autoflush makes each println reach out before a test reads out.toString().
        System.setOut(new PrintStream(out, true));
        // setup() takes the activity through create, start and resume; the lifecycle test later
        // pauses, stops and destroys it through this controller.
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Registers Device.URL as a 120000 ms video that needs 100 ms to prepare.
        Device.playable(app);
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    /**
     * Sets Device.URL, requires play to be accepted, then idles 200 ms, twice the 100 ms
     * preparation, so the returned player has finished preparing and is playing.
     */
    private MobileMediaPlayer playing(int index, boolean useNative, String options) {
        MobileMediaPlayer player = new MobileMediaPlayer(index, useNative, options);
        player.exportSetDataSource(Device.URL);
        assertTrue(player.exportPlay());
        Device.passes(200);
        return player;
    }

    @Test
    public void nativePlayerPreparesThenPlaysAndReportsItsEvents() {
        MobileMediaPlayer player = playing(0, true, "");
        assertEquals(UnityPlayer.currentActivity, unity.get());
        assertTrue(player.exportIsReady());
        assertTrue(player.exportIsPlaying());
        assertEquals(120000, player.exportDuration());
        long time = player.exportGetTime();
        Device.passes(1000);
        // Exactly 1000 ms later, because the only clock is the looper time idled here.
        assertEquals(time + 1000, player.exportGetTime());
        // Device.events keeps only the last word of each logged message, such as "Playing".
        assertEquals(Arrays.asList("Opening", "Playing"), Device.events(0));
    }

    @Test
    public void nativePlayerWithoutASourceOrWithOneItCannotOpenDoesNotPlay() {
        // With no data source set, play returns false.
        assertFalse(new MobileMediaPlayer(1, true, "").exportPlay());

        // Opening MISSING now throws an IOException, so the only event expected is
        // EncounteredError, with no Opening.
        Device.unopenable(app);
        MobileMediaPlayer player = new MobileMediaPlayer(1, true, "");
        player.exportSetDataSource(Device.MISSING);
        player.exportPlay();
        Device.passes(200);
        assertFalse(player.exportIsPlaying());
        assertEquals(Arrays.asList("EncounteredError"), Device.events(1));
    }

    @Test
    public void nativePlayerPausesStopsAndPlaysAgainFromItsSource() {
        MobileMediaPlayer player = playing(2, true, "");
        player.exportPause();
        assertFalse(player.exportIsPlaying());
        player.exportStop();
        assertFalse(player.exportIsReady());
        assertTrue(player.exportPlay());
        Device.passes(200);
        assertTrue(player.exportIsReady());
        assertEquals(Arrays.asList("Opening", "Playing", "Paused", "Stopped", "Opening", "Playing"), Device.events(2));

        // Stop, play and stop with no idling between them: the second stop lands inside the 100 ms
        // preparation. After 200 ms the player must still not be playing, and a later play must
        // still work.
        player.exportStop();
        player.exportPlay();
        player.exportStop();
        Device.passes(200);
        assertFalse(player.exportIsPlaying());
        assertTrue(player.exportPlay());
        Device.passes(200);
        assertTrue(player.exportIsPlaying());
    }

    @Test
    public void nativePlayerSeeksAndSetsVolumeAndRate() {
        MobileMediaPlayer player = playing(3, true, "");
        player.exportSetTime(30000);
        // Idling for 0 ms runs the tasks already due without moving the clock, so the seek is
        // applied before the read.
        Device.passes(0);
        assertEquals(30000, player.exportGetTime());
        // Half of the 120000 ms duration, so 60000 ms.
        player.exportSetPosition(0.5f);
        Device.passes(0);
        assertEquals(0.5f, player.exportGetPosition(), 0.001f);
        player.exportSetVolume(50);
        assertEquals(50, player.exportGetVolume());
        player.exportSetPlaybackRate(1.5f);
        assertEquals(1.5f, player.exportGetPlaybackRate(), 0f);
    }

    @Test
    public void aFrameIsLatchedOnlyOnceThePlayerIsReady() {
        MobileMediaPlayer player = new MobileMediaPlayer(4, true, "");
        // Before any source exists, a frame callback latches nothing.
        player.onFrameAvailable(null);
        assertFalse(player.exportFrameAvailable());

        player.exportSetDataSource(Device.URL);
        player.exportPlay();
        Device.passes(1000);
        player.onFrameAvailable(null);
        assertTrue(player.exportFrameAvailable());
        // The first update consumes the latched frame. The second has none, and the expected log
        // gains PositionChanged and TimeChanged only once across both calls.
        player.exportUpdateSurfaceTexture();
        assertFalse(player.exportFrameAvailable());
        player.exportUpdateSurfaceTexture();
        assertEquals(Arrays.asList("Opening", "Playing", "PositionChanged", "TimeChanged"), Device.events(4));
    }

    @Test
    public void vlcPlayerPlaysAndTakesTheHardwareDecoderFromItsOptions() {
        // "--avcodec-hw=any" is not passed on as a media option; the expected line shows
        // hwDecoder=true, forced=false, and only ":network-caching=300" as an option.
        MobileMediaPlayer player = playing(5, false, "--avcodec-hw=any\n:network-caching=300");
        assertEquals(Arrays.asList("Opening", "Playing"), Device.events(5));
        assertTrue(player.exportIsPlaying());
        assertTrue(out.toString().contains("LibVLC setMedia " + Device.URL + " options=[:network-caching=300] hwDecoder=true forced=false"));

        // Naming "mediacodec" instead of "any" is expected to give forced=true.
        playing(6, false, "--avcodec-hw=mediacodec");
        assertTrue(out.toString().contains("LibVLC setMedia " + Device.URL + " options=[] hwDecoder=true forced=true"));
    }

    @Test
    public void vlcPlayerTakesASubtitleFileAsASpuTrack() {
        MobileMediaPlayer player = playing(7, false, "");
        // The expected track name is the last segment of the subtitle path.
        assertTrue(player.exportSetSubtitleFile("file:///sdcard/movie.srt"));
        assertEquals(1, player.exportGetSpuTracksLength());
        assertEquals("movie.srt", player.exportGetSpuTrackName(0));
        player.exportRelease();
        // A second release must not throw.
        player.exportRelease();
        assertTrue(player.exportIsReleased());
    }

    @Test
    public void aFileFromTheExpansionFileIsCopiedForVlcAndGivenAsADescriptorToTheNativePlayer() throws Exception {
        // Writes videos/movie.mp4 as a stored entry into the main expansion file; VLC must then be
        // given a real file holding exactly the MOVIE bytes.
        Device.expansionFile(app);
        MobileMediaPlayer vlc = new MobileMediaPlayer(8, false, "");
        vlc.exportSetDataSource("file:///sdcard/movie.mp4");
        vlc.exportPlay();
        assertArrayEquals(Device.MOVIE, Device.vlcFile(out.toString()));

        // From here on, any data source opens as a 4000 ms video that prepares in 0 ms, and
        // opened[0] records the last one.
        DataSource[] opened = Device.anySourcePlayable();
        MobileMediaPlayer player = new MobileMediaPlayer(9, true, "");
        player.exportSetDataSource("file:///sdcard/movie.mp4");
        player.exportPlay();
        Device.passes(100);
        assertEquals(4000, player.exportDuration());
        // The native player must have opened some source other than the plain file URI.
        assertNotEquals(DataSource.toDataSource(app, Uri.parse("file:///sdcard/movie.mp4")), opened[0]);
    }

    @Test
    public void thePlayerFollowsTheActivityLifecycle() {
        MobileMediaPlayer player = playing(10, true, "");
        // Pausing the activity must pause the player, and resuming must resume it.
        unity.pause();
        assertFalse(player.exportIsPlaying());
        unity.resume();
        assertTrue(player.exportIsPlaying());
        MobileMediaPlayer released = playing(11, true, "");
        released.exportRelease();
        // Destroying the activity must release player 10, while player 11, released earlier, gains
        // no further events after Stopped.
        unity.pause().stop().destroy();
        assertTrue(player.exportIsReleased());
        assertEquals(Arrays.asList("Opening", "Playing", "Stopped"), Device.events(11));
    }
}
