/*
 * Runs a request/reply protocol with the drone over one UDP socket. sendMsg builds a frame with a
 * fresh serial, keeps it in pending under its serial and command, and writes it. The receive
 * thread splits datagrams into frames for onFrame, which settles the matching request, falls back
 * to a per-command cycle callback, and copies status frames into GlobalVariable. The tick thread
 * runs every 100 ms: it sends a heartbeat once a second, resends or expires unanswered requests,
 * and reports the link lost after three seconds without a heartbeat reply. Nothing is written
 * before start; stop closes the socket, ends both threads and drops pending requests.
 */
package com.evralix.gdusocket.ce;

import com.evralix.drone.DroneInfo;
import com.evralix.drone.PlanType;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.ConnStateEnum;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.gdusocketmodel.GlobalVariableTest;
import com.evralix.remotecontrol.util.RonLog2File;
import com.evralix.remotecontrol.util.XOR;
import com.evralix.util.ByteUtilsLowBefore;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * UDP link to the drone, bound to GlobalVariable.UDP_SOCKET_PORT. Every frame is
 * 'U' | n | 0 | address | serial | command | content | XOR | 0xF0, n + 4 bytes long, where XOR is
 * XOR.xorCmd over the frame. A reply repeats the request's serial and command, and its
 * frame_content[0] is the status.
 */
public class GduCESocket implements IGduSocket {
    public static final int HEAD_LENGTH = 6;
    public static final byte CMD_HEARTBEAT = 0x01;
    public static final byte CMD_FLIGHT_STATUS = (byte) 0xBC;
    public static final byte CMD_DEVICE_INFO = (byte) 0xBD;
    private static final byte CMD_ROUTE_POINT = 0x71;
    /**
     * Status passed with a null frame when a request runs out of sends; it is non-zero, as the
     * SocketCallBack contract needs.
     */
    private static final byte NO_REPLY = -1;
    /**
     * With REPLY_TIMEOUT, a request is written at about 0, 1000 and 2000 ms and expired at about
     * 3000 ms, each step checked on the 100 ms tick.
     */
    private static final int SENDS = 3;
    private static final long REPLY_TIMEOUT = 1000;
    private static final long HEARTBEAT_PERIOD = 1000;
    /**
     * Milliseconds since the last good heartbeat reply after which the link is reported lost.
     */
    private static final long LOST_AFTER = 3000;

    private static class Request {
        final byte[] frame;
        final SocketCallBack callBack;
        /**
         * Writes so far and the time of the last one; the tick loop compares them with SENDS and
         * REPLY_TIMEOUT.
         */
        int sends;
        long sentAt;

        Request(byte[] frame, SocketCallBack callBack) {
            this.frame = frame;
            this.callBack = callBack;
        }
    }

    /**
     * Requests awaiting a reply, keyed by key(serial, command); a concurrent map because callers
     * of sendMsg, the receive thread and the tick thread all change it.
     */
    private final Map<Integer, Request> pending = new ConcurrentHashMap<>();
    /**
     * Callbacks for frames that settle no pending request, such as status the drone pushes; one
     * per command, and a later add replaces the earlier one.
     */
    private final Map<Byte, SocketCallBack> cycleCallBacks = new ConcurrentHashMap<>();
    private volatile InetSocketAddress target;
    private volatile DatagramSocket socket;
    private volatile boolean usbHadBreak;
    /**
     * Eight-bit counter, read and incremented only under the lock in sendMsg.
     */
    private byte serial;
    /**
     * Set at start and by each good heartbeat reply; the tick loop compares it with LOST_AFTER.
     */
    private long lastHeartbeatReply;
    /**
     * Starts at 0, so the first tick after start sends a heartbeat at once.
     */
    private long lastHeartbeat;
    private OnConnectListener onConnectListener;
    private OnDataReceivedListener onDataReceivedListener;

    public GduCESocket(String ip, int port) {
        setTarget(ip, port);
    }

    public void setTarget(String ip, int port) {
        target = new InetSocketAddress(ip, port);
    }

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener onDataReceivedListener) {
        this.onDataReceivedListener = onDataReceivedListener;
    }

    public void addCycleACKCB(byte cmd, SocketCallBack callBack) {
        cycleCallBacks.put(cmd, callBack);
    }

    public void removeCycleACKCB(byte cmd) {
        cycleCallBacks.remove(cmd);
    }

    /**
     * While the USB link is down nothing is written; requests keep their retries.
     */
    public void setUsbHadBreak(boolean hadBreak) {
        usbHadBreak = hadBreak;
    }

    /**
     * Opens the socket and its receive and heartbeat threads; each thread ends when the socket it
     * was started for is no longer the open one.
     */
    public synchronized void start() throws IOException {
        if (socket != null) {
            return;
        }
        // Created unbound so setReuseAddress takes effect before bind.
        DatagramSocket datagramSocket = new DatagramSocket(null);
        datagramSocket.setReuseAddress(true);
        // Binds the local port on all addresses; the drone's address is only the send target.
        datagramSocket.bind(new InetSocketAddress(GlobalVariable.UDP_SOCKET_PORT));
        socket = datagramSocket;
        // Gives a fresh link the full LOST_AFTER before it can be reported lost.
        lastHeartbeatReply = System.currentTimeMillis();
        // Each loop is handed this socket and exits once socket no longer points to it, so after
        // stop and a new start the old loops end.
        startThread(() -> receiveLoop(datagramSocket), "GduCESocket-receive");
        startThread(() -> tickLoop(datagramSocket), "GduCESocket-tick");
    }

    public synchronized void stop() {
        if (socket != null) {
            // Closing makes a blocked receive throw, which lets the receive loop see that the
            // socket has changed and end.
            socket.close();
            socket = null;
        }
        // Dropped requests are not called back, so no caller hears NO_REPLY for requests cut off
        // by stop.
        pending.clear();
    }

    private void startThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Numbers the request and sends it; the reply with the same serial and command goes to cb
     * as cb.callBack(frame_content[0], reply). After SENDS unanswered sends cb gets a non-zero
     * code and a null frame. A null cb sends once without waiting.
     */
    public void sendMsg(SocketCallBack cb, byte cmd, byte address, byte... data) {
        byte number;
        synchronized (this) {
            // Incremented under the lock because the tick thread and other callers send at the
            // same time.
            number = ++serial;
        }
        byte[] frame = buildFrame(address, number, cmd, data);
        // Without a callback nothing is remembered, so a reply can only reach a cycle callback for
        // its command.
        if (cb == null) {
            write(frame);
            return;
        }
        Request request = new Request(frame, cb);
        // Stored before writing, so a fast reply already finds its request.
        pending.put(key(number, cmd), request);
        send(request);
    }

    public static byte[] buildFrame(byte address, byte number, byte cmd, byte... data) {
        int contentLength = data == null ? 0 : data.length;
        // A 6-byte head, the content, then checksum and tail; one data byte gives 9 bytes.
        byte[] frame = new byte[HEAD_LENGTH + contentLength + 2];
        frame[0] = 'U';
        // The length byte counts all but 4 bytes: 9 - 4 = 5 for a one-byte content; frame[2] stays
        // 0.
        frame[1] = (byte) (frame.length - 4);
        frame[3] = address;
        frame[4] = number;
        frame[5] = cmd;
        if (contentLength > 0) {
            System.arraycopy(data, 0, frame, HEAD_LENGTH, contentLength);
        }
        // XOR.xorCmd runs while the checksum and tail slots are still 0.
        frame[frame.length - 2] = XOR.xorCmd(frame);
        frame[frame.length - 1] = (byte) 0xF0;
        return frame;
    }

    /**
     * Reads the frame starting at offset, or returns null when no whole, valid frame starts there.
     */
    public static GduFrame parseFrame(byte[] data, int offset, int length) {
        // Needs at least 8 bytes from offset and a 'U' there; anything else is not a frame start.
        if (length - offset < HEAD_LENGTH + 2 || data[offset] != 'U') {
            return null;
        }
        // Masked so length bytes above 127 count as 128 to 255; a length byte of 5 means a 9-byte
        // frame.
        int frameLength = (data[offset + 1] & 0xFF) + 4;
        // Rejects a length that runs past the datagram and a frame whose last byte is not the 0xF0
        // tail.
        if (frameLength < HEAD_LENGTH + 2 || offset + frameLength > length
                || data[offset + frameLength - 1] != (byte) 0xF0) {
            return null;
        }
        byte[] frame = Arrays.copyOfRange(data, offset, offset + frameLength);
        // Compares xorCmd over the copy with the checksum byte the sender put before the tail.
        if (XOR.xorCmd(frame) != frame[frameLength - 2]) {
            return null;
        }
        GduFrame gduFrame = new GduFrame();
        gduFrame.frame_length = frame[1];
        gduFrame.frame_address = frame[3];
        gduFrame.frame_serial = frame[4];
        gduFrame.frame_cmd = frame[5];
        // Content lies between head and checksum, frameLength - 8 bytes: 1 byte for a 9-byte
        // frame.
        gduFrame.frame_content = Arrays.copyOfRange(frame, HEAD_LENGTH, frameLength - 2);
        return gduFrame;
    }

    private static int key(byte number, byte cmd) {
        // Serial in the high byte and command in the low: serial 0x12 with command 0x71 gives
        // 0x1271, so one serial used with two commands gives two keys.
        return (number & 0xFF) << 8 | (cmd & 0xFF);
    }

    private void send(Request request) {
        request.sends++;
        request.sentAt = System.currentTimeMillis();
        write(request.frame);
    }

    private void write(byte[] frame) {
        DatagramSocket datagramSocket = socket;
        // Frames are dropped, not queued, while the USB link is marked down or before start.
        if (usbHadBreak || datagramSocket == null) {
            return;
        }
        try {
            // Goes to the current target, so setTarget redirects later frames and resends.
            datagramSocket.send(new DatagramPacket(frame, frame.length, target));
        } catch (IOException e) {
            RonLog2File.getSingle().saveData("GduCESocket send failed: " + e.getMessage());
        }
    }

    private void receiveLoop(DatagramSocket datagramSocket) {
        byte[] buffer = new byte[4096];
        // Ends once stop or a new start replaces the socket this loop was given.
        while (socket == datagramSocket) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                datagramSocket.receive(packet);
            } catch (IOException e) {
                // A closed socket also throws here; the loop condition then ends the loop.
                continue;
            }
            int offset = 0;
            // A datagram may hold several frames back to back, or stray bytes between them.
            while (offset < packet.getLength()) {
                GduFrame frame = parseFrame(buffer, offset, packet.getLength());
                if (frame == null) {
                    // No frame starts here, so move one byte and try again.
                    offset++;
                } else {
                    // Skips the whole frame, using the masked length that parseFrame checked.
                    offset += (frame.frame_length & 0xFF) + 4;
                    // Callbacks run on this receive thread, so a slow callback delays every later
                    // frame.
                    onFrame(frame);
                }
            }
        }
    }

    private void onFrame(GduFrame frame) {
        // A frame with empty content is treated as status 0.
        byte code = frame.frame_content.length > 0 ? frame.frame_content[0] : 0;
        // Status frames update GlobalVariable first and then still go through request and cycle
        // matching below.
        if (frame.frame_cmd == CMD_FLIGHT_STATUS || frame.frame_cmd == CMD_DEVICE_INFO) {
            onStatus(frame);
        }
        // Removed rather than read, so a repeated reply reaches the requester once and later
        // copies fall to the cycle callback.
        Request request = pending.remove(key(frame.frame_serial, frame.frame_cmd));
        if (request != null) {
            // The second content byte of a route-point reply is stored as the acknowledged count
            // before the callback runs.
            if (frame.frame_cmd == CMD_ROUTE_POINT && frame.frame_content.length > 1) {
                GlobalVariableTest.updatePlanPoints = frame.frame_content[1] & 0xFF;
            }
            request.callBack.callBack(code, frame);
            return;
        }
        // Only frames that settled no request reach this point.
        SocketCallBack cycle = cycleCallBacks.get(frame.frame_cmd);
        if (cycle != null) {
            cycle.callBack(code, frame);
        }
    }

    /**
     * 0xBC: satellites, fly state, back state, back height (short, tenths of a metre),
     * self-check result (int), self-check C, holder error, near-warn-zone, video stream, photo mode.
     * 0xBD: plan type key, gimbal version (int), SN length and SN.
     */
    private void onStatus(GduFrame frame) {
        byte[] content = frame.frame_content;
        // A frame shorter than the layout is ignored and no field changes.
        if (frame.frame_cmd == CMD_FLIGHT_STATUS && content.length >= 14) {
            // Stores this frame's content array, which parseFrame created for it.
            GlobalVariable.frame_contentBC = content;
            GlobalVariable.satellite_drone = content[0] & 0xFF;
            GlobalVariable.droneFlyState = content[1];
            GlobalVariable.backState = content[2];
            // Height is read from offset 3 and the self-check word from offset 5 with
            // ByteUtilsLowBefore.
            GlobalVariable.backHeight = ByteUtilsLowBefore.byte2short(content, 3);
            GlobalVariable.CheckSelfResult = ByteUtilsLowBefore.byte2Int(content, 5);
            GlobalVariable.CheckSelfResult_C = content[9];
            GlobalVariable.HolderIsErr = content[10];
            GlobalVariable.HadNearWarnZone = content[11] == 1;
            GlobalVariable.isOpenVideoStream = content[12] == 1;
            GlobalVariable.isPhoto = content[13] == 1;
        } else if (frame.frame_cmd == CMD_DEVICE_INFO && content.length >= 6
                && content.length >= 6 + (content[5] & 0xFF)) {
            // This branch needs the SN to fit: an SN length of 10 in content[5] requires 16
            // content bytes.
            GlobalVariable.frame_contentBD = content;
            PlanType planType = PlanType.get(content[0]);
            // An unknown key keeps the previous plan type.
            if (planType != null) {
                GlobalVariable.planType = planType;
            }
            GlobalVariable.gimbelVersion = ByteUtilsLowBefore.byte2Int(content, 1);
            // The SN is the content[5] bytes starting at offset 6, read as ASCII.
            GlobalVariable.SN = new String(content, 6, content[5] & 0xFF, StandardCharsets.US_ASCII);
        } else {
            return;
        }
        OnDataReceivedListener listener = onDataReceivedListener;
        if (listener != null) {
            // Each call gets a new snapshot built from GlobalVariable, so it combines the latest
            // 0xBC and 0xBD values, whichever frame arrived.
            listener.onDataReceived(droneInfo());
        }
    }

    private static DroneInfo droneInfo() {
        DroneInfo info = new DroneInfo();
        info.setSN(GlobalVariable.SN);
        info.setSatellite_drone(GlobalVariable.satellite_drone);
        info.setDroneFlyState(GlobalVariable.droneFlyState);
        info.setBackState(GlobalVariable.backState);
        info.setBackHeight(GlobalVariable.backHeight);
        info.setCheckSelfResult(GlobalVariable.CheckSelfResult);
        info.setCheckSelfResult_C(GlobalVariable.CheckSelfResult_C);
        info.setHolderIsErr(GlobalVariable.HolderIsErr);
        info.setHadNearWarnZone(GlobalVariable.HadNearWarnZone);
        info.setGimbelVersion(GlobalVariable.gimbelVersion);
        info.setOpenVideoStream(GlobalVariable.isOpenVideoStream);
        info.setPhoto(GlobalVariable.isPhoto);
        info.setPlanType(GlobalVariable.planType);
        return info;
    }

    private void tickLoop(DatagramSocket datagramSocket) {
        while (socket == datagramSocket) {
            long now = System.currentTimeMillis();
            // Heartbeats go through sendMsg, so they are resent and expired like any request.
            if (now - lastHeartbeat >= HEARTBEAT_PERIOD) {
                lastHeartbeat = now;
                sendMsg(heartbeatCallBack, CMD_HEARTBEAT, (byte) 0x01);
            }
            Iterator<Map.Entry<Integer, Request>> iterator = pending.entrySet().iterator();
            while (iterator.hasNext()) {
                Request request = iterator.next().getValue();
                // Waits a full REPLY_TIMEOUT after the last write before acting on a request.
                if (now - request.sentAt < REPLY_TIMEOUT) {
                    continue;
                }
                if (request.sends < SENDS) {
                    send(request);
                } else {
                    // Removed through the iterator before the caller hears NO_REPLY, which happens
                    // on this tick thread.
                    iterator.remove();
                    request.callBack.callBack(NO_REPLY, null);
                }
            }
            // Only a link not already Conn_None is reported, so onDisConnect fires once per loss.
            if (GlobalVariable.connStateEnum != ConnStateEnum.Conn_None
                    && now - lastHeartbeatReply > LOST_AFTER) {
                GlobalVariable.connStateEnum = ConnStateEnum.Conn_None;
                if (onConnectListener != null) {
                    onConnectListener.onDisConnect();
                }
            }
            try {
                // The 100 ms tick sets how late a resend, an expiry or a loss report can be.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * The heartbeat reply's content[1] is the number of controllers linked to the drone.
     */
    private final SocketCallBack heartbeatCallBack = new SocketCallBack() {
        @Override
        public void callBack(byte code, GduFrame bean) {
            // Failed or expired heartbeats change nothing; only the LOST_AFTER check turns the
            // link off.
            if (code != 0 || bean == null) {
                return;
            }
            lastHeartbeatReply = System.currentTimeMillis();
            // A count of 2 or more selects Conn_MoreOne; a missing count byte counts as one
            // controller.
            boolean more = bean.frame_content.length > 1 && bean.frame_content[1] > 1;
            ConnStateEnum state = more ? ConnStateEnum.Conn_MoreOne : ConnStateEnum.Conn_Sucess;
            // Listeners hear only changes of state, not every heartbeat.
            if (GlobalVariable.connStateEnum == state) {
                return;
            }
            GlobalVariable.connStateEnum = state;
            if (onConnectListener == null) {
                return;
            }
            if (more) {
                onConnectListener.onConnectMore();
            } else {
                onConnectListener.onConnect();
            }
        }
    };
}
