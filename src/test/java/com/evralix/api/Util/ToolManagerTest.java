/*
 * Tests ToolManager's static decoders: height and distance limits read from a frame's content, and
 * self-check globals mapped to DroneException flags.
 */
package com.evralix.api.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evralix.drone.DroneException;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;

import org.junit.After;
import org.junit.Test;

public class ToolManagerTest {

    /**
     * The self-check globals are static, so they are reset to keep one test's bits from reaching
     * the next.
     */
    @After
    public void clearGlobals() {
        GlobalVariable.CheckSelfResult = 0;
        GlobalVariable.CheckSelfResult_C = 0;
        GlobalVariable.HolderIsErr = 0;
    }

    /**
     * Content is one leading byte, then height and distance as 4-byte little-endian ints, 9 bytes
     * in all.
     */
    private static GduFrame limits(int heightCm, int distanceCm) {
        GduFrame frame = new GduFrame();
        frame.frame_content = new byte[]{0,
                (byte) heightCm, (byte) (heightCm >> 8), (byte) (heightCm >> 16), (byte) (heightCm >> 24),
                (byte) distanceCm, (byte) (distanceCm >> 8), (byte) (distanceCm >> 16), (byte) (distanceCm >> 24)};
        return frame;
    }

    @Test
    public void limitsAreReadLittleEndianInCentimetres() {
        GduFrame frame = limits(12345, 50099);
        // Type 2 gives height and type 1 gives distance, in whole units of 100 cm: 12345 becomes
        // 123 and 50099 becomes 500. Any other type gives -1.
        assertEquals(123, ToolManager.getLimitHeightOrDistance((byte) 0, frame, 2));
        assertEquals(500, ToolManager.getLimitHeightOrDistance((byte) 0, frame, 1));
        assertEquals(-1, ToolManager.getLimitHeightOrDistance((byte) 0, frame, 3));
        assertArrayEquals(new int[]{123, 500}, ToolManager.getLimitHeightOrDistance((byte) 0, frame));
    }

    @Test
    public void limitsRejectOtherTypesAndShortContent() {
        // A first argument other than 0 gives -1.
        assertEquals(-1, ToolManager.getLimitHeightOrDistance((byte) 1, limits(100, 100), 2));
        GduFrame shortFrame = new GduFrame();
        shortFrame.frame_content = new byte[]{0, 1, 2, 3};
        // With only 4 content bytes, the single-value form gives -1 and the array form gives {0,
        // 0}.
        assertEquals(-1, ToolManager.getLimitHeightOrDistance((byte) 0, shortFrame, 1));
        assertArrayEquals(new int[]{0, 0}, ToolManager.getLimitHeightOrDistance((byte) 0, shortFrame));
    }

    @Test
    public void selfCheckBitsMapToExceptions() {
        // These bits in CheckSelfResult and CheckSelfResult_C, with HolderIsErr 2, must set
        // exactly the flags asserted below.
        GlobalVariable.CheckSelfResult = (1 << 23) | (1 << 4);
        GlobalVariable.CheckSelfResult_C = 0b100;
        GlobalVariable.HolderIsErr = 2;
        DroneException exception = ToolManager.getDroneException();
        assertTrue(exception.MAGNETOMETER_EXCEPTION);
        assertTrue(exception.isEnvironmentAbnormal);
        assertTrue(exception.GPS_EXCEPTION);
        assertTrue(exception.SMART_BATTERY_SYS_EXCEPTION);
        assertTrue(exception.GIMBAL_SYS_EXCEPTION);
        assertFalse(exception.VISION_SYS_EXCEPTION);
        assertFalse(exception.BAROMETER_EXCEPTION);
        assertFalse(exception.IMU_EXCEPTION);

        // A different combination, bit 1 with HolderIsErr 1, still sets the magnetometer flag but
        // not the environment flag. It also turns vision on and gimbal off.
        GlobalVariable.CheckSelfResult = 1 << 1;
        GlobalVariable.CheckSelfResult_C = 1;
        GlobalVariable.HolderIsErr = 1;
        exception = ToolManager.getDroneException();
        assertTrue(exception.MAGNETOMETER_EXCEPTION);
        assertFalse(exception.isEnvironmentAbnormal);
        assertTrue(exception.VISION_SYS_EXCEPTION);
        assertFalse(exception.GIMBAL_SYS_EXCEPTION);
    }
}
