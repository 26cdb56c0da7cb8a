/*
 * Receives GduCESocket replies and pushed frames; it runs on the socket's receive thread, or on
 * its tick thread when a request expires.
 */
package com.evralix.gdusocket;

import com.evralix.gdusocketmodel.GduFrame;

/**
 * Result of a request to the drone, or a frame the drone sends on its own.
 * code is the reply's status byte (frame_content[0]); a non-zero code with a null frame means no
 * reply came.
 */
public interface SocketCallBack {
    void callBack(byte code, GduFrame bean);
}
