/*
 * Runs a compass calibration in two phases, XY then Z, and reports each phase to an
 * OnCalibrateGeomagneticListener. startCalibrate builds mHandler and sends the check-north start
 * command. If the drone accepts the start, the handler starts the IgnoreHolderKeyImg helper. A
 * cyclic callback registered for command 17 turns the two status bytes of every frame into a
 * CalibrationState and posts it to the handler. The handler forwards each state to the listener
 * and, once the Z phase ends in success or failure, calls onDestory. onDestory drops the handler,
 * stops the helper and unregisters command 17, after which callbacks are ignored.
 */
package com.evralix.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evralix.api.Util.IgnoreHolderKeyImg;
import com.evralix.drone.CalibrationState;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;

public class CalibrationGeomagneticManager 
{
	/**
	 * Codes for messages posted to mHandler; they belong to this class and are not the status byte
	 * values read from the frames.
	 */
	private final int XY_OK = 2;
	private final int XY_FAIL = 3;
	private final int CHECK_FAILED = 7;
	private final int Z_START = 8;
	private final int SUCCESS = 9;
	private final int CALIBRATE_UPDATE = 10;

	private IgnoreHolderKeyImg ignoreHolderKeyImg;
	private GduDroneApi mGduDroneApi;
	private GduCommunication mGduCommunication;
	private OnCalibrateGeomagneticListener mOnCalibrateGeomagneticListener;
	private Handler mHandler;
	private boolean isCheckXy;
	/**
	 * Set once the Z phase has been announced; it keeps Z_START from being posted again and lets a
	 * final Z state trigger onDestory.
	 */
	private boolean isCheckZ;
	/**
	 * Latest state from the cycle frames; the Z byte is read after the XY byte, so a Z value of 1
	 * to 3 overwrites the XY state taken from the same frame.
	 */
	private CalibrationState mCalibrationState;
	
	public CalibrationGeomagneticManager()
	{
		mGduDroneApi = GduDroneApi.getInstance();
		mGduCommunication = mGduDroneApi.getGduCommunication();
	}
	
	public void setOnCalibrateGeomagneticListener(OnCalibrateGeomagneticListener onCalibrateGeomagneticListener)
	{
		this.mOnCalibrateGeomagneticListener = onCalibrateGeomagneticListener;
	}
	
	private void initHandler()
	{
		// The no-argument Handler binds to the Looper of the thread that calls startCalibrate, so
		// that thread must have one, and all listener calls run on it.
		mHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch (msg.what) 
				{
				case XY_OK:
                	if(ignoreHolderKeyImg == null)
                	{
                		ignoreHolderKeyImg = new IgnoreHolderKeyImg(mGduCommunication);
                	}
                	ignoreHolderKeyImg.beginRun();
                	// This branch and the next two call the listener without a null check, so the
                	// listener has to be set before startCalibrate.
                	mOnCalibrateGeomagneticListener.onCalibrateStatusChanged(CalibrationState.XY_CALIBRATE_START);
					break;
				case XY_FAIL:
					mOnCalibrateGeomagneticListener.onCalibrateStatusChanged(CalibrationState.XY_CALIBRATE_FAILED);
					break;
				case Z_START:
				{
                	mOnCalibrateGeomagneticListener.onCalibrateStatusChanged(CalibrationState.XY_CALIBRATE_END);
                	mOnCalibrateGeomagneticListener.onCalibrateStatusChanged(CalibrationState.Z_CALIBRATE_START);
                	isCheckZ = true;
				}
					break;
				case CALIBRATE_UPDATE:
				{
					if(mOnCalibrateGeomagneticListener != null)
					{
						mOnCalibrateGeomagneticListener.onCalibrateStatusChanged(mCalibrationState);
					}
					// For example, after Z_START a frame with Z byte 2 sets Z_CALIBRATED; the
					// listener gets that state and onDestory then stops all further updates.
					if(isCheckZ && (mCalibrationState == CalibrationState.Z_CALIBRATE_FAILED || mCalibrationState == CalibrationState.Z_CALIBRATED))
					{
						onDestory();							// 标定完毕的话，停止更新状态,便于后续监听状态变化
					}
				}
					break;
				default:
					break;
				}
			}
		};
	}
	
	public void startCalibrate()
	{
		initHandler();
		doCalibrate((byte) 1);
	}
	
	public void stopCalibrate()
	{
		doCalibrate((byte) 0);
	}
	
	private void doCalibrate(final byte start)
	{
		mGduCommunication.sendCheckNorth(start, new SocketCallBack() 
		{
			@Override
			public void callBack(byte isSucess, GduFrame bean) 
			{
				// After onDestory the handler is null, so late replies are dropped.
				if(mHandler != null)
				{
					// A start that the drone refuses posts XY_FAIL; the reply to a stop command
					// (start 0) posts nothing.
					if(isSucess == 0 && start != 0)
					{
						mHandler.obtainMessage(XY_OK).sendToTarget();
					}
					else if(start != 0)
					{
						mHandler.obtainMessage(XY_FAIL).sendToTarget();
					}
				}
			}
		});
		if(start != 0)
		{
			// Only a start registers the cycle callback; stopCalibrate leaves it in place, and
			// onDestory is what removes it.
			mGduCommunication.addCycleACKCB((byte) 17, checkNorthStateCallback);
		}
	}
	
	private SocketCallBack checkNorthStateCallback = new SocketCallBack() 
	{
		@Override
		public void callBack(byte isSucess, GduFrame bean) 
		{
			Log.d("test", "test XY: " + bean.frame_content[0]);
			Log.d("test", "test Z: " + bean.frame_content[1]);
			
            if(mHandler != null)
            {
            	switch (bean.frame_content[0]) // 0- 不予标定 1-标定中 2-标定完成 3标定失败
            	{
				case 0:
				{
					isCheckXy = false;
				}
					break;
				case 1:
				{
					isCheckXy = true;
					mCalibrationState = CalibrationState.XY_CALIBRATING;
				}
					break;
				case 2:
				{
					isCheckXy = false;
					mCalibrationState = CalibrationState.XY_CALIBRATE_END;
				}
					break;
				case 3:
				{
					isCheckXy = false;
					mCalibrationState = CalibrationState.XY_CALIBRATE_FAILED;
				}
					break;
				default:
					break;
				}
            	switch (bean.frame_content[1]) // 0- 不予标定 1-标定中 2-标定完成 3标定失败
            	{
				case 0:
				{
					isCheckZ = false;
				}
					break;
				case 1:
				{
					// A frame such as [2, 1] that arrives before Z has begun posts Z_START first,
					// so the listener hears XY end and Z start before the Z_CALIBRATING update
					// queued behind them.
					if(!isCheckZ)
					{
						mHandler.sendEmptyMessage(Z_START);
					}
					mCalibrationState = CalibrationState.Z_CALIBRATING;
				}
					break;
				case 2:
				{
					mCalibrationState = CalibrationState.Z_CALIBRATED;
				}
					break;
				case 3:
				{
					mCalibrationState = CalibrationState.Z_CALIBRATE_FAILED;
				}
					break;
				default:
					break;
				}
            	
				// An update is posted for every frame, even when the state has not changed, so the
				// listener can receive the same state repeatedly.
				Message message = new Message();
				message.what = CALIBRATE_UPDATE;
				mHandler.sendMessage(message);
            }
		}
	};
	
	public void onDestory()
	{
		// Each step has its own null check, so a second call only resets isCheckZ and calls
		// removeCycleACKCB again.
		if(mHandler != null)
		{
			mHandler = null;
		}
		isCheckZ = false;
		if(ignoreHolderKeyImg != null)
		{
			ignoreHolderKeyImg.stopRun();
			ignoreHolderKeyImg = null;
		}
        if(mGduCommunication != null)
        {
            mGduCommunication.removeCycleACKCB((byte) 17);
        }
	}
	
	public interface OnCalibrateGeomagneticListener
	{
		void onCalibrateStatusChanged(CalibrationState state);
	}
}
