package com.galvedor.log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;

/**
 * A bounded pipe: when the buffer stays full for longer than a timeout,
 * written bytes are dropped, and their count is later passed to the reader
 * as a notice line. Single writer, single reader.
 */
class PipeInputStream extends InputStream {

	/**
	 * A ring buffer. writePos -1 means empty, and writePos == readPos with both at 0 or above
	 * means full.
	 */
	private final byte[] buffer = new byte[64 * 1024];
	//When empty: writePos is set to -1, then both are set to 0
	//at the next write.
	int writePos = -1;
	int readPos;
	volatile boolean closedForWrite;
	/**
	 * How long a write waits for space in a full buffer before dropping.
	 */
	private final long timeoutMillis;
	private long droppedBytes;
	/**
	 * Last written byte value, with the 255 mask to prevent sign.
	 * Initially LF so that a drop notice on the first line does not get
	 * a useless empty line.
	 */
	private int lastByte = '\n';

	PipeInputStream () {
		this(2000);
	}

	PipeInputStream (long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	synchronized void write (int b) throws IOException {
		// Once bytes are dropped, every write is dropped until the reader empties the buffer. This
		// keeps the gap contiguous so one notice covers it.
		if (
			droppedBytes > 0 || closedForWrite
			|| (writePos == readPos && ! awaitSpace())
		) {
			++droppedBytes;
			return;
		}
		// The first write after empty restarts both positions at 0.
		if (writePos < 0) writePos = readPos = 0;
		buffer[writePos++] = (byte) (b & 0xFF);
		if (writePos >= buffer.length) writePos = 0;
		lastByte = b & 0xFF;
	}

	synchronized void write (byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (
				droppedBytes > 0 || closedForWrite
					|| (writePos == readPos && ! awaitSpace())
			) {
				droppedBytes += len;
				return;
			}
			int count = 0;
			// Free space runs from writePos to the end of the buffer. The space before readPos is
			// filled in the next round, after writePos wraps to 0.
			if (readPos < writePos) {
				count = buffer.length - writePos;
			} else if (writePos < readPos) {
				if (writePos == -1) {
					readPos = writePos = 0;
					count = buffer.length - writePos;
				} else count = readPos - writePos;
			}
			if (count > len) count = len;
			// count is 0 only when the buffer is full, which awaitSpace has excluded.
			assert count > 0;
			System.arraycopy(b, off, buffer, writePos, count);
			len -= count;
			off += count;
			writePos += count;
			if (writePos >= buffer.length) writePos = 0;
			lastByte = b[off - 1] & 0xFF;
		}
	}

	/**
	 * Waits up to the timeout for the reader to free space in the full buffer.
	 * @return false if the timeout passed, bytes are already dropped or the
	 *			pipe is closed
	 */
	private boolean awaitSpace () throws IOException {
		// With the default 2000 ms, the limit is now plus 2,000,000,000 ns.
		final long limit = System.nanoTime() + this.timeoutMillis * 1000 * 1000;
		while (writePos == readPos) {
			if (droppedBytes > 0 || closedForWrite) return false;
			final long left = (limit - System.nanoTime()) / (1000 * 1000);
			if (left <= 0) return false;
			// The reader is woken before waiting. Each wait lasts at most 1 s, so the deadline and
			// close are rechecked.
			notifyAll();
			try {
				wait(Math.min(left, 1000));
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		return true;
	}

	synchronized void notifyReaders () {
		notifyAll();
	}

	@Override
	public synchronized int read () throws IOException {
		// After close, pending data is not returned; closeAndDrain has discarded it.
		if (this.closedForWrite) return -1;
		while (writePos < 0) {
			if (this.closedForWrite) return -1;
			notifyAll();
			try {
				//wait for the writer
				wait(1000);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		final int result = buffer[readPos++] & 0xFF;
		if (readPos >= buffer.length) readPos = 0;
		// The reader has emptied the buffer: mark it empty and insert any drop notice.
		if (writePos == readPos) insertDropNotice();
		return result;
	}

	@Override
	public synchronized int read (byte[] b, int off, int len) throws IOException {
		if (b == null) throw new NullPointerException();
		if (len == 0) return 0;
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		// Only the first byte blocks. The rest copies just what is buffered, so a partial line is
		// returned without waiting.
		final int b0 = read();
		if (b0 < 0) return -1;
		b[off] = (byte) b0;
		int readCount = 1;
		while (writePos >= 0 && len > 1) {
			int count;
			if (writePos > readPos) {
				count = Math.min(buffer.length - readPos, writePos - readPos);
			} else count = buffer.length - readPos;
			if (count > len - 1) count = len - 1;
			System.arraycopy(buffer, readPos, b, off + readCount, count);
			readPos += count;
			readCount += count;
			len -= count;
			if (readPos >= buffer.length) readPos = 0;
			if (writePos == readPos) insertDropNotice();
		}
		return readCount;
	}

	@Override
	public synchronized int available() {
		if (writePos < 0) return 0;
		// A full buffer reports its whole length.
		if (writePos == readPos) return buffer.length;
		if (writePos > readPos) return writePos - readPos;
		return writePos + buffer.length - readPos;
	}

	/**
	 * Closes the pipe, discarding the pending data, and wakes blocked threads;
	 * readers then see the end of the stream.
	 * @return the number of pending and dropped bytes
	 */
	synchronized long closeAndDrain () {
		// Example: 100 pending and 40 dropped bytes give 140.
		final long result = this.available() + droppedBytes;
		closedForWrite = true;
		writePos = -1;
		droppedBytes = 0;
		//wake up blocked readers and writers
		this.notifyAll();
		return result;
	}

	/**
	 * Called when the reader has emptied the buffer: marks it empty and, if
	 * bytes were dropped, puts the drop notice in the buffer for the reader.
	 */
	private void insertDropNotice () {
		writePos = -1;
		if (droppedBytes > 0) {
			// A newline is added first if the dropped stretch ended mid-line, so the notice is on
			// its own line, e.g. "[512 bytes dropped]\n".
			final String inserted = (lastByte != '\n' ? "\n" : "")
				+ droppedMessage(droppedBytes) + "\n";
			final byte[] text = inserted.getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(text, 0, buffer, 0, text.length);
			writePos = text.length;
			readPos = 0;
			droppedBytes = 0;
			//the notice ends the line
			lastByte = '\n';
			//wake up waiting threads
			this.notifyAll();
		}
	}

	static String droppedMessage (long bytes) {
		return "[" + bytes + " bytes dropped]";
	}
}
