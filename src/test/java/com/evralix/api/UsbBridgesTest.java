/*
 * Covers the other remote-controller models GduRCManager opens, and AccessoryEngine's channel-31
 * routing to app sockets on port 7068, its UDP port 3008 and its heartbeat thread. The model tests
 * swap in a controller with that model's framing, connect through the inherited connect(), check
 * one command round trip, then release and wait for the USB link to drop. The SocketRouter tests
 * build channel-31 frames with frame() and feed them to parseStream whole, split across calls, run
 * together, with a wrong length, or in bulk, then read what reaches an app socket connected to
 * 7068. The final test rebinds the engine's ports after close to show they were freed.
 */
package com.evralix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.evralix.remotecontrol.model.GDUComment;
import com.evralix.remotecontrol.usb.IAccessoryEngineCallBack;
import com.evralix.remotecontrol.usb.accessory.AccessoryEngine;
import com.evralix.remotecontrol.usb.accessory.SocketRouter;
import com.evralix.remotecontrol.usb.accessory.UdpRelay;
import com.evralix.remotecontrol.usb2.UsbAccessoryBase;
import com.evralix.standin.LinkFraming;
import com.evralix.standin.RawFraming;
import com.evralix.standin.RemoteControllerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/** The remote controllers GduRCManager opens besides the Saga one, and AccessoryEngine's TCP channel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteControllerStandIn.UsbManagerShadow.class)
public class UsbBridgesTest extends UsbLinkSetup {

    /** Plugs in a controller of this model, which speaks this framing. */
    private void connectTo(String model, RemoteControllerStandIn.Framing framing) throws Exception {
        rc.close();
        rc = new RemoteControllerStandIn(context, drone, model, framing);
        // connect() comes from the shared USB setup and completes a full link with the new
        // controller.
        connect();
    }

    @Test
    public void o2PlusControllerLinksThroughAccessoryEngineOnPort3008() throws Exception {
        connectTo("O2PLUS", new LinkFraming());
        commandGetsItsReply();
        api.releaseResource();
        await(() -> !api.isUsbConnected());
    }

    @Test
    public void o2ControllerLinksThroughUsbAccessoryConnectionOnPort7088() throws Exception {
        connectTo("O2", new RawFraming());
        // While this controller is linked, GDUComment.udpIp points at loopback; releasing restores
        // the Wi-Fi default checked below.
        assertEquals("127.0.0.1", GDUComment.udpIp);
        commandGetsItsReply();
        api.releaseResource();
        await(() -> !api.isUsbConnected());
        assertEquals("192.168.1.1", GDUComment.udpIp);
    }

    /** Channel-31 frame: 0, type, controller port, app port (low byte first), length, data, then the end marker. */
    private static byte[] frame(int type, int port, String data) {
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(14 + bytes.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).put((byte) type)
                .putShort((short) 80).putShort((short) port).putShort((short) bytes.length).put(bytes)
                .put(new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66}).array();
    }

    private static String read(InputStream in, int count) throws IOException {
        // readNBytes blocks until count bytes or end of stream, and the socket timeout ends it
        // with an exception after 2 s.
        return new String(in.readNBytes(count), StandardCharsets.US_ASCII);
    }

    @Test
    public void channel31StreamIsCutAtItsEndMarkersAndRoutedByPort() throws Exception {
        // No UsbManager or callback is given, so only the router and its listening ports are
        // exercised.
        AccessoryEngine engine = new AccessoryEngine(context, null, null);
        SocketRouter router = engine.getRouter();
        Socket app = null;
        // Retries until the router's server socket on 7068 is bound.
        while (app == null) {
            try {
                app = new Socket(InetAddress.getLocalHost(), 7068);
            } catch (ConnectException notBoundYet) {
                Thread.sleep(20);
            }
        }
        try {
            app.setSoTimeout(2000);
            int port = app.getLocalPort();
            InputStream in = app.getInputStream();
            // Frames for a connection the router has not taken yet are consumed without effect.
            long end = System.currentTimeMillis() + 5000;
            do {
                assertTrue(System.currentTimeMillis() < end);
                // Frames sent before the router takes the connection are consumed, so one-byte
                // frames are repeated until a dot arrives; that dot is then read and thrown away.
                router.parseStream(frame(3, port, "."), 0, 15, 31);
                Thread.sleep(20);
            } while (in.available() == 0);
            in.read();

            byte[] hello = frame(3, port, "hello");
            // One 19-byte frame split as 10 and 9 bytes across two calls must still be delivered
            // whole.
            router.parseStream(hello, 0, 10, 31);
            router.parseStream(hello, 10, hello.length - 10, 31);
            byte[] two = new byte[hello.length * 2];
            System.arraycopy(frame(3, port, "one"), 0, two, 0, hello.length - 2);
            System.arraycopy(frame(3, port, "two"), 0, two, hello.length - 2, hello.length - 2);
            // The "one" and "two" frames are 17 bytes each, copied back to back, so one call with
            // 34 bytes carries both.
            router.parseStream(two, 0, hello.length * 2 - 4, 31);
            byte[] overlong = frame(3, port, "lost");
            // The length byte now claims 40 data bytes where only 4 follow, so "lost" must not be
            // delivered and the next frame must still be found.
            overlong[6] = 40;
            router.parseStream(overlong, 0, overlong.length, 31);
            router.parseStream(frame(3, port, "last"), 0, 18, 31);
            // 5 + 3 + 3 + 4 = 15 bytes: only the frames that were whole arrive, in order.
            assertEquals("helloonetwolast", read(in, 15));

            // An empty type-2 frame for this port makes the router close the app's connection.
            router.parseStream(frame(2, port, ""), 0, 14, 31);
            assertEquals(-1, in.read());
        } finally {
            app.close();
            engine.close();
        }
    }

    /** Puts in a controller of this model that is not connected yet. */
    private UsbManager plugIn(String model, RemoteControllerStandIn.Framing framing) throws Exception {
        rc.close();
        rc = new RemoteControllerStandIn(context, drone, model, framing);
        rc.plugIn();
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Test
    public void o2ControllerOpensOnlyOnceThePermissionIsGranted() throws Exception {
        UsbManager usb = plugIn("O2", new RawFraming());
        UsbAccessory accessory = usb.getAccessoryList()[0];
        // With the permission revoked, connectUSB2 must wait for the permission broadcast.
        shadowOf(usb).revokePermission(accessory, context.getPackageName());
        api.connectUSB2();
        shadowOf(Looper.getMainLooper()).idle();
        // The same intent is reused; putExtra replaces the granted flag for the second broadcast.
        Intent answer = new Intent(UsbAccessoryBase.ACTION_USB_PERMISSION);
        context.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(api.isUsbConnected());

        shadowOf(usb).grantPermission(accessory);
        context.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        await(() -> connects.get() == 1);
    }

    @Test
    public void o2PlusControllerWhoseStreamEndsIsReportedGone() throws Exception {
        UsbManager usb = plugIn("O2PLUS", new LinkFraming());
        AtomicReference<String> state = new AtomicReference<>();
        // Success also arrives through onConnDeviceErr, as the state name ConnAccessorySuccess; a
        // disconnect sets "gone".
        AccessoryEngine engine = new AccessoryEngine(context, usb, new IAccessoryEngineCallBack() {
            public void onCreateLinkResult(int linkId, byte typeCode) {
            }

            public void onDeviceDisconnected() {
                state.set("gone");
            }

            public void onConnDeviceErr(AccessoryConnType type) {
                state.set(type.name());
            }
        });
        engine.refreshAccessory(null);
        await(() -> "ConnAccessorySuccess".equals(state.get()));
        // Unplugging ends the accessory stream, which the engine must report as a disconnect.
        rc.unplug();
        await(() -> "gone".equals(state.get()));
        engine.close();
    }

    @Test
    public void withPort3008TakenImageDataIsDroppedAndTheRelayFailsAndAStoppedHeartbeatEnds() throws Exception {
        AccessoryEngine engine;
        // Port 3008 is held for the whole block, so the engine cannot bind it.
        try (DatagramSocket taken = new DatagramSocket(3008)) {
            engine = new AccessoryEngine(context, null, null);
            // Sending image data with 3008 taken must not throw; the data is dropped.
            engine.getRouter().sendUdp(new byte[1], 0, 1, 9000);
            // A relay needs port 3008 and fails with SocketException while it is taken.
            assertThrows(SocketException.class, () -> new UdpRelay(engine));
        }
        engine.startHeartbeat();
        // The thread is kept before stopping, so the test can join it and check that it ended.
        Thread heartbeat = engine.heartbeatThread;
        engine.stopHeartbeat();
        heartbeat.join(5000);
        assertFalse(heartbeat.isAlive());
        engine.close();
    }

    /** Connects an app with this receive buffer to port 7068 and waits until the router has taken it. */
    private static Socket app(SocketRouter router, int receiveBuffer) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            Socket app = new Socket();
            app.setReceiveBufferSize(receiveBuffer);
            app.setSoTimeout(2000);
            try {
                app.connect(new InetSocketAddress(InetAddress.getLocalHost(), 7068));
                while (app.getInputStream().available() == 0) {
                    assertTrue(System.currentTimeMillis() < end);
                    router.parseStream(frame(3, app.getLocalPort(), "."), 0, 15, 31);
                    Thread.sleep(20);
                }
                assertEquals('.', app.getInputStream().read());
                return app;
            } catch (ConnectException notBoundYet) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void channel31ForgetsAResetAppWritesWholeFramesToASlowOneAndStopsFreeingItsPorts() throws Exception {
        AccessoryEngine engine = new AccessoryEngine(context, null, null);
        SocketRouter router = engine.getRouter();
        Socket reset = app(router, 65536);
        byte[] toReset = frame(3, reset.getLocalPort(), ".");
        // A linger time of zero makes close reset the connection at once instead of closing it
        // normally.
        reset.setSoLinger(true, 0);
        reset.close();
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                // While the router still holds the reset socket, writing to its port throws; the
                // loop waits until a write returns normally, which shows the router has dropped
                // it, within 5 s.
                router.parseStream(toReset, 0, toReset.length, 31);
                break;
            } catch (IOException stillKept) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }

        // More than the socket buffers hold: the app reads once the writer is done or held up.
        try (Socket slow = app(router, 2048)) {
            // Each block is a 1014-byte frame carrying 1000 data bytes, and 6000 of them make
            // 6,000,000 bytes, far more than the 2048-byte buffer can hold.
            byte[] block = frame(3, slow.getLocalPort(), ".".repeat(1000));
            Thread writer = new Thread(() -> {
                try {
                    for (int i = 0; i < 6000; i++) {
                        router.parseStream(block, 0, block.length, 31);
                    }
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            });
            writer.start();
            // Keeps the previous reading, so two equal nonzero readings in a row show the writer
            // is held up by the full buffers.
            int[] buffered = {-1};
            await(() -> {
                int before = buffered[0];
                try {
                    buffered[0] = slow.getInputStream().available();
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                return !writer.isAlive() || buffered[0] > 0 && buffered[0] == before;
            });
            // Every data byte of all 6000 frames must arrive, so none were dropped or cut while
            // the reader lagged.
            assertEquals(6000 * 1000, slow.getInputStream().readNBytes(6000 * 1000).length);
            writer.join();
        }

        engine.close();
        // Each bind throws if the engine still holds that port, so these lines check that close
        // freed 7068, 3008 and 9000.
        new ServerSocket(7068, 1, InetAddress.getLocalHost()).close();
        new DatagramSocket(new InetSocketAddress(InetAddress.getLocalHost(), 3008)).close();
        new DatagramSocket(new InetSocketAddress(InetAddress.getLocalHost(), 9000)).close();
    }
}
