package com.evralix.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the RTMP server a live stream is pushed to (outside this SDK): a TCP server on
 * loopback that accepts the RtmpClient stand-in and keeps, per connection, the stream path it
 * names and every record it sends (type, timestamp, data). It can drop its connections while
 * still listening, or close altogether.
 */
public class RtmpServerStandIn {

    public static class Record {
        public final String path;
        public final int type;
        public final int timestamp;
        public final byte[] data;

        Record(String path, int type, int timestamp, byte[] data) {
            this.path = path;
            this.type = type;
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    private final ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();
    private final List<Record> records = new ArrayList<>();

    /** Port 0 picks a free port; see getPort. */
    public RtmpServerStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "rtmp-server-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized List<Record> records() {
        return new ArrayList<>(records);
    }

    /** Waits until at least count records have arrived; returns them all. */
    public synchronized List<Record> awaitRecords(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (records.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return records();
    }

    /** Closes the open connections; new ones are still accepted. */
    public synchronized void dropConnections() {
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
        clients.clear();
    }

    public void close() throws IOException {
        server.close();
        dropConnections();
    }

    private void acceptLoop() {
        acceptEach(server, this, clients, this::readLoop, "rtmp-server-stand-in-client");
    }

    /**
     * Accepts until the server closes, keeps each client in clients (under owner) and serves it on
     * its own thread.
     */
    static void acceptEach(ServerSocket server, Object owner, List<Socket> clients, Consumer<Socket> serve, String name) {
        while (true) {
            Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (owner) {
                clients.add(client);
            }
            Thread thread = new Thread(() -> serve.accept(client), name);
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void readLoop(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            // The client is read as a length-prefixed path followed by records of type, timestamp,
            // length and data, with no handshake or chunking, unlike a real RTMP server, which
            // starts with a handshake and carries its messages in chunks.
            String path = in.readUTF();
            while (true) {
                int type = in.readUnsignedByte();
                int timestamp = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                synchronized (this) {
                    records.add(new Record(path, type, timestamp, data));
                    notifyAll();
                }
            }
        } catch (IOException ignored) {
            // end of the connection
        }
    }
}
