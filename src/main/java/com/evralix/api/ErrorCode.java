/*
 * Defines the integer error codes that GduControlManager passes to failure callbacks such as
 * onRecordError and onControlFailed.
 */
package com.evralix.api;

public class ErrorCode 
{
	/**
	 * The generic codes sit at 0x1000 and 0x1001, well above the connection codes 16 to 21 and the
	 * camera codes that start at 0x201.
	 */
	public static final int SEND_CODE_ERROR = 0x1000; 	// 发送错误
	public static final int UNKNOWN_ERROR = 0x1001; 	// 未知错误

	public static final int PPS_SPS_ERROR = 16; 	// 获取pps sps 错误
	public static final int CAMERA_OPEN_ERROR = 17; 	// 后置摄像头开启失败
	public static final int CAMERA_STOP_ERROR = 18; 	// 后置摄像头关闭失败
	public static final int RC_CONNECT_ERROR = 19; 					// 手机连接遥控器失败
	public static final int RC_CONNECT_DRONE_ERROR = 20; 			// 遥控器连接飞机失败
	public static final int DRONE_NOT_CONNECT = 21; 					// 飞机未连接 

	public static final int TAKING_PICTURE = 0x201; 	// 正在拍照
	public static final int TAKING_VIDEO = 0x202; 		// 正在摄像
	public static final int PREVIEW_OPEN_FAILED = 0x203; 		// 图传开启失败
	public static final int RECORD_OPEN_FAILED = 0x204; 		// 摄像开启失败
	public static final int MEMORY_IS_FULL = 0x205; 	// 内存满了
	public static final int GPS_WEEK = 0x206; 			// GPS异常
	public static final int NO_SD_CODE = 0x207; 		// 无sd卡
	public static final int CAN_NOT_STOP_VIDEO = 0x208; 		// 不可停止摄像
	public static final int INVALID_VALUE = 0x209; 		// 无效的值
	/**
	 * Written in hex, so 0x210 is 528, seven above INVALID_VALUE at 521; compare these codes by
	 * constant, not by arithmetic on their neighbours.
	 */
	public static final int STOP_VIDEO_FAILED = 0x210; 		// 停止摄像失败
}
