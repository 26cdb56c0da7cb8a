package com.evralix.gdudecoder;

import com.evralix.gdusocket.GduCommunication;

/**
 * Video decoding entry point used by GduDroneApi. Decoding is not written yet: the lifecycle
 * methods do nothing.
 */
public class GduDecoder {

    private GduCommunication communication;

    private byte[] sha1Values;

    public GduDecoder(GduCommunication communication) {
        this.communication = communication;
    }

    public void setSha1Values(byte[] sha1Values) {
        this.sha1Values = sha1Values;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void stopDecoder() {
    }

    public void stop() {
    }
}
