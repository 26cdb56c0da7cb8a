package com.evralix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evralix.remotecontrol.model.GDUComment;
import com.evralix.remotecontrol.usb.accessory.AccessoryEngine;
import com.evralix.remotecontrol.usb.accessory.SocketRouter;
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
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** The remote controllers GduRCManager opens besides the Saga one, and AccessoryEngine's TCP channel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteControllerStandIn.UsbManagerShadow.class)
public class UsbBridgesTest extends UsbLinkSetup {

    /** Plugs in a controller of this model, which speaks this framing. */
    private void connectTo(String model, RemoteControllerStandIn.Framing framing) throws Exception {
        rc.close();
        rc = new RemoteControllerStandIn(context, drone, model, framing);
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
        return new String(in.readNBytes(count), StandardCharsets.US_ASCII);
    }

    @Test
    public void channel31StreamIsCutAtItsEndMarkersAndRoutedByPort() throws Exception {
        AccessoryEngine engine = new AccessoryEngine(context, null, null);
        SocketRouter router = engine.getRouter();
        Socket app = null;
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
                router.parseStream(frame(3, port, "."), 0, 15, 31);
                Thread.sleep(20);
            } while (in.available() == 0);
            in.read();

            byte[] hello = frame(3, port, "hello");
            router.parseStream(hello, 0, 10, 31);
            router.parseStream(hello, 10, hello.length - 10, 31);
            byte[] two = new byte[hello.length * 2];
            System.arraycopy(frame(3, port, "one"), 0, two, 0, hello.length - 2);
            System.arraycopy(frame(3, port, "two"), 0, two, hello.length - 2, hello.length - 2);
            router.parseStream(two, 0, hello.length * 2 - 4, 31);
            byte[] overlong = frame(3, port, "lost");
            overlong[6] = 40;
            router.parseStream(overlong, 0, overlong.length, 31);
            router.parseStream(frame(3, port, "last"), 0, 18, 31);
            assertEquals("helloonetwolast", read(in, 15));

            router.parseStream(frame(2, port, ""), 0, 14, 31);
            assertEquals(-1, in.read());
        } finally {
            app.close();
            engine.close();
        }
    }
}
