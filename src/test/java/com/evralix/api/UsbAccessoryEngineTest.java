package com.evralix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.evralix.gdusocket.GduSocketManager;
import com.evralix.gdusocket.ce.GduCESocket;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.usb.UsbAccessoryEngine;
import com.evralix.standin.ArlinkFraming;
import com.evralix.standin.RemoteControllerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteControllerStandIn.UsbManagerShadow.class)
public class UsbAccessoryEngineTest extends UsbLinkSetup {
    /**
     * Shared with the controller, so packets the engine sends can be looked up here by type.
     */
    private final ArlinkFraming framing = new ArlinkFraming();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private UsbAccessoryEngine engine;

    /** Opens the controller with the engine and points the SDK at the engine's port 3004. */
    private void open() throws Exception {
        // The default controller is closed first, so only the one using this framing is plugged
        // in.
        rc.close();
        rc = new RemoteControllerStandIn(context, drone, "AR8020", framing);
        rc.plugIn();
        engine = new UsbAccessoryEngine(context);
        engine.setUsbListener(recordingInto(events));
        engine.connectAccessory();
        await(() -> events.contains("open"));
        GduSocketManager sockets = GduSocketManager.getInstance();
        sockets.reInitIp("127.0.0.1");
        sockets.reInitPort(3004);
        sockets.startConnect();
        // The SDK's socket now reaches the drone through the engine rather than over Wi-Fi.
        await(() -> connects.get() == 1);
    }

    @After
    public void closeEngine() {
        if (engine != null) {
            engine.closeAccessory();
        }
    }

    @Test
    public void droneCommandGoesOutAs0x84AndItsReplyComesInAPollAnswer() throws Exception {
        open();
        // An app connection on port 7068, kept open to check that closing the engine ends it.
        Socket client = new Socket(InetAddress.getLocalHost(), 7068);
        client.setSoTimeout(3000);
        commandGetsItsReply();
        // The link fields are filled from the poll answer; waiting for one of them ensures the
        // rest are set before they are checked.
        await(() -> GlobalVariable.arlink_skyBEnergy == 63);
        assertEquals(1, GlobalVariable.arlink_linkStatus);
        assertEquals(90, GlobalVariable.arlink_grdSignalQuality);
        assertEquals(60, GlobalVariable.arlink_grdAEnergy);
        engine.closeAccessory();
        await(() -> events.contains("close"));
        assertEquals(0, GlobalVariable.RC_usb_hadConn);
        // -1 means end of stream: closing the engine also closed this app's connection.
        assertEquals(-1, client.getInputStream().read());
        client.close();
    }

    @Test
    public void settingsAndTheTestFileAreQueuedAsTheirCommands() throws Exception {
        open();
        // Two packets' worth of data: the test expects exactly two 0x90 packets that join back
        // into the file, so 288 bytes go in each.
        byte[] file = new byte[2 * 288];
        // A fixed seed keeps the file content the same on every run.
        new Random(3).nextBytes(file);
        File path = new File(Environment.getExternalStorageDirectory(), "gdu/test.mp4");
        path.getParentFile().mkdirs();
        Files.write(path.toPath(), file);
        // Eight bytes are set here, but the 0x67 packet checked below carries only the first
        // seven.
        GlobalVariable.matchID = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        engine.sendMatchId();
        assertEquals(0, engine.setMode(1));
        // Mode 2 is rejected with -1 and sends nothing, which is why only one 0x22 packet, holding
        // 1, is expected.
        assertEquals(-1, engine.setMode(2));
        engine.setLinkMode2();
        // The two link-mode calls produce 0x6F packets holding 2 and then 0, in call order.
        engine.setLinkMode0();
        engine.sendPing();
        engine.requestStatus();
        engine.startTestFileSend();
        await(() -> framing.packets(0x90).size() == 2);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        framing.packets(0x90).forEach(sent::writeBytes);
        assertArrayEquals(file, sent.toByteArray());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7}, framing.packets(0x67).get(0));
        assertArrayEquals(new byte[]{1}, framing.packets(0x22).get(0));
        assertEquals(1, framing.packets(0x22).size());
        assertArrayEquals(new byte[]{2}, framing.packets(0x6F).get(0));
        assertArrayEquals(new byte[]{0}, framing.packets(0x6F).get(1));
        // The ping and the status request add exactly one packet each, of types 0x00 and 0x19.
        assertEquals(1, framing.packets(0x00).size());
        assertEquals(1, framing.packets(0x19).size());
        // A send whose file cannot be opened (here a folder) must not refuse the sends after it.
        Files.delete(path.toPath());
        path.mkdir();
        // Each await keeps starting new sends until its condition holds, so these three require a
        // toast without the warning prefix, then one with it, then one without it again.
        await(() -> !sendToast().startsWith("Warnning"));
        await(() -> sendToast().startsWith("Warnning"));
        await(() -> !sendToast().startsWith("Warnning"));
    }

    /** Starts a test file send and returns the toast it shows. */
    private String sendToast() {
        // The count is taken first so that a toast from an earlier send is not mistaken for this
        // one.
        int shown = ShadowToast.shownToastCount();
        engine.startTestFileSend();
        await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aFullRingIsStillParsed() throws Exception {
        open();
        List<Integer> arrived = new CopyOnWriteArrayList<>();
        GduSocketManager.getInstance().getCommunication().addCycleACKCB((byte) 0x61, (code, frame) -> arrived.add(0x61));
        // Zero bytes with no packet header, enough to fill the ring.
        rc.write(new byte[2 * 409600]);
        // What comes while the ring is full is dropped, so the packet is sent until one gets in.
        await(() -> {
            try {
                // Each poll writes another copy, since copies arriving while the ring is full are
                // dropped.
                rc.write(ArlinkFraming.packet(0x87, frame(0x61)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return !arrived.isEmpty();
        });
    }

    private static byte[] frame(int cmd) {
        return GduCESocket.buildFrame((byte) 1, (byte) 0, (byte) cmd, (byte) 7);
    }

    /** Long header FF A5 5A FF, body length at 12 and 13, then the sum of those 14 bytes; the body follows. */
    private static byte[] longFrame(byte[] body, int sumError) {
        // Sixteen header bytes: the four-byte marker, eight zero bytes, the little-endian body
        // length at offsets 12 and 13, then the checksum.
        ByteBuffer header = ByteBuffer.allocate(16 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{(byte) 0xFF, (byte) 0xA5, 0x5A, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0})
                .putShort((short) body.length);
        int sum = 0;
        for (int i = 0; i < 14; i++) {
            sum += header.get(i) & 0xFF;
        }
        // For a 10-byte body the sum is 255 + 165 + 90 + 255 + 10 = 775, stored as 0x0307; a
        // sumError of 1 stores 776 instead, so the header fails its check.
        return header.putShort((short) (sum + sumError)).put(body).array();
    }

    @Test
    public void headerSearchAndChecksumsLetOnlyWholePacketsThrough() throws Exception {
        open();
        List<Integer> arrived = new CopyOnWriteArrayList<>();
        for (int cmd = 0x61; cmd <= 0x65; cmd++) {
            // Records each frame's command as an unsigned value, so the list shows which of the
            // five frames got through.
            GduSocketManager.getInstance().getCommunication().addCycleACKCB((byte) cmd, (code, frame) -> arrived.add(frame.frame_cmd & 0xFF));
        }
        byte[] badSum = ArlinkFraming.packet(0x87, frame(0x62));
        // Corrupts one byte of an otherwise valid 0x62 packet.
        badSum[8]++;
        byte[] badType = ArlinkFraming.packet(0x87, frame(0x63));
        badType[4] = 2;
        ByteArrayOutputStream noise = new ByteArrayOutputStream();
        // Leading junk, including 0xFF bytes that could start a marker, makes the parser search
        // for the next real header.
        noise.writeBytes(new byte[]{0x12, (byte) 0xFF, (byte) 0xFF, 0x13});
        noise.writeBytes(ArlinkFraming.packet(0x87, frame(0x61)));
        noise.writeBytes(badSum);
        noise.writeBytes(badType);
        noise.writeBytes(longFrame(frame(0x64), 1));
        noise.writeBytes(longFrame(frame(0x65), 0));
        rc.write(noise.toByteArray());
        await(() -> arrived.contains(0x65));
        // Only the clean short packet and the long frame with the right checksum come through, in
        // stream order; the damaged sum, the wrong type and the off-by-one long frame are all
        // dropped.
        assertEquals(List.of(0x61, 0x65), arrived);
    }
}
