/*
 * Calls UploadVerifier.verify on part files written directly into a staging store, with limits
 * that accept images. A file named and typed as PNG but holding plain text is refused with
 * REASON_TYPE. A gzip file that inflates beyond its declared size is refused with
 * REASON_TOO_LARGE.
 */
package com.galvedor.server.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galvedor.gyro.UploadState;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadVerifierTest {

	@TempDir
	Path dir;

	@Test
	void aContentThatDoesNotMatchItsNameOrInflatesPastItsSizeIsRefused() throws Exception {
		UploadStagingStore store = new UploadStagingStore(dir.toFile(), 1);
		String rid = "0123456789abcdef0123456789abcdef";
		Files.createDirectories(store.reservationDirectory(rid));
		UploadLimits images = new UploadLimits(0, 0, 2, 10_000, 1024, 60, 10, "image/*");

		FileRecord text = new FileRecord(rid, 0, "photo.png", "image/png", 5, 0, "", "", "", UploadState.COMPLETE, null, 0);
		Files.writeString(store.partFile(rid, 0), "hello");
		// The content does not match the declared image/png, so no verified type comes back and
		// the reason is REASON_TYPE.
		UploadVerifier.Result result = UploadVerifier.verify(store, text, images);
		assertNull(result.verifiedType());
		assertEquals(FileUploadRegistry.REASON_TYPE, result.reason());

		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
			// 2000 zero bytes compress to far fewer, but inflating them gives 2000, twice the 1000
			// declared below.
			out.write(new byte[2000]);
		}
		FileRecord bomb = new FileRecord(rid, 1, "data.bin", "", 1000, 0, "gzip", "", "", UploadState.COMPLETE, null, 0);
		Files.write(store.partFile(rid, 1), zipped.toByteArray());
		assertEquals(FileUploadRegistry.REASON_TOO_LARGE, UploadVerifier.verify(store, bomb, images).reason());
	}
}
