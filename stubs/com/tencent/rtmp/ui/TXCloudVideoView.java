// Stand-in for Tencent's LiteAV SDK, which cannot run here: only the members that TencentLive calls.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The view that a pusher previews and a player plays on. */
public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Releases what the view draws with. */
    public void onDestroy() {
        // Only removes child views; nothing is drawn here that would need releasing.
        removeAllViews();
    }
}
