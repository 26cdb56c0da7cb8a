/*
 * Checks the frame layout SagaEncoder builds, and how RingBuffer and SagaDispatcher rebuild frames
 * that are split across reads. read follows one reader pass: it writes the bytes, looks for the
 * command head FF 5A or the image head FF A5 5A FF, and parses from the match. It repeats until no
 * head is left or a frame is still incomplete. Image frames are recorded directly, while other
 * frames go through dispatch to the data, version and state listeners; each appends to dispatched,
 * so the order of all events can be checked.
 */
package com.evralix.remotecontrol.usb.saga;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SagaFramingTest {

    private final SagaEncoder encoder = new SagaEncoder();
    private final SagaDispatcher dispatcher = new SagaDispatcher();
    private final RingBuffer buffer = new RingBuffer(40960);
    private final List<String> dispatched = new ArrayList<>();

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /** One USB read, handled as UsbSagaConnection's reader does. */
    private void read(byte[] data) {
        buffer.write(data, data.length);
        // Any value above NO_MATCH means a head was found; a null from parsePacket leaves the
        // partial frame in the buffer for the next read.
        byte match = buffer.findMatch(bytes(0xFF, 0x5A), bytes(0xFF, 0xA5, 0x5A, 0xFF));
        while (match > buffer.NO_MATCH) {
            SagaPacket packet = dispatcher.parsePacket(buffer, match);
            if (packet == null) {
                dispatched.add("incomplete");
                break;
            }
            if (packet.isImg) {
                dispatched.add("image " + new String(packet.payload));
            } else {
                dispatcher.dispatch(packet);
            }
            match = buffer.findMatch(bytes(0xFF, 0x5A), bytes(0xFF, 0xA5, 0x5A, 0xFF));
        }
    }

    @Test
    public void framesCarryLengthSumCommandAndPayloadLowByteFirst() {
        // Head FF 5A, then the total length low byte first (12 = 9 head bytes + 3 payload). Next
        // comes a check byte equal to the payload sum ('U' + 5 + 0 = 90 = 0x5A; 1 + 2 = 3), then
        // the command low byte first (0x0090 = 144), the payload length and the payload. Only the
        // given count is taken, so pack uses 3 of 9 bytes and packCommand 2 of 3.
        byte[] drone = bytes('U', 5, 0, 1, 7, 0x10, 0x55, 0xF0, 0x90);
        assertArrayEquals(bytes(0xFF, 0x5A, 12, 0, 0x5A, 0x01, 0, 3, 0, 'U', 5, 0),
                encoder.pack(drone, 3));
        assertArrayEquals(bytes(0xFF, 0x5A, 11, 0, 3, 0x90, 0, 2, 0, 1, 2),
                encoder.packCommand((short) 144, bytes(1, 2, 3), 2));
        assertArrayEquals(bytes(0xFF, 0x5A, 10, 0, 9, 0x02, 0, 1, 0, 9), encoder.packRaw(bytes(9)));
        // Frames without payload are 9 bytes long with check 0: command 3 for the heartbeat, 5 for
        // version and 6 for state.
        assertArrayEquals(bytes(0xFF, 0x5A, 9, 0, 0, 0x03, 0, 0, 0), encoder.buildHeartbeatFrame());
        assertArrayEquals(bytes(0xFF, 0x5A, 9, 0, 0, 0x05, 0, 0, 0), encoder.buildVersionRequest());
        assertArrayEquals(bytes(0xFF, 0x5A, 9, 0, 0, 0x06, 0, 0, 0), encoder.buildStateRequest());
    }

    @Test
    public void framesCutAcrossReadsAreDispatchedWhole() {
        dispatcher.setDataListener((data, len) -> dispatched.add("data " + new String(data, 0, len)));
        dispatcher.setVersionListener(version -> dispatched.add("version " + version));
        dispatcher.setStateListener(charging -> dispatched.add("state " + charging));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The two junk bytes come before any head and are skipped.
        stream.writeBytes(bytes(0x00, 0x13));
        stream.writeBytes(encoder.pack("drone".getBytes(), 5));
        // The image head is 11 bytes; its length field 14 covers those 11 plus the 3-byte payload,
        // whose length is given again at offset 9.
        stream.writeBytes(bytes(0xFF, 0xA5, 0x5A, 0xFF, 14, 0, 0, 0, 0, 3, 0));
        stream.writeBytes("img".getBytes());
        stream.writeBytes(encoder.packCommand(SagaEncoder.CMD_VERSION, "RC V1.V12.7".getBytes(), 11));
        stream.writeBytes(encoder.packCommand(SagaEncoder.CMD_STATE, bytes(1), 1));
        byte[] all = stream.toByteArray();
        // The first read ends two bytes into the 5-byte payload of the 14-byte data frame, so
        // parsePacket gives null once.
        int cut = 2 + 9 + 2;
        // Just past the first byte of the version frame's head.
        int headCut = all.length - (9 + 11) - (9 + 1) + 1;

        read(Arrays.copyOfRange(all, 0, cut));
        assertEquals(List.of("incomplete"), dispatched);
        read(Arrays.copyOfRange(all, cut, headCut));
        read(Arrays.copyOfRange(all, headCut, all.length));
        assertEquals(List.of("incomplete", "data drone", "image img", "version RC V1.V12.7", "state true"),
                dispatched);
        // Every byte was consumed, the junk included.
        assertEquals(0, buffer.getAvailable());
    }

    @Test
    public void aHeaderAloneIsNotYetAFrame() {
        byte[] frame = encoder.packCommand(SagaEncoder.CMD_VERSION, "V".getBytes(), 1);
        // Only 6 of the 10 bytes are written, so the head is present but the payload is not; null
        // is passed as the image head because only a command frame is sought.
        buffer.write(frame, 6);
        assertNull(dispatcher.parsePacket(buffer, buffer.findMatch(bytes(0xFF, 0x5A), null)));
        buffer.write(Arrays.copyOfRange(frame, 6, frame.length), frame.length - 6);
        SagaPacket packet = dispatcher.parsePacket(buffer, buffer.findMatch(bytes(0xFF, 0x5A), null));
        assertEquals(SagaEncoder.CMD_VERSION, packet.cmd);
        // pckLength counts the whole frame, 9 head bytes plus 1 payload byte, and checkNum is the
        // sum of that single payload byte.
        assertEquals(10, packet.pckLength);
        assertEquals('V', packet.checkNum);
        assertArrayEquals("V".getBytes(), packet.payload);
    }
}
