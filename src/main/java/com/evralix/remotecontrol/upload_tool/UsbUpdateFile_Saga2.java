/*
 * Uploads a local file over USB on a background thread, one packet at a time, waiting for a reply
 * to each: a JSON description packet, then fixed-size data packets, then an end packet. Each
 * packet is wrapped in a frame and handed to the registered callback. The singleton is also the
 * lock object: sendWithRetry waits on it, and setReplyStatus stores the peer's reply byte in the
 * thread's status and notifies it. Each step must see its expected status code or update_err ends
 * the upload. Progress and completion go through the same callback.
 */
package com.evralix.remotecontrol.upload_tool;

import com.evralix.gdusocketmodel.UpdateFile_Bean;
import com.evralix.gdusocketmodel.Update_Status;
import com.evralix.util.ByteUtilsLowBefore;
import com.evralix.remotecontrol.util.XOR;

import java.io.File;
import java.io.FileInputStream;

public class UsbUpdateFile_Saga2 implements UsbUpdateFile {

	private UpdateThread updateThread;

	public static UsbUpdateFile_Saga2 instance;

	/**
	 * Lazily creates the one instance, which is also the object the upload thread waits on for
	 * replies.
	 */
	public static UsbUpdateFile_Saga2 getSingle() {
		if (instance == null) {
			instance = new UsbUpdateFile_Saga2();
		}
		return instance;
	}

	private UsbUpdateFile_Saga2() {
	}

	private UsbUpdateFile_CB callback;

	public void setUsbUpdateFileCb(UsbUpdateFile_CB callback) {
		// Also passes the callback to a running thread, so an upload already in progress reports
		// to the new callback.
		this.callback = callback;
		if (updateThread != null) {
			updateThread.setUsbUpdateFileCb(callback);
		}
	}

	public void setReplyStatus(byte... status) {
		if (updateThread != null) {
			// Only status[0] is read; once a thread exists, an empty call throws
			// ArrayIndexOutOfBoundsException. The status is stored before notify, so the woken
			// sendWithRetry sees it.
			updateThread.status = status[0];
			synchronized (instance) {
				instance.notify();
			}

		}
	}

	/** 开始升级 */
	private boolean startThread(int time, UpdateFile_Bean bean) {
		if (updateThread != null && updateThread.isAlive()) {
			// A second start while an upload runs is refused with false, and the new bean is
			// dropped.
			return false;
		}
		updateThread = new UpdateThread(bean, time);
		updateThread.setUsbUpdateFileCb(callback);
		updateThread.start();
		return true;
	}

	public boolean sendData(byte[] data, int offset, int count) {
		if (callback != null) {
			// The offset is not passed on; the callback gets the array and count. With no callback
			// nothing is sent and false is returned.
			callback.sendData2Usb(data, count);
			return true;
		}
		return false;
	}

	public byte[] receiveData() {
			return new byte[0];
	}

	private int nextId = 0;

	/**
	 * 上传升级文件
	 * 
	 * @param pathLocal
	 *            本地路径
	 */
	@Override
	public boolean startUpdate(String pathLocal, String md5_Str, boolean isJson) {
		UpdateFile_Bean bean = new UpdateFile_Bean();
		bean.pathLocal = pathLocal;
		bean.md5_Str = md5_Str;
		// nextId advances on every call, even when startThread refuses. Only its low 16 bits reach
		// the packet, so id 65536 goes out as 0.
		bean.id = nextId++;
		bean.isJson = isJson;
		// 300 becomes the thread's waitMillis, the pause after each reply wait.
		return startThread(300, bean);
	}

	public void stopUpdate() {

	}

	/**
	 * Data bytes per packet: one file read fills at most this many, and the JSON must fit in it.
	 * buildPacket adds a 10-byte header, giving 288 bytes.
	 */
	protected static final int BLOCK_SIZE = 256 + 22; // 一个文件块的大小

	private int reserved;

	public static class UpdateThread extends Thread {
		private UpdateFile_Bean bean;
		private UsbUpdateFile_CB callback;

		private final byte CMD_JSON = 0x00;
		private final byte CMD_DATA = 0x01;
		private final byte CMD_END = 0x02;

		private final byte CMD_QUERY = 0x05;

		public void setUsbUpdateFileCb(UsbUpdateFile_CB callback) {
			this.callback = callback;
		}

		private boolean running;

		public UpdateThread(UpdateFile_Bean bean) {
			this.bean = bean;
			this.running = true;
			waitMillis = 20;
		}

		/**
		 * Last reply byte from setReplyStatus, sign-extended from byte; -1 means no reply yet.
		 */
		protected int status;

		private int waitMillis = 5;

		public UpdateThread(UpdateFile_Bean bean, int time) {
			this.bean = bean;
			this.running = true;
			waitMillis = time;
		}

		public void stopUpdate() {
			// The interrupt breaks a pending wait or sleep in sendWithRetry, which then returns
			// -1.
			this.running = false;
			this.interrupt();
		}

		/**
		 * Up to 5 sends of the same framed bytes with the same sequence number. Each send waits up
		 * to 500 ms for notify, then sleeps waitMillis. Worst case with 300 ms is 5 × 800 = 4000
		 * ms. Returns -1 if no reply came or stopUpdate interrupted the wait.
		 */
		private int sendWithRetry(byte[] data, int sendSize) {
			byte[] frame = addUpdateHead(data, sendSize);
			// Cleared before sending, so a reply left over from the previous packet is not taken
			// as the answer to this one.
			this.status = -1;
			for (int i = 0; i < 5; i++) {
				UsbUpdateFile_Saga2.getSingle().sendData(frame, 0, frame.length);
				try {
					// 等待应答，由 setReplyStatus 唤醒
					synchronized (UsbUpdateFile_Saga2.instance) {
						instance.wait(500L);
					}

					Thread.sleep(waitMillis);
					if (this.status != -1) {
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					return -1;
				}
			}
			return this.status;
		}

		@Override
		public void run() {
			super.run();

			if (callback != null) {
				callback.update_start();
			}

			FileInputStream fis = null;
			File file = new File(bean.pathLocal);
			if (!file.exists() || !file.isFile()) {
				if (callback != null) {
					callback.update_err(Update_Status.FileNotFind);
				}
				return;
			}

			// 发送JSON校验
			bean.setPathDrone("/home/linaro/AERIAL/");
			String json = bean.toJson();
			byte[] jsonBytes = json == null ? null : json.getBytes();
			// The JSON has to exist and fit the data area of one packet.
			if (jsonBytes == null || jsonBytes.length > BLOCK_SIZE) {
				if (callback != null) {
					callback.update_err(Update_Status.CreateJsonErr);
				}
				return;
			}

			// The JSON goes out with cmd 0 and startFlag 0, and the peer must reply status 6 to
			// continue.
			byte[] jsonPacket = buildPacket(CMD_JSON, (byte) 0, bean.id, 0, jsonBytes,
					jsonBytes.length);
			sendWithRetry(jsonPacket, jsonPacket.length);
			if (status != 6) {
				if (callback != null) {
					callback.update_err(Update_Status.CreateJsonErr);
				}
				return;
			}

			float lastRate = 0;
			byte[] buff = new byte[BLOCK_SIZE];
			int read = 0;
			byte[] data = null;
			long len = file.length();
			int startFlag = 1;
			// Block count used for progress, at least 1 so the rate division never divides by
			// zero; e.g. 2780 bytes gives 10.
			int total = (int) (len / BLOCK_SIZE);
			if (total == 0)
				total = 1;
			try {
				fis = new FileInputStream(file);
				while (-1 != (read = fis.read(buff))) {

					data = buildPacket(CMD_DATA, (byte) 0, bean.id, startFlag,
							buff, read);

					// startFlag numbers data blocks from 1, and after the loop it holds the next
					// number, which the end packet uses: three blocks are 1, 2, 3 and the end
					// packet is 4.
					startFlag++;
					sendWithRetry(data, data.length);

					// Each data block needs reply status 9.
					if (status != 9) {
						fis.close();
						if (callback != null) {
							callback.update_err(Update_Status.Err);
						}
						return;
					}
					if (callback != null) {
						float rate;
						// Above 100 MiB the percent keeps two decimals; smaller files use integer
						// division. startFlag is already one past the block just sent, so with
						// total 10 the first block reports 20.
						if (len > 100 * 1024 * 1024) {
							rate = Math
									.round(startFlag * 100f / total * 100f) / 100f;
						} else {
							rate = startFlag * 100 / total;
						}
						if (lastRate != rate) {
							// Reported only when it changes, and held at 99 until the end packet
							// is acknowledged.
							callback.update_progress(rate > 99.0f ? 99.0f : rate);
						}
						lastRate = rate;
					}
				}
				fis.close();

				data = buildPacket(CMD_END, (byte) 0, bean.id, startFlag++,
						null, 0);
				sendWithRetry(data, data.length);
				// The end packet needs status 7; only then are 100 and UploadOver reported.
				if (status != 7) {
					if (callback != null) {
						callback.update_err(Update_Status.Err);
					}
					return;
				}

				if (callback != null) {
					callback.update_progress(100);
					callback.update_end(Update_Status.UploadOver);
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception closeFailed) {
					closeFailed.printStackTrace();
				}
				if (callback != null) {
					callback.update_err(Update_Status.Err);
				}
				return;
			}

		}

		public void sendUploadDoneCMD() {
			byte[] data;
			// Sends the end packet with startFlag 0 once, without the addUpdateHead frame and
			// without waiting for a reply.
			data = buildPacket(CMD_END, (byte) 0, bean.id, 0, null, 0);
			UsbUpdateFile_Saga2.getSingle().sendData(data, 0, data.length);

		}

		/**
		 * Always 288 bytes whatever size is: 0xff, then type in the high nibble and cmd in the low
		 * nibble, then id in 2 bytes, startFlag in 4 and size in 2, each low byte first, then size
		 * data bytes and zero fill. A size above BLOCK_SIZE makes arraycopy throw.
		 */
		private byte[] buildPacket(byte cmd, byte type, int id, int startFlag,
				byte[] data, int size) {
			byte[] packet = new byte[BLOCK_SIZE + 10];
			int index = 0;
			packet[index++] = (byte) 0xff; // 帧头 0xff
			packet[index++] = (byte) ((type << 4) | cmd); // CMD 指令
			// （后4位）、TYPE（前4位）
			packet[index++] = (byte) ((id) & 0xff); // ID
			packet[index++] = (byte) ((id >>> 8) & 0xff);
			packet[index++] = (byte) ((startFlag) & 0xff); // startFlag
			packet[index++] = (byte) ((startFlag >>> 8) & 0xff);
			packet[index++] = (byte) ((startFlag >>> 16) & 0xff);
			packet[index++] = (byte) ((startFlag >>> 24) & 0xff);
			packet[index++] = (byte) (size & 0xff); // data len
			packet[index++] = (byte) ((size) >>> 8 & 0xff);
			if (data != null) {
				System.arraycopy(data, 0, packet, index, size);
			}
			return packet;
		}

		byte sequence = 0;

		/**
		 * The frame is realLength + 7 bytes: 0x55, two length bytes in short2byte's order, 0x20,
		 * sequence, payload, XOR.xorCmd of the array, then 0xf0. The length field counts all but 4
		 * bytes, e.g. a 288-byte packet gives a 295-byte frame with length 291.
		 */
		public byte[] addUpdateHead(byte[] realData, int realLength) {
			int index = 0;
			byte[] newArr = new byte[realLength + 7];
			short len = (short) (newArr.length - 4);
			byte[] lengthBytes = ByteUtilsLowBefore.short2byte(len);
			newArr[index++] = (byte) 0x55;
			newArr[index++] = lengthBytes[0];
			newArr[index++] = lengthBytes[1];
			newArr[index++] = (byte) 0x20;
			sequence++;
			// After 127 the byte wraps to -128, which this resets to 0, so frames carry 1 to 127,
			// then 0, 1 and onward.
			if (sequence < -5)
				sequence = 0;
			newArr[index++] = sequence;
			if (realData != null) {
				System.arraycopy(realData, 0, newArr, index, realLength);
				index += realLength;
			}
			// xorCmd sees the array while the checksum and tail slots are still zero.
			newArr[index++] = XOR.xorCmd(newArr);
			newArr[index++] = (byte) 0xf0;

			return newArr;
		}
	}
}
