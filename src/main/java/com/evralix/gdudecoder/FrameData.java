/*
 * Holds one received H.264 frame: its bytes, how many are valid, and whether it is a key frame.
 */
package com.evralix.gdudecoder;

public class FrameData {
    public boolean isKeyFrame;
    public byte[] data;
    public int length;

    public FrameData(boolean isKeyFrame, byte[] data, int length) {
        this.isKeyFrame = isKeyFrame;
        this.data = data;
        this.length = length;
    }

    public FrameData() {
    }
}
