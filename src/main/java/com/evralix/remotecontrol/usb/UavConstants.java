/*
 * Shared constants: buffer sizes, port numbers, HTTP ports, state and mode codes, and fixed URLs
 * for listing and deleting pictures and videos on the local service and on the drone host.
 */
package com.evralix.remotecontrol.usb;

/**
 * 无人机相关常量定义类
 */
public class UavConstants {

	/**
	 * 4104 and 2040 bytes.
	 */
	public static final int FRAME_BUFFER_SIZE = 4 * 1026;
	public static final int SMALL_BUFFER_SIZE = 2 * 1020;

	public static final int BLOCK_1K = 1024;
	public static final int MASK_511 = 511;

	/**
	 * Same value as UDP_PORT_VIDEO; PORT_7088, PORT_7088_ALT and PORT_7088_DRONE also share one
	 * value.
	 */
	public static final int UDP_PORT_CONTROL = 13331;
	public static final int HEADER_SIZE = 24;
	public static final int PORT_7008 = 7008;
	public static final int UDP_PORT_VIDEO = 13331;
	public static final String LOCAL_HOST = "127.0.0.1";
	public static final int PORT_7088 = 7088;
	public static final int PORT_7088_ALT = 7088;
	public static final int PORT_9000 = 9000;

	// HTTP 端口
	public static final int LOCAL_HTTP_PORT = 7068;
	public static final int HTTP_PORT = 80;

	// 其他端口
	public static final int PORT_7058 = 7058;
	public static final int PORT_7048 = 7048;
	public static final int PORT_8002 = 8002;
	public static final int PORT_8001 = 8001;

	public static final int STATE_IDLE = 0;
	public static final int STATE_ONE = 1;

	public static final int MODE_ZERO = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;

	// 本地地址常量
	public static final String LOCAL_BASE_URL = "http://127.0.0.1:7068";
	/**
	 * These literals repeat the values of LOCAL_HOST and LOCAL_HTTP_PORT rather than being built
	 * from them, so changing either constant leaves the URLs as they are. Each FIRST_URL is its
	 * list URL with startPos 1. List URLs end at startPos= for a position number, and delete URLs
	 * end at name= for a file name.
	 */
	public static final String LOCAL_PIC_LIST_FIRST_URL = "http://127.0.0.1:7068/uav.cgi?op=select&type=pic&startPos=1";
	public static final String LOCAL_PIC_LIST_URL = "http://127.0.0.1:7068/uav.cgi?op=select&type=pic&startPos=";
	public static final String LOCAL_PIC_DELETE_URL = "http://127.0.0.1:7068/uav.cgi?op=delete&type=pic&name=";
	public static final String LOCAL_VIDEO_DELETE_URL = "http://127.0.0.1:7068/uav.cgi?op=delete&type=video&name=";
	public static final String LOCAL_VIDEO_LIST_FIRST_URL = "http://127.0.0.1:7068/uav.cgi?op=select&type=video&startPos=1";
	public static final String LOCAL_VIDEO_LIST_URL = "http://127.0.0.1:7068/uav.cgi?op=select&type=video&startPos=";

	// 无人机地址常量
	public static final String DRONE_HOST = "192.168.1.1";
	/**
	 * Drone URLs repeat DRONE_HOST's value and give no port, so they use 80, the HTTP default and
	 * HTTP_PORT's value.
	 */
	public static final String DRONE_BASE_URL = "http://192.168.1.1";
	public static final String DRONE_PIC_LIST_FIRST_URL = "http://192.168.1.1/uav.cgi?op=select&type=pic&startPos=1";
	public static final String DRONE_VIDEO_LIST_FIRST_URL = "http://192.168.1.1/uav.cgi?op=select&type=video&startPos=1";
	public static final int PORT_7088_DRONE = 7088;
	public static final int FTP_PORT = 21;

	// URL 前缀
	public static String DRONE_PIC_LIST_PREFIX = "http://192.168.1.1/uav.cgi?op=select&type=pic&startPos=";
	/**
	 * This prefix and its neighbours are not final, so code can reassign them at run time, unlike
	 * the rest. They mirror the local list and delete URLs on the drone host.
	 */
	public static String DRONE_PIC_DELETE_PREFIX = "http://192.168.1.1/uav.cgi?op=delete&type=pic&name=";
	public static String DRONE_VIDEO_DELETE_PREFIX = "http://192.168.1.1/uav.cgi?op=delete&type=video&name=";
	public static String DRONE_VIDEO_LIST_PREFIX = "http://192.168.1.1/uav.cgi?op=select&type=video&startPos=";
}
