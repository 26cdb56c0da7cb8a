package me.lake.librestreaming.model;

import java.util.Arrays;

/**
 * The upper half of the buffer is pre-filled. For an odd size the filled part gets the extra byte,
 * so size 5 fills indices 2 to 4.
 */
public class PaddedFrame {
    public int index = -1;
    public byte[] data;
    public boolean ready = true;

    public PaddedFrame(int index, int size) {
        this.index = index;
        this.data = new byte[size];
        // second half of the buffer starts out as 127
        Arrays.fill(data, size / 2, size, (byte) 127);
    }
}
