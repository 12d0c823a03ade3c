package com.talmerio.mall.tencent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talmerio.mall.MainActivity;
import com.talmerio.mall.R;
import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.ui.TXCloudVideoView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Runs the plugin from the app's start, as a page calls it through Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class TencentLiveTest {
    private static final String OK = "S01 ssuccess";
    private static final String INVALID = "F07 sInvalid action";
    private static final String[] PERMISSIONS = {
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA};
    private MainActivity activity;
    private ViewGroup content;
    private WebView webView;
    private int secret;
    private int nextCallback;
    private final List<PluginResult> held = new ArrayList<>();

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        webView = (WebView) content.getChildAt(0);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://localhost/", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
    }

    /** Calls the action as a page does; returns the bridge's one result, less its length and callback id. */
    private String exec(String action, Object... args) throws Exception {
        ExposedJsApi bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        String[] result = bridge.exec(secret, "TencentLive", action, "cb" + nextCallback++, new JSONArray(args).toString()).split(" ", 4);
        return result[1] + " " + result[3];
    }

    private TencentLive plugin() {
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        return (TencentLive) appView.getPluginManager().getPlugin("TencentLive");
    }

    private <T> T state(Object of, String field) {
        return ReflectionHelpers.getField(of, field);
    }

    /** Leaves the plugin's callback open, as setFilter does, and collects what it is sent. */
    private void holdCallback() throws Exception {
        held.clear();
        assertFalse(plugin().execute("setFilter", new JSONArray(), new CallbackContext("held", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                held.add(result);
            }
        }));
    }

    private String heldMessage() {
        assertEquals(1, held.size());
        return held.get(0).getStrMessage();
    }

    @Test
    public void startPushAndStopPushFromTheAppStart() throws Exception {
        assertEquals("F09 s推流失败，code:-5", exec("startPush", "rtmp://127.0.0.1/live/test"));
        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof TXCloudVideoView);
        assertSame(webView, content.getChildAt(1));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("F09 s开启推流失败：pusher 已存在", exec("startPush", "rtmp://127.0.0.1/live/test"));

        assertEquals(OK, exec("stopPush"));
        assertEquals(1, content.getChildCount());
        assertSame(webView, content.getChildAt(0));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("F09 s停止推流失败：pusher 不存在", exec("stopPush"));
    }

    @Test
    public void licenceComesFromConfigUnlessSetBeforeInitialize() throws Exception {
        exec("getMaxZoom");
        TXLiveBase base = TXLiveBase.getInstance();
        assertEquals("", state(base, "licenceUrl"));
        assertEquals("", state(base, "licenceKey"));

        TencentLive preset = new TencentLive();
        preset.LiveKey = "key set before";
        CordovaPreferences preferences = new CordovaPreferences();
        preferences.set("LIVE_LICENSE_URL", "https://127.0.0.1/live.licence");
        preferences.set("LIVE_KEY", "key from config");
        preset.privateInitialize("TencentLive", ((CordovaPlugin) plugin()).cordova, ((CordovaPlugin) plugin()).webView, preferences);
        assertEquals("https://127.0.0.1/live.licence", state(base, "licenceUrl"));
        assertEquals("key set before", state(base, "licenceKey"));
        assertSame(activity.getApplicationContext(), state(base, "context"));
    }

    @Test
    public void allPermissionsAreRequestedTogetherUntilAllAreGranted() throws Exception {
        assertEquals(INVALID, exec("pausePusher"));
        Object first = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(java.util.Arrays.copyOf(PERMISSIONS, 6));
        exec("pausePusher");
        Object second = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, second);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        assertEquals("F09 s推流失败，code:-5", exec("startPush", "rtmp://127.0.0.1/live/test"));
        assertSame(second, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pusherActionsNeedAPusher() throws Exception {
        for (String action : new String[] {"pausePusher", "resumePusher", "setVideoQuality", "setBeautyFilterDepth",
                "switchCamera", "setMirror", "turnOnFlashLight", "getMaxZoom", "setZoom", "setExposureCompensation"}) {
            assertEquals(action, INVALID, exec(action, 1, 1, 1, 1));
        }
    }

    @Test
    public void pauseAndResumePusher() throws Exception {
        exec("startPush", "rtmp://127.0.0.1/live/test");
        Object pusher = state(plugin(), "mLivePusher");
        assertEquals(OK, exec("pausePusher"));
        assertTrue(state(pusher, "paused"));
        assertEquals(OK, exec("resumePusher"));
        assertFalse(state(pusher, "paused"));
    }

    @Test
    public void playerSharesTheVideoViewAndStopsPlaying() throws Exception {
        assertEquals("F09 s关闭播放失败：player 不存在", exec("stopPlay"));
        exec("startPush", "rtmp://127.0.0.1/live/test");
        TXCloudVideoView videoView = (TXCloudVideoView) content.getChildAt(0);

        assertEquals(OK, exec("startPlay", "rtmp://127.0.0.1/live/play", 1));
        assertEquals(2, content.getChildCount());
        Object player = state(plugin(), "mLivePlayer");
        assertSame(videoView, state(player, "view"));
        assertEquals("rtmp://127.0.0.1/live/play", state(player, "url"));
        assertEquals(1, (int) state(player, "type"));
        assertTrue(state(player, "playing"));
        assertEquals("F09 s开启播放失败：player 已存在", exec("startPlay", "rtmp://127.0.0.1/live/play", 1));

        assertEquals(OK, exec("stopPlay"));
        assertFalse(state(player, "playing"));
        assertEquals(1, content.getChildCount());
        assertEquals(OK, exec("startPlay", "rtmp://127.0.0.1/live/play", 0));
    }

    @Test
    public void videoAndCameraSettingsReachThePusher() throws Exception {
        exec("startPush", "rtmp://127.0.0.1/live/test");
        Object pusher = state(plugin(), "mLivePusher");
        assertEquals(OK, exec("setVideoQuality", 2, 1));
        assertEquals(2, (int) state(pusher, "videoQuality"));
        assertTrue(state(pusher, "landscape"));
        exec("setVideoQuality", 3, 2);
        assertFalse(state(pusher, "landscape"));

        assertEquals(OK, exec("setBeautyFilterDepth", 1, 5, 3, 2));
        assertEquals(1, (int) state(pusher, "beautyStyle"));
        assertEquals(5, (int) state(pusher, "beautyLevel"));
        assertEquals(3, (int) state(pusher, "whiteningLevel"));
        assertEquals(2, (int) state(pusher, "ruddyLevel"));

        assertEquals(OK, exec("switchCamera"));
        assertFalse(state(pusher, "frontCamera"));
        assertEquals(OK, exec("setMirror", 1));
        assertTrue(state(pusher, "mirror"));
        exec("setMirror", 2);
        assertFalse(state(pusher, "mirror"));
        assertEquals(OK, exec("turnOnFlashLight", 1));
        assertTrue(state(pusher, "flashOn"));
        exec("turnOnFlashLight", 0);
        assertFalse(state(pusher, "flashOn"));
    }

    @Test
    public void zoomAndExposureReachThePusher() throws Exception {
        exec("startPush", "rtmp://127.0.0.1/live/test");
        Object pusher = state(plugin(), "mLivePusher");
        assertEquals("S01 n0", exec("getMaxZoom"));
        assertEquals(OK, exec("setZoom", 3));
        assertEquals(3, (int) state(pusher, "zoom"));
        assertEquals(OK, exec("setExposureCompensation", 0.25));
        assertEquals(0.25f, state(pusher, "exposure"), 0f);
    }

    @Test
    public void unsupportedAndUnknownActions() throws Exception {
        exec("startPush", "rtmp://127.0.0.1/live/test");
        assertEquals(INVALID, exec("setFilter"));
        assertEquals("F09 sUndefined action: nope", exec("nope"));
    }

    @Test
    public void fixMinFontSizeOnTheWebViewOnly() throws Exception {
        assertEquals(OK, exec("fixMinFontSize"));
        assertEquals(1, webView.getSettings().getMinimumFontSize());
        assertEquals(1, webView.getSettings().getMinimumLogicalFontSize());

        // A web view whose engine draws into a view that is not a WebView.
        Object other = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CordovaWebView.class, CordovaWebViewEngine.class},
                (proxy, method, args) -> method.getName().equals("getEngine") ? proxy : new FrameLayout(activity));
        TencentLive plugin = new TencentLive();
        plugin.privateInitialize("TencentLive", ((CordovaPlugin) plugin()).cordova, (CordovaWebView) other, new CordovaPreferences());
        held.clear();
        assertFalse(plugin.execute("fixMinFontSize", new JSONArray(), new CallbackContext("font", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                held.add(result);
            }
        }));
        assertEquals("10003", heldMessage());
    }

    @Test
    public void pushEventsReachTheLatestCallbackAsErrors() throws Exception {
        exec("startPush", "rtmp://127.0.0.1/live/test");
        holdCallback();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[LivePusher] 推流失败[打开摄像头失败]", heldMessage());

        ITXLivePushListener listener = state(state(plugin(), "mLivePusher"), "listener");
        int[] events = {-1302, -1307, -1313, -1308};
        String[] messages = {"[LivePusher] 推流失败[打开麦克风失败]", "[LivePusher] 推流失败[网络断开]",
                "[LivePusher] 推流失败[网络断开]", "[LivePusher] 推流失败[录屏启动失败]"};
        for (int i = 0; i < events.length; i++) {
            holdCallback();
            listener.onPushEvent(events[i], new Bundle());
            assertEquals(messages[i], heldMessage());
        }
        holdCallback();
        listener.onPushEvent(1002, new Bundle());
        listener.onNetStatus(new Bundle());
        assertTrue(held.isEmpty());
    }

    @Test
    public void activityResult990SendsSuccessOnlyForCode1() throws Exception {
        holdCallback();
        plugin().onActivityResult(990, 0, null);
        plugin().onActivityResult(991, 1, null);
        assertTrue(held.isEmpty());
        plugin().onActivityResult(990, 1, null);
        assertEquals("success", heldMessage());
    }

    @Test
    public void alertShowsADialogWithTitleAndButton() {
        plugin().alert("msg", "title");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("title", shadowOf(dialog).getTitle());
        assertEquals("msg", shadowOf(dialog).getMessage());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        plugin().alert("msg");
        assertEquals("系统提示", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void resourceIdsByName() {
        assertEquals(R.layout.layout_video, plugin()._R("layout", "layout_video"));
        assertEquals(0, plugin()._R("layout", "nope"));
    }
}
