/*
 * Static fields shared across threads without locking. GduCESocket sets the connection state and,
 * from 0xBC and 0xBD status frames, the drone fields, and its tick loop reads connStateEnum to
 * detect a lost link. Each value stays until a later frame overwrites it.
 */
package com.evralix.gdusocketmodel;

import com.evralix.drone.ControlHand;
import com.evralix.drone.GimbalType;
import com.evralix.drone.PlanType;

/**
 * Shared drone and link state. The socket and the USB engines write it as frames arrive; the API
 * managers read it.
 */
public class GlobalVariable {

    // connection
    public static ConnStateEnum connStateEnum = ConnStateEnum.Conn_None;
    /**
     * Starts at MGP03_NONE; the shown code never changes it.
     */
    public static ConnType connType = ConnType.MGP03_NONE;
    /**
     * 1 while the remote controller's USB link is up, else 0.
     */
    public static int RC_usb_hadConn;
    /**
     * Local UDP port that GduCESocket binds for the drone link; it must be set before start to
     * take effect.
     */
    public static int UDP_SOCKET_PORT = 7078;
    /**
     * Port the image (H.264) stream is relayed to and received on.
     */
    public static int UDP_SOCKET_IMG_PORT = 7079;
    /**
     * Pairing id sent to the remote controller; 7 bytes.
     */
    public static byte[] matchID = new byte[7];

    // image transmission link, ground end
    public static byte arlink_dataValid;
    public static byte arlink_linkStatus;
    public static byte arlink_imgStatus;
    public static int arlink_grdSignalQuality;
    public static int arlink_skySignalQuality;
    public static int arlink_grdAEnergy;
    public static int arlink_grdBEnergy;
    public static int arlink_skyAEnergy;
    public static int arlink_skyBEnergy;

    // image transmission link, sky end
    public static byte arlink_dh_dataValid;
    public static byte arlink_dh_linkStatus;
    public static byte arlink_dh_imgStatus;
    public static int arlink_dh_skySignalQuality;
    public static int arlink_dh_skyAEnergy;
    public static int arlink_dh_skyBEnergy;

    // drone
    public static PlanType planType = PlanType.O2Plan_5_8G;
    public static GimbalType gimbalType = GimbalType.O2Plan;
    public static ControlHand controlHand;
    /**
     * Null until the first 0xBD frame whose SN length fits arrives.
     */
    public static String SN;
    public static int gimbelVersion;
    public static byte factoryCode;
    /**
     * Unsigned satellite count taken from 0xBC content[0], so it ranges from 0 to 255.
     */
    public static int satellite_drone;
    public static int droneFlyState;
    public static int backState;
    /**
     * Return height in tenths of a metre.
     */
    public static int backHeight;
    /**
     * Self-check bits of the drone; see ToolManager.getDroneException.
     */
    public static int CheckSelfResult;
    public static byte CheckSelfResult_C;
    /**
     * 2 means the gimbal has failed.
     */
    public static byte HolderIsErr;
    /**
     * Each of these three is true only when its 0xBC byte is exactly 1.
     */
    public static boolean HadNearWarnZone;
    public static boolean isOpenVideoStream;
    public static boolean isPhoto;
    /**
     * Which SPS/PPS set the decoder uses; see SpsPpsUtils.
     */
    public static byte ppsspsIndex;

    /**
     * Contents of the last two status frames, kept for the flight record.
     */
    public static byte[] frame_contentBC;
    public static byte[] frame_contentBD;
}
