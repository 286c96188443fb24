package com.ixvatra.unity;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {
    @Test
    public void sdkInitReportsTheAppVersionAndWeChatSupport() {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        assertEquals("{\"versionCode\":\"1\", \"versionName\":\"1.0\",\"wxSupport\":true}",
                UnityPlugins.SDKInit(activity, "wx123", "Game", "OnPay", "OnAuth"));
    }
}
