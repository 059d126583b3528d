package com.galvedor.prop.upload;

import com.galvedor.gyro.UploadFileRequest;
import com.galvedor.prop.GProp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * File upload request.
 */
public final class UploadRequest {
	private final int sequence;
	private final List<UploadFileRequest> files;
	private final boolean noticeEnabled;
	private final String types;
	private final GProp<?> source;
	/**
	 * Shared by every copy made through withDeclaredType, so marking any copy as answered marks
	 * all of them, and only one of them can win markAnswered.
	 */
	private final AtomicBoolean answered;
	
	UploadRequest(int sequence, List<UploadFileRequest> files, boolean noticeEnabled, String types, GProp<?> source) {
		this(sequence, files, noticeEnabled, types, source, new AtomicBoolean());
	}

	private UploadRequest(int sequence, List<UploadFileRequest> files, boolean noticeEnabled, String types, GProp<?> source, AtomicBoolean answered) {
		this.sequence = sequence;
		// List.copyOf gives an unmodifiable copy, so getFiles can return it directly and later
		// changes to the caller's list are not seen. It throws NullPointerException for a null
		// list or null elements.
		this.files = List.copyOf(files);
		this.noticeEnabled = noticeEnabled;
		// A null type list is stored as an empty string.
		this.types = types != null? types.trim(): "";
		this.source = source;
		this.answered = answered;
	}
	
	/** Declares client-side type for a file request.
	 * @param index index of file
	 * @param cltType client-side type
	 * @return new copy with this declaration
	 * @throws IllegalArgumentException client-side type not provided, or it was already declared for this index
	 * @throws IndexOutOfBoundsException negative index, or index beyond number of file requests
	 */
	public UploadRequest withDeclaredType(int index, String cltType) {
		// The index is read first, so a bad index fails with IndexOutOfBoundsException before the
		// type is validated.
		UploadFileRequest req = files.get(index);
		if (cltType == null || cltType.isBlank())
			throw new IllegalArgumentException("No type to declare");
		// A type may be declared only once per file. A non-empty type means one is already
		// present.
		if (!req.type.isEmpty())
			throw new IllegalArgumentException("The client declared a type for file " + index);
		
		List<UploadFileRequest> newFiles = new ArrayList<UploadFileRequest>(files);
		newFiles.set(index, new UploadFileRequest(req.name, cltType, req.size, req.lastModified, req.compression, req.group));
		return new UploadRequest(sequence, newFiles, noticeEnabled, types, source, answered);
	}

	/** Returns sequence number of this upload request.
	 * @return sequence number
	 */
	public int getSequence() {
		return sequence;
	}
	
	/** Returns file upload requests.
	 * @return list of upload file requests
	 */
	public List<UploadFileRequest> getFiles() {
		return files;
	}
	
	/** Returns if a notification should be displayed after upload is complete.
	 * @return whether notice is enabled
	 */
	public boolean isNoticeEnabled() {
		return noticeEnabled;
	}
	
	/** Returns trimmed type names declared server-side, or an empty string if there are none.
	 * @return file extension or MIME types
	 */
	public String getTypes() {
		return types;
	}
	
	/** Returns source prop of upload.
	 * @return source prop
	 */
	public GProp<?> getSource() {
		return source;
	}
	
	/** Returns whether this upload request has been marked as answered.
	 * @return true when answered
	 */
	public boolean isAnswered() {
		return answered.get();
	}
	
	/** Designate this upload request as answered; non-first calls return false and have no effect.
	 * @return whether call was the first one and had an effect
	 */
	public boolean markAnswered() {
		// compareAndSet lets exactly one caller get true, even when several threads race.
		return answered.compareAndSet(false, true);
	}
	
	@Override
	public String toString() {
		return getClass().getName() + "[seq=" + sequence + ",files=" + files.size() + ",notices=" + noticeEnabled + ",types=" + types + ",answered=" + answered.get() + "]";
	}
}
