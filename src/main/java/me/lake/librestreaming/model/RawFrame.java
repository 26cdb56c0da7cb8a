/*
 * Fixed-size byte buffer with an index (default -1) and a ready flag that starts true.
 */
package me.lake.librestreaming.model;

public class RawFrame {
    public int index = -1;
    public byte[] data;
    public boolean ready = true;

    public RawFrame(int index, int size) {
        this.index = index;
        data = new byte[size];
    }
}
