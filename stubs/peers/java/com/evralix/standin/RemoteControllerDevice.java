package com.evralix.standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.evralix.gdusocket.ce.GduCESocket;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the remote controller as a USB device (a device, not rebuilt here), for
 * UsbHostEngine. Under Robolectric, with ConnectionShadow registered (@Config(shadows = ...)),
 * plugIn lists a device of vendor id 43690 with one interface: bulk OUT endpoint 1, bulk IN
 * endpoint 6 (the drone's data) and bulk IN endpoint 8 (status). Robolectric's own connection
 * cannot feed bulk IN reads, so the shadow serves both directions from this stand-in. What the SDK
 * writes to endpoint 1 is kept; 0x84 packets (laid out as ArlinkFraming's) carry the SDK's frames to the drone, whose answers come back
 * as they are on endpoint 6. While an interface is claimed the drone's status frames come every
 * 500 ms, together in one 0x87 packet on endpoint 8.
 */
public class RemoteControllerDevice {
    public static final int VENDOR_ID = 43690;

    private static volatile RemoteControllerDevice current;

    private final Context context;
    private final DroneStandIn drone;
    private final BlockingQueue<byte[]> data = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> status = new LinkedBlockingQueue<>();
    private final List<byte[]> written = new CopyOnWriteArrayList<>();
    private final Set<UsbInterface> claimed = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Set<Thread>> readers = new ConcurrentHashMap<>();
    private volatile boolean closed;

    /** Shadow of UsbDeviceConnection that links the SDK to the current stand-in. */
    @Implements(UsbDeviceConnection.class)
    public static class ConnectionShadow extends ShadowUsbDeviceConnection {
        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            RemoteControllerDevice device = current;
            return device != null && device.claimed.add(usbInterface);
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            RemoteControllerDevice device = current;
            return device != null && device.claimed.remove(usbInterface);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            RemoteControllerDevice device = current;
            return device == null ? -1 : device.transfer(endpoint, buffer, offset, length, timeout);
        }
    }

    public RemoteControllerDevice(Context context, DroneStandIn drone) {
        this.context = context;
        this.drone = drone;
        current = this;
        Thread thread = new Thread(this::statusLoop, "rc-device-status");
        thread.setDaemon(true);
        thread.start();
    }

    /** Attaches the device to the phone, with permission granted. */
    public void plugIn() {
        UsbInterface usbInterface = new UsbInterface(0, 0, "rc", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x86, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x88, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "rc", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, 1, 0, 0, 0, "Evralix",
                "remote controller", "1.0", new UsbConfiguration[]{configuration}, "RC0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /** What the SDK has written to endpoint 1, one transfer each. */
    public List<byte[]> written() {
        return new ArrayList<>(written);
    }

    /** Queues a packet to be read on endpoint 8 (status). */
    public void sendStatus(byte[] packet) {
        status.add(packet);
    }

    /** How many live threads have read this IN endpoint. */
    public long readers(int endpoint) {
        return readers.getOrDefault(endpoint, Set.of()).stream().filter(Thread::isAlive).count();
    }

    public boolean isClaimed() {
        return !claimed.isEmpty();
    }

    public void close() {
        current = null;
        closed = true;
    }

    private int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] packet = Arrays.copyOfRange(buffer, offset, offset + length);
            written.add(packet);
            if (length >= 10 && packet[0] == (byte) 0xFF && packet[1] == 0x5A && packet[2] == (byte) 0x84) {
                int size = packet[6] & 0xFF | (packet[7] & 0xFF) << 8;
                data.addAll(drone.answer(Arrays.copyOfRange(packet, 10, 10 + size), size));
            }
            return length;
        }
        readers.computeIfAbsent(endpoint.getEndpointNumber(), number -> ConcurrentHashMap.newKeySet()).add(Thread.currentThread());
        BlockingQueue<byte[]> queue = endpoint.getEndpointNumber() == 6 ? data : status;
        byte[] next;
        try {
            // A timeout of 0 makes poll return at once when the queue is empty, so such a read
            // gives -1 straight away, unlike Android's bulkTransfer, where a timeout of 0 waits
            // without limit.
            next = queue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return -1;
        }
        if (next == null) {
            return -1;
        }
        int count = Math.min(next.length, length);
        System.arraycopy(next, 0, buffer, offset, count);
        return count;
    }

    private void statusLoop() {
        while (!closed) {
            if (isClaimed() && status.isEmpty()) {
                ByteArrayOutputStream frames = new ByteArrayOutputStream();
                frames.writeBytes(GduCESocket.buildFrame((byte) 0x02, (byte) 0, GduCESocket.CMD_FLIGHT_STATUS, drone.flightStatus()));
                frames.writeBytes(GduCESocket.buildFrame((byte) 0x01, (byte) 0, GduCESocket.CMD_DEVICE_INFO, DroneStandIn.deviceInfo()));
                status.add(ArlinkFraming.packet(0x87, frames.toByteArray()));
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
