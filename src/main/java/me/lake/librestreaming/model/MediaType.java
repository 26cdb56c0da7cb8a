/*
 * Media tags: video has key 9 and audio has key 8. The senders store getKey() in Packet.type and
 * compare against it.
 */
package me.lake.librestreaming.model;

public enum MediaType {
    VIDEO_TYPE(9, "video_type"),
    AUDIO_TYPE(8, "audio_type");
    int key;
    String value;

    MediaType(int key, String value) {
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
