/*
 * Manages the lifetime of one H264Decoder for the live video. onResume starts it and configures
 * its codec, onPause and stopDecoder halt it, and stop ends it. The decoder object is replaced
 * whenever the link is lost, so any state held in the old one is dropped.
 */
package com.evralix.gdudecoder;

import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocketmodel.GlobalVariable;

import java.util.List;

/**
 * Video decoding entry point used by GduDroneApi: drives an H264Decoder, whose codec gets the
 * SPS/PPS, width and height SpsPpsUtils gives for GlobalVariable.ppsspsIndex. No Surface reaches
 * the SDK, so the codec is configured without one.
 */
public class GduDecoder {

    private GduCommunication communication;

    private byte[] sha1Values;

    private H264Decoder h264Decoder;

    private SpsPpsUtils spsPpsUtils;

    public GduDecoder(GduCommunication communication) {
        this.communication = communication;
        h264Decoder = new H264Decoder(communication);
        spsPpsUtils = new SpsPpsUtils();
    }

    public void setSha1Values(byte[] sha1Values) {
        this.sha1Values = sha1Values;
    }

    /**
     * Starts the receive and decode threads (unless they run already), configures the codec for the
     * current preview resolution and lets frames through again from the next IDR slice.
     */
    public void onResume() {
        h264Decoder.startReceive();
        h264Decoder.startDecode();
        // Read on every call, so a changed GlobalVariable.ppsspsIndex takes effect at the next
        // onResume.
        byte index = GlobalVariable.ppsspsIndex;
        List<byte[]> spsAndPps = spsPpsUtils.getSpsAndPPS(index);
        // The list from getSpsAndPPS holds the SPS at 0 and the PPS at 1. The last argument is the
        // absent Surface.
        h264Decoder.initWithSurface(spsPpsUtils.getVideoW(index), spsPpsUtils.getVideoH(index),
                spsAndPps.get(0), spsAndPps.get(1), null);
        // Resume comes last, once the codec is configured for the current resolution.
        h264Decoder.resume();
    }

    public void onPause() {
        h264Decoder.pause();
    }

    /**
     * The link is lost: stops receiving and decoding, and takes a new H264Decoder, whose threads
     * the next onResume starts.
     */
    public void stopDecoder() {
        h264Decoder.stopDecoding();
        // The old instance is dropped after stopDecoding. The new one has no threads until
        // onResume.
        h264Decoder = new H264Decoder(communication);
    }

    /**
     * Releases the codec and ends both threads.
     */
    public void stop() {
        h264Decoder.requestRelease();
        h264Decoder.stopDecoding();
    }
}
