// Stand-in for Tencent's LiteAV SDK, which cannot run here: only the members that TencentLive calls.
package com.tencent.rtmp;

/** The push configuration that a pusher holds; TencentLive keeps its defaults. */
public class TXLivePushConfig {
}
