package com.evralix.standin;

import com.evralix.gdusocket.ce.GduCESocket;
import com.evralix.gdusocketmodel.GduFrame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the drone (a device, not rebuilt here): a UDP peer on loopback that speaks the
 * SDK's frames (see GduCESocket). It answers the heartbeat and every request with status 0 and the
 * content its callers read, sends the status frames 0xBC and 0xBD while the SDK is linked, and lets
 * its caller send any frame, go silent or report a second controller.
 */
public class DroneStandIn {
    public static final String SN = "EVX0001";

    private final DatagramSocket socket;
    private final Map<Byte, byte[]> replies = new ConcurrentHashMap<>();
    private final List<GduFrame> received = new ArrayList<>();
    private volatile SocketAddress sdk;
    private volatile boolean silent;
    private volatile boolean running = true;
    private volatile int controllers = 1;
    private volatile int satellites = 12;
    private volatile long lastHeartbeat;
    private final DroneVideoStandIn video = new DroneVideoStandIn();

    public DroneStandIn(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread receive = new Thread(this::receiveLoop, "drone-stand-in");
        receive.setDaemon(true);
        receive.start();
        Thread status = new Thread(this::statusLoop, "drone-stand-in-status");
        status.setDaemon(true);
        status.start();
    }

    /** Content after the status byte for replies to this command (default: none). */
    public void setReply(int cmd, byte... content) {
        replies.put((byte) cmd, content);
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setControllers(int controllers) {
        this.controllers = controllers;
    }

    public void setSatellites(int satellites) {
        this.satellites = satellites;
    }

    /** Frames received from the SDK, heartbeats left out. */
    public synchronized List<GduFrame> received() {
        return new ArrayList<>(received);
    }

    /** Sends a frame the drone sends on its own (a cycle frame, a countdown) to the SDK. */
    public void sendFrame(int cmd, int address, byte... content) {
        send(GduCESocket.buildFrame((byte) address, (byte) 0, (byte) cmd, content));
    }

    /**
     * The frames the drone answers one SDK frame with; used by the UDP loop and by the
     * remote-controller stand-in, which carries frames over USB.
     */
    public List<byte[]> answer(byte[] data, int length) {
        List<byte[]> answers = new ArrayList<>();
        GduFrame frame = GduCESocket.parseFrame(data, 0, length);
        if (frame == null || silent) {
            return answers;
        }
        byte[] content;
        if (frame.frame_cmd == GduCESocket.CMD_HEARTBEAT) {
            lastHeartbeat = System.currentTimeMillis();
            content = new byte[]{0, (byte) controllers};
        } else {
            synchronized (this) {
                received.add(frame);
                notifyAll();
            }
            byte[] reply = replies.getOrDefault(frame.frame_cmd, new byte[0]);
            content = new byte[reply.length + 1];
            System.arraycopy(reply, 0, content, 1, reply.length);
        }
        answers.add(GduCESocket.buildFrame(frame.frame_address, frame.frame_serial, frame.frame_cmd, content));
        return answers;
    }

    /** Waits until a frame of this command has arrived from the SDK. */
    public synchronized GduFrame awaitFrame(int cmd, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (GduFrame frame : received) {
                if (frame.frame_cmd == (byte) cmd) {
                    return frame;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    public void close() {
        running = false;
        video.stop();
        socket.close();
    }

    private void send(byte[] frame) {
        SocketAddress address = sdk;
        if (address == null || silent) {
            return;
        }
        try {
            socket.send(new DatagramPacket(frame, frame.length, address));
        } catch (IOException ignored) {
        }
    }

    private void receiveLoop() {
        byte[] buffer = new byte[4096];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            sdk = packet.getSocketAddress();
            preview(GduCESocket.parseFrame(packet.getData(), 0, packet.getLength()));
            for (byte[] answer : answer(packet.getData(), packet.getLength())) {
                send(answer);
            }
        }
    }

    /** Command 0x21 asks for the camera stream: content[0] 0 starts it, 1 stops it. */
    private void preview(GduFrame frame) {
        if (frame != null && !silent && frame.frame_cmd == 0x21 && frame.frame_content.length > 0) {
            if (frame.frame_content[0] == 0) {
                video.start();
            } else {
                video.stop();
            }
        }
    }

    private void statusLoop() {
        while (running) {
            if (System.currentTimeMillis() - lastHeartbeat < 3000) {
                sendFrame(GduCESocket.CMD_FLIGHT_STATUS, 0x02, flightStatus());
                sendFrame(GduCESocket.CMD_DEVICE_INFO, 0x01, deviceInfo());
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The satellites, on the ground, no return, return height 30.0 m, self-check all good. */
    public byte[] flightStatus() {
        ByteBuffer buffer = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) satellites).put((byte) 0).put((byte) 0).putShort((short) 300).putInt(0);
        return buffer.array();
    }

    /** Plan type key 0, gimbal version 101, then the SN. */
    public static byte[] deviceInfo() {
        byte[] sn = SN.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer buffer = ByteBuffer.allocate(6 + sn.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 0).putInt(101).put((byte) sn.length).put(sn);
        return buffer.array();
    }
}
