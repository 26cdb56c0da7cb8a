/*
 * Checks gcj2wgs, which takes longitude then latitude. A Beijing point moves by the expected
 * offset to within 2e-4 degrees, while a Paris point comes back exactly unchanged.
 */
package com.evralix.api.Util;

import static org.junit.Assert.assertEquals;

import com.evralix.map.LatLng;

import org.junit.Test;

public class GPSTranslateGuideTest {

    @Test
    public void removesTheGcjOffsetInsideChinaOnly() {
        LatLng beijing = GPSTranslateGuide.gcj2wgs(116.39747, 39.90882);
        assertEquals(116.39123, beijing.longitude, 2e-4);
        assertEquals(39.90742, beijing.latitude, 2e-4);

        LatLng paris = GPSTranslateGuide.gcj2wgs(2.3522, 48.8566);
        assertEquals(2.3522, paris.longitude, 0);
        assertEquals(48.8566, paris.latitude, 0);
    }
}
