/*
 * Timer task that reads a file in chunks of the engine's packetSize. Each chunk is zero-padded to
 * a multiple of 16 and wrapped by the engine's buildPacket; the packet is then padded to a
 * multiple of 4 and queued on the engine's outgoing queue. The task shares fileSending, state and
 * the queue with the engine held by its FileSendRunnable. It clears fileSending when the file
 * cannot be opened or has been read to the end.
 */
package com.evralix.remotecontrol.usb;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.TimerTask;

/**
 * 文件读取并发送 TimerTask
 */
class FileReadTask extends TimerTask {
	
	final FileSendRunnable sendTask;

	FileReadTask(FileSendRunnable sendTask) {
		super();
		this.sendTask = sendTask;
	}

	public void run() {
		FileInputStream fis = null;
		byte buffer[] = new byte[sendTask.engine.packetSize];
		byte pkt_data[] = null;
		int readLen = -1;

		try {
			fis = new FileInputStream(new File(sendTask.engine.testFilePath));
		} catch (Exception e) {
			e.printStackTrace();
			sendTask.engine.fileSending = false;
			return;
		}
		while (true) {
			try {
				readLen = fis.read(buffer, 0, sendTask.engine.packetSize);
				// End of file clears fileSending, closes the file and ends the task.
				if (readLen <= 0) {
					sendTask.engine.fileSending = false;
					fis.close();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (sendTask.engine.STATE_OPEN == sendTask.engine.state) {
				// 数据长度补零到16字节的整数倍
				if (readLen % 16 != 0) {
					// e.g. 100 bytes become 112.
					byte td[] = new byte[readLen + (16 - (readLen % 16))];
					Arrays.fill(td, (byte) 0);
					System.arraycopy(buffer, 0, td, 0, readLen);
					pkt_data = sendTask.engine.buildPacket(0x90,
							(byte) 0x01, (byte) 0, td, td.length);
				} else {
					pkt_data = sendTask.engine.buildPacket(0x90,
							(byte) 0x01, (byte) 0, buffer, readLen);
				}
				// 包长补零到4字节的整数倍
				int pktLen = pkt_data.length;
				if (pktLen % 4 != 0) {
					// e.g. a 115-byte packet becomes 116.
					byte tmpBf[] = new byte[pktLen + (4 - pktLen % 4)];
					Arrays.fill(tmpBf, (byte) 0);
					System.arraycopy(pkt_data, 0, tmpBf, 0,
							pkt_data.length);
					sendTask.engine.outgoingQueue.offer(tmpBf);
				} else {
					sendTask.engine.outgoingQueue.offer(pkt_data);	
				}

			} else {
				// While the state is not open, the chunk has been read but is dropped, so the file
				// position still advances.
				readLen = 0;
			}
			try {
				// Pauses 3 ms after every chunk, whether it was queued or dropped.
				Thread.sleep(3);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
