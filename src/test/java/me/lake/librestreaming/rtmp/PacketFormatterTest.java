/*
 * Checks the byte layouts PacketFormatter builds for RTMP: the AVC sequence header,
 * length-prefixed video packets, and audio stripped of its ADTS header.
 */
package me.lake.librestreaming.rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.evralix.gdudecoder.SpsPpsUtils;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PacketFormatterTest {
    private final PacketFormatter formatter = new PacketFormatter();

    @Test
    public void sequenceHeaderHoldsTheDecoderConfigurationRecordOrNothing() {
        List<byte[]> spsAndPps = new SpsPpsUtils().getSpsAndPPS((byte) 0);
        // The SPS loses its 4-byte start code. The expected record is 0x17, packet type 0 and a
        // zero composition time, then version 1, the profile, compatibility and level bytes copied
        // from the SPS, 0xff for 4-byte lengths and 0xe1 for one SPS. SPS length and bytes follow,
        // then one PPS with its length and bytes.
        byte[] sps = Arrays.copyOfRange(spsAndPps.get(0), 4, spsAndPps.get(0).length);
        byte[] pps = {0x68, (byte) 0xCE, 0x06, (byte) 0xE2};
        ByteBuffer expected = ByteBuffer.allocate(11 + 2 + sps.length + 3 + pps.length);
        expected.put(new byte[]{0x17, 0, 0, 0, 0, 1, sps[1], sps[2], sps[3], (byte) 0xff, (byte) 0xe1});
        expected.putShort((short) sps.length).put(sps).put((byte) 1).putShort((short) pps.length).put(pps);
        assertArrayEquals(expected.array(), formatter.buildHeader(spsAndPps));

        // Null, empty or SPS-only lists give no header.
        assertNull(formatter.buildHeader(null));
        assertNull(formatter.buildHeader(new ArrayList<byte[]>()));
        assertNull(formatter.buildHeader(spsAndPps.subList(0, 1)));
    }

    @Test
    public void videoPacketHoldsLengthPrefixedNalsWithKeyFramesMarked() {
        // Both 4-byte and 3-byte start codes become 4-byte big-endian lengths (4 for 65 01 02 03,
        // 2 for 65 04). They follow a 0x17 key-frame or 0x27 inter-frame byte, packet type 1 and a
        // zero composition time.
        byte[] keyFrame = {0, 0, 0, 1, 0x65, 1, 2, 3, 0, 0, 1, 0x65, 4};
        assertArrayEquals(new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 4, 0x65, 1, 2, 3, 0, 0, 0, 2, 0x65, 4},
                formatter.formatVideoPacket(keyFrame));
        byte[] interFrame = {0, 0, 0, 1, 0x41, 9};
        assertArrayEquals(new byte[]{0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 9},
                formatter.formatVideoPacket(interFrame));
    }

    @Test
    public void audioLosesItsAdtsHeaderOfSevenOrNineBytesOrIsNullWhenShorter() {
        // A set protection-absent bit (0xf1) means a 7-byte header; a cleared one (0xf0) means 9
        // bytes including the CRC. A single byte is too short and gives null.
        byte[] withoutCrc = {(byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x80, 1, 0x3f, (byte) 0xfc, 7, 8};
        assertArrayEquals(new byte[]{7, 8}, formatter.stripHeader(withoutCrc));
        byte[] withCrc = {(byte) 0xff, (byte) 0xf0, 0x50, (byte) 0x80, 1, 0x7f, (byte) 0xfc, 0x12, 0x34, 7, 8};
        assertArrayEquals(new byte[]{7, 8}, formatter.stripHeader(withCrc));
        assertNull(formatter.stripHeader(new byte[]{(byte) 0xff}));
    }
}
