/*
 * Connection kinds: WiFi, remote-controller USB, or no connection.
 */
package com.evralix.gdusocketmodel;

public enum ConnType {
    MGP03_WIFI,
    MGP03_RC_USB,
    MGP03_NONE
}
