package me.lake.librestreaming.pipeline;

/**
 * Connection that StreamSession sends its messages over and reads the stream from. The
 * connection is not written yet: nothing is sent and no data or disconnect is reported.
 */
public class StreamConnection {

    public interface Listener {
        void onData(byte[] data, int size);

        void onDisconnect();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void send(String message) {
    }

    public void start() {
    }

    public void close() {
    }

    public void shutdown() {
    }
}
