/*
 * Checks getSpsAndPPS: for table entry 0 it returns an SPS, then a PPS, each prefixed with the 00
 * 00 00 01 start code. Entry 101 has a longer SPS. The width and height lookups for the same
 * entries are checked as well.
 */
package com.evralix.gdudecoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class SpsPpsUtilsTest {

    @Test
    public void splitsTableIntoStartCodedSpsAndPps() {
        SpsPpsUtils utils = new SpsPpsUtils();
        List<byte[]> params = utils.getSpsAndPPS((byte) 0);
        byte[] sps = params.get(0);
        assertEquals(4 + 12, sps.length);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 0x42}, java.util.Arrays.copyOf(sps, 6));
        assertEquals((byte) 0x35, sps[sps.length - 1]);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xCE, 0x06, (byte) 0xE2}, params.get(1));
        assertEquals(4 + 14, utils.getSpsAndPPS((byte) 101).get(0).length);
        assertEquals(320, utils.getVideoW((byte) 0));
        assertEquals(720, utils.getVideoH((byte) 101));
    }
}
