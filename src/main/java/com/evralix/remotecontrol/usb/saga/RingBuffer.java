package com.evralix.remotecontrol.usb.saga;

/**
 * Fixed-size circular byte store. readPos is the index of the next unread byte and writePos is the
 * index of the last written byte. writePos == -1 means the buffer is empty.
 */
public class RingBuffer {

	private int capacity;

	protected byte[] buffer;//环形缓冲区的数据存储

	private int readPos;//读取

	private int writePos;//写入

	/**
	 * Instance constants, not static. Callers test for a match with "> NO_MATCH", so both match
	 * codes must stay above 0.
	 */
	public final byte MATCH_FIRST = 1;//匹配到第一个序列

	public final byte MATCH_SECOND = 2;//匹配到第二个序列

	public final byte NO_MATCH = 0;//不匹配


	public RingBuffer(int capacity) {

		super();

		this.capacity = capacity;

		this.buffer = new byte[this.capacity];

		// -1 marks the empty state. The first write then lands at index 0.
		this.writePos = -1;

		this.readPos = 0;

	}


	public int getCapacity() {

		return capacity;

	}


	public int getReadPos() {

		return readPos;

	}


	public int getWritePos() {

		return writePos;

	}


	public byte byteAt(int position) {

		// Wraps positions past the end, so index capacity + 3 reads buffer[3].
		position = position % capacity;

		return buffer[position];

	}


	/**
	 * Counts unread bytes, including wrapped ones. Example: capacity 10, readPos 8, writePos 1
	 * gives 1 + 10 - 8 + 1 = 4 bytes (indices 8, 9, 0, 1).
	 */
	public int getAvailable() {

		if (writePos == -1) {

			return 0;

		}

		if (writePos >= readPos) {

			return writePos - readPos + 1;

		}

		return writePos + capacity - readPos + 1;

	}


	public byte[] read(int len) {

		return skipAndRead(0, len);

	}


	/**
	 * Returns null without moving readPos when fewer than skip + len bytes are buffered. Skipped
	 * bytes are discarded.
	 */
	public byte[] skipAndRead(int skip, int len) {

		int available = getAvailable();

		if (available < len + skip) {

			return null;

		}


		byte[] d = new byte[len];

		if (skip > 0) {

			readPos += skip;

			readPos %= capacity;

		}

		// Strict ">" keeps readPos below capacity. When the copy ends exactly at the array end,
		// the else branch copies 0 bytes from the start and sets readPos to 0.
		if (capacity - readPos > len) {

			System.arraycopy(buffer, readPos, d, 0, len);

			readPos += len;

		} else {

			int firstPart = capacity - readPos;

			System.arraycopy(buffer, readPos, d, 0, firstPart);

			System.arraycopy(buffer, 0, d, firstPart, len - firstPart);

			readPos = len - firstPart;

		}

		// Once everything is consumed, return to the empty state so the next write starts at index
		// 0.
		if (available == len + skip) {

			readPos = 0;

			writePos = -1;

		}

		return d;

	}
	/**************************************
	 *描述：往ringBuffer中去写数据
	 *参数：data:写入的数据 len：长度
	 *返回值：写入的长度
	 *备注：
	 ***************************************/
	public int write(byte[] data, int len) {

		//写入后会超出容量时，对ringBuffer进行清零操作
		if (getAvailable() + len > capacity) {

			//先获取到了可以利用的数据大小，再判读是否溢出，
			readPos = 0;

			// On overflow all unread bytes are discarded, not just the oldest ones, and the new
			// data starts at index 0.
			writePos = -1;

		}


		// Strict "<" sends an exact fit to the array end down the wrap path, where secondPart is
		// 0.
		if (writePos + 1 + len < capacity) {

			System.arraycopy(data, 0, buffer, writePos + 1, len);

			writePos += len;

			return len;

		}


		int firstPart = capacity - writePos - 1;

		System.arraycopy(data, 0, buffer, writePos + 1, firstPart);

		writePos += firstPart;

		int secondPart = len - firstPart;//第二次需要拷贝多少数据

		// The second part goes to indices 0..secondPart-1 and may fill up to readPos but not
		// beyond. Otherwise only firstPart is kept and its length is returned.
		if (secondPart > readPos) {//剩余空间容不下第二次的数据拷贝时，只写入第一部分

			return firstPart;

		} else {
//			将第一部数据跳过 ( writePos + 1) % capacity 写入剩余的数据大小secondPart len - firstPart

			System.arraycopy(data, firstPart, buffer, (writePos + 1) % capacity, secondPart);

			writePos += secondPart;

			writePos = writePos % capacity;

		}

		return len;

	}


	/**
	 * This also moves readPos to the match, or drops the unmatched bytes as findMatch does.
	 */
	public boolean containsSequence(byte[] payload) {

		return findMatch(payload, null) == MATCH_FIRST;

	}


	/**
	 * Scans from readPos for the first pattern, then the second pattern, at each start index, so the
	 * first wins at the same index. A match moves readPos there and drops the bytes before it. With no
	 * match only the last bytes, one fewer than the longer pattern, are kept, since a head cut by
	 * the end of a write may begin there; an empty buffer stays empty.
	 */
	public byte findMatch(byte[] firstPattern, byte[] secondPattern) {

		int keep = Math.max(firstPattern == null ? 0 : firstPattern.length,
				secondPattern == null ? 0 : secondPattern.length) - 1;


		if (writePos > readPos) {

			for (int i = readPos; i < (writePos); i++) {

				if (firstPattern != null) {

					if (matchesAt(firstPattern, i)) {//写的指针大于当前读指针，向后查找是否含有有效数据帧

						readPos = i;

						return MATCH_FIRST;

					}

				}
				if (secondPattern != null) {

					if (matchesAt(secondPattern, i)) {

						readPos = i;

						return MATCH_SECOND;

					}

				}

			}

			skipAndRead(Math.max(getAvailable() - keep, 0), 0);

		} else {

			// i can run past capacity. matchesWrapped and "% capacity" fold it back into the
			// array.
			for (int i = readPos; i < (readPos + getAvailable()); i++) {

				if (firstPattern != null) {

					if (matchesWrapped(firstPattern, i)) {

						readPos = i % capacity;

						return MATCH_FIRST;

					}

				}

				if (secondPattern != null) {

					if (matchesWrapped(secondPattern, i)) {

						readPos = i % capacity;

						return MATCH_SECOND;

					}

				}

			}

			skipAndRead(Math.max(getAvailable() - keep, 0), 0);

		}

		return NO_MATCH;

	}



	/**
	 * Indexes buffer directly without wrapping. It is used only in the branch where writePos is
	 * ahead of readPos.
	 */
	private boolean matchesAt(byte[] payload, int pos) {

		boolean match = true;

		for (int i = 0; i < payload.length; i++) {

			if (payload[i] != buffer[pos + i]) {

				match = false;

				break;

			}

		}

		return match;

	}



	private boolean matchesWrapped(byte[] payload, int pos) {

		boolean match = true;

		for (int i = 0; i < payload.length; i++) {

			if (payload[i] != buffer[(pos + i) % capacity]) {

				match = false;

				break;

			}

		}

		return match;

	}

}
