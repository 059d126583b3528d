package com.galvedor.server.upload.http;

import com.galvedor.ILog;
import com.galvedor.gyro.UploadState;
import com.galvedor.server.gyro.AppGyroFileUploaderService;
import com.galvedor.server.upload.FileRecord;
import com.galvedor.server.upload.FileUploadModule;
import com.galvedor.server.upload.FileUploadRegistry;
import com.galvedor.server.upload.UploadFileEntry;
import com.galvedor.server.upload.UploadReservation;
import com.galvedor.server.upload.UploadStagingStore;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.json.JSONObject;

/**
 * HTTP endpoint receiving file uploads as ordered chunks. The response after each chunk carries the resume state (compressed / plain hwm), letting
 * the client re-synchronize its offset.
 */
public final class UploadChunkServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Mount path to register on the servlet context.
	 */
	public static final String PATH_SPEC = "/iizi-upload/*";

	public static final String PREFIX = "/iizi-upload/";

	/**
	 * Header carrying the upload secret.
	 */
	public static final String HEADER_SECRET = "X-iizi-upload";

	/**
	 * Body read buffer size in octets, also the slack allowed over the chunk size.
	 */
	public static final int CHUNK_SLACK = 65536;

	private final FileUploadModule module;

	/**
	 * Creates the servlet for the module.
	 */
	public UploadChunkServlet(final FileUploadModule module) {
		if (module == null) {
			throw new NullPointerException("module");
		}
		this.module = module;
	}

	// ** accesses **//

	@Override
	protected void doOptions(final HttpServletRequest req, final HttpServletResponse resp) {
		resp.setHeader("Allow", "POST, OPTIONS");
		resp.setStatus(HttpServletResponse.SC_OK);
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		// The path is /<rid>/<fid>.
		final String rid;
		final int fid;
		final String path = req.getPathInfo();
		String ridPart = null;
		int fidPart = -1;
		// Only /<rid>/<fid> is accepted. A third slash, an empty rid or a non-integer fid leaves
		// the parts unset and leads to 404.
		if (path != null && path.length() > 1 && path.charAt(0) == '/') {
			final int slash = path.indexOf('/', 1);
			if (slash > 0 && path.indexOf('/', slash + 1) < 0) {
				ridPart = path.substring(1, slash);
				try {
					fidPart = Integer.parseInt(path.substring(slash + 1));
				} catch (final NumberFormatException ex) {
					// malformed segment: 404 below
				}
			}
		}
		rid = ridPart;
		fid = fidPart;
		final FileUploadRegistry registry = this.module.getRegistry();
		// Only a rid of exactly 32 characters is looked up. A negative fid is rejected the same
		// way.
		final UploadReservation reservation = rid == null || rid.length() != 32 ? null : registry.get(rid);
		final UploadFileEntry entry = reservation == null || fid < 0 ? null : reservation.getFile(fid);
		if (entry == null) {
			UploadChunkServlet.sendJson(resp, HttpServletResponse.SC_NOT_FOUND, new JSONObject().put("error", "unknown"));
			return;
		}
		// Secret verified before any module mutation.
		if (!FileUploadRegistry.checkSecret(entry, req.getHeader(UploadChunkServlet.HEADER_SECRET))) {
			ILog.WARNING(this.getClass(), "Upload chunk refused: wrong secret for " + rid + "/" + fid);
			UploadChunkServlet.sendJson(resp, HttpServletResponse.SC_UNAUTHORIZED, new JSONObject().put("error", "unauthorized"));
			return;
		}
		// Cancelled, failed or refused uploads are gone.
		final UploadState preState = entry.getState();
		// Terminal states answer 410 before the offsets are parsed or the lock is taken.
		if (reservation.isCancelled() || preState == UploadState.CANCELLED
				|| preState == UploadState.FAILED || preState == UploadState.REFUSED) {
			UploadChunkServlet.sendJson(resp, HttpServletResponse.SC_GONE,
					UploadChunkServlet.statusJson(entry, false).put("reason", String.valueOf(entry.getReason())));
			return;
		}
		// Pure resume query: only the server's state is returned.
		if (UploadChunkServlet.parseLongParameter(req, "q") == 1L) {
			UploadChunkServlet.sendJson(resp, HttpServletResponse.SC_OK, UploadChunkServlet.statusJson(entry, false));
			return;
		}
		final long offset = UploadChunkServlet.parseLongParameter(req, "o");
		final long plainOffset = UploadChunkServlet.parseLongParameter(req, "u");
		final boolean last = UploadChunkServlet.parseLongParameter(req, "last") == 1L;
		// Absent or invalid values come back as -1, so a missing o or u is reported as 400.
		if (offset < 0 || plainOffset < 0) {
			UploadChunkServlet.sendJson(resp, 400, new JSONObject().put("error", "o and u are required non-negative integers"));
			return;
		}
		// Another chunk of the reservation in flight: answer busy without waiting.
		if (!reservation.tryLock()) {
			UploadChunkServlet.sendJson(resp, HttpServletResponse.SC_CONFLICT, UploadChunkServlet.statusJson(entry, true));
			return;
		}
		boolean completed = last;
		boolean firstChunk = false;
		try {
			// Paused: resumed here unless the application paused it.
			if (entry.getState() == UploadState.PAUSED) {
				if (entry.isPausedByApp()) {
					// Pause decided by the application: the client cannot lift it.
					UploadChunkServlet.sendJson(resp, 423,
							UploadChunkServlet.statusJson(entry, false).put("reason", String.valueOf(entry.getReason())));
					return;
				}
				registry.resume(reservation, fid, false);
			}
			if (!UploadReservation.isReceiving(entry)) {
				// The file no longer accepts bytes.
				UploadChunkServlet.sendJson(resp, HttpServletResponse.SC_CONFLICT, UploadChunkServlet.statusJson(entry, false));
				return;
			}
			final FileRecord record = entry.getRecord();
			// The chunk must start at the server's hwm.
			if (offset != record.hwm) {
				UploadChunkServlet.sendJson(resp, HttpServletResponse.SC_CONFLICT, UploadChunkServlet.statusJson(entry, false));
				return;
			}
			// A chunk may exceed the chunk size by the slack at most.
			final int partSize = reservation.getChunkSize();
			final long contentLength = req.getContentLengthLong();
			// The long cast keeps the sum from overflowing int. A 1,048,576 chunk size gives a
			// limit of 1,114,112.
			final long maxChunk = partSize + (long) UploadChunkServlet.CHUNK_SLACK;
			if (contentLength > maxChunk) {
				UploadChunkServlet.sendJson(resp, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
						new JSONObject().put("error", "chunk too large").put("max", maxChunk));
				return;
			}
			// Cap of the compressed stream taken against the declared size.
			final long cap = UploadChunkServlet.sizeCap(record.size);
			if (contentLength > 0 && record.hwm + contentLength > cap || record.plainHwm + plainOffset > record.size) {
				registry.markFailed(entry, "overCap");
				UploadChunkServlet.sendJson(resp, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
						new JSONObject().put("error", "file over its declared size").put("state", UploadState.FAILED.name()));
				return;
			}
			// ** appending the body **//
			final UploadStagingStore store = this.module.getStore();
			boolean interrupted = false;
			long length = 0;
			try (FileChannel channel = store.openForAppend(rid, fid, record.hwm);
					InputStream body = req.getInputStream()) {
				final byte[] buffer = new byte[UploadChunkServlet.CHUNK_SLACK];
				int count;
				while ((count = body.read(buffer)) > 0) {
					// Checked before the read is counted or written, so the bytes from that read
					// are discarded.
					if (entry.isInterruptPending()) {
						interrupted = true;
						break;
					}
					length += count;
					// live activity tick on every read
					registry.bytesReceived(reservation);
					// The real byte count is checked against the chunk and file caps, whatever the declared length.
					if (length > maxChunk || record.hwm + length > cap) {
						channel.truncate(record.hwm);
						registry.markFailed(entry, "overCap");
						UploadChunkServlet.sendJson(resp, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
								new JSONObject().put("error", "chunk or file over its cap").put("state", UploadState.FAILED.name()));
						return;
					}
					final ByteBuffer wrap = ByteBuffer.wrap(buffer, 0, count);
					// FileChannel.write may write only part of the buffer.
					while (wrap.hasRemaining()) {
						channel.write(wrap);
					}
				}
				// The appended bytes reach the disk before acceptChunk records them, so a recorded
				// hwm never points past persisted data.
				channel.force(true);
			} catch (final IOException ex) {
				if (ILog.isRemoteClose(ex)) {
					ILog.INFO(this.getClass(), "Upload chunk append failed for " + rid + "/" + fid
							+ ": the client " + req.getRemoteAddr() + " closed the connection: " + ILog.brief(ex));
				} else {
					ILog.SEVERE(this.getClass(), "Upload chunk append failed for " + rid + "/" + fid, ex);
				}
				try {
					// reopening at hwm cuts the part back
					try (FileChannel truncate = store.openForAppend(rid, fid, record.hwm)) {
					}
				} catch (final IOException | RuntimeException inner) {
					ILog.WARNING(this.getClass(), "Failed truncating upload part " + rid + "/" + fid, inner);
				}
				UploadChunkServlet.sendJson(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new JSONObject().put("error", "append failed"));
				return;
			}
			// Checked again to catch an interrupt that arrives after the last read.
			if (interrupted || entry.isInterruptPending()) {
				// Cut the part back at hwm, then run the pending action.
				try {
					try (FileChannel truncate = store.openForAppend(rid, fid, record.hwm)) {
					}
				} catch (IOException | RuntimeException inner) {
					ILog.WARNING(this.getClass(), "Failed truncating upload part " + rid + "/" + fid, inner);
				}
				reservation.runPending();
				final UploadState stateAfter = entry.getState();
				if (stateAfter == UploadState.PAUSED && entry.isPausedByApp()) {
					// Paused by the application.
					UploadChunkServlet.sendJson(resp, 423,
							UploadChunkServlet.statusJson(entry, false).put("reason", String.valueOf(entry.getReason())));
				} else if (stateAfter == UploadState.PAUSED || UploadReservation.isReceiving(entry)) {
					// Paused or still receiving: the client re-synchronizes.
					UploadChunkServlet.sendJson(resp, HttpServletResponse.SC_CONFLICT, UploadChunkServlet.statusJson(entry, false));
				} else {
					// No longer receiving.
					UploadChunkServlet.sendJson(resp, HttpServletResponse.SC_GONE,
							UploadChunkServlet.statusJson(entry, false).put("reason", String.valueOf(entry.getReason())));
				}
				return;
			}
			// This reflects the chunk count as it stood before acceptChunk is called for this
			// chunk.
			firstChunk = record.chunks == 0;
			if (registry.acceptChunk(reservation, entry, length, plainOffset, completed, req.getRemoteAddr())) {
				// Continuation from another IP: allowed, logged once per reservation.
				ILog.WARNING(this.getClass(), "Upload " + rid + " continued from a different remote address (reported once per reservation)");
			}
			// hwm and plainHwm are read after acceptChunk, so the client gets the state as
			// acceptChunk left it.
			UploadChunkServlet.sendJson(resp, HttpServletResponse.SC_OK,
					new JSONObject().put("o", record.hwm).put("u", record.plainHwm).put("done", completed));
		} finally {
			// Every early return inside the try still releases the lock. Those returns also skip
			// the callbacks below.
			reservation.unlock();
		}
		// Service callbacks run after the lock is released.
		final AppGyroFileUploaderService service = this.module.serviceOf(reservation);
		if (service != null) {
			if (firstChunk) {
				service.onFileStarted(reservation, entry);
			}
			final long now = System.currentTimeMillis();
			// Progress callbacks are limited to one per 1000 ms. The final chunk always reports,
			// so a 200 ms-old last progress is still sent when completed.
			if (completed || now - entry.getLastProgressAt() >= 1000L) {
				entry.setLastProgressAt(now);
				service.onFileProgress(reservation, entry);
			}
			if (completed) {
				service.onFileComplete(reservation, entry);
			}
		}
	}

	// ** static services **//

	/**
	 * Serializes the resume state of the entry (o: compressed hwm, u: plain hwm).
	 */
	private static JSONObject statusJson(final UploadFileEntry entry, final boolean busy) {
		final FileRecord record = entry.getRecord();
		final JSONObject json = new JSONObject();
		json.put("o", record.hwm);
		json.put("u", record.plainHwm);
		json.put("c", record.chunks);
		json.put("state", record.state.name());
		// done is true for every state except RESERVED, UPLOADING and PAUSED.
		json.put("done", record.state != UploadState.RESERVED && record.state != UploadState.UPLOADING
				&& record.state != UploadState.PAUSED);
		if (record.state == UploadState.PAUSED) {
			json.put("paused", true);
		}
		if (busy) {
			json.put("busy", true);
		}
		return json;
	}

	private static void sendJson(final HttpServletResponse resp, final int status, final JSONObject json) throws IOException {
		resp.setStatus(status);
		resp.setContentType("application/json;charset=utf-8");
		// no-store keeps resume state from being served from a cache.
		resp.setHeader("Cache-Control", "no-store");
		final PrintWriter out = resp.getWriter();
		out.print(json.toString());
		out.flush();
	}

	/**
	 * Parses a non-negative long parameter, -1 if absent or invalid.
	 */
	private static long parseLongParameter(final HttpServletRequest req, final String name) {
		final String value = req.getParameter(name);
		if (value == null || value.isEmpty()) {
			return -1;
		}
		try {
			final long parsed = Long.parseLong(value);
			// Negative numbers collapse to -1, the same as an absent parameter. A leading '+'
			// parses.
			return parsed < 0 ? -1 : parsed;
		} catch (final NumberFormatException ex) {
			return -1;
		}
	}

	/**
	 * Upper bound the compressed stream may reach for an announced decompressed size.
	 */
	static long sizeCap(final long size) {
		// Gzip output can exceed its input, so the cap adds 1 KiB plus 1%. For example, 1,000,000
		// gives 1,011,024, and 0 gives 1024.
		return size + 1024 + size / 100;
	}

}
