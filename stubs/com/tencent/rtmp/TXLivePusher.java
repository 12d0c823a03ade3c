// Stand-in for Tencent's LiteAV SDK, which cannot run here: only the members that TencentLive calls.
package com.tencent.rtmp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

/** Previews the camera on a view and pushes it to a URL; holds what it is told. */
public class TXLivePusher {
    /** Event: the camera failed to open. */
    private static final int PUSH_ERR_OPEN_CAMERA_FAIL = -1301;
    /** Return of startPusher: the licence failed verification. */
    private static final int ERR_LICENCE = -5;
    /** The stand-in camera's zoom range. */
    private static final int CAMERA_MAX_ZOOM = 4;
    private final Context context;
    private TXLivePushConfig config;
    private TXCloudVideoView previewView;
    private ITXLivePushListener listener;
    private boolean cameraOpen, pushing, paused;
    private int videoQuality;
    private boolean landscape, adjustResolution;
    private int beautyStyle, beautyLevel, whiteningLevel, ruddyLevel;
    private boolean frontCamera = true, mirror, flashOn;
    private int zoom;
    private float exposure;

    public TXLivePusher(Context context) {
        this.context = context;
    }

    public void setConfig(TXLivePushConfig config) {
        this.config = config;
    }

    public void setPushListener(ITXLivePushListener listener) {
        this.listener = listener;
    }

    /** The camera opens only with the CAMERA permission; else -1301 is posted to the listener. */
    public void startCameraPreview(TXCloudVideoView view) {
        previewView = view;
        // Only checks the permission, unlike the SDK, which opens the camera and draws its preview
        // on view.
        cameraOpen = context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!cameraOpen) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onPushEvent(PUSH_ERR_OPEN_CAMERA_FAIL, new Bundle());
                    }
                }
            });
        }
    }

    public void stopCameraPreview(boolean clearLastFrame) {
        cameraOpen = false;
        previewView = null;
    }

    /** Pushes nothing and returns -5 while the licence is not valid, which here is always. */
    public int startPusher(String url) {
        // The url is never used, whereas the SDK connects to it to push.
        if (!TXLiveBase.getInstance().isLicenceValid()) {
            return ERR_LICENCE;
        }
        pushing = true;
        return 0;
    }

    public void stopPusher() {
        pushing = false;
    }

    public void pausePusher() {
        paused = true;
    }

    public void resumePusher() {
        paused = false;
    }

    public void setVideoQuality(int quality, boolean landscape, boolean adjustResolution) {
        this.videoQuality = quality;
        this.landscape = landscape;
        this.adjustResolution = adjustResolution;
    }

    public void setBeautyFilter(int style, int beautyLevel, int whiteningLevel, int ruddyLevel) {
        this.beautyStyle = style;
        this.beautyLevel = beautyLevel;
        this.whiteningLevel = whiteningLevel;
        this.ruddyLevel = ruddyLevel;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void turnOnFlashLight(boolean on) {
        flashOn = on;
    }

    public int getMaxZoom() {
        // A fixed 4 while the camera is open; the SDK reports the real camera's range.
        return cameraOpen ? CAMERA_MAX_ZOOM : 0;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public void setExposureCompensation(float exposure) {
        this.exposure = exposure;
    }
}
