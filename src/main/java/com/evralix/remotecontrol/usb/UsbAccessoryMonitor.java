/*
 * Watches for an attached USB accessory by polling UsbManager.getAccessoryList once a second on
 * its own thread, or once on demand through checkAccessory. Results go through a Handler created
 * in the constructor, which calls the listener on the thread that built the monitor. Success
 * passes the first accessory's model string, and a failure call is made when none is listed.
 * Polling skips the lookup while the global connection state is Conn_Sucess with RC_usb_hadConn
 * equal to 1. The thread ends when polling is cleared or the thread is interrupted.
 */
package com.evralix.remotecontrol.usb;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import com.evralix.gdusocketmodel.ConnStateEnum;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.util.RonLog2File;

/** 轮询检测 USB 配件（AOA）的连接状态 */
public class UsbAccessoryMonitor {
	private UsbManager usbManager;
	private Thread pollThread;
	private boolean polling;
	private Handler handler;
	private boolean ready;
	private AccessoryListener listener;

	private static final int POLL_INTERVAL_MS = 1000;

	private static final int MSG_ACCESSORY_GOT = 0x00000001;
	private static final int MSG_ACCESSORY_FAILED = 0x00000011;
	private static final int MSG_DEVICE_GOT = 0x00000002;
	private static final int MSG_DEVICE_FAILED = 0x00000021;

	public UsbAccessoryMonitor(UsbManager usbManager) {
		this.usbManager = usbManager;
		initHandler();
	}

	/** 设置监听器 */
	public void setListener(AccessoryListener listener) {
		this.listener = listener;
	}

	private void initHandler() {
		// handleMessage calls listener without a null check, so setListener must come before any
		// poll or check posts a message.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_ACCESSORY_GOT:
					listener.onAccessoryGot(msg.obj.toString());
					break;
				case MSG_DEVICE_GOT:
					listener.onDeviceGot(msg.obj.toString());
					break;
				case MSG_ACCESSORY_FAILED:
					listener.onAccessoryGotFailed();
					break;

				case MSG_DEVICE_FAILED:
					listener.onDeviceGotFailed();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * 开启轮询
	 */
	public void startPolling() {
		// Only one poll thread at a time: a call while one is alive does nothing, and does not
		// even set polling.
		if (pollThread == null || !pollThread.isAlive()) {
			polling = true;
			pollThread = new Thread(pollTask);
			pollThread.start();
		}
	}

	/**
	 * 恢复轮询
	 */
	public void resumePolling() {
		// Sets only the flag and starts no thread, so once the poll thread has left its loop,
		// startPolling is needed instead.
		polling = true;
	}

	/**
	 * 停止轮询
	 */
	public void stopPolling() {
		this.polling = false;
		if (pollThread != null && pollThread.isAlive()) {
			// The interrupt cuts the one-second sleep short, so the thread ends at once through
			// its InterruptedException catch.
			pollThread.interrupt();
		}
		// Cleared so the next startPolling builds a new thread.
		pollThread = null;
	}

	/** 轮询线程任务 */
	private Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			try {
				while (polling) {
					RonLog2File.getSingle().saveData("aoaConnRun==========");
					// While not connected, this posts a result every second, so the listener hears
					// the same success or failure again and again.
					if (!(GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess && GlobalVariable.RC_usb_hadConn == 1)) {
						UsbAccessory[] accessoryList = usbManager.getAccessoryList();
						if (accessoryList != null && accessoryList.length > 0) {
							// Only the first listed accessory is used.
							UsbAccessory current = accessoryList[0];
							if (handler != null && current != null) {
								handler.obtainMessage(MSG_ACCESSORY_GOT, current.getModel()).sendToTarget();
							}
						}else {
							handler.obtainMessage(MSG_ACCESSORY_FAILED).sendToTarget();
						}
					}
					Thread.sleep(POLL_INTERVAL_MS);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs once on the caller's thread, logs what it finds, then posts the same messages as one
	 * poll pass, without the connection-state check.
	 */
	public void checkAccessory() {
		UsbAccessory[] accessoryList = usbManager.getAccessoryList();
		if (accessoryList != null) {
			RonLog2File.getSingle().saveData("checkUsbAccessory:" + accessoryList.length + "," + accessoryList[0].getModel());
		}else {
			RonLog2File.getSingle().saveData("checkUsbAccessory:" + accessoryList);
		}
		if (accessoryList != null && accessoryList.length > 0) {
			UsbAccessory current = accessoryList[0];
			if (handler != null && current != null) {
				handler.obtainMessage(MSG_ACCESSORY_GOT, current.getModel()).sendToTarget();
			}
		}else {
			handler.obtainMessage(MSG_ACCESSORY_FAILED).sendToTarget();
		}
	}

	/**
	 * Accessory状态监听接口
	 *
	 */
	public interface AccessoryListener {

		/**
		 * Gets the accessory's model string from MSG_ACCESSORY_GOT.
		 */
		void onAccessoryGot(String msg);

		void onDeviceGot(String msg);

		void onAccessoryGotFailed();

		void onDeviceGotFailed();
	}

}
