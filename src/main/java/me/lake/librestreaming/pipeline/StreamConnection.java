package me.lake.librestreaming.pipeline;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * TCP connection to the stream server at SERVER_HOST:SERVER_PORT that StreamSession sends its
 * messages over (one line each) and reads the stream from. It connects on the first send or start.
 */
public class StreamConnection {
    private static final String TAG = "StreamConnection";

    /**
     * Address of the stream server; a setting, loopback by default.
     */
    public static String SERVER_HOST = "127.0.0.1";
    public static int SERVER_PORT = 7090;

    public interface Listener {
        void onData(byte[] data, int size);

        void onDisconnect();
    }

    private Listener listener;
    private Socket socket;
    private volatile boolean shutdown;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void send(String message) {
        try {
            OutputStream out = socket().getOutputStream();
            out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "send failed: " + e);
        }
    }

    /**
     * Reads the stream on its own thread until it ends, then reports onDisconnect unless shut
     * down.
     */
    public void start() {
        Thread readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    InputStream in = socket().getInputStream();
                    int size;
                    while ((size = in.read(buffer)) != -1) {
                        listener.onData(buffer, size);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "read ended: " + e);
                }
                if (!shutdown) {
                    listener.onDisconnect();
                }
            }
        }, TAG);
        readThread.start();
    }

    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void shutdown() {
        shutdown = true;
        close();
    }

    private synchronized Socket socket() throws IOException {
        if (socket == null) {
            socket = new Socket(SERVER_HOST, SERVER_PORT);
        }
        return socket;
    }
}
