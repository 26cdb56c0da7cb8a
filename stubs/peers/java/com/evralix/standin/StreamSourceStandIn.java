package com.evralix.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the stream server StreamConnection reads from (outside this SDK): a TCP server on
 * loopback that takes one request line per source and answers with that source's AAC frames, each
 * behind a 7-byte ADTS header (AAC LC, 44.1 kHz, stereo, no CRC). It keeps the lines it got.
 */
public class StreamSourceStandIn {

    private final ServerSocket server;
    private final Map<String, List<byte[]>> sources = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();

    /** Port 0 picks a free port; see getPort. */
    public StreamSourceStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "stream-source-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The raw AAC frames served for this source. */
    public void setFrames(String source, byte[]... frames) {
        sources.put(source, List.of(frames));
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized void close() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    /** The 7-byte ADTS header and the frame. */
    public static byte[] adts(byte[] frame) {
        int length = frame.length + 7;
        byte[] data = new byte[length];
        data[0] = (byte) 0xff;
        data[1] = (byte) 0xf1;
        data[2] = (byte) 0x50;
        data[3] = (byte) (0x80 | (length >> 11 & 3));
        data[4] = (byte) (length >> 3);
        data[5] = (byte) ((length & 7) << 5 | 0x1f);
        data[6] = (byte) 0xfc;
        System.arraycopy(frame, 0, data, 7, frame.length);
        return data;
    }

    private void acceptLoop() {
        RtmpServerStandIn.acceptEach(server, this, clients, this::serve, "stream-source-stand-in-client");
    }

    private void serve(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = client.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                synchronized (this) {
                    requests.add(line);
                }
                for (byte[] frame : sources.getOrDefault(line, List.of())) {
                    out.write(adts(frame));
                }
                out.flush();
            }
            client.close();
        } catch (IOException ignored) {
            // the connection ended
        }
    }
}
