// Stand-in for Tencent's LiteAV SDK, which cannot run here: only the members that TencentLive calls.
package com.tencent.rtmp;

import android.content.Context;

import com.tencent.rtmp.ui.TXCloudVideoView;

/** Plays one stream on its view. */
public class TXLivePlayer {
    private TXCloudVideoView view;
    private String url;
    private int type;
    private boolean playing;

    public TXLivePlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
        this.view = view;
    }

    public void startPlay(String url, int type) {
        this.url = url;
        this.type = type;
        playing = true;
    }

    /**
     * clearLastFrame is ignored; the SDK uses it to clear the view.
     */
    public void stopPlay(boolean clearLastFrame) {
        playing = false;
    }
}
