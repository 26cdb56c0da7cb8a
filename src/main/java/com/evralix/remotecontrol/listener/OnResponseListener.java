/*
 * Callback that receives each chunk of bytes read from a link.
 */
package com.evralix.remotecontrol.listener;

public interface OnResponseListener {

    void onResponse(byte[] bytes);
}
