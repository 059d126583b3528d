package com.galvedor.jetty;

import com.galvedor.comm.WSUploadPart;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Accepts or refuses the uploads over a WebSocket link, and takes the uploaded files.
 */
public interface IWSUploaderAcceptor {

	/**
	 * @return Whether the upload of the request is accepted.
	 */
	boolean isAccepted(HttpServletRequest request);

	/**
	 * @return The acceptor that takes the upload of the request in place of this one, null when none.
	 */
	default IWSUploaderAcceptor getAlternateAcceptor(HttpServletRequest request) {
		return null;
	}

	/**
	 * @param customDir The directory the uploader asks for, or null.
	 * @return The directory the parts are written to, null when they are not kept.
	 */
	File getUploadDirectory(File customDir, List<WSUploadPart> uploadParts);

	/**
	 * The parts are uploaded.
	 *
	 * @return Whether they are taken.
	 */
	boolean onUploaded(List<WSUploadPart> uploadParts) throws IOException;
}
