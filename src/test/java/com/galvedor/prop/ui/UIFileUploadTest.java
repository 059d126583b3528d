/*
 * Drives a file upload component through requests from the client. Each request passes the
 * component's type, count and size limits and any listener. The session's upload API then either
 * reserves the files or refuses them with a reason code, and the test reads that back as the last
 * recorded answer. The component reaches the API through a proxy client session set on the panel
 * that holds it.
 */
package com.galvedor.prop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IClientUploadAPI;
import com.galvedor.gyro.IFileUploadListener;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.upload.UploadRequest;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UIFileUploadTest {

	/** The upload API of the client session: records what the component reserves and refuses. */
	static final class UploadAPI implements IClientUploadAPI {
		final List<String> answers = new ArrayList<>();

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public IUploadReservation reserve(UploadRequest request, IFileUploadListener listener) {
			answers.add("reserved " + request.getFiles().size());
			// The reservation is a dynamic proxy that is accepted and open. Its ID is built from
			// the count of answers, so the first reservation is r1, and every other method returns
			// null.
			return (IUploadReservation)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IUploadReservation.class },
					(proxy, method, args) -> switch(method.getName()) {
						case "isAccepted" -> true;
						case "isClosed" -> false;
						case "getID" -> "r" + answers.size();
						default -> null;
					});
		}

		@Override
		public void refuse(UploadRequest request, String reason) {
			answers.add(reason);
		}

		@Override
		public boolean addListener(IFileUploadListener listener) {
			return true;
		}

		@Override
		public boolean removeListener(IFileUploadListener listener) {
			return true;
		}

		@Override
		public List<? extends IUploadReservation> getReservations() {
			return List.of();
		}

		@Override
		public void setDirectReserve(boolean enabled) {
		}

		@Override
		public boolean isDirectReserve() {
			return false;
		}
	}

	private final UploadAPI api = new UploadAPI();
	private final UIFileUpload upload = new UIFileUpload(Atom.get("upload"));
	private int seq;

	UIFileUploadTest() throws Exception {
		UIPanelBase panel = new UIPanelBase(Atom.get("panel"));
		panel.getCompsCnr().addProp(upload);
		// The proxy session answers only getFileUploadAPI and returns null for any other call.
		panel.setClientSessionGyro((IClientSessionGyro)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IClientSessionGyro.class },
				(proxy, method, args) -> method.getName().equals("getFileUploadAPI") ? api : null));
	}

	/** Sends a request of the client: types, then name, media type and size of each file. */
	private String request(String types, Object... files) {
		// Each request carries a rising seq and the types string. Files come as triples of name,
		// media type and size, and the size must be a Long to match the cast.
		PropCnr params = new PropCnr(Atom.SYSTEM);
		params.setInt("seq", ++seq);
		params.setString("types", types);
		PropCnr list = new PropCnr(Atom.get("files"));
		for(int i = 0; i < files.length; i += 3) {
			PropCnr file = new PropCnr(Atom.get("f" + i));
			file.setString("name", (String)files[i]);
			file.setString("type", (String)files[i + 1]);
			file.setLong("size", (Long)files[i + 2]);
			list.addProp2(file);
		}
		params.addProp2(list);
		upload.onRemoteEvent(new RemoteEvent(upload, UIFileUpload.REMOTE_REQUEST, params));
		// Every request is expected to end in a reserve or a refuse call, each of which appends
		// exactly one answer.
		return api.answers.get(api.answers.size() - 1);
	}

	@Test
	void checksTheRequestBeforeItReserves() {
		upload.setAccept(".pdf, image/*");
		upload.setMaxFiles(2);
		upload.setMaxFileSize(1000);
		upload.setMaxTotalSize(1500);

		// Both files stay under the per-file limit of 1000, and together they make 1400 of the
		// 1500 allowed. Scan.PDF, with no media type, still matches .pdf.
		assertEquals("reserved 2", request(".pdf,image/*", "Scan.PDF", "", 900L, "photo.jpg", "image/jpeg", 500L));
		assertEquals(List.of("r1"), upload.getReservationIDs());
		assertEquals("tooManyFiles", request(".pdf,image/*", "a.pdf", "", 1L, "b.pdf", "", 1L, "c.pdf", "", 1L));
		assertEquals("tooLarge", request(".pdf,image/*", "a.pdf", "", 1001L));
		// 1000 is allowed for one file, but 1000 plus 501 makes 1501, which is over the total of
		// 1500.
		assertEquals("totalTooLarge", request(".pdf,image/*", "a.pdf", "", 1000L, "b.pdf", "", 501L));
		assertEquals("typeNotPermitted", request(".pdf,image/*", "notes.txt", "text/plain", 10L));
		// the client must send the types the component accepts
		assertEquals("protocol", request("", "a.pdf", "", 1L));
		upload.setMultiple(false);
		// With multiple turned off, two files are too many even though the maximum count is 2.
		assertEquals("tooManyFiles", request(".pdf,image/*", "a.pdf", "", 1L, "b.pdf", "", 1L));

		// a listener refusing with an empty reason denies
		upload.addListener(new IUIFileUploadListener() {
			@Override
			public String onUploadRequest(UIFileUpload comp, UploadRequest request) {
				return "";
			}
		});
		assertEquals("denied", request(".pdf,image/*", "a.pdf", "", 1L));
		assertNull(UIFileUpload.checkAccept(".pdf, image/*"));
	}
}
