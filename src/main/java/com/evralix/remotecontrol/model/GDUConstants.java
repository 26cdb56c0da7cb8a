/*
 * Gives Wi-Fi code the drone's picture and video list and delete URL prefixes under its own names,
 * each equal to the matching UavConstants value.
 */
package com.evralix.remotecontrol.model;

import com.evralix.remotecontrol.usb.UavConstants;

/**
 * Wi-Fi URL prefixes, taken from UavConstants when this class loads.
 */
public class GDUConstants {
    public static final String WIFI_URL_PIC_PAGE = UavConstants.DRONE_PIC_LIST_PREFIX;
    public static final String WIFI_PIC_DELETE = UavConstants.DRONE_PIC_DELETE_PREFIX;
    public static final String WIFI_VIDEO_DELETE = UavConstants.DRONE_VIDEO_DELETE_PREFIX;
    public static final String WIFI_URL_VIDEO_PAGE = UavConstants.DRONE_VIDEO_LIST_PREFIX;
}
