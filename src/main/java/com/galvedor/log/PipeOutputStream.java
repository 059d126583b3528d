package com.galvedor.log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The writing end of a PipeInputStream. A write waits at most the pipe's
 * timeout for space; bytes that do not fit are dropped and counted.
 */
class PipeOutputStream extends OutputStream {

	private final PipeInputStream pipe;

	PipeOutputStream(PipeInputStream pipe) {
		this.pipe = pipe;
		// Resets the pipe to empty, so the pipe must not be written before it is connected.
		pipe.writePos = -1;
		pipe.readPos = 0;
	}

	@Override
	public void write(int b) throws IOException {
		if (this.pipe == null) throw new IOException("Pipe not connected");
		pipe.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (this.pipe == null) throw new IOException("Pipe not connected");
		if (b == null) throw new NullPointerException();
		// (off + len) < 0 catches int overflow, e.g. off 1 with len Integer.MAX_VALUE.
		if (off < 0 || off > b.length || len < 0 || (off + len) > b.length || (off + len) < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (len > 0) pipe.write(b, off, len);
	}

	@Override
	public synchronized void flush() {
		//wake up a waiting reader
		if (pipe != null) synchronized (pipe) {
			pipe.notifyAll();
		}
	}

	@Override
	public void close() throws IOException {
		// Only wakes readers. The pipe stays open for writes, and only closeAndDrain ends it.
		if (this.pipe != null) this.pipe.notifyReaders();
	}
}
