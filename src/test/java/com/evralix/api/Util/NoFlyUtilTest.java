/*
 * Builds a little-endian no-fly file in memory and checks getNearbyNofly near (22.5, 114.0).
 */
package com.evralix.api.Util;

import static org.junit.Assert.assertEquals;

import com.evralix.map.NoFlyZoneBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoFlyUtilTest {

    @Test
    public void parsesBothRecordKindsAndKeepsZonesWithinRange() {
        // A 4-byte record count, then one 19-byte record of kind 0x03 and two 11-byte records of
        // kind 0x01. Each record is 1 kind byte, two 4-byte coordinates and a 2-byte value; kind
        // 0x03 adds two 4-byte times. Coordinates are scaled by 1e7, so 225000000 reads as 22.5.
        ByteBuffer file = ByteBuffer.allocate(4 + 19 + 11 + 11).order(ByteOrder.LITTLE_ENDIAN);
        file.putInt(3);
        file.put((byte) 0x03).putInt(225000000).putInt(1140000000).putShort((short) 500)
                .putInt(0x90000000).putInt(0x90001000);
        file.put((byte) 0x01).putInt(225500000).putInt(1140500000).putShort((short) 800);
        file.put((byte) 0x01).putInt(300000000).putInt(1200000000).putShort((short) 900);

        List<NoFlyZoneBean> zones = new NoFlyUtil().getNearbyNofly(
                new ByteArrayInputStream(file.array()), 22.5, 114.0);

        // The record at 30.0, 120.0 is dropped as out of range, leaving the two near 22.5, 114.0
        // in file order.
        assertEquals(2, zones.size());
        assertEquals(22.5, zones.get(0).getLatitude(), 1e-9);
        assertEquals(114.0, zones.get(0).getLongitude(), 1e-9);
        assertEquals(0x90000000L, zones.get(0).getStartTime());
        assertEquals(22.55, zones.get(1).getLatitude(), 1e-9);
    }
}
