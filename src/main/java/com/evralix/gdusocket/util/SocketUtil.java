/*
 * Static helper class with a printing entry point for GduFrame objects.
 */
package com.evralix.gdusocket.util;

import com.evralix.gdusocketmodel.GduFrame;

public class SocketUtil {

    public static void printGduFrame(GduFrame beanGDU) {
    }
}
