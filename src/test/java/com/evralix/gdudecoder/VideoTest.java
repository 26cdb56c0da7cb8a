/*
 * Feeds H.264 units over loopback UDP into H264Decoder and checks which units reach the codec, and
 * in what order, through a Robolectric shadow codec that records every input buffer in decoded.
 * The first test drives the whole path through GduDroneApi and DroneStandIn. The other tests build
 * the decoder with startDecoder and push units with send. Across pauses, resumes, a lost drone and
 * a stop, decoding has to restart at an IDR unit, and frame numbers must then run without gaps.
 * The codec callback fills decoded on another thread while the test polls it through await, and
 * tearDown releases whatever the test created.
 */
package com.evralix.gdudecoder;

import static com.evralix.standin.DroneVideoStandIn.IDR;
import static com.evralix.standin.DroneVideoStandIn.NON_IDR;
import static com.evralix.standin.DroneVideoStandIn.PPS;
import static com.evralix.standin.DroneVideoStandIn.SPS;
import static com.evralix.standin.DroneVideoStandIn.nal;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evralix.api.GduDroneApi;
import com.evralix.config.GduConfig;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.GduSocketManager;
import com.evralix.gdusocket.ce.GduCESocket;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.standin.DroneStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The units the codec was given, in order. */
    private final List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());
    private DroneStandIn drone;
    private GduDroneApi api;
    private H264Decoder decoder;
    private DatagramSocket sender;

    @Before
    public void setUp() {
        // The callback copies each input buffer's remaining bytes into decoded, so one queued
        // input buffer becomes one entry that can be compared byte for byte with a unit that was
        // sent.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> {
                    byte[] unit = new byte[in.remaining()];
                    in.get(unit);
                    decoded.add(unit);
                }));
    }

    @After
    public void tearDown() {
        // Each test sets only some of these fields (the first test sets drone and api, the others
        // decoder and sender), so each is checked for null before it is released.
        if (drone != null) {
            drone.close();
        }
        if (api != null) {
            api.onDestroy();
        }
        if (decoder != null) {
            decoder.requestRelease();
            decoder.stopDecoding();
        }
        if (sender != null) {
            sender.close();
        }
    }

    @Test
    public void droneVideoReachesCodecFromIdrUntilPausedOrLost() throws Exception {
        drone = new DroneStandIn(GduSocketManager.DRONE_PORT);
        GduConfig.DRONE_WIFI_IP = "127.0.0.1";
        api = GduDroneApi.getInstance();
        api.init();
        api.connectWifi();
        api.onResume();
        // Waits up to 10 s for 15 units; the first must be the IDR of frame 0, and the rest must
        // be consecutive frames.
        awaitDecoded(15);
        assertFromIdrInOrder(0);
        assertEquals(0, frame(decoded.get(0)));

        api.onPause();
        // The 300 ms let units already in flight reach the codec; the count taken then must not
        // grow over the next 800 ms.
        Thread.sleep(300);
        int paused = decoded.size();
        Thread.sleep(800);
        assertEquals(paused, decoded.size());

        api.onResume();
        awaitDecoded(paused + 5);
        assertFromIdrInOrder(paused);
        // The first unit after the resume is a later frame than the last one before the pause, so
        // decoding picks up the running stream at a later IDR rather than from frame 0.
        assertTrue(frame(decoded.get(paused)) > frame(decoded.get(paused - 1)));

        // The drone stops answering (its camera stream goes on): decoding stops.
        drone.setSilent(true);
        // Allows up to 6 s for the API to notice the silence and 1200 ms for units in flight, then
        // checks an 800 ms window in which decoded must not grow.
        await(() -> !api.isDroneConnected(), 6000);
        Thread.sleep(1200);
        int lost = decoded.size();
        Thread.sleep(800);
        assertEquals(lost, decoded.size());

        // The drone answers again: the next onResume decodes again from an IDR.
        drone.setSilent(false);
        await(api::isDroneConnected, 6000);
        api.onResume();
        awaitDecoded(lost + 5);
        assertFromIdrInOrder(lost);
    }

    @Test
    public void decodingStartsAtIdrAfterPauseAndResumeAndAfterAStop() throws Exception {
        startDecoder(null);
        // Frames 1 and 2 come before any IDR and are not decoded, and neither are the SPS and PPS
        // units. IDR 3 and frame 4 reach the codec, while frame 5 stays held as the last unit.
        send(nal(SPS, 0, 12), nal(PPS, 0, 8), nal(NON_IDR, 1, 500), nal(NON_IDR, 2, 500),
                nal(IDR, 3, 5000), nal(NON_IDR, 4, 500), nal(NON_IDR, 5, 500));
        awaitDecoded(2);

        decoder.pause();
        // Sent while paused, so all three are dropped, IDR 7 included; the held frame 5 never
        // reaches the codec either.
        send(nal(NON_IDR, 6, 500), nal(IDR, 7, 5000), nal(NON_IDR, 8, 500));
        Thread.sleep(300);
        decoder.resume();
        // After the resume, frames 9 and 10 are skipped until IDR 11, so the codec ends with 3, 4,
        // 11, 12 and frame 13 is held. The 100 ms sleep lets any extra unit show up before the
        // exact check.
        send(nal(NON_IDR, 9, 500), nal(NON_IDR, 10, 500), nal(IDR, 11, 5000), nal(NON_IDR, 12, 500),
                nal(NON_IDR, 13, 500));
        awaitDecoded(4);
        Thread.sleep(100);
        List<Integer> frames = new ArrayList<>();
        for (byte[] unit : decoded) {
            frames.add(frame(unit));
        }
        assertEquals(Arrays.asList(3, 4, 11, 12), frames);

        // Stopped, the same decoder can be started again.
        decoder.stopDecoding();
        // Waits up to 3 s for the codec to be released; IDR 14 must then be the fifth entry, so
        // the held frame 13 does not come out after the restart.
        await(() -> !decoder.hasCodec(), 3000);
        restartDecoder();
        send(nal(IDR, 14, 5000), nal(NON_IDR, 15, 500), nal(NON_IDR, 16, 500));
        awaitDecoded(6);
        assertEquals(14, frame(decoded.get(4)));
    }

    @Test
    public void listenerSeesEachUnitAndRecordingHoldsTheFramesDecodedMeanwhile() throws Exception {
        List<byte[]> packets = Collections.synchronizedList(new ArrayList<>());
        List<byte[]> parameterSets = new ArrayList<>();
        // By the time restartDecoder returns, the listener has been handed the SPS and PPS that
        // were given to initWithSurface.
        List<byte[]> spsAndPps = startDecoder(new OnDecoderListener() {
            @Override
            public void onSpsPpsGot(byte[] sps, byte[] pps) {
                parameterSets.addAll(Arrays.asList(sps, pps));
            }

            @Override
            public void onH264Got(byte[] data, int len) {
                packets.add(Arrays.copyOf(data, len));
            }
        });
        assertEquals(spsAndPps, parameterSets);

        // Indices 0 to 9 are SPS, PPS, IDR 0, frames 1 to 3, IDR 4 and frames 5 to 7.
        byte[][] units = {nal(SPS, 0, 12), nal(PPS, 0, 8), nal(IDR, 0, 9000), nal(NON_IDR, 1, 700),
                nal(NON_IDR, 2, 800), nal(NON_IDR, 3, 900), nal(IDR, 4, 9000), nal(NON_IDR, 5, 600),
                nal(NON_IDR, 6, 500), nal(NON_IDR, 7, 500)};
        // Each burst's last unit is held until the next start code arrives.
        send(Arrays.copyOfRange(units, 0, 5));
        // After units 0 to 4, the codec has IDR 0 and frame 1, with frame 2 held; the 50 ms let
        // that settle before recording starts.
        awaitDecoded(2);
        Thread.sleep(50);
        decoder.startRecording(folder.getRoot().getPath(), "video.h264");
        send(Arrays.copyOfRange(units, 5, 8));
        // Frame 3, IDR 4 and frame 5 release frame 2, frame 3 and IDR 4, so decoded reaches 5 and
        // frame 5 is held. The file therefore holds frame 2, although it was sent before
        // startRecording, as the check of decoded.get(2) below confirms.
        awaitDecoded(5);
        Thread.sleep(50);
        decoder.stopRecording();
        send(Arrays.copyOfRange(units, 8, 10));
        // Frames 6 and 7 release frames 5 and 6 after the recording stopped, so neither may be in
        // the file.
        awaitDecoded(7);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (byte[] unit : decoded.subList(2, 5)) {
            expected.write(unit);
        }
        File file = new File(folder.getRoot(), "video.h264");
        // Waits until the file reaches the expected size, then 200 ms more, so that any extra
        // bytes would show in the exact comparison.
        await(() -> file.length() >= expected.size(), 3000);
        Thread.sleep(200);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file.toPath()));
        assertArrayEquals(units[4], decoded.get(2));

        // The listener sees nine units byte for byte, SPS and PPS included, but not the held frame
        // 7 or the one-byte probes from restartDecoder.
        assertEquals(9, packets.size());
        for (int i = 0; i < packets.size(); i++) {
            assertArrayEquals("packet " + i, units[i], packets.get(i));
        }
    }

    private List<byte[]> startDecoder(OnDecoderListener listener) throws Exception {
        decoder = new H264Decoder(new GduCommunication(new GduCESocket("127.0.0.1", GduSocketManager.DRONE_PORT)));
        decoder.setListener(listener);
        sender = new DatagramSocket();
        return restartDecoder();
    }

    /** Starts the decoder as GduDecoder does, and waits until its socket takes datagrams. */
    private List<byte[]> restartDecoder() throws Exception {
        // Receiving starts before decoding and codec setup; the codec gets the SPS and PPS that
        // getSpsAndPPS returns for 0, at 320 by 240, with a null surface.
        decoder.startReceive();
        decoder.startDecode();
        SpsPpsUtils spsPpsUtils = new SpsPpsUtils();
        List<byte[]> spsAndPps = spsPpsUtils.getSpsAndPPS((byte) 0);
        decoder.initWithSurface(320, 240, spsAndPps.get(0), spsAndPps.get(1), null);
        long end = System.currentTimeMillis() + 5000;
        // Sends one-byte probes every 10 ms until getReceivedCount shows the socket has taken a
        // datagram, failing after 5 s, so that no unit is sent before the socket receives.
        while (decoder.getReceivedCount() <= 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            send(new byte[]{(byte) 0xAA});
            Thread.sleep(10);
        }
        return spsAndPps;
    }

    /** Sends the units as one stream in 4096-byte datagrams. */
    private void send(byte[]... units) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] unit : units) {
            stream.write(unit);
        }
        byte[] data = stream.toByteArray();
        // For example, a 10000-byte stream goes out as datagrams of 4096, 4096 and 1808 bytes, so
        // start codes and units may be split across datagrams.
        for (int offset = 0; offset < data.length; offset += 4096) {
            sender.send(new DatagramPacket(data, offset, Math.min(4096, data.length - offset),
                    InetAddress.getLoopbackAddress(), GlobalVariable.UDP_SOCKET_IMG_PORT));
        }
    }

    /** Checks that the units from index from on start at an IDR slice and run in frame order. */
    private void assertFromIdrInOrder(int from) {
        List<byte[]> units = new ArrayList<>(decoded);
        // Byte 4 is the NAL header that follows the 4-byte start code.
        assertEquals(IDR, units.get(from)[4]);
        for (int i = from + 1; i < units.size(); i++) {
            assertEquals(frame(units.get(i - 1)) + 1, frame(units.get(i)));
        }
    }

    private static int frame(byte[] unit) {
        // Bytes 5 and 6 each carry seven bits of the frame number, high part first: 0x01 and 0x05
        // give 1 << 7 | 5 = 133, so numbers run from 0 to 16383.
        return (unit[5] & 0x7F) << 7 | unit[6] & 0x7F;
    }

    private void awaitDecoded(int count) throws InterruptedException {
        await(() -> decoded.size() >= count, 10000);
    }

    /**
     * Polls the condition every 10 ms and fails with "timed out" once millis have passed;
     * awaitDecoded allows 10 s.
     */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
