package com.galvedor.prop.upload;

import com.galvedor.ILog;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IUploadFile;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.gyro.UploadFileRequest;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.List;

/**
 * The file upload protocol channel of a client session, registered in its environment as
 * {@link #NAME}. The client's RESERVE, CANCEL and STATE messages arrive as remote events and go to
 * the {@link IHandler}; the answers and the progress of the reservations go to the client as remote
 * events of this property.
 * <p>
 * An upload request, from the client directly or through an upload component, is a container of
 * parameters: "seq" (int), "notice" (boolean, true by default), "types" (the accepted types) and
 * "files", a container holding a container per file with "name", "type", "size", "lastModified",
 * "compression" and "group".
 */
public class UploadChannelProps extends PropCnr {

	/** The name of the channel in the environment of a client session. */
	public static final Atom NAME = Atom.get("$upload");

	/** Client message: reserve the files of an upload request. */
	public static final int RESERVE = 1;
	/** Client message: cancel a file ("rid", "file", "reason"). */
	public static final int CANCEL = 2;
	/** Client message: a file was paused or resumed ("rid", "file", "paused", "reason"). */
	public static final int STATE = 3;

	/** Server message: the request was refused ("seq", "reason"). */
	public static final int REFUSED = 10;
	/** Server message: the outcome of a request ("seq", "accepted", the "reason" of a refusal, else "rid", "path", "chunk", the secrets per file...). */
	public static final int RESERVED = 11;
	/** Server message: a file is paused ("rid", "file", "reason"). */
	public static final int PAUSED = 12;
	/** Server message: a file is resumed ("rid", "file"). */
	public static final int RESUMED = 13;
	/** Server message: a file is received and verified ("rid", "file", "type", "size"). */
	public static final int FILE_DONE = 14;
	/** Server message: a file failed ("rid", "file", "reason"). */
	public static final int FILE_FAILED = 15;
	/** Server message: a file was cancelled ("rid", "file", "reason"). */
	public static final int CANCELLED = 16;

	/**
	 * Receives the client's messages of a channel.
	 */
	public interface IHandler {

		void onReserve(UploadChannelProps channel, UploadRequest request);

		void onCancel(String reservationId, int fileIndex, String reason);

		void onState(String reservationId, int fileIndex, boolean paused, String reason);
	}

	private volatile IHandler handler;

	public UploadChannelProps() {
	}

	public UploadChannelProps(Atom atom) {
		super(atom);
	}

	@Override
	public UploadChannelProps clone() throws CloneNotSupportedException {
		final UploadChannelProps copy = (UploadChannelProps)super.clone();
		copy.handler = null;
		return copy;
	}

	/**
	 * @return the channel registered in the environment of a client session, null if none
	 */
	public static UploadChannelProps of(EnvProps env) {
		return env != null ? env.getProp(NAME, UploadChannelProps.class, false) : null;
	}

	public IHandler getHandler() {
		return handler;
	}

	public void setHandler(IHandler handler) {
		this.handler = handler;
	}

	/**
	 * Reads an upload request out of the parameters of a remote event.
	 *
	 * @param source the property the request came to
	 * @throws IllegalArgumentException if the parameters are no upload request
	 */
	public static UploadRequest decodeRequest(PropCnr parameters, GProp<?> source) {
		if(parameters == null)
			throw new IllegalArgumentException("No upload request parameters"); //$NON-NLS-1$
		final int seq = parameters.getInt("seq", -1); //$NON-NLS-1$
		if(seq < 0)
			throw new IllegalArgumentException("Upload request without sequence number"); //$NON-NLS-1$
		final PropCnr filesCnr = parameters.getProp("files", PropCnr.class, false); //$NON-NLS-1$
		final PropCnr[] entries = filesCnr != null ? filesCnr.getProps(PropCnr.class) : new PropCnr[0];
		if(entries.length == 0)
			throw new IllegalArgumentException("Upload request " + seq + " without files"); //$NON-NLS-1$ //$NON-NLS-2$
		final List<UploadFileRequest> files = new ArrayList<>(entries.length);
		for(final PropCnr e : entries) {
			final String name = e.getString("name", ""); //$NON-NLS-1$ //$NON-NLS-2$
			final long size = e.getLong("size", -1); //$NON-NLS-1$
			if(name.isEmpty() || size < 0)
				throw new IllegalArgumentException("Upload request " + seq + " has a file without name or size"); //$NON-NLS-1$ //$NON-NLS-2$
			files.add(new UploadFileRequest(name, e.getString("type", "").trim(), size, e.getLong("lastModified", 0), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				e.getString("compression", ""), e.getString("group", ""))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return new UploadRequest(seq, files, parameters.getBool("notice", true), parameters.getString("types", null), source); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Passes the client's messages to the handler.
	 */
	@Override
	public void onRemoteEvent(RemoteEvent event) {
		final IHandler h = handler;
		final PropCnr p = event.getParameters();
		if(h == null || p == null) {
			ILog.WARNING(getClass(), "Upload message " + event.getLocalID() + " ignored: " + (h == null ? "no handler" : "no parameters")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return;
		}
		switch(event.getLocalID()) {
			case RESERVE:
				final UploadRequest request;
				try {
					request = decodeRequest(p, this);
				}
				catch(final IllegalArgumentException e) {
					ILog.WARNING(getClass(), "Upload request refused: " + e.getMessage()); //$NON-NLS-1$
					sendRefused(p.getInt("seq", -1), "protocol"); //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}
				h.onReserve(this, request);
				break;
			case CANCEL:
				h.onCancel(p.getString("rid"), p.getInt("file", -1), p.getString("reason")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				break;
			case STATE:
				h.onState(p.getString("rid"), p.getInt("file", -1), p.getBool("paused"), p.getString("reason")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				break;
			default:
				super.onRemoteEvent(event);
		}
	}

	public void sendRefused(int seq, String reason) {
		final PropCnr p = new PropCnr(Atom.SYSTEM);
		p.setInt("seq", seq); //$NON-NLS-1$
		p.setString("reason", reason); //$NON-NLS-1$
		triggerRemoteEvent(REFUSED, p);
	}

	/**
	 * Sends the outcome of a request: whether it was accepted, else the reason of the refusal.
	 */
	public void sendReserved(int seq, IUploadReservation reservation) {
		final PropCnr p = new PropCnr(Atom.SYSTEM);
		p.setInt("seq", seq); //$NON-NLS-1$
		p.setBool("accepted", reservation.isAccepted()); //$NON-NLS-1$
		if(!reservation.isAccepted()) {
			p.setString("reason", reservation.getRefusalReason()); //$NON-NLS-1$
			triggerRemoteEvent(RESERVED, p);
			return;
		}
		p.setString("rid", reservation.getID()); //$NON-NLS-1$
		p.setString("path", reservation.getPath()); //$NON-NLS-1$
		p.setInt("chunk", reservation.getChunkSize()); //$NON-NLS-1$
		p.setInt("idle", reservation.getIdleTimeout()); //$NON-NLS-1$
		p.setInt("maxPause", reservation.getMaxPause()); //$NON-NLS-1$
		final PropCnr files = new PropCnr(Atom.get("files")); //$NON-NLS-1$
		for(final IUploadFile file : reservation.getFiles()) {
			final PropCnr f = new PropCnr(Atom.get("f" + file.getFileIndex())); //$NON-NLS-1$
			f.setInt("file", file.getFileIndex()); //$NON-NLS-1$
			f.setString("secret", reservation.getSecret(file.getFileIndex())); //$NON-NLS-1$
			files.addProp2(f);
		}
		p.addProp2(files);
		triggerRemoteEvent(RESERVED, p);
	}

	public void sendPaused(String reservationId, int fileIndex, String reason) {
		triggerRemoteEvent(PAUSED, fileParameters(reservationId, fileIndex, reason));
	}

	public void sendResumed(String reservationId, int fileIndex) {
		triggerRemoteEvent(RESUMED, fileParameters(reservationId, fileIndex, null));
	}

	public void sendFileDone(String reservationId, int fileIndex, String verifiedType, long size) {
		final PropCnr p = fileParameters(reservationId, fileIndex, null);
		p.setString("type", verifiedType); //$NON-NLS-1$
		p.setLong("size", size); //$NON-NLS-1$
		triggerRemoteEvent(FILE_DONE, p);
	}

	public void sendFileFailed(String reservationId, int fileIndex, String reason) {
		triggerRemoteEvent(FILE_FAILED, fileParameters(reservationId, fileIndex, reason));
	}

	public void sendCancelled(String reservationId, int fileIndex, String reason) {
		triggerRemoteEvent(CANCELLED, fileParameters(reservationId, fileIndex, reason));
	}

	private static PropCnr fileParameters(String reservationId, int fileIndex, String reason) {
		final PropCnr p = new PropCnr(Atom.SYSTEM);
		p.setString("rid", reservationId); //$NON-NLS-1$
		p.setInt("file", fileIndex); //$NON-NLS-1$
		if(reason != null)
			p.setString("reason", reason); //$NON-NLS-1$
		return p;
	}
}
