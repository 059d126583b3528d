package com.galvedor.server.upload;

import com.galvedor.util.ContentSniffer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Verifies a completely received upload file: its content is read (gunzipped when the file was
 * sent gzip-compressed), its plain size measured, its type sniffed, and the limits of its
 * reservation applied.
 */
public final class UploadVerifier {

    /** Number of leading bytes handed to the content sniffer. */
    private static final int SNIFF_LENGTH = 64;

    /** The types {@link ContentSniffer} recognises. */
    private static final Set<String> SNIFFED_TYPES = Set.of("image/png", "image/jpeg", "image/gif", "image/webp");

    /**
     * The outcome of a verification.
     *
     * @param verifiedType The sniffed type, else the type of the file name extension when the sniffer cannot recognise it; null when unknown.
     * @param measuredSize The plain size read.
     * @param reason The refusal reason, null when the file is accepted.
     */
    public record Result(String verifiedType, long measuredSize, String reason) {

        public boolean isOK() {
            return reason == null;
        }
    }

    private UploadVerifier() {
    }

    /**
     * Reads the staged part of the file and checks it.
     *
     * @param store The staging store holding the part.
     * @param file The record of the completely received file.
     * @param limits The limits of the reservation.
     * @return The result; a plain size over the declared size is refused {@link FileUploadRegistry#REASON_TOO_LARGE}, a type
     *         the limits do not permit {@link FileUploadRegistry#REASON_TYPE}.
     * @throws IOException When the part cannot be read or is no valid gzip stream.
     */
    public static Result verify(UploadStagingStore store, FileRecord file, UploadLimits limits) throws IOException {
        final byte[] head = new byte[SNIFF_LENGTH];
        int headLength = 0;
        long measured = 0;
        try (InputStream part = Files.newInputStream(store.partFile(file.rid, file.fid));
                InputStream in = file.isGzip() ? new GZIPInputStream(part, UploadStagingStore.BUFFER_SIZE) : part) {
            final byte[] buffer = new byte[UploadStagingStore.BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) > 0) {
                if (headLength < SNIFF_LENGTH) {
                    final int n = Math.min(count, SNIFF_LENGTH - headLength);
                    System.arraycopy(buffer, 0, head, headLength, n);
                    headLength += n;
                }
                measured += count;
                // Reading stops past the declared size, so a compressed stream cannot inflate without bound.
                if (measured > file.size) {
                    return new Result(null, measured, FileUploadRegistry.REASON_TOO_LARGE);
                }
            }
        }
        String type = ContentSniffer.sniff(head, headLength);
        if (type == null) {
            // The name tells the type only of a content the sniffer cannot recognise: a name of a
            // type it recognises does not match the content.
            type = UploadLimits.mimeTypeOf(file.name);
            if (type != null && SNIFFED_TYPES.contains(type)) {
                type = null;
            }
        }
        if (!limits.isPermitted(file.name, type, file.type)) {
            return new Result(type, measured, FileUploadRegistry.REASON_TYPE);
        }
        return new Result(type, measured, null);
    }
}
