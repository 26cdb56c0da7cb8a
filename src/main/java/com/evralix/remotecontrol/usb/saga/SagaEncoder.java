package com.evralix.remotecontrol.usb.saga;

/**
 * Builds the Saga frames written to the accessory. The frame layout is not written yet, so every
 * method throws UnsupportedOperationException.
 */
public class SagaEncoder {

    public byte[] pack(byte[] data, int len) {
        throw new UnsupportedOperationException("Saga frame building is not written yet");
    }

    public byte[] packRaw(byte[] data) {
        throw new UnsupportedOperationException("Saga frame building is not written yet");
    }

    public byte[] packCommand(short cmd, byte[] data, int len) {
        throw new UnsupportedOperationException("Saga frame building is not written yet");
    }

    public byte[] buildHeartbeatFrame() {
        throw new UnsupportedOperationException("Saga frame building is not written yet");
    }

    public byte[] buildPeriodicFrame() {
        throw new UnsupportedOperationException("Saga frame building is not written yet");
    }

    public byte[] buildVersionRequest() {
        throw new UnsupportedOperationException("Saga frame building is not written yet");
    }

    public byte[] buildStateRequest() {
        throw new UnsupportedOperationException("Saga frame building is not written yet");
    }

    public byte[] buildFlagFrame() {
        throw new UnsupportedOperationException("Saga frame building is not written yet");
    }
}
