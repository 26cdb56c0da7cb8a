package com.evralix.remotecontrol.usb.saga;

/**
 * Cuts Saga frames out of the read ring buffer and hands each to the listener it belongs to.
 * Frame parsing and dispatch are not written yet.
 */
public class SagaDispatcher {

    public interface DataListener {
        void onDataReceived(byte[] data, int len);
    }

    private DataListener dataListener;

    private OnGetCOMII_VersionListener versionListener;

    private OnStateListener stateListener;

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setVersionListener(OnGetCOMII_VersionListener versionListener) {
        this.versionListener = versionListener;
    }

    public void setStateListener(OnStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * matchKind is the result of buffer.findMatch: MATCH_FIRST or MATCH_SECOND. Returns null while
     * the frame at the read position is incomplete.
     */
    public SagaPacket parsePacket(RingBuffer buffer, byte matchKind) {
        throw new UnsupportedOperationException("Saga frame parsing is not written yet");
    }

    public void dispatch(SagaPacket packet) {
    }
}
