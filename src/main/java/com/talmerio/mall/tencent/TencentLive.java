/*
 * Bridges web-page calls to a native live-streaming SDK, so a page can push camera video to a URL
 * or play a stream under its own transparent web view. Cordova calls initialize once to cache the
 * activity, the content root and the web view and to register the licence, then routes each
 * execute action to a pusher or player method. Those methods check the shared pusher and player
 * fields, then do the SDK work on the UI thread. One full-screen video view, created on demand,
 * serves both pusher and player. Push events reach the page through the callback kept from
 * startPush.
 */
package com.talmerio.mall.tencent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.ui.TXCloudVideoView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class TencentLive extends CordovaPlugin {
    /**
     * Licence key and URL; initTxLiveBase fills each from preferences only while it is still null,
     * so values set before initialize are kept.
     */
    protected String LiveKey;
    protected String LiveLicenseUrl;
    private ViewGroup rootView;
    /**
     * Created lazily by prepareVideoView and shared by pusher and player; null whenever no view is
     * attached.
     */
    private TXCloudVideoView videoView = null;
    private TXLivePusher mLivePusher = null;
    private TXLivePlayer mLivePlayer = null;
    private TXLiveBase txLiveBase = null;
    private Context context;
    private Activity activity;
    private WebView webView;
    private WebSettings settings;
    /**
     * Overwritten by every execute call and read by onActivityResult, so a result goes to the
     * latest caller.
     */
    private CallbackContext callbackContext;
    /**
     * Set by startPush and kept open, so later push events can be sent after the first success.
     */
    private CallbackContext pushCallbackContext;
    private CordovaWebView cordovaWebView;
    private CordovaInterface cordova;
    /**
     * The seven permissions hasPermisssion checks and requestPermissions asks for as one group.
     */
    private String[] permissions = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordovaWebView = webView;
        this.cordova = cordova;
        activity = cordova.getActivity();
        context = activity.getApplicationContext();
        // The content root is the parent for the video view, and its first child is taken to be
        // the page's WebView.
        rootView = activity.findViewById(android.R.id.content);
        this.webView = (WebView) rootView.getChildAt(0);
        initTxLiveBase();
    }

    protected void initTxLiveBase() {
        // Preference values default to empty when missing, and the licence is set with whatever
        // results.
        if (LiveKey == null) {this.LiveKey = preferences.getString("LIVE_KEY", "");}
        if (LiveLicenseUrl == null) {this.LiveLicenseUrl = preferences.getString("LIVE_LICENSE_URL", "");}
        TXLiveBase.getInstance().setLicence(this.context, LiveLicenseUrl, LiveKey);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;
        // The request is not awaited: the action below runs at once, whether or not the user has
        // granted anything yet.
        if (!this.hasPermisssion()) {
            requestPermissions(0);
        }
        // onActivityResult reports through whatever callback was stored by the most recent call.
        this.callbackContext = callbackContext;
        if (action.equals("startPush")) {
            String url = args.getString(0);
            result = startPush(url,callbackContext);
        } else if (action.equals("pausePusher")){
            // Pusher actions called before startPush return false without sending anything to the
            // callback.
            if (mLivePusher == null) {
                result = false;
            } else {
                mLivePusher.pausePusher();
                callbackContext.success("success");
                result = true;
            }
        } else if (action.equals("resumePusher")){
            if (mLivePusher == null) {
                result = false;
            } else {
                mLivePusher.resumePusher();
                callbackContext.success("success");
                result = true;
            }
        } else if (action.equals("stopPush")) {
            result = this.stopPush(callbackContext);
        } else if (action.equals("startPlay")) {
            String url = args.getString(0);
            int playType = args.getInt(1);
            result = startPlay(url,playType,callbackContext);
        } else if (action.equals("stopPlay")) {
            result = this.stopPlay(callbackContext);
        } else if (action.equals("setVideoQuality")) {
            if (mLivePusher == null) {
                result = false;
            } else {
                int videoQuality = args.getInt(0);
                // The second argument is a 0/1 flag: args [2, 1] give quality 2 in landscape, and
                // [2, 0] give portrait.
                boolean isLandscape = args.getInt(1) == 1;
                mLivePusher.setVideoQuality(videoQuality, isLandscape, false);
                callbackContext.success("success");
                result = true;
            }
        } else if (action.equals("setBeautyFilterDepth")) {
            if (mLivePusher == null) {
                result = false;
            } else {
                int beautyStyle = args.getInt(0);
                int beautyLevel = args.getInt(1);
                int whiteningLevel = args.getInt(2);
                int ruddyLevel = args.getInt(3);
                mLivePusher.setBeautyFilter(beautyStyle, beautyLevel, whiteningLevel, ruddyLevel);
                callbackContext.success("success");
                result = true;
            }
        } else if (action.equals("setFilter")) {
            // Not supported
            result = false;
        } else if (action.equals("switchCamera")) {
            if (mLivePusher == null) {
                result = false;
            } else {
                mLivePusher.switchCamera();
                callbackContext.success("success");
                result = true;
            }
        } else if (action.equals("setMirror")) {
            if (mLivePusher == null) {
                result = false;
            } else {
                boolean isMirror = args.getInt(0) == 1;
                mLivePusher.setMirror(isMirror);
                callbackContext.success("success");
                result = true;
            }
        } else if (action.equals("turnOnFlashLight")) {
            if (mLivePusher == null) {
                result = false;
            } else {
                boolean isOn = args.getInt(0) == 1;
                mLivePusher.turnOnFlashLight(isOn);
                callbackContext.success("success");
                result = true;
            }
        } else if (action.equals("getMaxZoom")) {
            if (mLivePusher == null) {
                result = false;
            } else {
                int maxZoomValue = mLivePusher.getMaxZoom();
                // Sends the zoom limit as a number, not the "success" string the other actions
                // send.
                callbackContext.success(maxZoomValue);
                result = true;
            }
        } else if (action.equals("setZoom")) {
            if (mLivePusher == null) {
                result = false;
            } else {
                int zoomValue = args.getInt(0);
                mLivePusher.setZoom(zoomValue);
                callbackContext.success("success");
                result = true;
            }
        } else if (action.equals("setExposureCompensation")) {
            if (mLivePusher == null) {
                result = false;
            } else {
                // The script number arrives as a double and is narrowed to float for the SDK.
                float exposureCompensationValue = (float)args.getDouble(0);
                mLivePusher.setExposureCompensation(exposureCompensationValue);
                callbackContext.success("success");
                result = true;
            }
        } else if (action.equals("fixMinFontSize")) {
            result = this.fixMinFontSize(callbackContext);
        } else {
            // Unknown action names are the only case that reports an error to the callback before
            // returning false.
            callbackContext.error("Undefined action: " + action);
            result = false;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 990:
                // Only this request code with result code 1 answers the stored callback; other
                // results are ignored.
                if(resultCode == 1) {
                    callbackContext.success("success");
                }
                break;
        }
    }

    private void prepareVideoView () {
        if (videoView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            // The layout is found by name at run time, so the app must ship a layout_video layout
            // whose root is a TXCloudVideoView.
            videoView = (TXCloudVideoView) inflater.inflate(this._R("layout", "layout_video"), null);
            videoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Added after the web view, so bringToFront below is what puts the page back on top of
            // the video.
            rootView.addView(videoView);
            videoView.setVisibility(View.VISIBLE);
            // Transparent web view on top of the video view
            this.webView.setBackgroundColor(Color.TRANSPARENT);
            this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE,  null);
            this.webView.bringToFront();
        }
    }

    private void destroyVideoView () {
        if (videoView != null) {
            videoView.onDestroy();
            rootView.removeView(videoView);
            videoView = null;
        }
    }

    private boolean fixMinFontSize(CallbackContext callbackContext) {
        boolean result;
        try {
            // Reads the settings from the engine's current view, not the cached webView; any
            // failure, such as a view that is not a WebView, is reported as the code "10003".
            this.settings = ((WebView) cordovaWebView.getEngine().getView()).getSettings();
            this.settings.setMinimumFontSize(1);
            this.settings.setMinimumLogicalFontSize(1);
            callbackContext.success("success");
            result = true;
        } catch (Exception e) {
            callbackContext.error("10003");
            result = false;
        }
        return result;
    }

    private boolean startPush (final String url, final CallbackContext callbackContext) {
        boolean result;
        // This check gives an error at once; the same check inside the runnable catches a second
        // call made before the first runnable has run.
        if (mLivePusher != null) {
            callbackContext.error("开启推流失败：pusher 已存在");
            result = false;
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mLivePusher != null) { callbackContext.error("开启推流失败：pusher 已存在"); return; }
                    prepareVideoView ();
                    // Keeps the screen on while pushing; stopPush clears the flag.
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    mLivePusher = new TXLivePusher(activity);
                    mLivePusher.setConfig(new TXLivePushConfig());
                    mLivePusher.startCameraPreview(videoView);
                    // The listener is attached before startPusher, so events raised during start
                    // are already sent to pushCallbackContext.
                    mTXLivePushListener = new TXLivePushListenerImpl();
                    pushCallbackContext = callbackContext;
                    mLivePusher.setPushListener(mTXLivePushListener);
                    int ret = mLivePusher.startPusher(url);
                    if (ret != 0) {
                        // The preview is stopped, but mLivePusher stays assigned, so a later
                        // startPush reports that the pusher exists until stopPush clears it.
                        mLivePusher.stopCameraPreview(true);
                        callbackContext.error("推流失败，code:" + ret);
                    } else {
                        // Kept open, so push events after this success still reach this callback.
                        PluginResult success = new PluginResult(PluginResult.Status.OK, "success");
                        success.setKeepCallback(true);
                        callbackContext.sendPluginResult(success);
                    }
                }
            });
            // True only means the work was queued; the outcome reaches the page through the
            // callback.
            result = true;
        }
        return result;
    }

    private boolean stopPush (final CallbackContext callbackContext) {
        boolean result;
        if (mLivePusher == null) {
            callbackContext.error("停止推流失败：pusher 不存在");
            result = false;
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mLivePusher == null) { callbackContext.error("停止推流失败：pusher 不存在"); return; }
                    // The listener is removed before the field is cleared, so no push event can
                    // reach the old callback after stop.
                    mLivePusher.stopCameraPreview(true);
                    mLivePusher.stopPusher();
                    mLivePusher.setPushListener(null);
                    mLivePusher = null;
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // Removes the shared view even if a player is still drawing into it.
                    destroyVideoView();
                    callbackContext.success("success");
                }
            });
            result = true;
        }
        return result;
    }

    private boolean startPlay (final String url, final int playType, final CallbackContext callbackContext) {
        boolean result;
        if (mLivePlayer != null) {
            callbackContext.error("开启播放失败：player 已存在");
            result = false;
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mLivePlayer != null) { callbackContext.error("开启播放失败：player 已存在"); return; }
                    prepareVideoView ();
                    mLivePlayer = new TXLivePlayer(activity);
                    mLivePlayer.setPlayerView(videoView);
                    // The return value of startPlay is not checked; success is sent as soon as the
                    // call returns.
                    mLivePlayer.startPlay(url, playType);
                    callbackContext.success("success");
                }
            });
            result = true;
        }
        return result;
    }

    private boolean stopPlay (final CallbackContext callbackContext) {
        boolean result;
        if (mLivePlayer == null) {
            callbackContext.error("关闭播放失败：player 不存在");
            result = false;
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mLivePlayer == null) { callbackContext.error("关闭播放失败：player 不存在"); return; }
                    // The player is stopped before its view is destroyed, and the field is cleared
                    // only after both.
                    mLivePlayer.stopPlay(true);
                    destroyVideoView ();
                    mLivePlayer = null;
                    callbackContext.success("success");
                }
            });
            result = true;
        }
        return  result;
    }

    protected TXLivePushListenerImpl mTXLivePushListener;
    /**
     * Only the listed event codes are forwarded, and they go as errors to the callback of the
     * startPush that created the pusher. All other events and network status updates are ignored.
     */
    private class TXLivePushListenerImpl implements ITXLivePushListener {
        public void onPushEvent(int event, Bundle bundle) {
            if (event == -1301) {
                pushCallbackContext.error("[LivePusher] 推流失败[打开摄像头失败]");
            } else if (event == -1302) {
                pushCallbackContext.error("[LivePusher] 推流失败[打开麦克风失败]");
            } else if (event == -1307 || event == -1313) {
                pushCallbackContext.error("[LivePusher] 推流失败[网络断开]");
            } else if (event == -1308) {
                pushCallbackContext.error("[LivePusher] 推流失败[录屏启动失败]");
            }
        }
        public void onNetStatus(Bundle bundle) {}
    }

    /**
     * Stops at the first permission not granted, so true means all seven are held.
     */
    public boolean hasPermisssion() {
        for(String p : permissions) {
            if(!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    /**
     * Builds and shows a dialog whose only button closes it and does nothing else.
     */
    public void alert(String msg,String title){
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}
                })
                .show();
    }

    public void alert(String msg){
        // Uses a fixed default title.
        this.alert(msg, "系统提示");
    }

    public int _R(String type,String name){
        // Looks up a resource id by type and name in the app's own package; getIdentifier returns
        // 0 when there is no match, which makes the inflate in prepareVideoView fail.
        return activity.getApplication().getResources().getIdentifier(name,type,activity.getApplication().getPackageName());
    }

}
