/*
 * Sends camera, flight, gimbal and obstacle-avoidance commands through the shared GduCommunication
 * and turns the replies into listener calls. A capture request sets mCurrentTakeType, which blocks
 * further captures until a reply or a cycle frame sets it back to TAKE_NONE. If the video stream
 * is not open, the request first starts the preview; the preview reply goes through mHandler,
 * which then takes the picture or starts recording. The cycle callbacks registered in the
 * constructor for commands 38 and 36 report video state to OnRecordListener and end a picture. The
 * other methods send a single command and, where a listener is given, report its reply.
 */
package com.evralix.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evralix.api.listener.OnRecordListener;
import com.evralix.drone.CameraMode;
import com.evralix.drone.FlightMode;
import com.evralix.drone.SwitchType;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.DataUtil;

public class GduControlManager
{
    /**
     * RECORD_OPEN_SUCCEED, RECORD_STOP_FAILED and RECORD_STOP_SUCCEED (3, 5 and 6) are also
     * matched as video status byte values in sVideoStateCallback.
     */
    private final static int PRE_CAMERA_SUCCEED = 1;
	private final static int PRE_CAMERA_FAILED = 2;
	private final static int RECORD_OPEN_SUCCEED = 3;
	private final static int RECORD_OPEN_FAILED = 4;
	private final static int RECORD_STOP_FAILED = 5;
	private final static int RECORD_STOP_SUCCEED = 6;

	/**
	 * Values of mCurrentTakeType: TAKE_NONE means idle, and either of the other two makes new
	 * capture requests return early.
	 */
	private final static int TAKE_PICTURE = 0x10;
	private final static int TAKE_VIDEO = 0x11;
	private final static int TAKE_NONE = 0x12;
	
	private final static int SWITCH_SUCCESS = 0x20;
	private final static int SWITCH_FAILED = 0x21;
	
	private GduDroneApi mGduDroneApi;
	private GduCommunication mGduCommunication;
	private OnRecordListener mOnRecordListener;
	private OnControlListener mTakePicListener;
	/**
	 * Written by public calls, command replies and cycle callbacks alike, so it holds whatever the
	 * last of them set.
	 */
	private int mCurrentTakeType;
	
	private Handler mHandler;
	
	public GduControlManager()
	{
		this.mGduDroneApi = GduDroneApi.getInstance();
		this.mGduCommunication = mGduDroneApi.getGduCommunication();
		mCurrentTakeType = TAKE_NONE;
		// The no-argument Handler binds to the constructing thread's Looper, so the manager must
		// be built on a thread that has one.
		initHandler();
		initCallback();
	}
	
	private void initHandler()
	{
		mHandler = new Handler()
		{
			public void handleMessage(Message message)
			{
				switch (message.what) 
				{
				case PRE_CAMERA_SUCCEED:
				{
					takeVideoOrPicture();
				}
					break;
				case PRE_CAMERA_FAILED:
				{
					// A failed preview is reported to the record listener for a video request and
					// to the picture listener otherwise, with the same code.
					if(mCurrentTakeType == TAKE_VIDEO)
					{
						if(mOnRecordListener != null)
						{
							mOnRecordListener.onRecordError(ErrorCode.PREVIEW_OPEN_FAILED);
						}
					}
					else if(mTakePicListener != null)
					{
						mTakePicListener.onControlFailed(ErrorCode.PREVIEW_OPEN_FAILED);
					}
					mCurrentTakeType = TAKE_NONE;
				}
					break;
				case RECORD_OPEN_SUCCEED:
				{
					// Recording has started; mCurrentTakeType stays TAKE_VIDEO until a video
					// status frame resets it.
					if(mOnRecordListener != null)
					{
						mOnRecordListener.onRecordStart("");
					}
				}
					break;
				case RECORD_OPEN_FAILED:
				{
					if(mOnRecordListener != null)
					{
						mOnRecordListener.onRecordError(ErrorCode.RECORD_OPEN_FAILED);
					}
					mCurrentTakeType = TAKE_NONE;
				}
					break;
				default:
					break;
				}
			}
		};
	}
	
	private void initCallback()
	{
		// Cycle callbacks are keyed by command byte and stay registered for the life of the
		// manager; nothing here removes them.
		mGduCommunication.addCycleACKCB((byte) 38, sVideoStateCallback);
		mGduCommunication.addCycleACKCB((byte) 36, sPhotoCallback);
	}

	private void takeVideoOrPicture()
	{
		// Any type other than TAKE_VIDEO takes a photo.
		if(mCurrentTakeType == TAKE_VIDEO)
		{
			recordVideo();
		}
		else 
		{
			takePicture();
		}
	}
	
	public SocketCallBack sPhotoCallback = new SocketCallBack()
	{
		@Override
		public void callBack(byte isSucess, GduFrame bean) 
		{
			// Only status 0 is acted on: it frees the capture guard, then reads the photo type
			// from byte 1 and the file size from byte 3 onward; byte 2 is not read.
			byte result = bean.frame_content[0];
			Log.d("test", "test callBack0 " + result);
			switch (result) 
			{
			case 0:
			{
				// 拍照完毕
				mCurrentTakeType = TAKE_NONE;
				byte takePhotoType = bean.frame_content[1];
				long fileSize = DataUtil.byteToLong(bean.frame_content, 3);
				
				Log.d("test", "test callBack1" + takePhotoType);
				Log.d("test", "test callBack2" + fileSize);
			}
				break;
			default:
				break;
			}
		}
	};

	public SocketCallBack sVideoStateCallback = new SocketCallBack() 
	{
		@Override
		public void callBack(byte isSucess, GduFrame bean) 
		{
		            	// Example: status 3 or 6 calls onRecording(1) and leaves mCurrentTakeType
		            	// unchanged, while 1, 4 and any other value without a case fall to
		            	// default, which resets it and reports UNKNOWN_ERROR.
		            	byte result = bean.frame_content[0];
		        		switch (result)
		        		{
						case RECORD_STOP_SUCCEED:
						case RECORD_OPEN_SUCCEED:
						{
							if(mOnRecordListener != null)
							{
								mOnRecordListener.onRecording((short)1);
							}
						}
							break;
						case RECORD_STOP_FAILED:
							// 停止拍摄失败
						{
			            	if(mOnRecordListener != null)
			            	{
			            		mOnRecordListener.onRecordEnd("");
			            	}
							mCurrentTakeType = TAKE_NONE;
						}
							break;
						case 2:
							// sd卡已经满了
						{
							mCurrentTakeType = TAKE_NONE;
		            		if(mOnRecordListener != null)
		            		{
		            			mOnRecordListener.onRecordError(ErrorCode.MEMORY_IS_FULL);
		            		}
		            		// 停止摄像
		            		if(mGduCommunication != null)
		            		{
		            			// Stops recording with the same arguments as stopVideo;
		            			// onRecordEnd follows whatever the reply says, after onRecordError
		            			// has already been sent.
		            			mGduCommunication.recordVideo((byte) 1, (byte) 0, new SocketCallBack() 
		            			{
		            				@Override
		            				public void callBack(byte isSucess, GduFrame bean) 
		            				{
		            					if(mOnRecordListener != null)
		            					{
		            						mOnRecordListener.onRecordEnd("");
		            					}
		            				}
		            			});
		            		}
						}
							break;
						case 9:
							// 没有sd卡
						{
							mCurrentTakeType = TAKE_NONE;
		            		if(mOnRecordListener != null)
		            		{
		            			mOnRecordListener.onRecordError(ErrorCode.NO_SD_CODE);
		            		}
						}
							break;
						case 10:
						{
							// 不可停止视频录制
		            		if(mOnRecordListener != null)
		            		{
		            			// Unlike the other error cases, this keeps mCurrentTakeType, so a
		            			// recording in progress still blocks new captures.
		            			mOnRecordListener.onRecordError(ErrorCode.CAN_NOT_STOP_VIDEO);
		            		}
						}
							break;
						case 0:
							// 停止摄像完毕
						{
							mCurrentTakeType = TAKE_NONE;
							if(mOnRecordListener != null)
							{
								mOnRecordListener.onRecordEnd("");
							}
						}
							break;

						default:
						{
							mCurrentTakeType = TAKE_NONE;
							if(mOnRecordListener != null)
							{
								mOnRecordListener.onRecordError(ErrorCode.UNKNOWN_ERROR);
							}
						}
							break;
						}
		            	
	}
		};

	/**
	 * 控制结果回调
	 */
	public static interface OnControlListener<T>
	{
		/**
		 * Callers in this class use it as a raw type: the success object is the reply status byte
		 * or the isOpen flag, and the failure code is the status or -1.
		 */
		void onControlSucceed(T object);
		void onControlFailed(int code);
	}
	
	/**
	 * 设置飞行模式
	 */
	private void setFlyModel(FlightMode flyModel)
	{
		
	}

	/**
	 * 设置相机录制模式
	 */
	public void setCameraMode(CameraMode cameraMode, final OnControlListener onControlListener)
	{
		// PICTURE maps to true and every other mode to false. The listener always gets
		// onControlSucceed with the raw status byte, so the caller has to check a non-zero status.
		boolean isCamera = cameraMode == CameraMode.PICTURE;
		mGduCommunication.switchCameraRecordModel(isCamera, new SocketCallBack() 
		{
			@Override
			public void callBack(byte isSucess, GduFrame bean) 
			{
				onControlListener.onControlSucceed(isSucess);
			}
		});
	}

	/**
	 * 开启预览
	 */
	private void startPreCamera()
	{
		mGduCommunication.beginOrPausePreCamera(false, new SocketCallBack() 
		{
			@Override
			public void callBack(byte isSucess, GduFrame bean) 
			{
				Message message = new Message();
            	message.what = PRE_CAMERA_FAILED;
            	// Success needs a zero status and a frame; posting through mHandler moves the
            	// follow-up onto the handler's thread.
            	if(isSucess == 0 && bean != null)
				{
            		message.what = PRE_CAMERA_SUCCEED;
				}
            	mHandler.sendMessage(message);
			}
		});
	}
	
	/**
	 * 拍照 / 摄像
	 */
	@Deprecated
	public void takePicture(final OnControlListener onControlListener)
	{
		// A second request during any capture returns without calling the listener and keeps the
		// listener set by the earlier request.
		if(mCurrentTakeType != TAKE_NONE)
		{
			return;
		}
		mCurrentTakeType = TAKE_PICTURE;
		this.mTakePicListener = onControlListener;
		if(GlobalVariable.isOpenVideoStream)
		{
			takeVideoOrPicture();
		}
		else
		{
			startPreCamera();
		}
	}
	
	private void takePicture()
	{
		mGduCommunication.takePhoto((byte) 0, (byte) 1, new SocketCallBack() 
		{
			@Override
			public void callBack(byte isSucess, GduFrame bean) 
			{
				// The listener receives the raw status, and the guard is released whatever the
				// outcome.
				if(mTakePicListener != null)
        		{
        			mTakePicListener.onControlSucceed(isSucess);
        		}
        		mCurrentTakeType = TAKE_NONE;
			}
		});
	}
	
	private void recordVideo()
	{
		// A first argument of 0 starts recording; stopVideo and the memory-full path send 1 to
		// stop it.
		mGduCommunication.recordVideo((byte) 0, (byte) 0, new SocketCallBack() 
		{
			@Override
			public void callBack(byte isSucess, GduFrame bean) 
			{
				Message message = new Message();
            	message.what = RECORD_OPEN_FAILED;
            	if(isSucess == 0 && bean != null)
				{
            		message.what = RECORD_OPEN_SUCCEED;
				}
            	mHandler.sendMessage(message);
			}
		});
	}

	@Deprecated
	public void takeVideo()
	{
		// Repeated requests while recording are ignored; a request during a photo is rejected with
		// TAKING_PICTURE.
		if(mCurrentTakeType == TAKE_VIDEO)
		{
			return;
		}
		if(mCurrentTakeType == TAKE_PICTURE)
		{
    		if(mOnRecordListener != null)
    		{
    			mOnRecordListener.onRecordError(ErrorCode.TAKING_PICTURE);
    		}
			return;
		}
		mCurrentTakeType = TAKE_VIDEO;
		if(GlobalVariable.isOpenVideoStream)
		{
			takeVideoOrPicture();
		}
		else
		{
			startPreCamera();
		}
	}
	
	/**
	 * 设置 录制监听
	 */
	@Deprecated
	public void setOnRecordListener(OnRecordListener onRecordListener)
	{
		this.mOnRecordListener = onRecordListener;
	}
	
	/**
	 * 一键起飞
	 */
	public void oneKeyFly()
	{
		mGduCommunication.oneKeyFly(new SocketCallBack() 
		{
			@Override
			public void callBack(byte isSucess, GduFrame bean) 
			{
				// The reply is only logged, so callers of the one-key flight commands get no
				// result.
				Log.d("test", "test oneKeyFly " + isSucess);
			}
		});
	}
	
	/**
	 * 一键降落
	 */
	public void oneKeyLand()
	{
		mGduCommunication.verticalLanding(new SocketCallBack() 
		{
			@Override
			public void callBack(byte isSucess, GduFrame bean) 
			{
				Log.d("test", "test oneKeyLand " + isSucess);
			}
		});
	}
	/**
	 * 一键返航
	 */
	public void oneKeyBack()
	{
		
		mGduCommunication.oneKeyBack(new SocketCallBack() 
		{
			@Override
			public void callBack(byte isSucess, GduFrame bean) 
			{
			}
		});
	}
	/**
	 * 一键锁桨
	 */
	public void oneKeyLock()
	{
		mGduCommunication.oneKeyLockDrone(new SocketCallBack() 
		{
			@Override
			public void callBack(byte isSucess, GduFrame bean) 
			{
				Log.d("test", "test oneKeyLock " + isSucess);
			}
		});
	}
	/**
	 * 停止摄像
	 */
	public void stopVideo()
	{
    	// The reply is ignored; OnRecordListener hears about the stop only through
    	// sVideoStateCallback.
    	mGduCommunication.recordVideo((byte) 1, (byte) 0, new SocketCallBack() 
    	{
    		@Override
    		public void callBack(byte isSucess, GduFrame bean) 
    		{
    			
    		}
    	});
	}
	/**
	 * 拨动云台
	 */
	public void riseHolder(byte speed)
	{
    	// Both holder moves send the speed as the first argument and -128 as the second;
    	// fixedHolder sends -128 for both.
    	mGduCommunication.changeHolder(speed, (byte) -128);
	}
	
	/**
	 * 云台下拨
	 */
	public void downHolder(byte speed)
	{
    	// Negating in int and casting back maps speed 20 to -20, but maps -128 to -128, since 128
    	// does not fit in a byte.
    	mGduCommunication.changeHolder((byte)-speed, (byte) -128);
	}
	
	/**
	 * 设置云台仰角 
	 */
	public void setGimbalPitchAngle(int pitchAngle, final OnControlListener onControlListener)
	{
    	// The angle is cast to a byte, so only -128 to 127 pass unchanged; 200, for instance, is
    	// sent as -56.
    	mGduCommunication.setHolderAngle((byte)pitchAngle, (short) 1000, new SocketCallBack() 
    	{
    		@Override
    		public void callBack(byte isSucess, GduFrame bean) 
    		{
    			// Success needs a zero status and a non-null frame; otherwise the status byte is
    			// widened to the int failure code.
    			if(isSucess == 0 && bean != null)
    			{
        			onControlListener.onControlSucceed(isSucess);
    			}
    			else
    			{
    				onControlListener.onControlFailed(isSucess);
    			}
    		}
    	});
	}
	
	/**
	 * 固定云台
	 */
	public void fixedHolder()
	{
    	mGduCommunication.changeHolder((byte) -128, (byte) -128);
	}
	
	/**
	 * 云台回中
	 */
	public void backHolderToCenter(final OnControlListener onControlListener)
	{
		mGduCommunication.holderBack2Center(new SocketCallBack() 
		{
			@Override
			public void callBack(byte isSucess, GduFrame bean) 
			{
    			if(isSucess == 0 && bean != null)
    			{
        			onControlListener.onControlSucceed(isSucess);
    			}
    			else
    			{
    				onControlListener.onControlFailed(isSucess);
    			}
			}
		});
	}
	
	/**
	 * 遥控器遥感回中
	 */
	public void calibrationRcHolderControler(final OnControlListener onControlListener)
	{
		mGduCommunication.calibrationRcHolderControler(new SocketCallBack() 
		{
			@Override
			public void callBack(byte isSucess, GduFrame bean) 
			{
    			if(isSucess == 0 && bean != null)
    			{
        			onControlListener.onControlSucceed(isSucess);
    			}
    			else
    			{
    				onControlListener.onControlFailed(isSucess);
    			}
			}
		});
	}
	
	public void toggleObstacleALG(final boolean isOpen, SwitchType type, final OnControlListener onControlListener)
	{
		mGduCommunication.obstacleALG(isOpen, type, new SocketCallBack() 
		{
			@Override
			public void callBack(byte isSucess, GduFrame bean) 
			{
    			// Reaching the switch takes a zero status, which the switch counts as success, so
    			// the listener gets isOpen back; a non-zero status or a missing frame ends in
    			// onControlFailed(-1).
    			if(isSucess == 0 && bean != null)
    			{
    				boolean isSucceed = false;
    				switch (isSucess) 
    				{
    				case 0:
    				case 1:
    				case 2:
    				case 3:
    				case 4:
					case 5:
    				{
    					isSucceed= true;
    				}
    					break;
    				case 6:
    				case 7:
    				case 8:
    				{
    					isSucceed = false;
    				}
    					break;
    				default:
    					break;
    				}
    				if(isSucceed)
    				{
            			onControlListener.onControlSucceed(isOpen);
    				}
    				else 
    				{
    					onControlListener.onControlFailed(-1);
    				}
    			}
    			else
    			{
    				onControlListener.onControlFailed(-1);
    			}
			}
		});
	}
	
}
