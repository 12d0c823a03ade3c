/*
 * Drives the TencentLive plugin through a real Cordova activity under Robolectric. Actions are
 * called the way a page calls them, through the _cordovaNative bridge, and each test checks the
 * replies, the views added to the content frame and the state that the SDK classes record.
 * startApp must run first, because it builds the activity and gets the bridge secret that every
 * exec call has to present. exec returns the synchronous reply, and execTwiceOnBridgeThread shows
 * what happens when calls arrive before their UI work has run. collector with execute captures
 * results that are sent later, such as push events. Private fields are read with
 * ReflectionHelpers.getField, so renaming a field in the plugin or in the SDK classes breaks these
 * tests.
 */
package com.talmerio.mall.tencent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the plugin from the app's start, as a page calls it through Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class TencentLiveTest {
    /**
     * Encoded replies as exec returns them: S or F, then 0 for a callback that is not kept, then
     * the status (1 OK, 7 invalid action, 9 error), then the payload with its type letter, s for a
     * string.
     */
    private static final String OK = "S01 ssuccess";
    /**
     * Cordova's plugin manager sends this when execute returns false and no result has been sent
     * yet.
     */
    private static final String INVALID = "F07 sInvalid action";
    private static final String URL = "rtmp://127.0.0.1/live/test";
    private static final int KEEP_SCREEN_ON = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    private MainActivity activity;
    private ViewGroup content;
    private WebView webView;
    /**
     * The bridge secret from startApp; ExposedJsApi refuses calls that carry any other value.
     */
    private int secret;
    /**
     * Results captured by collector's callback; collector clears the list each time it is called.
     */
    private final List<PluginResult> sent = new ArrayList<>();

    @Before
    public void startApp() {
        // setup() runs create, start and resume, so Cordova has built its web view and loaded
        // launchUrl before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        // Cordova sets its web view as the content's only child; the tests later expect the
        // plugin's video view at index 0 and the web view after it.
        webView = (WebView) content.getChildAt(0);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // Answers a gap_init prompt the way a page does when its bridge starts; Cordova's bridge
        // replies with a new secret as the prompt's text.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://localhost/", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
    }

    /** Calls the action as a page does; returns the bridge's one result less its length and callback id. */
    private String exec(String action, Object... args) throws Exception {
        ExposedJsApi bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // A reply such as "<length> S01 cb ssuccess" is split at its first three spaces only, so a
        // payload with spaces stays whole in part 3; parts 1 and 3 give "S01 ssuccess".
        String[] result = bridge.exec(secret, "TencentLive", action, "cb", new JSONArray(args).toString()).split(" ", 4);
        return result[1] + " " + result[3];
    }

    /**
     * Calls the action twice from another thread, as the web view does, so both calls are made before
     * their UI work runs; then runs it and returns the messages queued for the page.
     */
    private String execTwiceOnBridgeThread(String action, Object... args) throws Exception {
        ExposedJsApi bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        ExecutorService bridgeThread = Executors.newSingleThreadExecutor();
        for (int i = 0; i < 2; i++) {
            // get() waits for each call to return before the next one is submitted, so both calls
            // reach the plugin in order before the main looper is idled.
            bridgeThread.submit(() -> bridge.exec(secret, "TencentLive", action, "cb", new JSONArray(args).toString())).get();
        }
        bridgeThread.shutdown();
        // Runs the UI work that both calls posted, in the order it was posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns every message both calls queued as one encoded string, so the tests look for the
        // second call's error text inside it.
        return bridge.retrieveJsMessages(secret, false);
    }

    private TencentLive plugin() {
        // Cordova's activity keeps its web view in appView; its plugin manager returns the one
        // TencentLive instance that exec also reaches, creating it on first use.
        return (TencentLive) ((CordovaWebView) getField(activity, "appView")).getPluginManager().getPlugin("TencentLive");
    }

    /** A callback that collects what it is sent into sent. */
    private CallbackContext collector() {
        sent.clear();
        // With no web view passed, results go only into sent, because the overridden
        // sendPluginResult never forwards them.
        return new CallbackContext("held", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                sent.add(result);
            }
        };
    }

    /** Leaves the plugin's latest callback open, as setFilter does. */
    private void holdCallback() throws Exception {
        // Called directly rather than through the bridge, so nothing sends INVALID_ACTION and the
        // collector stays the plugin's latest callback.
        assertFalse(plugin().execute("setFilter", new JSONArray(), collector()));
    }

    private String sentMessage() {
        // Exactly one result must have been sent since sent was last cleared.
        assertEquals(1, sent.size());
        return sent.get(0).getStrMessage();
    }

    @Test
    public void startPushAndStopPushFromTheAppStart() throws Exception {
        // The push fails with -5 because TXLiveBase.isLicenceValid always returns false, yet the
        // video view stays added and the screen stays on until stopPush.
        assertEquals("F09 s推流失败，code:-5", exec("startPush", URL));
        assertEquals(2, content.getChildCount());
        // The video view is inserted at index 0, under the web view, so the page is drawn on top
        // of it.
        assertTrue(content.getChildAt(0) instanceof TXCloudVideoView);
        assertSame(webView, content.getChildAt(1));
        assertTrue((activity.getWindow().getAttributes().flags & KEEP_SCREEN_ON) != 0);
        // A second start fails while the first pusher exists, even though that pusher's push
        // failed.
        assertEquals("F09 s开启推流失败：pusher 已存在", exec("startPush", URL));

        assertEquals(OK, exec("stopPush"));
        assertEquals(1, content.getChildCount());
        assertEquals(0, activity.getWindow().getAttributes().flags & KEEP_SCREEN_ON);
        assertEquals("F09 s停止推流失败：pusher 不存在", exec("stopPush"));

        // The second of two queued starts still reports the pusher as existing, and the second of
        // two stops reports none; the content is left with only the web view.
        assertTrue(execTwiceOnBridgeThread("startPush", URL).contains("开启推流失败：pusher 已存在"));
        assertTrue(execTwiceOnBridgeThread("stopPush").contains("停止推流失败：pusher 不存在"));
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void licenceComesFromConfigUnlessSetBeforeInitialize() throws Exception {
        // Any action makes Cordova create and initialize the plugin if it has not done so yet, and
        // initialization sets the licence from the app's config.
        exec("stopPlay");
        TXLiveBase base = TXLiveBase.getInstance();
        assertEquals("", getField(base, "licenceUrl"));
        assertEquals("", getField(base, "licenceKey"));
        // The licence gets the application context, not the activity.
        assertSame(activity.getApplicationContext(), getField(base, "context"));

        TencentLive preset = new TencentLive();
        // A key set on the instance before initialization is kept; only the URL is then taken from
        // the preferences.
        preset.LiveKey = "key set before";
        CordovaPreferences preferences = new CordovaPreferences();
        preferences.set("LIVE_LICENSE_URL", "https://127.0.0.1/live.licence");
        preferences.set("LIVE_KEY", "key from config");
        CordovaPlugin created = plugin();
        // Initializes a second instance by hand with the Cordova interface and web view of the
        // created plugin; TXLiveBase is one shared instance, so this overwrites the licence the
        // first plugin set.
        preset.privateInitialize("TencentLive", created.cordova, created.webView, preferences);
        assertEquals("https://127.0.0.1/live.licence", getField(base, "licenceUrl"));
        assertEquals("key set before", getField(base, "licenceKey"));
    }

    @Test
    public void allPermissionsAreRequestedTogetherUntilAllAreGranted() throws Exception {
        // The plugin's list of needed permissions; the assertions below take it to hold seven.
        String[] permissions = getField(plugin(), "permissions");
        // Without a pusher the action is invalid, yet the call still asks for the whole list at
        // once.
        assertEquals(INVALID, exec("pausePusher"));
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(permissions, first.requestedPermissions);

        // With six of the seven granted, the next call asks again for all seven, not just the
        // missing one.
        shadowOf(activity.getApplication()).grantPermissions(Arrays.copyOf(permissions, 6));
        exec("pausePusher");
        PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, second);
        assertEquals(7, second.requestedPermissions.length);

        shadowOf(activity.getApplication()).grantPermissions(permissions);
        exec("pausePusher");
        // Once all are granted no new request is made, so the last request is still the second
        // one.
        assertSame(second, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pusherActionsNeedAPusherAndSetFilterIsUnsupported() throws Exception {
        for (String action : new String[] {"pausePusher", "resumePusher", "setVideoQuality", "setBeautyFilterDepth",
                "switchCamera", "setMirror", "turnOnFlashLight", "getMaxZoom", "setZoom", "setExposureCompensation"}) {
            // Four numbers cover the longest argument list, which is setBeautyFilterDepth's; every
            // action still fails because no pusher exists.
            assertEquals(action, INVALID, exec(action, 1, 1, 1, 1));
        }
        exec("startPush", URL);
        // setFilter is invalid even with a pusher, while an unknown action gets an error that
        // names it.
        assertEquals(INVALID, exec("setFilter"));
        assertEquals("F09 sUndefined action: nope", exec("nope"));
    }

    @Test
    public void pusherActionsReachThePusher() throws Exception {
        exec("startPush", URL);
        Object pusher = getField(plugin(), "mLivePusher");
        assertEquals(OK, exec("pausePusher"));
        assertTrue(getField(pusher, "paused"));
        assertEquals(OK, exec("resumePusher"));
        assertFalse(getField(pusher, "paused"));

        // The second argument is a flag: 1 sets landscape, and the 2 below clears it.
        assertEquals(OK, exec("setVideoQuality", 2, 1));
        assertEquals(2, (int) getField(pusher, "videoQuality"));
        assertTrue(getField(pusher, "landscape"));
        exec("setVideoQuality", 3, 2);
        assertFalse(getField(pusher, "landscape"));
        assertEquals(OK, exec("setBeautyFilterDepth", 1, 5, 3, 2));
        assertEquals(Arrays.asList(1, 5, 3, 2), Arrays.asList(getField(pusher, "beautyStyle"),
                getField(pusher, "beautyLevel"), getField(pusher, "whiteningLevel"), getField(pusher, "ruddyLevel")));

        assertEquals(OK, exec("switchCamera"));
        assertFalse(getField(pusher, "frontCamera"));
        // Only 1 turns mirroring on; the 2 below turns it off.
        assertEquals(OK, exec("setMirror", 1));
        assertTrue(getField(pusher, "mirror"));
        exec("setMirror", 2);
        assertFalse(getField(pusher, "mirror"));
        assertEquals(OK, exec("turnOnFlashLight", 1));
        assertTrue(getField(pusher, "flashOn"));
        exec("turnOnFlashLight", 0);
        assertFalse(getField(pusher, "flashOn"));

        // A number payload (type n) of 0: CAMERA was never granted here, so the pusher's camera
        // did not open and getMaxZoom returns 0.
        assertEquals("S01 n0", exec("getMaxZoom"));
        assertEquals(OK, exec("setZoom", 3));
        assertEquals(3, (int) getField(pusher, "zoom"));
        assertEquals(OK, exec("setExposureCompensation", 0.25));
        // The JSON double 0.25 reaches the pusher as the float 0.25.
        assertEquals(0.25f, getField(pusher, "exposure"), 0f);
    }

    @Test
    public void playerSharesTheVideoViewAndStopsPlaying() throws Exception {
        assertEquals("F09 s关闭播放失败：player 不存在", exec("stopPlay"));
        exec("startPush", URL);
        View videoView = content.getChildAt(0);
        // The player is given the pusher's video view, so the content still holds only the web
        // view and that one view.
        assertEquals(OK, exec("startPlay", URL, 1));
        assertEquals(2, content.getChildCount());
        Object player = getField(plugin(), "mLivePlayer");
        assertSame(videoView, getField(player, "view"));
        assertEquals(URL, getField(player, "url"));
        assertEquals(1, (int) getField(player, "type"));
        assertTrue(getField(player, "playing"));
        assertEquals("F09 s开启播放失败：player 已存在", exec("startPlay", URL, 1));

        // Stopping play also takes the video view out of the content, although the pusher still
        // exists.
        assertEquals(OK, exec("stopPlay"));
        assertFalse(getField(player, "playing"));
        assertEquals(1, content.getChildCount());
        // Type 0 is accepted too, and a player can start again after a stop.
        assertEquals(OK, exec("startPlay", URL, 0));

        // The first stop ends the player started with type 0, so the second finds none; of the two
        // starts that follow, the second finds the first's player.
        assertTrue(execTwiceOnBridgeThread("stopPlay").contains("关闭播放失败：player 不存在"));
        assertTrue(execTwiceOnBridgeThread("startPlay", URL, 1).contains("开启播放失败：player 已存在"));
    }

    @Test
    public void fixMinFontSizeOnTheWebViewOnly() throws Exception {
        // Both minimum font sizes on the activity's WebView become 1.
        assertEquals(OK, exec("fixMinFontSize"));
        assertEquals(1, webView.getSettings().getMinimumFontSize());
        assertEquals(1, webView.getSettings().getMinimumLogicalFontSize());

        // A Cordova web view whose engine draws into a view that is not a WebView.
        Object other = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CordovaWebView.class, CordovaWebViewEngine.class},
                (proxy, method, args) -> method.getName().equals("getEngine") ? proxy : new FrameLayout(activity));
        TencentLive plugin = new TencentLive();
        // A fresh instance set up outside Cordova's plugin manager, so the results of execute go
        // only to the collector.
        plugin.privateInitialize("TencentLive", ((CordovaPlugin) plugin()).cordova, (CordovaWebView) other, new CordovaPreferences());
        assertFalse(plugin.execute("fixMinFontSize", new JSONArray(), collector()));
        // The code the plugin sends when the engine's view is not a WebView, while execute returns
        // false.
        assertEquals("10003", sentMessage());
    }

    @Test
    public void pushEventsReachTheStartPushCallbackAsErrors() throws Exception {
        // Called directly with collector, so the push events are sent to this callback.
        assertTrue(plugin().execute("startPush", new JSONArray().put(URL), collector()));
        // Another action runs before the events arrive; they still go to the callback that
        // startPush was given.
        exec("setFilter");
        // Drops startPush's own -5 failure, leaving only what the events send.
        sent.clear();
        // Runs the -1301 event that startCameraPreview posted, since CAMERA is not granted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[LivePusher] 推流失败[打开摄像头失败]", sentMessage());

        // The listener that the plugin registered on its pusher.
        ITXLivePushListener listener = getField(getField(plugin(), "mLivePusher"), "listener");
        // -1307 and -1313 give the same message, and each event sends one error to the startPush
        // callback.
        int[] events = {-1302, -1307, -1313, -1308};
        String[] messages = {"打开麦克风失败", "网络断开", "网络断开", "录屏启动失败"};
        for (int i = 0; i < events.length; i++) {
            sent.clear();
            listener.onPushEvent(events[i], new Bundle());
            assertEquals("[LivePusher] 推流失败[" + messages[i] + "]", sentMessage());
        }
        sent.clear();
        // Event 1002 and network status updates send nothing.
        listener.onPushEvent(1002, new Bundle());
        listener.onNetStatus(new Bundle());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void activityResult990SendsSuccessOnlyForCode1() throws Exception {
        // Makes collector the callback that onActivityResult reports to.
        holdCallback();
        // A different result code with 990, or a different request code with 1, sends nothing;
        // only 990 with 1 does.
        plugin().onActivityResult(990, 0, null);
        plugin().onActivityResult(991, 1, null);
        assertTrue(sent.isEmpty());
        plugin().onActivityResult(990, 1, null);
        assertEquals("success", sentMessage());
    }

    @Test
    public void alertShowsADialogWithTitleAndButton() {
        // The message comes first and the title second.
        plugin().alert("msg", "title");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("title", shadowOf(dialog).getTitle());
        assertEquals("msg", shadowOf(dialog).getMessage());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The one-argument form uses a fixed default title.
        plugin().alert("msg");
        assertEquals("系统提示", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void resourceIdsByName() {
        // _R finds a resource id by type and name; an unknown name gives 0.
        assertEquals(R.layout.layout_video, plugin()._R("layout", "layout_video"));
        assertEquals(0, plugin()._R("layout", "nope"));
    }
}
