package me.lake.librestreaming.rtmp;

/**
 * Stand-in for the native RTMP library that CustomRTMPSender calls through a handle. No native
 * code is available here, so open always fails (handle 0) and write and close report -1.
 */
public class RtmpClient {

    public static long open(String url, boolean isPublish) {
        return 0;
    }

    /**
     * type is a MediaType key: 9 video, 8 audio. 0 would mean the write succeeded.
     */
    public static int write(long handle, byte[] data, int size, int type, int timestampMs) {
        return -1;
    }

    public static int close(long handle) {
        return -1;
    }
}
