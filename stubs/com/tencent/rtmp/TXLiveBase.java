// Stand-in for Tencent's LiteAV SDK, which cannot run here: only the members that TencentLive calls.
package com.tencent.rtmp;

import android.content.Context;

/** The SDK's one base instance, which holds the app's licence. */
public class TXLiveBase {
    private static final TXLiveBase instance = new TXLiveBase();
    private Context context;
    private String licenceUrl;
    private String licenceKey;

    public static TXLiveBase getInstance() {
        return instance;
    }

    /**
     * Keeps the licence. The SDK gets it from the licence server at url; this stand-in's licence
     * server always refuses, so nothing is fetched and the licence never becomes valid.
     */
    public void setLicence(Context context, String url, String key) {
        this.context = context;
        this.licenceUrl = url;
        this.licenceKey = key;
    }

    /** Whether the licence server accepted the licence: never, here. */
    boolean isLicenceValid() {
        return false;
    }
}
