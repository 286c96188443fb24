/*
 * Exercises the UnityPlugins entry points under Robolectric and reads their effects from text
 * captured from System.out. The tests expect PayTask.pay, WXAPI.sendReq and UnitySendMessage calls
 * to print lines, and match those lines. Activities the plug-ins ask for are started by launch,
 * and WeChat replies are imitated by starting the wxapi activities with reply extras. setUp sets
 * the Alipay result status to 6001, marks WeChat unpaid, and fixes ANDROID_ID to dev42. It then
 * calls SDKInit with Game, OnPay and OnAuth as the object and callbacks the expected messages
 * name.
 */
package com.ixvatra.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.ixvatra.dropdoll.wxapi.WXEntryActivity;
import com.ixvatra.dropdoll.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects everything printed during a test. setUp wraps it with autoflush and tearDown
     * restores the real stdout.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Activity unity;

    @Before
    public void setUp() {
        System.setOut(new PrintStream(out, true));
        // The first AliPay check below expects status 6001 to be reported as "not paid".
        PayTask.setResultStatus("6001");
        WXAPIFactory.setPaid(false);
        // ANDROID_ID shows up as the transaction prefix of share requests, e.g.
        // transaction=dev42-text-….
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        unity = Robolectric.setupActivity(UnityPlayerActivity.class);
        // Registers app id wx123 and the Unity object and callback names before every test; tests
        // that need other values call SDKInit again.
        UnityPlugins.SDKInit(unity, "wx123", "Game", "OnPay", "OnAuth");
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private String printed() {
        return out.toString();
    }

    /** Android starts the activity of ours that the code asked for last. */
    private Activity launch() throws Exception {
        // Takes the most recently recorded start and sets up an activity of that class with the
        // same intent; fails if nothing was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** WeChat answers by starting a wxapi activity with its reply. */
    private void reply(Class<? extends Activity> type, int replyType, int errCode, String errStr) {
        // The reply is carried in these extras. The tests expect the wxapi activity to handle it
        // during setup, so no waiting follows a reply.
        Intent intent = new Intent(app, type).putExtra("type", replyType).putExtra("errCode", errCode)
                .putExtra("errStr", errStr).putExtra("openId", "oPlayer").putExtra("code", "authcode");
        Robolectric.buildActivity(type, intent).setup();
    }

    private void awaitPrinted(String text) throws InterruptedException {
        // The same bounded polling as in the service tests, about 5 seconds at most. The whole
        // output is the failure message, to show what was printed instead.
        for (int i = 0; i < 100 && !printed().contains(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(printed(), printed().contains(text));
    }

    @Test
    public void sdkInitReportsTheAppVersionAndWeChatSupport() {
        // The expected JSON carries version code 1 and name 1.0 from the test app's package, and
        // wxSupport true for app id wx123.
        assertEquals("{\"versionCode\":\"1\", \"versionName\":\"1.0\",\"wxSupport\":true}",
                UnityPlugins.SDKInit(unity, "wx123", "Game", "OnPay", "OnAuth"));
    }

    @Test
    public void aliPaySignsTheOrderAndReportsTheAnswerToThePayCallback() throws Exception {
        // The sign is URL-encoded into the order, so "a+b/c=" becomes a%2Bb%2Fc%3D, followed by
        // sign_type RSA. Statuses are then mapped to messages: 6001 error "not paid", 9000 success
        // "paid", and 8000 error "pending".
        UnityPlugins.AliPay(unity, "partner=\"2088\"", "a+b/c=");
        awaitPrinted("UnitySendMessage Game OnPay {\"result\":\"error\", \"msg\":\"not paid\", \"payType\":\"Alipay\"}");
        assertTrue(printed().contains("PayTask.pay partner=\"2088\"&sign=\"a%2Bb%2Fc%3D\"&sign_type=\"RSA\"\n"));

        PayTask.setResultStatus("9000");
        UnityPlugins.AliPay(unity, "partner=\"2088\"", "s");
        awaitPrinted("{\"result\":\"success\", \"msg\":\"paid\", \"payType\":\"Alipay\"}");

        PayTask.setResultStatus("8000");
        UnityPlugins.AliPay(unity, "partner=\"2088\"", "s");
        awaitPrinted("{\"result\":\"error\", \"msg\":\"pending\", \"payType\":\"Alipay\"}");
    }

    @Test
    public void wxLoginSendsTheAuthRequestAndWeChatsReplyReachesTheAuthCallback() throws Exception {
        UnityPlugins.WxLogin(unity, "wx123");
        // The request is expected to be printed by the time WxLogin returns, so no await is used.
        assertTrue(printed().contains("WXAPI.sendReq type=1 transaction=null scope=snsapi_userinfo state=wechat_sdk_login"));

        // Type 1 with errCode 0 reports success with openId and code. errCode -4 reports an error
        // with errStr as msg and an empty id and token. After out is reset, a type 2 reply must
        // send nothing to Unity.
        reply(WXEntryActivity.class, 1, 0, null);
        assertTrue(printed().contains("UnitySendMessage Game OnAuth {\"result\":\"success\", \"id\":\"oPlayer\", "
                + "\"token\":\"authcode\", \"platform\":3, \"msg\":\"\"}"));

        reply(WXEntryActivity.class, 1, -4, "denied");
        assertTrue(printed().contains("{\"result\":\"error\", \"id\":\"\", \"token\":\"\", \"platform\":3, \"msg\":\"denied\"}"));

        out.reset();
        reply(WXEntryActivity.class, 2, 0, null);
        assertFalse(printed().contains("UnitySendMessage"));
    }

    @Test
    public void wxLoginWithoutAnAppIdReportsBothFailuresAsWeChat() {
        // An empty app id yields both the "wx init failed" and the "wx send failed" messages, and
        // no request is sent at all.
        UnityPlugins.WxLogin(unity, "");
        assertTrue(printed().contains("\"platform\":3, \"msg\":\"wx init failed\"}"));
        assertTrue(printed().contains("\"platform\":3, \"msg\":\"wx send failed\"}"));
        assertFalse(printed().contains("WXAPI.sendReq"));
    }

    @Test
    public void wxPaySendsThePayRequestAndWeChatsReplyClosesWxActivity() throws Exception {
        // WxPay opens WxActivity, which sends a type 5 request with the given fields and must stay
        // open until WeChat's pay reply arrives.
        UnityPlugins.WxPay(unity, "wxA", "partner", "prepay", "nonce", "1412000000", "Sign=WXPay", "sig");
        Activity wx = launch();
        assertTrue(printed().contains("WXAPI.sendReq type=5 transaction=null appId=wxA partnerId=partner prepayId=prepay "
                + "nonceStr=nonce timeStamp=1412000000 packageValue=Sign=WXPay sign=sig"));
        assertFalse(wx.isFinishing());

        // errCode 0 still counts as an error while WeChat is not marked paid, with errStr as msg,
        // and the reply closes the WxActivity opened above. Once setPaid(true) is set, the same
        // reply reports success.
        reply(WXPayEntryActivity.class, 5, 0, "cancel");
        assertTrue(printed().contains("UnitySendMessage Game OnPay {\"result\":\"error\", \"msg\":\"cancel\", \"payType\":\"WxPay\"}"));
        assertTrue(wx.isFinishing());

        WXAPIFactory.setPaid(true);
        reply(WXPayEntryActivity.class, 5, 0, "");
        assertTrue(printed().contains("{\"result\":\"success\", \"msg\":\"\", \"payType\":\"WxPay\"}"));
    }

    @Test
    public void wxPayWithoutAnAppIdReportsInitFailed() throws Exception {
        // Replaces setUp's app id with an empty one. WxPay then reports init failed and closes
        // WxActivity without waiting for a reply.
        UnityPlugins.SDKInit(unity, "", "Game", "OnPay", "OnAuth");
        UnityPlugins.WxPay(unity, "wxA", "partner", "prepay", "nonce", "1", "Sign=WXPay", "sig");
        Activity wx = launch();
        assertTrue(printed().contains("{\"result\":\"error\", \"msg\":\"wx init failed\", \"payType\":\"WxPay\"}"));
        assertTrue(wx.isFinishing());
    }

    @Test
    public void sharesBuildTheirMediaForTheChatOrTheTimelineAndClose() throws Exception {
        // A 4x3 PNG and a 3-byte thumbnail, Base64-encoded as the Unity side passes them. Each
        // share opens WxActivity, which must finish once it has sent.
        Bitmap red = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        String image = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
        String thumb = Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT);

        UnityPlugins.WxTextShareMsg(unity, "hello", "greeting");
        assertTrue(launch().isFinishing());
        UnityPlugins.WxTextShareTimeline(unity, "hello", "greeting");
        assertTrue(launch().isFinishing());
        UnityPlugins.WxImageShareTimeline(unity, image, "picture", thumb);
        assertTrue(launch().isFinishing());
        UnityPlugins.WxVideoShareMsg(unity, "http://v/1.mp4", "clip", "watch", thumb);
        assertTrue(launch().isFinishing());
        UnityPlugins.WxWebShareTimeline(unity, "http://w/", "site", "visit", thumb);
        assertTrue(launch().isFinishing());

        // Each transaction is ANDROID_ID plus a kind and digits. Scene 0 is the chat and 1 the
        // timeline, title appears only for video and webpage, and text shares carry no thumbnail.
        // The \n in the pattern anchors each match to the end of a printed line.
        String[] expected = {
                "-text-\\d+ scene=0 title=null description=greeting thumbData=none text=hello",
                "-text-\\d+ scene=1 title=null description=greeting thumbData=none text=hello",
                "-img-\\d+ scene=1 title=null description=picture thumbData=3 bytes image=4x3",
                "-video-\\d+ scene=0 title=clip description=watch thumbData=3 bytes videoUrl=http://v/1.mp4",
                "-webpage-\\d+ scene=1 title=site description=visit thumbData=3 bytes webpageUrl=http://w/"};
        for (String sent : expected) {
            assertTrue(sent, Pattern.compile("WXAPI.sendReq type=2 transaction=dev42" + sent + "\n").matcher(printed()).find());
        }
    }

    @Test
    public void wxActivityClosesWithoutSendingForAFavouriteAMissingActionOrAnUnknownType() {
        // A favourite action, no action, and type 99 must each finish the activity without any
        // sendReq.
        Intent[] intents = {
                new Intent(app, WxActivity.class).putExtra("action", WxActivity.WxActionType.SENDTOFAVORITE),
                new Intent(app, WxActivity.class),
                new Intent(app, WxActivity.class).putExtra("action", WxActivity.WxActionType.SENDTOWX).putExtra("type", 99)};
        for (Intent intent : intents) {
            assertTrue(Robolectric.buildActivity(WxActivity.class, intent).setup().get().isFinishing());
        }
        assertFalse(printed().contains("WXAPI.sendReq"));
    }

    @Test
    public void openUrlStartsAViewerOnTheUrl() {
        UnityPlugins.OpenUrl(unity, "https://example.com/a");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/a"), intent.getData());
    }

    @Test
    public void createClearsTheAppsNotifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts one notification so Create has something to clear.
        manager.notify(3, new Notification.Builder(app).setSmallIcon(android.R.drawable.star_on).build());
        UnityPlugins.Create(unity, "game", "wx123", false);
        assertEquals(0, manager.getActiveNotifications().length);
    }

    /** The picture Unity got for gameObject Photo, callback OnPicture, decoded back. */
    private Bitmap pictureSent() {
        // Captures everything after the prefix to the end of the output, across the line breaks
        // Base64.DEFAULT inserts.
        Matcher sent = Pattern.compile("UnitySendMessage Photo OnPicture ([\\s\\S]*)").matcher(printed());
        assertTrue(printed(), sent.find());
        byte[] jpeg = Base64.decode(sent.group(1), Base64.DEFAULT);
        // These two bytes begin a JPEG file, so the check shows the picture was re-encoded as JPEG
        // even when the album source was a PNG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void cameraPictureReachesTheGivenCallbackAsBase64Jpeg() throws Exception {
        // OpenCamera records a start of PicassoActivity, and launch runs it. Its onCreate then
        // asks for the camera, which becomes the next recorded activity.
        UnityPlugins.OpenCamera(unity, "Photo", "OnPicture");
        Activity picasso = launch();
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // The camera answers with a bitmap in the data extra; the decoded JPEG keeping 8x6 shows
        // the picture was not scaled.
        shadowOf(picasso).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        Bitmap got = pictureSent();
        assertEquals(8, got.getWidth());
        assertEquals(6, got.getHeight());
        assertTrue(picasso.isFinishing());
    }

    @Test
    public void albumPictureIsReadThroughItsUriAndACancelSendsEmpty() throws Exception {
        Bitmap blue = Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        // The album picture is a real file, and its URI comes back as the result data, so
        // PicassoActivity has to read it through the content resolver.
        File file = new File(app.getCacheDir(), "album.png");
        try (FileOutputStream png = new FileOutputStream(file)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        }

        UnityPlugins.OpenAlbum(unity, "Photo", "OnPicture");
        Activity picasso = launch();
        Intent album = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, album.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album.getData());
        shadowOf(picasso).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(5, pictureSent().getWidth());
        assertTrue(picasso.isFinishing());

        out.reset();
        UnityPlugins.OpenAlbum(unity, "Photo", "OnPicture");
        picasso = launch();
        // A cancel with null data still sends a message, with an empty payload; because out was
        // reset, the whole output is just that one line.
        shadowOf(picasso).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("UnitySendMessage Photo OnPicture \n", printed());
        assertTrue(picasso.isFinishing());
    }
}
