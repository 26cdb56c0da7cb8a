package com.evralix.config;

/**
 * SDK-wide settings. OutPutDroneInfoFileHelper joins BaseDirectory and DroneFlogFile with "/".
 */
public class GduConfig {
    /**
     * Folder where the SDK saves its files; GduDroneApi.setSDKSavePath replaces it.
     */
    public static String BaseDirectory = System.getProperty("java.io.tmpdir") + "/evralix";

    /**
     * Sub-folder of BaseDirectory for the flight records.
     */
    public static String DroneFlogFile = "DroneFlog";

    /**
     * Address of the drone on its Wi-Fi network.
     */
    public static String DRONE_WIFI_IP = "192.168.1.1";
}
