/*
 * UploadedFile gives the wider program one upload entry: the metadata the client declared, the
 * values the module measured, and the staged content. Getters pass through to the entry or read
 * fields of its record on each call, so they follow the entry as it changes. The content and
 * lifecycle methods first require the VERIFIED state. They then find the part file in the staging
 * store from the record's rid and fid. take and delete hand the entry to the registry's
 * markConsumed, passing false and true respectively.
 */
package com.galvedor.server.upload;

import com.galvedor.gyro.IUploadReservation;
import com.galvedor.gyro.IUploadedFile;
import com.galvedor.gyro.UploadState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

/**
 * A decorator around the server-owned file entry exposing the {@link IUploadedFile} contract. The content is reachable only while the upload is
 * verified.
 */
public final class UploadedFile implements IUploadedFile {

	private final UploadFileEntry entry;
	private final UploadStagingStore store;
	private final FileUploadRegistry registry;

	/**
	 * Wraps the entry.
	 */
	public UploadedFile(final UploadFileEntry entry, final UploadStagingStore store, final FileUploadRegistry registry) {
		this.entry = entry;
		this.store = store;
		this.registry = registry;
	}

	/**
	 * Validates the upload is verified, the only state where the content is valid and complete, and still owned by the server.
	 */
	private void requireVerified() {
		// The state is re-read on each call, and any state other than VERIFIED throws with the
		// current state in the message.
		if (this.entry.getRecord().state != UploadState.VERIFIED) {
			throw new IllegalStateException("Upload is " + this.entry.getRecord().state + ", no longer server-owned");
		}
	}

	/**
	 * Computes the path of the part file of this entry in the staging store.
	 */
	private Path partPath() {
		// Each content method finds its file through this one path, built from the record's rid
		// and fid.
		return this.store.partFile(this.entry.getRecord().rid, this.entry.getRecord().fid);
	}

	// ** passive client-declared information **//

	@Override
	public int getFileIndex() {
		return this.entry.getFileIndex();
	}

	@Override
	public IUploadReservation getReservation() {
		return this.entry.getReservation();
	}

	@Override
	public String getOriginalName() {
		return this.entry.getOriginalName();
	}

	@Override
	public String getDeclaredType() {
		return this.entry.getDeclaredType();
	}

	@Override
	public long getDeclaredSize() {
		return this.entry.getDeclaredSize();
	}

	@Override
	public long getLastModified() {
		return this.entry.getLastModified();
	}

	// ** passive information **//

	@Override
	public String getGroup() {
		return this.entry.getGroup();
	}

	@Override
	public String getCompression() {
		return this.entry.getCompression();
	}

	@Override
	public UploadState getState() {
		return this.entry.getState();
	}

	@Override
	public String getReason() {
		return this.entry.getReason();
	}

	@Override
	public long getPlainBytesReceived() {
		return this.entry.getPlainBytesReceived();
	}

	@Override
	public long getBytesReceived() {
		return this.entry.getBytesReceived();
	}

	// ** information measured by the module **//

	@Override
	public String getVerifiedType() {
		return this.entry.getRecord().vtype;
	}

	@Override
	public long getSize() {
		return this.entry.getRecord().measuredSize;
	}

	@Override
	public long getCompressedSize() {
		// The compressed size is the record's hwm, the count of stored bytes reached so far.
		return this.entry.getRecord().hwm;
	}

	// ** access to the verified content **//

	@Override
	public InputStream getInputStream() throws IOException {
		this.requireVerified();
		// The caller owns the returned stream and must close it.
		final InputStream file = Files.newInputStream(this.partPath());
		if (this.entry.getRecord().isGzip()) {
			try {
				// Building the GZIP reader reads the header at once, so a bad header throws here;
				// the raw stream is closed first so its file handle is not left open.
				return new GZIPInputStream(file, 65536);
			} catch (final IOException ex) {
				file.close();
				throw ex;
			}
		}
		// Records that are not gzip return the raw stream, so callers get plain bytes either way.
		return file;
	}

	@Override
	public File getFile() {
		this.requireVerified();
		// For a gzip record this is the compressed part, unlike getInputStream.
		return this.partPath().toFile();
	}

	@Override
	public long decompressTo(final Path dest) throws IOException {
		this.requireVerified();
		try (final InputStream in = this.getInputStream()) {
			// The copy overwrites dest and returns the number of plain bytes written.
			return Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	// ** ownership and lifecycle **//

	@Override
	public File take() {
		this.requireVerified();
		final File file = this.partPath().toFile();
		try {
			// Passing false keeps the part file for the caller; a failure is rethrown unchecked
			// because take declares no checked exception.
			this.registry.markConsumed(this.entry, false);
		} catch (final IOException ex) {
			throw new IllegalStateException("Failed recording the upload as taken", ex);
		}
		return file;
	}

	@Override
	public void delete() {
		this.requireVerified();
		try {
			// Passing true marks the entry consumed for deletion; the state check above means an
			// entry that is not VERIFIED throws instead.
			this.registry.markConsumed(this.entry, true);
		} catch (final IOException ex) {
			throw new IllegalStateException("Failed deleting the upload", ex);
		}
	}

	@Override
	public String toString() {
		// Reads the record directly with no state check, so it works in any state.
		return this.getClass().getName() + "[fid=" + this.entry.getRecord().fid + ",state=" + this.entry.getRecord().state
				+ ",vtype=" + this.entry.getRecord().vtype + ",size=" + this.entry.getRecord().measuredSize + "]";
	}

}
