package com.evralix.standin;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.evralix.gdusocket.ce.GduCESocket;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.remotecontrol.usb.saga.SagaEncoder;
import com.evralix.remotecontrol.util.XOR;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the remote controller on USB (a device, not rebuilt here). Under Robolectric it is
 * the accessory "AR8020"; with UsbManagerShadow registered (@Config(shadows = ...)), openAccessory
 * gives the SDK one end of a Unix-domain socket pair and this stand-in serves the other end. It
 * unwraps the Saga frames the SDK writes (FF 5A, whole length, payload sum, command, payload
 * length, low byte first), hands the drone frames inside to the drone stand-in and wraps its
 * answers back, forwards the drone's status frames every 500 ms, answers the version and state
 * requests, keeps the frames sent to the controller itself, and acknowledges upgrade packets
 * (0x55 frames of UsbUpdateFile_Saga2) with a Saga frame of command 144 holding status 6
 * (JSON), 9 (data) or 7 (end). Built with another model and a Framing it presents that model and
 * speaks that framing instead (LinkFraming, RawFraming, ArlinkFraming beside it).
 */
public class RemoteControllerStandIn {
    public static final String MODEL = "AR8020";
    /** COMII version: GduFirmwareManager reads AP12 "12.7" from it. */
    public static final String VERSION = "RC V1.V12.7";

    private static volatile RemoteControllerStandIn current;

    private final Context context;
    private final DroneStandIn drone;
    private final UsbAccessory accessory;
    private final Framing framing;
    private final List<GduFrame> received = new ArrayList<>();
    private final Map<Integer, byte[]> upload = new TreeMap<>();
    private final List<SocketChannel> channels = new CopyOnWriteArrayList<>();
    private final List<Thread> links = new CopyOnWriteArrayList<>();
    private volatile SocketChannel link;
    private volatile boolean silent;
    private volatile boolean closed;
    private volatile int planType;
    private volatile String version = VERSION;

    /** How a controller other than the Saga one speaks on its link. */
    public interface Framing {
        /** Reads what the SDK writes on this link until its end is closed. */
        void serve(RemoteControllerStandIn rc, SocketChannel device) throws IOException;

        /** Sends a frame from the drone on to the SDK. */
        void carry(RemoteControllerStandIn rc, byte[] droneFrame) throws IOException;
    }

    /**
     * Shadow of UsbManager whose openAccessory links the SDK to the current stand-in; without
     * permission it throws, as a phone does.
     */
    @Implements(UsbManager.class)
    public static class UsbManagerShadow extends ShadowUsbManager {
        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            if (!hasPermission(accessory)) {
                throw new SecurityException("no permission for " + accessory);
            }
            RemoteControllerStandIn standIn = current;
            return standIn == null ? null : standIn.open();
        }
    }

    public RemoteControllerStandIn(Context context, DroneStandIn drone) {
        this(context, drone, MODEL, null);
    }

    public RemoteControllerStandIn(Context context, DroneStandIn drone, String model, Framing framing) {
        this.context = context;
        this.drone = drone;
        this.framing = framing;
        accessory = new UsbAccessory("Evralix", model, "remote controller", "1.0", null, "RC0001");
        current = this;
        startThread(this::statusLoop, "rc-stand-in-status");
    }

    /** Attaches the accessory to the phone, with permission granted. */
    public void plugIn() {
        ShadowUsbManager usb = Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
        usb.setAttachedUsbAccessory(accessory);
        usb.grantPermission(accessory);
    }

    /** Pulls the cable: the SDK's end of the newest link reads the end of the stream. */
    public void unplug() throws IOException {
        SocketChannel channel = link;
        if (channel != null) {
            channel.close();
        }
    }

    /** The controller stops answering: what the SDK writes is dropped (the drone's status still comes). */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public DroneStandIn drone() {
        return drone;
    }

    /** The COMII version it answers (default VERSION). */
    public void setVersion(String version) {
        this.version = version;
    }

    /** Plan type key in the drone's device frames (default 0). */
    public void setPlanType(int planType) {
        this.planType = planType;
    }

    /** Waits for a frame sent to the controller itself (not to the drone) with this command. */
    public synchronized GduFrame awaitFrame(int cmd, long timeoutMillis) throws InterruptedException {
        return DroneStandIn.awaitFrame(this, received, cmd, timeoutMillis);
    }

    /** The upgrade file's bytes received so far, in packet order. */
    public synchronized byte[] uploaded() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] block : upload.values()) {
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    /**
     * Call after the SDK has closed its end (GduDroneApi.onDestroy): the status frames still sent
     * wake its reader, so each link ends by itself; what is left open after a second is closed.
     */
    public void close() throws InterruptedException, IOException {
        current = null;
        for (Thread thread : links) {
            thread.join(1000);
        }
        closed = true;
        for (SocketChannel channel : channels) {
            channel.close();
        }
    }

    private static Thread startThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private ParcelFileDescriptor open() {
        try {
            Path path = Files.createTempDirectory("rc").resolve("usb");
            SocketChannel host;
            SocketChannel device;
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(UnixDomainSocketAddress.of(path));
                host = SocketChannel.open(UnixDomainSocketAddress.of(path));
                device = server.accept();
            }
            Files.delete(path);
            Files.delete(path.getParent());
            channels.add(host);
            channels.add(device);
            link = device;
            links.add(startThread(() -> {
                if (framing == null) {
                    serve(device);
                } else {
                    try {
                        framing.serve(this, device);
                    } catch (IOException ignored) {
                    }
                    if (link == device) {
                        link = null;
                    }
                }
            }, "rc-stand-in-link"));
            FileDescriptor fd = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(host);
            return new ParcelFileDescriptor(fd);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the SDK's Saga frames until its end is closed. */
    private void serve(SocketChannel device) {
        ByteBuffer in = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
        try {
            while (device.read(in) >= 0) {
                in.flip();
                while (in.remaining() >= SagaEncoder.HEAD_LENGTH) {
                    int start = in.position();
                    if (in.get(start) != (byte) 0xFF || in.get(start + 1) != 0x5A) {
                        in.get();
                        continue;
                    }
                    int length = in.getShort(start + 7) & 0xFFFF;
                    if (in.remaining() < SagaEncoder.HEAD_LENGTH + length) {
                        break;
                    }
                    byte[] payload = new byte[length];
                    in.position(start + SagaEncoder.HEAD_LENGTH);
                    in.get(payload);
                    int sum = 0;
                    for (byte b : payload) {
                        sum += b;
                    }
                    if (!silent && (in.getShort(start + 2) & 0xFFFF) == SagaEncoder.HEAD_LENGTH + length
                            && in.get(start + 4) == (byte) sum) {
                        onFrame(in.getShort(start + 5), payload);
                    }
                }
                in.compact();
            }
        } catch (IOException ignored) {
        }
        if (link == device) {
            link = null;
        }
    }

    private void onFrame(short cmd, byte[] payload) throws IOException {
        switch (cmd) {
            case SagaEncoder.CMD_DATA:
                for (byte[] answer : drone.answer(payload, payload.length)) {
                    send(SagaEncoder.CMD_DATA, answer);
                }
                break;
            case SagaEncoder.CMD_RAW:
                GduFrame frame = GduCESocket.parseFrame(payload, 0, payload.length);
                if (frame != null) {
                    synchronized (this) {
                        received.add(frame);
                        notifyAll();
                    }
                }
                break;
            case SagaEncoder.CMD_VERSION:
                send(SagaEncoder.CMD_VERSION, version.getBytes(StandardCharsets.US_ASCII));
                break;
            case SagaEncoder.CMD_STATE:
                send(SagaEncoder.CMD_STATE, new byte[]{1});
                break;
            case SagaEncoder.CMD_FILE:
                onUpgrade(payload);
                break;
        }
    }

    /**
     * 0x55, length, 0x20, sequence, then the packet: 0xFF, type and command, id, packet number,
     * size and data; XOR and 0xF0 close the frame.
     */
    private void onUpgrade(byte[] frame) throws IOException {
        if (frame.length < 17 || frame[0] != 0x55 || frame[frame.length - 1] != (byte) 0xF0
                || XOR.xorCmd(frame) != frame[frame.length - 2]) {
            return;
        }
        ByteBuffer packet = ByteBuffer.wrap(frame, 5, frame.length - 7).slice().order(ByteOrder.LITTLE_ENDIAN);
        int cmd = packet.get(1) & 0x0F;
        if (cmd == 1) {
            byte[] data = new byte[packet.getShort(8) & 0xFFFF];
            packet.position(10);
            packet.get(data);
            synchronized (this) {
                upload.put(packet.getInt(4), data);
            }
        }
        byte status = (byte) (cmd == 0 ? 6 : cmd == 1 ? 9 : 7);
        send(SagaEncoder.CMD_FILE, new byte[]{status});
    }

    private void statusLoop() {
        while (!closed) {
            if (link != null) {
                byte[] deviceInfo = DroneStandIn.deviceInfo();
                deviceInfo[0] = (byte) planType;
                try {
                    carry(GduCESocket.buildFrame((byte) 0x02, (byte) 0, GduCESocket.CMD_FLIGHT_STATUS, drone.flightStatus()));
                    carry(GduCESocket.buildFrame((byte) 0x01, (byte) 0, GduCESocket.CMD_DEVICE_INFO, deviceInfo));
                } catch (IOException ignored) {
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void carry(byte[] droneFrame) throws IOException {
        if (framing == null) {
            send(SagaEncoder.CMD_DATA, droneFrame);
        } else {
            framing.carry(this, droneFrame);
        }
    }

    /** Writes these bytes to the SDK as they are, in one piece, on the newest link. */
    public synchronized void write(byte[] bytes) throws IOException {
        SocketChannel channel = link;
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        while (channel != null && buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    /** Writes one Saga frame to the SDK on the newest link. */
    private synchronized void send(short cmd, byte[] payload) throws IOException {
        SocketChannel channel = link;
        if (channel == null) {
            return;
        }
        int sum = 0;
        for (byte b : payload) {
            sum += b;
        }
        ByteBuffer frame = ByteBuffer.allocate(SagaEncoder.HEAD_LENGTH + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) 0xFF).put((byte) 0x5A).putShort((short) frame.capacity()).put((byte) sum)
                .putShort(cmd).putShort((short) payload.length).put(payload).flip();
        while (frame.hasRemaining()) {
            channel.write(frame);
        }
    }
}
