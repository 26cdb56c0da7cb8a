/*
 * Adapts Gimbal to a gimbal that is driven through open and close, FPV, clock and photo commands.
 * The inherited camera and motion methods are overridden with empty bodies. Each added command
 * passes an anonymous SocketCallBack to mGduCommunication and reports on the reply code alone: 0
 * calls onSetSucceed(0), and any other code calls onSetFailed(). Unlike dealCallback in Gimbal,
 * these callbacks do not check the frame. The four photo methods share takePhoto and differ only
 * in the first byte and, for the burst period, the third.
 */
package com.evralix.api.gimbal;

import com.evralix.api.GduControlManager;
import com.evralix.api.GduSettingManager;
import com.evralix.api._enum.EvValue;
import com.evralix.api._enum.ISO_Value;
import com.evralix.api._enum.PhotoDpi;
import com.evralix.api._enum.VideoDpi;
import com.evralix.api._enum.WB_Value;
import com.evralix.drone.PreviewResolution;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;

public class GimbalEnWei extends GimbalEIW {
	public GimbalEnWei(GduCommunication gduCommunication) {
		super(gduCommunication);

	}

	/**
	 * This override and the six after it have empty bodies, so on this class the camera settings
	 * and getCameraArgs send nothing and never call the listener.
	 */
	@Override
	public void setVideoDpi(VideoDpi videoDpi, GduSettingManager.OnSettingListener onSettingListener) {

	}

	@Override
	public void setPreViewDpi(PreviewResolution preViewDpi, GduSettingManager.OnSettingListener listener) {
		
	}

	@Override
	public void setPhotoDpi(PhotoDpi photo, GduSettingManager.OnSettingListener onSettingListener) {

	}

	@Override
	public void getCameraArgs(GduSettingManager.OnSettingListener onSettingListener) {

	}

	@Override
	public void setEV(EvValue value, GduSettingManager.OnSettingListener onSettingListener) {

	}

	@Override
	public void setWB(WB_Value value, GduSettingManager.OnSettingListener onSettingListener) {

	}

	@Override
	public void setISO(ISO_Value value, GduSettingManager.OnSettingListener onSettingListener) {

	}

	/**
	 * 打开云台
	 */
	public void openGimbal(final GduSettingManager.OnSettingListener onSettingListener) {
		// The listener must be non-null, since it is called without a check whatever the reply
		// code; the same holds for every command added below.
		mGduCommunication.openGimbal(new SocketCallBack() {

			@Override
			public void callBack(byte code, GduFrame bean) {
				if (code == 0) {
					onSettingListener.onSetSucceed(0);
				} else {
					onSettingListener.onSetFailed();
				}

			}

			
		});
	}

	/**
	 * 关闭云台
	 */
	public void closeGimbal(final GduSettingManager.OnSettingListener onSettingListener) {
		mGduCommunication.closeGimbal(new SocketCallBack() {
			@Override
			public void callBack(byte code, GduFrame bean) {
				if (code == 0) {
					onSettingListener.onSetSucceed(0);
				} else {
					onSettingListener.onSetFailed();
				}

			}

			
		});
	}

	/**
	 * 打开FPV
	 */
	public void openGimbalFPV(final GduSettingManager.OnSettingListener onSettingListener) {
		mGduCommunication.openGimbalFPV(new SocketCallBack() {
			@Override
			public void callBack(byte code, GduFrame bean) {
				if (code == 0) {
					onSettingListener.onSetSucceed(0);
				} else {
					onSettingListener.onSetFailed();
				}

			}

			
		});
	}

	/**
	 * 关闭FPV
	 */
	public void closeGimbalFPV(final GduSettingManager.OnSettingListener onSettingListener) {
		mGduCommunication.closeGimbalFPV(new SocketCallBack() {
			@Override
			public void callBack(byte code, GduFrame bean) {
				if (code == 0) {
					onSettingListener.onSetSucceed(0);
				} else {
					onSettingListener.onSetFailed();
				}

			}

			
		});
	}

	/**
	 * 方法名: setGimbalTime<BR>
	 * 功 能 : 校准云台时间<BR>
	 */
	public void setGimbalTime(final GduSettingManager.OnSettingListener onSettingListener) {
		mGduCommunication.setGimbalTime(new SocketCallBack() {

			@Override
			public void callBack(byte code, GduFrame gduFrame) {
				if (code == 0) {
					onSettingListener.onSetSucceed(0);
				} else {
					onSettingListener.onSetFailed();
				}

			}

			
		});
	}

	/**
	 * 方法名: setTakePicturePeriodTime<BR>
	 * 功 能 : 设置连拍时间<BR>
	 */
	public void setTakePicturePeriodTime(float time, final GduSettingManager.OnSettingListener onSettingListener) {
		// time is multiplied by 10 and truncated to a byte: 1.5 becomes 15 and 0.25 becomes 2,
		// while 30 becomes 300 and only its low eight bits, 44, are sent.
		byte tempTime = (byte) (time * 10);
		// The first byte 0x04 selects this mode; the second byte is 0 in all four photo commands.
		mGduCommunication.takePhoto((byte) 0x04, (byte) 00, tempTime, new SocketCallBack() {

			@Override
			public void callBack(byte code, GduFrame gduFrame) {
				if (code == 0) {
					onSettingListener.onSetSucceed(0);
				} else {
					onSettingListener.onSetFailed();
				}

			}

			
		});
	}

	/**
	 * 方法名: takeSinglePicture<BR>
	 * 功 能 : 设置单拍<BR>
	 */
	public void takeSinglePicture(final GduSettingManager.OnSettingListener onSettingListener) {
		// The same takePhoto command with mode byte 0x00 and a zero third byte.
		mGduCommunication.takePhoto((byte) 0x00, (byte) 00, (byte) 0, new SocketCallBack() {

			@Override
			public void callBack(byte code, GduFrame gduFrame) {
				if (code == 0) {
					onSettingListener.onSetSucceed(0);
				} else {
					onSettingListener.onSetFailed();
				}

			}

			
		});
	}

	/**
	 * 方法名: takePicture<BR>
	 * 功 能 : 开始拍照<BR>
	 */
	public void takePicture(final GduSettingManager.OnSettingListener onSettingListener) {
		// Mode byte 0x01 with a zero third byte; stopPicture sends the same command with 0xFF.
		mGduCommunication.takePhoto((byte) 0x01, (byte) 00, (byte) 0, new SocketCallBack() {

			@Override
			public void callBack(byte code, GduFrame gduFrame) {
				if (code == 0) {
					onSettingListener.onSetSucceed(0);
				} else {
					onSettingListener.onSetFailed();
				}

			}

			
		});
	}

	/**
	 * 方法名: stopPicture<BR>
	 * 功 能 : 停止拍照<BR>
	 */
	public void stopPicture(final GduSettingManager.OnSettingListener onSettingListener) {
		mGduCommunication.takePhoto((byte) 0xFF, (byte) 00, (byte) 0, new SocketCallBack() {

			@Override
			public void callBack(byte code, GduFrame gduFrame) {
				if (code == 0) {
					onSettingListener.onSetSucceed(0);
				} else {
					onSettingListener.onSetFailed();
				}

			}

	
		});
	}

	/**
	 * Manual motion and both angle setters do nothing here: nothing is sent, no range is checked
	 * and the listener is never called.
	 */
	@Override
	public void adjustGimal(short pitch, short yaw) {

	}

	@Override
	public void stopGimal() {

	}

	@Override
	public void setGimbalPitchAngle(byte pitchAngle, GduControlManager.OnControlListener onControlListener) {

	}

	@Override
	public void setGimbalYawAngle( short yawAngle, GduControlManager.OnControlListener onControlListener) {

	}

}
