/*
 * Lets UsbUpdateFile_Saga2 pass each outgoing frame to the transport and report start, progress,
 * errors and end to one receiver.
 */
package com.evralix.remotecontrol.upload_tool;

import com.evralix.gdusocketmodel.Update_Status;

/**
 * Receives the frames and progress of an upload run by UsbUpdateFile_Saga2.
 */
public interface UsbUpdateFile_CB {

    void sendData2Usb(byte[] data, int count);

    void update_start();

    void update_progress(float progress);

    void update_err(Update_Status status);

    void update_end(Update_Status status);
}
