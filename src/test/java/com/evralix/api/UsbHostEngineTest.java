/*
 * Drives UsbHostEngine against a RemoteControllerDevice under Robolectric, with the
 * ConnectionShadow installed. The test opens the engine and lets GduSocketManager reach the drone
 * through it. It then checks the bytes written to the device and the frames that come back on a
 * loopback UDP socket bound to port 3000. It also disconnects, reconnects through a
 * revoke-then-grant permission cycle, and feeds payloads the engine must split or drop. The
 * context, the drone, the connects counter and await come from UsbLinkSetup.
 */
package com.evralix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.evralix.gdusocket.GduSocketManager;
import com.evralix.gdusocket.ce.GduCESocket;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.remotecontrol.usb.UsbHostEngine;
import com.evralix.standin.ArlinkFraming;
import com.evralix.standin.RemoteControllerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteControllerDevice.ConnectionShadow.class)
public class UsbHostEngineTest extends UsbLinkSetup {

    /**
     * Blocks until a datagram arrives or the socket's timeout expires. Only the received length is
     * parsed, and the 512-byte buffer is the largest datagram this helper can take whole.
     */
    private static GduFrame receiveFrame(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        socket.receive(packet);
        return GduCESocket.parseFrame(packet.getData(), 0, packet.getLength());
    }

    /** The next frame on port 3000 that is not one of the stand-in's own status frames. */
    private static GduFrame nextSentFrame(DatagramSocket socket) throws Exception {
        // The loop gives up after eight status frames, so steady status traffic fails the test
        // instead of hanging it. Each receive still has its own timeout.
        for (int i = 0; i < 8; i++) {
            GduFrame frame = receiveFrame(socket);
            if (frame.frame_cmd != GduCESocket.CMD_FLIGHT_STATUS && frame.frame_cmd != GduCESocket.CMD_DEVICE_INFO) {
                return frame;
            }
        }
        throw new AssertionError("not forwarded");
    }

    @Test
    public void packetsGoOutOnTheBulkEndpointAndStatusFramesComeBackOnPort3000() throws Exception {
        RemoteControllerDevice device = new RemoteControllerDevice(context, drone);
        List<String> events = new CopyOnWriteArrayList<>();
        // Port 3000 is bound before the device is plugged in, so no frame sent there is missed.
        // try-with-resources frees the port even when an assertion fails.
        try (DatagramSocket status = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 3000))) {
            // With this 3000 ms timeout a silent link throws SocketTimeoutException instead of
            // blocking forever.
            status.setSoTimeout(3000);
            device.plugIn();
            UsbHostEngine engine = UsbHostEngine.getInstance(context);
            engine.setListener(recordingInto(events));
            engine.connect();
            // The engine opens asynchronously and the listener's "open" event is the signal, so
            // the claim is checked only after it.
            await(() -> events.contains("open"));
            assertTrue(device.isClaimed());
            GduSocketManager sockets = GduSocketManager.getInstance();
            sockets.reInitIp("127.0.0.1");
            sockets.reInitPort(3004);
            sockets.startConnect();
            await(() -> connects.get() == 1);
            commandGetsItsReply();

            List<byte[]> written = device.written();
            // The first two writes must be exactly these bytes, in this order.
            assertArrayEquals(new byte[]{68, 0, 0, 0, 0, 0, 0, 0}, written.get(0));
            assertArrayEquals(new byte[]{(byte) 0xFF, 0x5A, (byte) 0x85, 0, 1, 0, 0, 0, 0, 0}, written.get(1));
            // Needs at least one later write whose third byte is 0x84 and whose length is a
            // multiple of four.
            assertTrue(written.stream().anyMatch(packet -> packet[2] == (byte) 0x84 && packet.length % 4 == 0));
            // The two status frames must arrive in this order, flight status first.
            assertEquals(GduCESocket.CMD_FLIGHT_STATUS, receiveFrame(status).frame_cmd);
            assertEquals(GduCESocket.CMD_DEVICE_INFO, receiveFrame(status).frame_cmd);

            engine.disconnect();
            await(() -> events.contains("close"));
            assertFalse(device.isClaimed());
            // device.readers(6) must drop to zero before the next connect, so nothing from this
            // session carries over.
            await(() -> device.readers(6) == 0);
            // On the next connect the user denies the permission, then grants it, and the app connects again.
            UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // Takes the first device in the list and revokes the app's permission for it, so the
            // next connect has to ask.
            shadowOf(usb).revokePermission(usb.getDeviceList().values().iterator().next(), context.getPackageName());
            engine.connect();
            // The permission broadcast is delivered only when the main looper runs, hence idle()
            // before plugging in again.
            context.sendBroadcast(new Intent("com.evralix.device.USB_PERMISSION").setPackage(context.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            device.plugIn();
            engine.connect();
            await(() -> device.isClaimed());
            // A malformed one-byte payload, then a 136-byte message (length byte 132) and a short one.
            device.sendStatus(ArlinkFraming.packet(0x87, new byte[]{85}));
            // Both frames use the same first two arguments, so they differ only in command and
            // payload.
            byte[] big = GduCESocket.buildFrame((byte) 1, (byte) 0, (byte) 0x6A, new byte[128]);
            byte[] small = GduCESocket.buildFrame((byte) 1, (byte) 0, (byte) 0x6B);
            // The two frames travel in one packet, so the engine has to split them by their length
            // fields.
            device.sendStatus(ArlinkFraming.packet(0x87, ByteBuffer.allocate(big.length + small.length).put(big).put(small).array()));
            // nextSentFrame skips status frames. Seeing 0x6A then 0x6B shows the one-byte payload
            // produced no forwarded frame of its own and did not throw the split out of step.
            assertEquals(0x6A, nextSentFrame(status).frame_cmd);
            assertEquals(0x6B, nextSentFrame(status).frame_cmd);
            // Exactly one reader after three connect calls means the earlier attempts left no
            // extra reader behind.
            assertEquals(1, device.readers(8));
            engine.disconnect();
        } finally {
            // Closing in finally releases the device even when an assertion fails.
            device.close();
        }
    }
}
