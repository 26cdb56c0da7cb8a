/*
 * Callback for received byte buffers with a length, and single-byte state tags.
 */
package com.evralix.gdusocket.cs;

public interface CBUdpSocket {

    void dataCB(byte[] data, int dataLength);

    void stateChange(byte tag);
}
