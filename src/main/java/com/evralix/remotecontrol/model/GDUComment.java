/*
 * Global mutable endpoint settings shared across the remote-control code. They hold null or 0
 * until a config writes them, and UsbReaderTask reads udpIp and udpPort when it is constructed.
 */
package com.evralix.remotecontrol.model;

/**
 * Current endpoints of the remote-control link, written by LocalNetworkConfig or WifiNetworkConfig.
 */
public class GDUComment {
    public static String httpHost;
    public static String urlPic;
    public static String urlPicPage;
    public static String picDelete;
    public static String videoDelete;
    public static String urlVideo;
    public static String urlVideoPage;
    public static String udpIp;
    public static int udpPort;
    public static String ftpIp;
    public static int ftpPort;
}
