package com.evralix.remotecontrol.usb.saga;

/**
 * struct SendToRemoteMessage
 * 
 * {
 * 
 * unsigned char  dataFrameHead[2];
 * 
 * uint16  pckLength;
 * 
 * uint8   checkNum;
 * 
 *  uint16  sagaDataCMD;
 * 
 * uint16  msgLength;
 * 
 * }   
 * AppMessage;//数据长度
 */
public class SagaPacket {

	// struct SendToRemoteMessage
	// {
	// unsigned char dataFrameHead[2];
	// uint16 pckLength;
	// uint8 checkNum;
	// uint16 sagaDataCMD;
	// uint16 msgLength;
	// }
	// AppMessage;//数据长度
	/** 包尺寸 */
	public int pckLength;

	/** 校验和 */
	public int checkNum;

	/** 是否是图片帧 */
	public boolean isImg;

	/** SagaUsb命令 */
	public short cmd;

	/** 消息的长度 */
	public int msgLength;
	
	/** 详细数据 */
	public byte[] payload;

	/**
	 * Logging summary of the parsed header fields.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("pckLength:");
		sb.append(pckLength).append(";checkNum:").append(checkNum)
				.append(";isImg:"+isImg);
		sb.append(";sagaDataCMD:").append(cmd)
		.append(";msgLength:").append(msgLength);

		// Only the first payload byte is printed. A null or empty payload is omitted.
		if (payload != null && payload.length > 0) {
			sb.append("payLoadData:" + payload[0]);
		}
		return sb.toString();
	}

}
