/*
 * Listener handed a received byte buffer together with a length value.
 */
package com.evralix.gdusocket.cs;

public interface OnCSReceiveListener {

    void onCSDataReceived(byte[] data, int dataLength);
}
