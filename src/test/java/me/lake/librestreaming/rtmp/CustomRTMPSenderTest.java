/*
 * Drives CustomRTMPSender against RtmpServerStandIn through the RtmpClient in stubs, which sends
 * each write as a record of type, timestamp, size and data that awaitRecords returns. The tests
 * check what reaches the server after connecting: the sequence header, formatted video, and audio
 * without its ADTS header. They also check the timestamps, the speed and frame-rate figures, and
 * how the sender reacts to dropped connections and to a server that is gone. Listener callbacks
 * only append to events, which the test polls with timeouts.
 */
package me.lake.librestreaming.rtmp;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evralix.gdudecoder.SpsPpsUtils;
import com.evralix.standin.RtmpServerStandIn;
import com.evralix.standin.StreamSourceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class CustomRTMPSenderTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final List<byte[]> spsAndPps = new SpsPpsUtils().getSpsAndPPS((byte) 0);
    private final byte[] audio = StreamSourceStandIn.adts(new byte[]{7, 8, 9});
    private RtmpServerStandIn server;
    private CustomRTMPSender sender;
    /**
     * When set, onDisconnect closes the sender inside the callback before recording the event, so
     * the test can see that a close at that point releases the connection.
     */
    private boolean closeOnDisconnect;
    private final IRTMPSender.OnRTMPSenderListener listener = new IRTMPSender.OnRTMPSenderListener() {
        @Override
        public void onConnectSucceed() {
            events.add("connected");
        }

        @Override
        public void onConnectFailed() {
            events.add("failed");
        }

        @Override
        public void onSendError(int count) {
        }

        @Override
        public void onDisconnect() {
            if (closeOnDisconnect) {
                sender.close();
            }
            events.add("disconnected");
        }

        @Override
        public void onReConnect(boolean reconnected) {
            events.add("reconnected " + reconnected);
        }
    };

    @Before
    public void setUp() throws IOException {
        server = new RtmpServerStandIn(0);
        sender = new CustomRTMPSender();
        sender.setOnRTMPSenderListener(listener);
        // The first record on each connection is the header built from these SPS and PPS, so they
        // are set before connecting.
        sender.setSpsAndPps(spsAndPps);
        // Connecting runs in the background; each test waits for "connected" in events.
        sender.connectRTMP("rtmp://127.0.0.1:" + server.getPort() + "/live/drone");
    }

    @After
    public void tearDown() throws IOException {
        sender.close();
        sender.onDestroy();
        server.close();
    }

    @Test
    public void pushesHeaderAndPacketsWithTimestampsAndReconnectsAfterADrop() throws Exception {
        assertEquals("connected", events.poll(5, SECONDS));
        PacketFormatter formatter = new PacketFormatter();
        byte[] frame = new byte[300];
        // Bytes 0 to 3 form the start code 00 00 00 01, and 0x65 is an IDR NAL header, so the
        // frame is formatted as a key frame.
        frame[3] = 1;
        frame[4] = 0x65;
        sender.sendVideoData(frame, frame.length);
        // Waiting for the header and video records before the 20 ms sleep puts the audio timestamp
        // at least 20 ms after the video's 0.
        server.awaitRecords(2, 5000);
        Thread.sleep(20);
        sender.sendAudioData(audio, audio.length);

        List<RtmpServerStandIn.Record> records = server.awaitRecords(3, 5000);
        assertEquals(3, records.size());
        assertEquals("/live/drone", records.get(0).path);
        assertRecord(records.get(0), 9, formatter.buildHeader(spsAndPps));
        assertEquals(0, records.get(0).timestamp);
        assertRecord(records.get(1), 9, formatter.formatVideoPacket(frame));
        assertEquals(0, records.get(1).timestamp);
        // The record holds only 7, 8, 9: adts wrapped them, and the sender strips that header
        // again.
        assertRecord(records.get(2), 8, new byte[]{7, 8, 9});
        assertTrue(records.get(2).timestamp >= 20);
        // The speed is the byte count of the one video record over a 3000 ms window (300 bytes
        // would give 100); one frame in the last second gives a frame rate of 1.
        assertEquals(records.get(1).data.length * 1000 / 3000, sender.getVideoSpeed());
        assertEquals(1f, sender.getSendFrameRate(), 0f);

        server.dropConnections();
        // After the drop is reported, the sender reconnects by itself. The new connection again
        // starts with the header followed by audio, and only one handle remains open, so the old
        // one was closed.
        sendAudioUntil("disconnected");
        assertEquals("reconnected true", events.poll(5, SECONDS));
        records = server.awaitRecords(5, 5000);
        assertEquals(5, records.size());
        assertRecord(records.get(3), 9, formatter.buildHeader(spsAndPps));
        assertRecord(records.get(4), 8, audio);
        assertEquals(1, RtmpClient.openCount());

        // Closed when a drop is reported, the sender releases its connection.
        closeOnDisconnect = true;
        // With the sender closed inside onDisconnect, no handle is left open.
        server.dropConnections();
        sendAudioUntil("disconnected");
        assertEquals(0, RtmpClient.openCount());
    }

    @Test
    public void givesUpReconnectingWhenTheServerIsGoneEvenWithoutAListener() throws Exception {
        assertEquals("connected", events.poll(5, SECONDS));
        int port = server.getPort();
        // With the server closed, retries fail, and "reconnected false" must arrive within 15 s.
        server.close();
        sendAudioUntil("disconnected");
        assertEquals("reconnected false", events.poll(15, SECONDS));

        // Retried and given up again without a listener, it still reconnects when asked.
        sender.removeOnRTMPSenderListener();
        sender.connectByUser();
        long end = System.currentTimeMillis() + 15000;
        // reconnectAllowed turning false shows that the retries gave up again, this time with no
        // listener to report to.
        while (sender.reconnectAllowed) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        sender.setOnRTMPSenderListener(listener);
        // A new server on the old port lets the next connectByUser succeed, which is reported as
        // "reconnected true".
        server = new RtmpServerStandIn(port);
        sender.connectByUser();
        assertEquals("reconnected true", events.poll(5, SECONDS));
    }

    private void sendAudioUntil(String event) throws InterruptedException {
        // Sends one audio packet per round and waits 10 ms for any event, for up to 5 s; the first
        // event that arrives must be the expected one.
        long end = System.currentTimeMillis() + 5000;
        String got;
        do {
            sender.sendAudioData(audio, audio.length);
            got = events.poll(10, MILLISECONDS);
        } while (got == null && System.currentTimeMillis() < end);
        assertEquals(event, got);
    }

    private static void assertRecord(RtmpServerStandIn.Record record, int type, byte[] data) {
        assertEquals(type, record.type);
        assertArrayEquals(data, record.data);
    }
}
