/*
 * Mutable settings for a stream: video source, encoder profile, resolution, frame rate, keyframe
 * interval, GOP size, bitrate, mirroring, rotation, audio channels and bitrate, URL and preview
 * size. The constructor is private, so instances come only from createDefault, and callers then
 * adjust them through setters. No setter checks its argument, so any range checks fall to the code
 * that reads these values.
 */
package me.lake.librestreaming.model;

public class StreamConfig {

    private int videoSource;
    private int rotation;
    private int channels;
    private int audioBitrate;
    private int encodeProfile;
    private String streamUrl;
    private boolean mirrored;
    private int frameRate;
    private int keyframeInterval;
    private int gopSize;
    private int bitrate;
    private Resolution resolution;
    private Resolution previewSize;

    /**
     * Private, so every instance starts from createDefault's values rather than from Java's zero
     * defaults.
     */
    private StreamConfig() {

    }

    /**
     * Fills every field except streamUrl and previewSize, which stay null until set. Example: the
     * defaults are 1280x720 at 15 fps with bitrate 2000000, keyframeInterval 2 and gopSize 5.
     */
    public static StreamConfig createDefault() {
        StreamConfig config = new StreamConfig();
        config.setVideoSource(KindFlags.KIND_2);
        config.setEncodeProfile(EncodeFlags.FLAG_1);
        config.setResolution(new Resolution(1280, 720));
        config.setFrameRate(15);
        config.setKeyframeInterval(2);
        config.setGopSize(5);
        config.setBitrate(2000000);
        config.setMirrored(false);
        config.setRotation(0);
        // Both channels and audioBitrate default to 16; nothing here interprets either value.
        config.setChannels(16);
        config.setAudioBitrate(16);
        return config;
    }

    /**
     * Values for videoSource; createDefault picks KIND_2.
     */
    public static class KindFlags {
        public static final int KIND_1 = 1;
        public static final int KIND_2 = 2;
    }

    public static class ModeFlags {
        public static final int MODE_1 = 1;
        public static final int MODE_2 = 2;
    }

    /**
     * Values for encodeProfile; createDefault picks FLAG_1.
     */
    public static class EncodeFlags {
        public static final int FLAG_1 = 1;
        public static final int FLAG_2 = 2;
        public static final int FLAG_3 = 16;
        public static final int FLAG_4 = 32;
        public static final int FLAG_5 = 64;
        public static final int FLAG_6 = 128;
    }

    public void setVideoSource(int videoSource) {
        this.videoSource = videoSource;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setEncodeProfile(int encodeProfile) {
        this.encodeProfile = encodeProfile;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    public void setGopSize(int gopSize) {
        this.gopSize = gopSize;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getKeyframeInterval() {
        return keyframeInterval;
    }

    public void setKeyframeInterval(int keyframeInterval) {
        this.keyframeInterval = keyframeInterval;
    }

    public int getGopSize() {
        return gopSize;
    }

    public int getBitrate() {
        return bitrate;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public int getVideoSource() {
        return videoSource;
    }

    public int getRotation() {
        return rotation;
    }

    public int getChannels() {
        return channels;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public int getEncodeProfile() {
        return encodeProfile;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    /**
     * Kept separate from resolution and has no default.
     */
    public void setPreviewSize(Resolution previewSize) {
        this.previewSize = previewSize;
    }

    public Resolution getPreviewSize() {
        return previewSize;
    }
}
