package com.evralix.library;

import com.evralix.gdusocket.cs.CBUdpSocket;
import com.evralix.gdusocket.cs.IGduCSSocket;

/**
 * UDP receiver of the video stream, used by H264Decoder. Receiving is not written yet: start only
 * keeps its arguments and no data reaches the callback.
 */
public class UdpSocket implements IGduCSSocket {

    private CBUdpSocket callback;
    private int port;
    private byte droneType;
    private byte logFlag;

    public void start(CBUdpSocket callback, int port) {
        this.callback = callback;
        this.port = port;
    }

    @Override
    public void stop() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void showLog(byte flag) {
        this.logFlag = flag;
    }

    /**
     * Returns 0: nothing is received yet.
     */
    @Override
    public int getReceiverData() {
        return 0;
    }

    @Override
    public void droneType(byte droneType) {
        this.droneType = droneType;
    }
}
