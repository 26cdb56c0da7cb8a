/*
 * Sends camera and gimbal commands through a shared GduCommunication and reports each reply to a
 * caller's listener. Each camera setter turns an enum into its index byte and passes it with an
 * anonymous SocketCallBack, and dealCallback maps the reply to onSetSucceed(0) or onSetFailed().
 * getCameraArgs instead decodes the reply frame into a GimbalBean. The angle setters first check
 * the angle against a range chosen by GlobalVariable.gimbalType and then share setGimbalAngle,
 * while adjustGimal and stopGimal send motion commands with no reply. Subclasses may override any
 * of these and handle posted messages through handleAllMessage.
 */
package com.evralix.api.gimbal;

import android.os.Handler;
import android.os.Message;

import com.evralix.api.ErrorCode;
import com.evralix.api.GduControlManager;
import com.evralix.api.GduSettingManager;
import com.evralix.api._enum.EvValue;
import com.evralix.api._enum.ISO_Value;
import com.evralix.api._enum.PhotoDpi;
import com.evralix.api._enum.VideoDpi;
import com.evralix.api._enum.WB_Value;
import com.evralix.drone.GduSD;
import com.evralix.drone.PreviewResolution;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.DataUtil;
import com.evralix.remotecontrol.util.RonLog;

public class Gimbal {
	protected static final int ZOOM_CHANGED = 1;
	protected static final int ZOOM_SET_FAILED = 2;

	protected static final int FOCUS_CHANGED = 3;
	protected static final int FOCUS_SET_FAILED = 4;
	/**
	 * Shared with subclasses; every command in this class and in GimbalEnWei goes through this one
	 * object.
	 */
	protected GduCommunication mGduCommunication;
	/**
	 * Maps the raw index bytes of a camera-args frame back to enum values in getCameraArgs.
	 */
	protected GimbalParamManager mGimbalParamManager;

	public Gimbal(GduCommunication gduCommunication) {
		super();
		this.mGduCommunication = gduCommunication;
		mGimbalParamManager = new GimbalParamManager();
		initHandler();
	}

	private void initHandler() {
		// The no-argument Handler binds to the Looper of the thread running the constructor, so a
		// Gimbal must be built on a thread that has a Looper, and its messages are handled on that
		// thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				handleAllMessage(msg);
			};
		};
	}

	protected Handler mHandler;

	/**
	 * Empty in this class; subclasses override it to act on messages posted to mHandler.
	 */
	protected void handleAllMessage(Message msg) {
		

	}

	/**
	 * Synchronized on this Gimbal, so replies from different commands are reported one at a time.
	 * Success needs both code 0 and a non-null frame; a frame with any other code still fails. A
	 * null listener drops the reply.
	 */
	protected synchronized void dealCallback(byte code, GduFrame bean,
			GduSettingManager.OnSettingListener onSettingListener) {
		if (onSettingListener == null) {
			return;
		}
		if (code == 0 && bean != null && onSettingListener != null) {
			onSettingListener.onSetSucceed(0);
		} else {
			if (onSettingListener != null) {
				onSettingListener.onSetFailed();
			}
		}

	}

	public void setVideoDpi(final VideoDpi videoDpi,
			final GduSettingManager.OnSettingListener onSettingListener) {

		// The enum index is narrowed to one byte, so only its low eight bits are sent.
		mGduCommunication.setRecordSize((byte) videoDpi.getIndex(),
				new SocketCallBack() {

					@Override
					public void callBack(byte code, GduFrame bean) {
						dealCallback(code, bean, onSettingListener);

					}

					
				});

	}

	/**
	 * Sends nothing and always reports failure, whatever resolution is given; with a null listener
	 * it does nothing at all.
	 */
	public void setPreViewDpi(PreviewResolution preViewDpi,
			GduSettingManager.OnSettingListener listener) {
		
			if (listener != null) {
				listener.onSetFailed();
			}
	}

	public void setPhotoDpi(PhotoDpi photo,
			final GduSettingManager.OnSettingListener onSettingListener) {
		mGduCommunication.setPhotoSize((byte) photo.getIndex(),
				new SocketCallBack() {

					@Override
					public void callBack(byte code, GduFrame bean) {
						dealCallback(code, bean, onSettingListener);

					}

					
				});

	}

	public void getCameraArgs(final GduSettingManager.OnSettingListener onSettingListener) {
		mGduCommunication.getCameraArgs(new SocketCallBack() {

			@Override
			public void callBack(byte code, GduFrame bean) {
				// Any non-zero code or a missing frame is a failure, and the frame content is read
				// only on code 0.
				if (code == 0 && bean != null) {
					GimbalBean result = new GimbalBean();
					// Index 10 is the last byte read, so a frame of 10 bytes or fewer yields an
					// empty bean that still goes to onSetSucceed with every field null.
					if (bean.frame_content != null
							&& bean.frame_content.length > 10) {

						// Bytes 1 to 5 hold the EV, WB, ISO, video and preview indexes; byte 0 is
						// not read here.
						result.setEvValue(mGimbalParamManager
								.getEVByindex(bean.frame_content[1]));
						result.setWb_value(mGimbalParamManager
								.getWB_ValueByIndex(bean.frame_content[2]));
						result.setIso_value(mGimbalParamManager
								.getISOByIndex(bean.frame_content[3]));
						result.setVideoDpi(mGimbalParamManager
								.getVideoDpiByIndex(bean.frame_content[4]));
						result.setPreViewDpi(mGimbalParamManager
								.getPreVeiwByIndex(bean.frame_content[5]));
						GduSD sdBean = new GduSD();
						// Bytes 6-7 and 8-9 are each read as a short and multiplied by 10; for
						// example a value of 1600 in bytes 6-7 gives a total of 16000.
						sdBean.setTotalCardSum(DataUtil.byte2short(bean.frame_content, 6)*10);
						sdBean.setUsedCardSum(DataUtil.byte2short(bean.frame_content, 8)*10);
						result.setGduSD(sdBean);
						result.setPhotoDpi(mGimbalParamManager
								.getPhotoDpiByIndex(bean.frame_content[10]));
					}
					if (onSettingListener != null) {
						onSettingListener.onSetSucceed(result);
					}
				} else {
					if (onSettingListener != null) {
						onSettingListener.onSetFailed();
					}
				}

			}

			
		});

	}

	public void setEV(EvValue value, final GduSettingManager.OnSettingListener onSettingListener) {
		// The first byte selects the setting in this shared command: 1 for EV here, 2 for WB in
		// setWB and 3 for ISO in setISO.
		mGduCommunication.setCamera_EVWBISO((byte) 1, (byte) value.getIndex(),
				new SocketCallBack() {

					@Override
					public void callBack(byte code, GduFrame bean) {
						dealCallback(code, bean, onSettingListener);

					}

					
				});

	}

	public void setWB(WB_Value value,
			final GduSettingManager.OnSettingListener onSettingListener) {
		mGduCommunication.setCamera_EVWBISO((byte) 2, (byte) value.getIndex(),
				new SocketCallBack() {

					@Override
					public void callBack(byte code, GduFrame bean) {
						dealCallback(code, bean, onSettingListener);

					}

					
				});

	}

	public void setISO(ISO_Value value,
			final GduSettingManager.OnSettingListener onSettingListener) {
		mGduCommunication.setCamera_EVWBISO((byte) 3, (byte) value.getIndex(),
				new SocketCallBack() {

					@Override
					public void callBack(byte code, GduFrame bean) {
						dealCallback(code, bean, onSettingListener);

					}

					
				});

	}

	public void adjustGimal(short pitch, short yaw) {
		// Each axis is clamped to 1..255 before the byte cast; for example pitch 300 becomes 255
		// and goes out as the byte 0xFF, and yaw -5 becomes 1.
		if(pitch > 0xFF){
			pitch = 0xFF;
		}else if(pitch < 1){
			pitch = 1;
		}
		if(yaw > 0xFF){
			yaw = 0xFF;
		}else if(yaw < 1){
			yaw = 1;
		}
		
		RonLog.LogE("adjustGimal:"+pitch+",yaw:"+yaw);
		// No callback is passed, so the caller gets no result for this command.
		mGduCommunication.beginControlHolder((byte) 0, (byte) pitch,
				(byte) yaw);

	}

	public void stopGimal() {
		mGduCommunication.stopControlHolder();

	}

	public void setGimbalYawAngle( short yawAngle, final GduControlManager.OnControlListener onControlListener) {
		boolean pass = false;
		// Bounds are inclusive: 30 passes on a ByrdT_4k but 31 fails, and 200 passes only on a
		// ByrdT_30X_Zoom. Any other gimbal type fails.
		switch (GlobalVariable.gimbalType) {
		case ByrdT_4k:
			if (yawAngle >= -30 && yawAngle <= 30) {
				pass = true;
			} else {
				pass = false;
			}
			break;
		case ByrdT_10X_Zoom:
			if (yawAngle >= -25 && yawAngle <= 25) {
				pass = true;
			} else {
				pass = false;
			}
			break;
		case ByrdT_30X_Zoom:
			if (yawAngle >= -270 && yawAngle <= 270) {
				pass = true;
			} else {
				pass = false;
			}
			break;
		case ByrdT_GTIR800:
			if (yawAngle >= -180 && yawAngle <= 180) {
				pass = true;
			} else {
				pass = false;
			}
			break;
		default:
			pass = false;
			break;
		}

		if (pass) {

			// A yaw-only move sends the fixed pitch byte 0x7F alongside the angle.
			setGimbalAngle((byte) 0X7f,( yawAngle),onControlListener);	
		} else {
			// An out-of-range angle or unknown gimbal type is reported as INVALID_VALUE (521) and
			// nothing is sent.
			onControlListener.onControlFailed(ErrorCode.INVALID_VALUE);
		}
	}

	public void setGimbalPitchAngle(byte pitchAngle,
			final GduControlManager.OnControlListener onControlListener) {
		boolean pass = false;
		// Unlike the yaw check, an unknown gimbal type falls back to the ByrdT_4k range of -80..20
		// instead of failing.
		switch (GlobalVariable.gimbalType) {
		case ByrdT_4k:

			if (pitchAngle >= -80 && pitchAngle <= 20) {
				pass = true;
			} else {
				pass = false;
			}
			break;
		case ByrdT_10X_Zoom:
			if (pitchAngle >= -90 && pitchAngle <= 20) {
				pass = true;
			} else {
				pass = false;
			}
			break;
		case ByrdT_30X_Zoom:
			if (pitchAngle >= -120 && pitchAngle <= 30) {
				pass = true;
			} else {
				pass = false;
			}
			break;
		case ByrdT_GTIR800:
			if (pitchAngle >= -90 && pitchAngle <= 30) {
				pass = true;
			} else {
				pass = false;
			}
			break;
		default:
			if (pitchAngle >= -80 && pitchAngle <= 20) {
				pass = true;
			} else {
				pass = false;
			}
			break;
		}

		if (pass) {

			// A pitch-only move sends the fixed yaw value 1000, which lies outside every yaw range
			// accepted by setGimbalYawAngle.
			setGimbalAngle(pitchAngle, (short) 1000,onControlListener);	
		} else {
			onControlListener.onControlFailed(ErrorCode.INVALID_VALUE);
		}
	}

	/**
	 * Both angle setters end here. Success needs code 0 and a frame, and onControlSucceed always
	 * receives 0. The listener must be non-null, since it is called without a check.
	 */
	private void setGimbalAngle(byte pitchAngle, short yawAngle,
			final GduControlManager.OnControlListener onControlListener) {
		mGduCommunication.setHolderAngle(pitchAngle, yawAngle,
				new SocketCallBack() {

					@Override
					public void callBack(byte code, GduFrame gduFrame) {

						if (code == 0 && gduFrame != null) {
							onControlListener.onControlSucceed(code);

						} else {
							onControlListener.onControlFailed(code);
						}

					}

					
				});

	}
}
