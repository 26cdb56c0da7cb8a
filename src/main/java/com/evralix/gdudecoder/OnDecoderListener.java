/*
 * Callbacks for the SPS and PPS parameter sets once found, and for each chunk of H.264 data with
 * its length.
 */
package com.evralix.gdudecoder;

public interface OnDecoderListener {

    void onSpsPpsGot(byte[] sps, byte[] pps);

    void onH264Got(byte[] data, int len);
}
