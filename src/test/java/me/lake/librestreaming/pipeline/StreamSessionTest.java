/*
 * Tests StreamSession against StreamSourceStandIn over TCP, and PacketParser on its own.
 * StreamConnection.SERVER_PORT is static, so setUp points it at the source's port and tearDown
 * restores the default for later tests. The session requests a named stream and its parser cuts
 * the bytes into RtmpPacket objects at marker headers. Both paths deliver to the packets queue,
 * which the test polls with timeouts.
 */
package me.lake.librestreaming.pipeline;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.evralix.standin.StreamSourceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.lake.librestreaming.rtmp.RtmpPacket;

@RunWith(RobolectricTestRunner.class)
public class StreamSessionTest {
    private final BlockingQueue<RtmpPacket> packets = new LinkedBlockingQueue<>();
    private final int defaultPort = StreamConnection.SERVER_PORT;
    private final StreamSession session = new StreamSession();
    private final PacketParser parser = new PacketParser();
    private StreamSourceStandIn source;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the source take a free port, which is read back with getPort.
        source = new StreamSourceStandIn(0);
        StreamConnection.SERVER_PORT = source.getPort();
    }

    @After
    public void tearDown() throws IOException {
        session.stop();
        parser.stop();
        source.close();
        StreamConnection.SERVER_PORT = defaultPort;
    }

    @Test
    public void startPullsTheSourceAndItsPacketsReachTheListenerUntilItClosesThenStops() throws Exception {
        BlockingQueue<String> ends = new LinkedBlockingQueue<>();
        byte[] first = frame(1);
        byte[] second = frame(2);
        source.setFrames("cam1", first, second, frame(3));
        session.setListener(new StreamSession.PacketListener() {
            @Override
            public void onPacket(RtmpPacket packet) {
                packets.add(packet);
            }

            @Override
            public void onDisconnect() {
                ends.add("end");
            }
        });
        session.start("cam1");

        // a frame becomes a packet when the next one's header arrives, so the last one stays
        assertArrayEquals(first, packets.poll(5, SECONDS).data);
        assertArrayEquals(second, packets.poll(5, SECONDS).data);
        // The source saw exactly one request, for cam1.
        assertEquals(List.of("cam1"), source.requests());

        source.close();
        // Closing the source must give one onDisconnect, and no second one within 300 ms.
        assertEquals("end", ends.poll(5, SECONDS));
        assertNull(ends.poll(300, MILLISECONDS));
        // the parser's threads end with the session
        assertFalse(Thread.getAllStackTraces().values().stream()
                .anyMatch(trace -> Arrays.toString(trace).contains(PacketParser.class.getName())));
    }

    @Test
    public void markersEndPacketsAndShortPacketsAreDropped() throws Exception {
        // Each packet starts with the marker FF F1, a type byte and these four bytes; its data is
        // what follows, up to the next marker.
        byte[] rest = {(byte) 0x80, 1, 2, 3};
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(new byte[]{(byte) 0xff, (byte) 0xf1, 0x50});
        stream.write(rest);
        stream.write(frame(1));
        // 0x5c ends a packet that comes out zero-filled
        stream.write(new byte[]{(byte) 0xff, (byte) 0xf1, 0x5c});
        stream.write(rest);
        stream.write(frame(2));
        stream.write(new byte[]{(byte) 0xff, (byte) 0xf1, 0x50});
        stream.write(rest);
        // This 4-byte body is dropped as too short, while 20-byte bodies pass.
        stream.write(new byte[]{4, 4, 4, 4});
        stream.write(new byte[]{(byte) 0xff, (byte) 0xf1, 0x50});
        stream.write(rest);
        stream.write(frame(5));
        stream.write(new byte[]{(byte) 0xff, (byte) 0xf1, 0x50});
        byte[] bytes = stream.toByteArray();
        parser.setHandler(packets::add);
        parser.feed(bytes, bytes.length);

        // Three packets come out in the order sent, without the short one, and nothing more
        // follows within 100 ms.
        assertArrayEquals(new byte[frame(1).length], packets.poll(5, SECONDS).data);
        assertArrayEquals(frame(2), packets.poll(5, SECONDS).data);
        assertArrayEquals(frame(5), packets.poll(5, SECONDS).data);
        assertNull(packets.poll(100, MILLISECONDS));
    }

    private static byte[] frame(int value) {
        byte[] frame = new byte[20];
        Arrays.fill(frame, (byte) value);
        return frame;
    }
}
