/*
 * Holds a global test-mode switch, off by default, that the USB connections read.
 */
package com.evralix.config;

public class UavStaticVar {
    /**
     * Test mode: the USB connections show connect toasts and dump raw reads to a file.
     */
    public static boolean isOpenTextEnvironment = false;
}
