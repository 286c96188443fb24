/*
 * Tests the notification service against a PushServer made with port 0. setUp points the config at
 * that server's /notify and /read URLs through NotificationUtil.ChangeConfig, with a one-hour
 * period and number 2. The tests then cover saving and loading the config and the max-id cache in
 * the app's files directory, when StartService starts the service, and that destroy ends the
 * polling thread. They also check which messages the service shows, how clicks are reported, and
 * that boot starts the service. Background work is awaited by polling, with the main looper idled
 * between checks.
 */
package com.ixvatra.notificationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.ixvatra.host.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    /** Long enough that a service started by one test polls only once while the tests run. */
    private static final long DURATION = 3600 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, stopped in tearDown, so messages and posts set in one
        // test are not seen by another.
        server = new PushServer(0);
        // The config is set through the same call the program uses; number 2 is what the cycling
        // test below relies on.
        NotificationUtil.ChangeConfig(app, server.url("/notify"), server.url("/read"), DURATION, 2);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times, 50 ms apart (about 5 seconds), idling the main looper each time
        // so work posted to the main thread runs; the assertion fails if the condition is still
        // false after that.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void write(String name, String text) throws Exception {
        // The tests expect notification.cfg and maxid.cache in the app's files directory, so
        // fixtures are written there.
        Files.write(new File(app.getFilesDir(), name).toPath(), text.getBytes("UTF-8"));
    }

    private static void resetConfig() {
        // These values differ from any the tests save, so whatever loadConfig changes shows up in
        // args().
        NotificationConfig.notifyUrl = "";
        NotificationConfig.readUrl = "";
        NotificationConfig.duration = 60 * 1000;
        NotificationConfig.number = 1;
    }

    @Test
    public void changeConfigSavesWhatAFreshStartLoadsBack() {
        NotificationUtil.ChangeConfig(app, "http://127.0.0.1:1/n", "http://127.0.0.1:1/r", 5000, 4);
        // Resetting between save and load shows that the expected values come back from storage,
        // not from the fields ChangeConfig set.
        resetConfig();
        NotificationConfig.loadConfig(app);
        assertEquals("URL: http://127.0.0.1:1/n, http://127.0.0.1:1/r, Duration: 5000, Number: 4", NotificationConfig.args());
    }

    @Test
    public void loadConfigTakesOnlyTheKeysPresentAndKeepsValuesOnABadOrMissingFile() throws Exception {
        resetConfig();
        // Only number is in the file, so the URLs and duration keep their reset values. After
        // that, invalid JSON and a deleted file must each leave all four values as they were.
        write("notification.cfg", "{\"number\":7}");
        NotificationConfig.loadConfig(app);
        assertEquals("URL: , , Duration: 60000, Number: 7", NotificationConfig.args());

        write("notification.cfg", "not json");
        NotificationConfig.loadConfig(app);
        assertEquals("URL: , , Duration: 60000, Number: 7", NotificationConfig.args());

        new File(app.getFilesDir(), "notification.cfg").delete();
        NotificationConfig.loadConfig(app);
        assertEquals("URL: , , Duration: 60000, Number: 7", NotificationConfig.args());
    }

    @Test
    public void maxIdSavedIsLoadedBackAndANonNumericCacheLeavesIt() throws Exception {
        // A round trip through maxid.cache; a non-numeric cache afterwards must leave the loaded
        // 57 unchanged rather than resetting it.
        NotificationConfig.maxId = 57;
        NotificationConfig.saveMaxId(app);
        NotificationConfig.maxId = 0;
        NotificationConfig.loadMaxId(app);
        assertEquals(57, NotificationConfig.maxId);

        write("maxid.cache", "abc");
        NotificationConfig.loadMaxId(app);
        assertEquals(57, NotificationConfig.maxId);
    }

    @Test
    public void startServiceStartsTheServiceOnlyWhenItIsNotRunning() {
        NotificationUtil.StartService(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());

        // Makes the ActivityManager shadow report the service as running; StartService must then
        // start nothing.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NotificationService.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));
        NotificationUtil.StartService(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Starts the service as the program does, and gives its first poll time to end. */
    private ServiceController<NotificationService> startService() throws Exception {
        NotificationUtil.StartService(app);
        // Robolectric only records the intent StartService sent, so the service is built and
        // started here with that intent.
        return Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void destroyingTheServiceEndsItsPollingThread() throws Exception {
        ServiceController<NotificationService> service = startService();
        // The polling thread is read from the private field thread by reflection, so renaming that
        // field breaks this test.
        Field field = NotificationService.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread polling = (Thread) field.get(service.get());
        Thread main = Thread.currentThread();
        // If destroy blocks for more than 5 seconds, the watchdog interrupts the test thread so
        // the run does not hang; interrupting the watchdog afterwards stops it when destroy
        // returns in time.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                main.interrupt();
            } catch (InterruptedException e) {
                // destroy returned in time
            }
        });
        watchdog.start();
        service.destroy();
        watchdog.interrupt();
        // The check comes straight after destroy, so destroy must not return before the thread has
        // ended.
        assertFalse(polling.isAlive());
    }

    @Test
    public void serviceShowsEachNewMessageCyclingOverNumberAndSavesMaxId() throws Exception {
        // The cache holds 10, so 12, 11 and 13 are all new. With number 2 the expected ids cycle
        // in the order the server lists them: 12 takes id 0, 11 id 1, and 13 wraps to id 0,
        // replacing 12. That leaves thirteen and eleven, and maxId becomes the largest no, 13, not
        // the last one listed.
        write("maxid.cache", "10");
        server.setMessages("[{\"no\":12,\"body\":\"twelve\"},{\"no\":11,\"body\":\"eleven\"},{\"no\":13,\"body\":\"thirteen\"}]");
        startService();
        await(() -> NotificationConfig.maxId == 13);

        StatusBarNotification[] shown = manager.getActiveNotifications();
        assertEquals(2, shown.length);
        for (StatusBarNotification n : shown) {
            assertEquals(n.getId() == 0 ? "thirteen" : "eleven", n.getNotification().extras.getCharSequence("android.text").toString());
        }
        // The file is awaited on its own, since the in-memory maxId may reach 13 before the cache
        // is written.
        await(() -> new File(app.getFilesDir(), "maxid.cache").exists());
        assertEquals("13", new String(Files.readAllBytes(new File(app.getFilesDir(), "maxid.cache").toPath()), "UTF-8"));
    }

    @Test
    public void serviceShowsNothingForOldMessagesOrAnErrcode() throws Exception {
        // The cache holds 20, so neither 20 nor 3 is newer. With no condition to await, a fixed
        // 500 ms sleep gives the poll time to finish.
        write("maxid.cache", "20");
        server.setMessages("[{\"no\":20,\"body\":\"old\"},{\"no\":3,\"body\":\"older\"}]");
        startService();
        Thread.sleep(500);
        assertEquals(0, manager.getActiveNotifications().length);
        assertEquals(20, NotificationConfig.maxId);

        // With errcode 1 set, even a newer no of 30 must show nothing and leave maxId at 20; the
        // second startService runs a fresh service against the same server.
        server.setErrcode(1);
        server.setMessages("[{\"no\":30,\"body\":\"new\"}]");
        startService();
        Thread.sleep(500);
        assertEquals(0, manager.getActiveNotifications().length);
        assertEquals(20, NotificationConfig.maxId);
    }

    @Test
    public void aClickedNotificationIsReportedAndBringsTheAppToTheFront() throws Exception {
        NotificationBroadcastReceiver receiver = new NotificationBroadcastReceiver();
        // The message number goes as a long extra under NO. The report is expected as a post
        // containing no=12, followed by a start of the Unity player activity.
        receiver.onReceive(app, new Intent("notification_clicked").putExtra(NotificationBroadcastReceiver.NO, 12L));
        await(() -> server.posts().contains("no=12"));
        assertEquals("com.unity3d.player.UnityPlayerActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A click without a number and a cancel must neither post nor start anything; 300 ms later
        // only the first post is there.
        receiver.onReceive(app, new Intent("notification_clicked"));
        receiver.onReceive(app, new Intent("notification_cancelled").putExtra(NotificationBroadcastReceiver.NO, 11L));
        Thread.sleep(300);
        assertEquals(1, server.posts().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootStartsTheService() {
        // Sent through the application, and idling the main looper delivers it to whatever
        // receiver is registered for boot.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
