/*
 * Each open socket sits in a static map under an increasing handle, which write and close look up;
 * an unknown handle gives -1.
 */
package me.lake.librestreaming.rtmp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native RTMP library that CustomRTMPSender calls through a handle (no native
 * code here, and no RTMP handshake or chunking): open connects over TCP to the host and port of
 * rtmp://host[:port]/app/stream (default port 1935) and sends the path as a UTF string; each write
 * sends one record: type byte, timestamp int, size int, then the data. See RtmpServerStandIn.
 */
public class RtmpClient {

    private static final int DEFAULT_PORT = 1935;
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Socket> sockets = new ConcurrentHashMap<>();

    /**
     * Returns the handle of the connection, 0 when it could not be made.
     */
    public static long open(String url, boolean isPublish) {
        try {
            URI uri = new URI(url);
            Socket socket = new Socket(uri.getHost(), uri.getPort() == -1 ? DEFAULT_PORT : uri.getPort());
            new DataOutputStream(socket.getOutputStream()).writeUTF(uri.getPath());
            long handle = nextHandle.getAndIncrement();
            sockets.put(handle, socket);
            return handle;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * type is a MediaType key: 9 video, 8 audio. Returns 0 when the record was sent, -1 when the
     * connection is gone.
     */
    public static int write(long handle, byte[] data, int size, int type, int timestampMs) {
        Socket socket = sockets.get(handle);
        if (socket == null) {
            return -1;
        }
        try {
            synchronized (socket) {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeByte(type);
                out.writeInt(timestampMs);
                out.writeInt(size);
                out.write(data, 0, size);
                out.flush();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** The number of handles open and not yet closed. */
    static int openCount() {
        return sockets.size();
    }

    public static int close(long handle) {
        Socket socket = sockets.remove(handle);
        if (socket == null) {
            return -1;
        }
        try {
            socket.close();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
