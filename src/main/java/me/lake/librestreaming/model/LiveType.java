/*
 * Live-platform kinds, each pairing a fixed int key from 1 to 5 with a lowercase string.
 * CustomRTMPSender selects WEIBO_LIVE for its formatter.
 */
package me.lake.librestreaming.model;

public enum  LiveType {

    WEIBO_LIVE(1, "weibo_live"),
    FACEBOOK_LIVE(2, "facebook_live"),
    TENCENT_LIVE(3, "tencent_live"),
    CUSTOM_LIVE(4, "custom_live"),
    DOUYU_LIVE(5, "douyu_live");

    int key;
    String value;

    LiveType(int key, String value) {
        this.key = key;
        this.value = value;
    }

    public int getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
