/*
 * Checks that UdpSocket turns the byte stream arriving on the image port into whole NAL units
 * handed to dataCB, however the datagrams cut it. The receiver thread runs socket.start, which
 * keeps receiving until stop, while the test sends datagrams and waits on units. The last unit of
 * a burst is held until the next start code shows where it ends, which is why most waits expect
 * one unit fewer than was sent. Pausing drops both the held unit and new data.
 */
package com.evralix.library;

import static com.evralix.standin.DroneVideoStandIn.IDR;
import static com.evralix.standin.DroneVideoStandIn.NON_IDR;
import static com.evralix.standin.DroneVideoStandIn.PPS;
import static com.evralix.standin.DroneVideoStandIn.SPS;
import static com.evralix.standin.DroneVideoStandIn.nal;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evralix.gdusocket.cs.CBUdpSocket;
import com.evralix.gdusocketmodel.GlobalVariable;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UdpSocketTest {
    private final List<byte[]> units = Collections.synchronizedList(new ArrayList<>());
    private final UdpSocket socket = new UdpSocket();
    private final Thread receiver = new Thread(() -> socket.start(new CBUdpSocket() {
        @Override
        public void dataCB(byte[] data, int dataLength) {
            // Keeps only the first dataLength bytes of the buffer handed over.
            units.add(Arrays.copyOf(data, dataLength));
        }

        @Override
        public void stateChange(byte tag) {
        }
    }, GlobalVariable.UDP_SOCKET_IMG_PORT));
    private DatagramSocket sender;

    @After
    public void tearDown() {
        socket.stop();
        if (sender != null) {
            sender.close();
        }
    }

    @Test
    public void handsOverWholeUnitsHoweverDatagramsCutThem() throws Exception {
        receiver.start();
        sender = new DatagramSocket();
        // Bytes before the first start code (the tail of a unit sent earlier) are dropped.
        while (socket.getReceiverData() == 0) {
            send(new byte[]{(byte) 0xAA});
            Thread.sleep(10);
        }

        // Every cut point of a small stream, inside start codes included.
        byte[][] small = {nal(SPS, 0, 12), nal(PPS, 0, 8), nal(IDR, 1, 40), nal(NON_IDR, 2, 9)};
        byte[] stream = concat(small);
        List<byte[]> expected = new ArrayList<>();
        // Each round cuts the stream one byte later, starting inside the first start code. Four
        // units go out per round, but the last one is released only by the next round's SPS, so
        // after round k there are 4k - 1 units.
        for (int cut = 1; cut < stream.length; cut++) {
            send(Arrays.copyOfRange(stream, 0, cut), Arrays.copyOfRange(stream, cut, stream.length));
            expected.addAll(Arrays.asList(small));
            awaitUnits(expected.size() - 1);
        }

        // Units longer than a datagram, in 4096-byte datagrams as the USB relays send them.
        byte[][] big = {nal(IDR, 3, 9000), nal(NON_IDR, 4, 4096), nal(NON_IDR, 5, 600)};
        stream = concat(big);
        for (int offset = 0; offset < stream.length; offset += 4096) {
            send(Arrays.copyOfRange(stream, offset, Math.min(offset + 4096, stream.length)));
        }
        expected.addAll(Arrays.asList(big));
        awaitUnits(expected.size() - 1);
        assertEquals(600, socket.getReceiverData());

        // Paused: the unit held and what arrives are dropped; resumed: delivery restarts at the
        // next start code.
        socket.onPause();
        // Frame 6 arrives while paused and is dropped together with the held frame 5.
        send(nal(NON_IDR, 6, 100));
        Thread.sleep(100);
        socket.onResume();
        // After the resume, the second half of frame 6 has no start code ahead of it and is
        // dropped. Frame 7 is delivered and frame 8 is held, so expected swaps the lost frame 5
        // for frame 7 and the wait covers every entry.
        send(Arrays.copyOfRange(nal(NON_IDR, 6, 100), 50, 100), nal(NON_IDR, 7, 50), nal(NON_IDR, 8, 50));
        expected.set(expected.size() - 1, nal(NON_IDR, 7, 50));
        awaitUnits(expected.size());
        assertEquals(expected.size(), units.size());
        for (int i = 0; i < expected.size(); i++) {
            assertArrayEquals("unit " + i, expected.get(i), units.get(i));
        }

        socket.stop();
        // stop makes start return, so the receiver thread must end within a second.
        receiver.join(1000);
        assertFalse(receiver.isAlive());
    }

    private void send(byte[]... datagrams) throws Exception {
        for (byte[] datagram : datagrams) {
            sender.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(),
                    GlobalVariable.UDP_SOCKET_IMG_PORT));
        }
    }

    private void awaitUnits(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (units.size() < count) {
            assertTrue("units: " + units.size() + " of " + count, System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
