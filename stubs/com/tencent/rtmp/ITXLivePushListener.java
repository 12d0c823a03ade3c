// Stand-in for Tencent's LiteAV SDK, which cannot run here: only the members that TencentLive calls.
package com.tencent.rtmp;

import android.os.Bundle;

/** Receives a pusher's events, on the main thread. */
public interface ITXLivePushListener {
    void onPushEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
