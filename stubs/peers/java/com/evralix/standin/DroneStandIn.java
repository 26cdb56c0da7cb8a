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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the drone (a device, not rebuilt here): a UDP peer on loopback that speaks the
 * SDK's frames (see GduCESocket). It answers the heartbeat and every request with status 0 and the
 * content its callers read, sends the status frames 0xBC and 0xBD while the SDK is linked, and lets
 * its caller send any frame, go silent or report a second controller. It keeps what the commands
 * set (limits, return height, stick mode, camera settings, route and fence points) and sends
 * the cycle frames they cause: photo results, record, calibration, route and fence states, zoom
 * reports. Told to, it refuses a command or holds only so many route points.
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
    /** In tenths of a metre. */
    private volatile short returnHeight = 300;
    private final DroneVideoStandIn video = new DroneVideoStandIn();

    public DroneStandIn(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        seedReplies();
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
        List<byte[]> after = new ArrayList<>();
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
            byte status = command(frame, after);
            byte[] reply = status == 0 ? replies.getOrDefault(frame.frame_cmd, new byte[0]) : new byte[0];
            content = new byte[reply.length + 1];
            content[0] = status;
            System.arraycopy(reply, 0, content, 1, reply.length);
        }
        answers.add(GduCESocket.buildFrame(frame.frame_address, frame.frame_serial, frame.frame_cmd, content));
        answers.addAll(after);
        return answers;
    }

    /** Waits until a frame of this command has arrived from the SDK. */
    public synchronized GduFrame awaitFrame(int cmd, long timeoutMillis) throws InterruptedException {
        return awaitFrame(this, received, cmd, timeoutMillis);
    }

    /** Waits on lock, which the caller holds and notifies, for a frame of this command in frames. */
    static GduFrame awaitFrame(Object lock, List<GduFrame> frames, int cmd, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (GduFrame frame : frames) {
                if (frame.frame_cmd == (byte) cmd) {
                    return frame;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            lock.wait(left);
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
                sendCycleFrames();
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * The satellites, on the ground, no return, the return height (30.0 m until 0x1A sets it),
     * self-check all good.
     */
    public byte[] flightStatus() {
        ByteBuffer buffer = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) satellites).put((byte) 0).put((byte) 0).putShort(returnHeight).putInt(0);
        return buffer.array();
    }

    /** Plan type key 0, gimbal version 101, then the SN. */
    public static byte[] deviceInfo() {
        byte[] sn = SN.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer buffer = ByteBuffer.allocate(6 + sn.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 0).putInt(101).put((byte) sn.length).put(sn);
        return buffer.array();
    }

    // ---------------------------------------------------------------- the drone's commands

    /** Compass calibration as cycle 17 reports it, one step per status period: XY state, Z state. */
    private static final byte[][] CALIBRATION = {{1, 0}, {2, 1}, {2, 2}};

    private final Map<Byte, Integer> refusals = new ConcurrentHashMap<>();
    /** What getCameraArgs answers, by content index: EV, WB, ISO, video size, preview, card, photo size. */
    private final byte[] camera = {0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 2};
    private final Set<Integer> route = new HashSet<>();
    private int routeCapacity = 255;
    /** Route state of cycle 0x73 (0 none, 1 running, 2 paused, 3 done), -1 before any control. */
    private int routeState = -1;
    private int waypoint;
    /** Fence state of cycle 0x76 (0 in the fence, 2 cleared), -1 before any fence. */
    private int fenceState = -1;
    private int fencePoints;
    private int calibrationStep = -1;
    private boolean recording;
    private boolean recordMode;
    private int zoom;
    private short cardTotal = 1500;
    private short cardUsed = 300;
    private int cameraReplyLength = camera.length - 1;

    /** The next times frames of this command are refused: status 1, nothing changes. */
    public void refuse(int cmd, int times) {
        refusals.put((byte) cmd, times);
    }

    /** Route points beyond this many are acknowledged but not held. */
    public synchronized void setRouteCapacity(int points) {
        routeCapacity = points;
    }

    /** The SD card's size and use, in the units getCameraArgs reports (0 total: no card). */
    public synchronized void setCard(int total, int used) {
        cardTotal = (short) total;
        cardUsed = (short) used;
        updateCamera();
    }

    /** getCameraArgs replies carry only this many bytes after the status (default: all). */
    public synchronized void setCameraReplyLength(int length) {
        cameraReplyLength = length;
        updateCamera();
    }

    /** Firmware versions, stick mode America and limits 120 m and 1000 m. */
    private void seedReplies() {
        setReply(0x03, ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(20190521L).put((byte) 1).put((byte) 5).array());
        setReply(0x04, (byte) 3, (byte) 12);
        setReply(0x1B, ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).putInt(105).putInt(0).put((byte) 7).array());
        setReply(0x17, (byte) 1);
        setReply(0x19, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(12000).putInt(100000).array());
        updateCamera();
    }

    private void updateCamera() {
        ByteBuffer.wrap(camera, 6, 4).order(ByteOrder.LITTLE_ENDIAN).putShort(cardTotal).putShort(cardUsed);
        setReply(0x2C, Arrays.copyOfRange(camera, 1, 1 + cameraReplyLength));
    }

    /**
     * Applies one command to the drone's state and returns the reply's status; the frames the
     * command causes go to after, to be sent after the reply.
     */
    private synchronized byte command(GduFrame frame, List<byte[]> after) {
        byte[] data = frame.frame_content;
        int refused = refusals.getOrDefault(frame.frame_cmd, 0);
        if (refused > 0) {
            refusals.put(frame.frame_cmd, refused - 1);
            return 1;
        }
        switch (frame.frame_cmd & 0xFF) {
            case 0x16:
                setReply(0x17, data[0]);
                break;
            case 0x18:
                setReply(0x19, data);
                break;
            case 17:
                calibrationStep = data[0] == 1 ? 0 : -1;
                break;
            case 0x1A:
                returnHeight = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort();
                break;
            case 0x20:
                recordMode = data[0] == 0;
                break;
            case 36:
                after.add(GduCESocket.buildFrame((byte) 3, (byte) 0, (byte) 36, ByteBuffer.allocate(11)
                        .order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).put(data[0]).put((byte) 0).putLong(4500000L).array()));
                break;
            case 38:
                record(data[0] == 0, after);
                break;
            case 0x29:
                camera[5] = data[0];
                break;
            case 0x2A:
                camera[4] = data[0];
                break;
            case 0x2B:
                camera[10] = data[0];
                break;
            case 0x2E:
                if (data[0] >= 1 && data[0] <= 3) {
                    camera[data[0]] = data[1];
                }
                break;
            case 0x30:
                cardUsed = 0;
                break;
            case 0x40:
                zoom = Math.max(0, zoom + (data[0] == 1 ? 1 : data[0] == 2 ? -1 : 0));
                after.add(zoomReport());
                break;
            case 0x42:
                zoom = ByteBuffer.wrap(data, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                after.add(zoomReport());
                break;
            case 0x71:
                routePoint(data[0] & 0xFF);
                break;
            case 0x72:
                routeControl(data[0]);
                break;
            case 0x74:
                fencePoints = data[0] + 1;
                if (fencePoints == data[1]) {
                    fenceState = 0;
                }
                break;
            case 0x75:
                fenceState = 2;
                fencePoints = 0;
                break;
        }
        updateCamera();
        return 0;
    }

    /** Record start or stop: 9 without a card, 2 when it is full, 0 once stopped. */
    private void record(boolean start, List<byte[]> after) {
        byte state = -1;
        if (start && cardTotal == 0) {
            state = 9;
        } else if (start && cardUsed >= cardTotal) {
            state = 2;
        } else if (start) {
            recording = true;
        } else if (recording) {
            recording = false;
            state = 0;
        }
        if (state >= 0) {
            after.add(GduCESocket.buildFrame((byte) 3, (byte) 0, (byte) 38, state));
        }
    }

    /** [0] 13 in record mode, [3] the zoom level, [4] 1 while recording, as GimbalZoom30x reads them. */
    private byte[] zoomReport() {
        byte[] report = {(byte) (recordMode ? 13 : 0), 0, 0, (byte) zoom, (byte) (recording ? 1 : 0)};
        return GduCESocket.buildFrame((byte) 3, (byte) 0, (byte) 0xA2, report);
    }

    /** Point 1 starts a new route; the acknowledgement carries the number of points held. */
    private void routePoint(int number) {
        if (number == 1) {
            route.clear();
            routeState = -1;
        }
        if (route.size() < routeCapacity) {
            route.add(number);
        }
        setReply(0x71, (byte) route.size());
    }

    /** 0 stop, 1 start, 2 pause, 3 go on. */
    private void routeControl(byte type) {
        if (type == 1) {
            routeState = route.isEmpty() ? 0 : 1;
            waypoint = 0;
        } else if (type == 2 && routeState == 1) {
            routeState = 2;
        } else if (type == 3 && routeState == 2) {
            routeState = 1;
        } else if (type == 0) {
            routeState = 0;
            route.clear();
        }
    }

    /** Each status period: record state, calibration step, route state (one waypoint flown), fence state. */
    private synchronized void sendCycleFrames() {
        if (recording) {
            sendFrame(38, 0x03, (byte) 3);
        }
        if (calibrationStep >= 0) {
            sendFrame(17, 0x02, CALIBRATION[calibrationStep]);
            calibrationStep = calibrationStep + 1 < CALIBRATION.length ? calibrationStep + 1 : -1;
        }
        if (routeState == 1 && ++waypoint > route.size()) {
            routeState = 3;
        }
        if (routeState >= 0) {
            sendFrame(0x73, 0x02, (byte) routeState);
        }
        if (fenceState >= 0) {
            sendFrame(0x76, 0x02, (byte) fenceState, (byte) fencePoints);
        }
    }
}
