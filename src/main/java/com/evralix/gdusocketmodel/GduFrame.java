/*
 * A parsed frame; frame_length is the raw length byte n, so the frame is n + 4 bytes long.
 */
package com.evralix.gdusocketmodel;

/**
 * One frame received from the drone.
 */
public class GduFrame {
    public byte frame_length;
    public byte frame_address;
    public byte frame_serial;
    public byte frame_cmd;
    public byte[] frame_content;
}
