/*
 * Provides an image-picking UI component that takes a user-chosen image either as bytes in a
 * property or as a file uploaded through the client session's upload service, checks the image's
 * name, type, size, orientation, zoom and crop points, and reports the result to registered
 * IUIImage2Listener objects. Remote event 3 validates an upload request, cancels any earlier
 * upload and reserves a slot with one shared UploadListener. Remote event 1 then selects that
 * reservation, and whichever of selection or completion comes second passes the file to
 * handleUploadedFile, which reads, checks and deletes it before firing the selection. The fields
 * reservation, uploadedFile and selectedReservationId are shared with the listener's callbacks
 * under the instance lock, and local changes to the icon or value, as well as disposal, cancel the
 * current upload. The remaining methods read and write the component's stored settings with range
 * checks, and verify reports stored values outside those ranges.
 */
package com.galvedor.prop.ui;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Size;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IClientUploadAPI;
import com.galvedor.gyro.IFileUploadListener;
import com.galvedor.gyro.IUploadFile;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.gyro.IUploadedFile;
import com.galvedor.gyro.UploadFileRequest;
import com.galvedor.image.ImageType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GSize;
import com.galvedor.prop.ImageReference;
import com.galvedor.prop.Int4Prop;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.SizeProp;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.upload.UploadChannelProps;
import com.galvedor.prop.upload.UploadRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

public class UIImage2 extends UIComp implements IUIContextMenuOwner, IUIFocusComp
{
	/**
	 * Returned by getViewport whenever the "vp" property is not set.
	 */
	static public final GSize			DEFAULT_VIEWPORT_SIZE 		= new GSize(100, 100);
	/**
	 * Used by getSupportedImageTypes when "types" is unset or empty; setSupportedImageTypes
	 * removes the property when its cleaned value equals this string in this exact order.
	 */
	static public final String			DEFAULT_SUPPORTED_IMAGE_TYPES = ".jpg,.jpeg,image/jpeg,.png,image/png";

	/**
	 * Local ID of the remote event that onRemoteEvent routes to handleUploadRequest.
	 */
	static public final int				REMOTE_REQUEST				= 3;

	/**
	 * An upload request must declare exactly this types string; validateUploadRequest compares
	 * with equals, so a different order or added spaces are refused.
	 */
	static public final String	 		UPLOAD_TYPES				= "image/png,image/jpeg";

	/**
	 * Reason given to cancelUpload when a local change to the icon or the image data replaces what
	 * an upload would deliver.
	 */
	static public final String			REASON_REPLACED				= "replaced";
	static public final String			REASON_DISPOSED				= "disposed";



	/**
	 * Created lazily in addListener; volatile so readers can take a snapshot without holding the
	 * lock.
	 */
	private volatile GenericListener<IUIImage2Listener>	listeners;		// Locking: this
	/**
	 * One listener per component, created on the first upload request, reused for later
	 * reservations and unregistered from uploadApi in onPropDispose.
	 */
	private volatile UploadListener						fileListener;	// Locking: this
	/**
	 * Kept only so onPropDispose can remove fileListener from the same upload API it was
	 * registered with.
	 */
	private volatile IClientUploadAPI							uploadApi;
	/**
	 * The accepted, still open reservation of the current upload; cleared when it completes,
	 * fails, is cancelled or is replaced.
	 */
	private IUploadReservation							reservation;	// Locking: this
	/**
	 * A completed upload still waiting for its selection event; whoever takes it out of this field
	 * must also delete it.
	 */
	private IUploadedFile								uploadedFile;	// Locking: this
	private String										selectedReservationId;	// Locking: this, reservation ID the selection deferred until the upload completes



	private static final Set<String>	xmlExcludedProps = Set.of
	(
		"type",
		"name",
		"$value",
		"cx",
		"cy",
		"points",
		"zoom",
		"orient"
	);

	/**
	 * Property names onEventSelf reacts to; changes to any other property are ignored after the
	 * common checks.
	 */
	private static final Set<String>	eventProps = Set.of
	(
		"$icon",
		"$value",
		"type",
		"points",
		"zoom",
		"orient"
	);



	public UIImage2()
	{
	}

	public UIImage2(Atom name)
	{
		super(name);
	}

	public UIImage2(Atom name, GProp<?>[] properties)
		throws PropException
	{
		super(name, properties);
	}


	@Override
	public UIImage2 clone()
	{
		// Only the upload state is reset below; everything else comes from super.clone as it
		// stands.
		UIImage2 clone = (UIImage2) super.clone();
		// The upload session objects are bound to the original instance
		clone.fileListener = null;
		clone.uploadApi = null;
		clone.reservation = null;
		clone.uploadedFile = null;
		clone.selectedReservationId = null;
		return clone;
	}

	/**
	 * Returns false for each name in xmlExcludedProps, so settings such as "types", "min", "max",
	 * "size" and "vp" are still written.
	 */
	@Override
	protected boolean shouldSerializeToXML(int version, GProp<?> prop)
	{
		// The image selection properties are not serialized
		return !xmlExcludedProps.contains(prop.getPropName());
	}

	@Override
	public final int getDeviceType()
	{
		return 0;
	}

	@Override
	public boolean isMobileContextMenuSupported()
	{
		return false;
	}


	/**
	 * Handles a selection that carries no reservation ID: the image bytes are taken from the
	 * Atom.VALUE property instead of an uploaded file.
	 */
	private void handleSocketImageData()
	{
		IClientUploadAPI uploadApi = getUploadAPI();
		if (uploadApi != null && uploadApi.isEnabled())
		{
			// The client session uploads through the upload service, image data over the WebSocket is not accepted
			ILog.WARNING(getClass(), "UImage2: image data sent over the WebSocket ignored, this client session uploads through the upload service");
			return;
		}

		byte[] imageData;
		ByteArrayProp arrayProp = getProp(Atom.VALUE, ByteArrayProp.class);
		imageData = arrayProp != null ? arrayProp.getByteArray() : null;
		if (imageData == null)
		{
			ILog.SEVERE(getClass(), "UImage2: missing image data for user selected image, property value \"value\" as ByteArrayProp");
			return;
		}

		// The limit is inclusive: with the default 5242880 bytes, data of exactly 5242880 bytes
		// passes and one byte more is rejected.
		int maximumFileSize = getMaximumFileSize();
		if (imageData.length > maximumFileSize)
		{
			ILog.SEVERE(getClass(), "UImage2: user selected image data size " + imageData.length + " exceeds the maximum file size " + maximumFileSize);
			return;
		}

		// No verified content type exists on this path, so fireImageSelection takes the image type
		// from the "type" property.
		fireImageSelection(imageData, null);
	}

	/**
	 * Builds the selection from the component's properties and calls onImageSelection on each
	 * listener; any missing or invalid value is logged and nothing is reported.
	 */
	private void fireImageSelection(byte[] imageData, String contentType)
	{
		GenericListener<IUIImage2Listener> listeners;
		listeners = this.listeners;

		// "name", "type", "cx", "cy", "orient", "points", "zoom"
		String fileName = getString("name");
		String fileExtension = getString("type");
		int sizeX = getInt("cx");
		int sizeY = getInt("cy");
		// Orientation and zoom default to 1 when unset, so only an explicit 0 fails the
		// missing-value check, while cx or cy of 0 counts as missing.
		int orientationID = getInt("orient", 1);
		double zoomFactor = getNumber("zoom", 1.0);
		Int4Prop pointProp = getProp("points", Int4Prop.class);
		if (fileName == null || fileExtension == null || sizeX == 0 || sizeY == 0 ||
			orientationID == 0 || zoomFactor == 0 || pointProp == null)
		{
			ILog.SEVERE(getClass(), "UImage2: missing property values for user selected image");
			return;
		}

		// Zero was rejected above; this check also catches negative zoom values.
		if (zoomFactor <= 0)
		{
			ILog.SEVERE(getClass(), "UImage2: invalid zoom level = " + zoomFactor);
			return;
		}

		// A content type verified from an uploaded file takes precedence over the "type" property
		if (contentType != null && !contentType.isEmpty())
		{
			// For example "image/jpeg" becomes "jpeg" and "image/png" becomes "png"; a value
			// without the prefix is used unchanged.
			fileExtension = contentType.startsWith("image/") ? contentType.substring("image/".length()) : contentType;
		}
		ImageType imageType;
		// Only "png" and "jpeg" are accepted, which is why setImage and resolveImageType turn a
		// ".jpg" file into "jpeg".
		switch (fileExtension)
		{
		case "png":
			imageType = ImageType.PNG;
			break;
		case "jpeg":
			imageType = ImageType.JPEG;
			break;
		default:
			ILog.SEVERE(getClass(), "UImage2: unknown image type for user selected image: \"" + fileExtension + "\"");
			return;
		}

		ImageOrientation orientation = ImageOrientation.from(orientationID);
		if (orientation == ImageOrientation.UNDEFINED)
		{
			ILog.SEVERE(getClass(), "UImage2: undefined image orientation for user selected image");
			return;
		}

		// The two points may be any pair of opposite corners; for example (50, 80, 10, 20) gives x
		// 10, y 20, width 40 and height 60.
		int x1 = pointProp.getPropValue(0).intValue();
		int y1 = pointProp.getPropValue(1).intValue();
		int x2 = pointProp.getPropValue(2).intValue();
		int y2 = pointProp.getPropValue(3).intValue();
		int minX = Math.min(x1, x2);
		int minY = Math.min(y1, y2);
		GRect cropRect = new GRect
		(
			minX,
			minY,
			Math.max(x1, x2) - minX,
			Math.max(y1, y2) - minY
		);
		// A degenerate crop, such as two points on the same vertical line, gives width 0 and
		// aborts the selection.
		if (cropRect.getCX() == 0 || cropRect.getCY() == 0)
		{
			ILog.SEVERE(getClass(), "UImage2: crop rectangle size is zero = " + cropRect);
			return;
		}

		boolean isCircle = getBool("circle");

		if (listeners != null)
		{
			listeners.forEach(l -> l.onImageSelection(this, fileName, imageType, imageData, sizeX, sizeY, orientation, zoomFactor, cropRect, isCircle));
		}
	}



	/**
	 * Event target listening
	 *
	 * @param event Invoked when an event targets change
	 */
	@Override
	public void onEventSelf(GEvent event)
	{
		// The superclass handles the event first; this class then reacts only when the component
		// is not disposed, not communicating in designer mode, and the event changes one of its
		// own properties.
		super.onEventSelf(event);
		if (isDisposed())
			return;
		if (RunMode.isDesignerRunMode() && isPropCommunicating())
			return;
		if (!event.isPropertyChangeIn(this))
			return;

		String name = event.getEventTarget().getPropName();

		if (eventProps.contains(name))
		{
			Object value = null;			// New value, or null
			// Event ID 1 carries the new value directly and ID 2 carries the changed property; any
			// other ID leaves value null, so an icon change is then reported with a null image.
			switch (event.getEventID())
			{
				case 1:		// PropValueEvent
					value = ((PropValueEvent) event).getNewValue();
					break;
				case 2:		// PropCnrEvent
					value = ((PropCnrEvent) event).getProperty().getPropValue();
					break;
			}

			GenericListener<IUIImage2Listener> listeners = this.listeners;
			switch (name)
			{
			case "$icon":
				// Any change to the original image data removes the upload sessions that refer to it
				if (!event.isRemoteInduced())
				{
					// Only changes not induced by a remote event cancel; changes arriving from the
					// client leave the upload in place.
					cancelUpload(REASON_REPLACED);
				}
				// A removed icon (null value) is reported as a null target; otherwise the image is
				// read back through the icon reference.
				IImageTarget imageTarget = value != null ? getImage() : null;
				if (listeners != null)
				{
					listeners.forEach(l -> l.onImageChanged(this, imageTarget));
				}
				break; // Icon

			case "points":
				if (value != null)
				{
					// The value is read as an array whose first entry stands in for any missing
					// coordinate; for example [0, 10, null, 40, 60] gives y1 = 0.
					Object[] newRect = (Object[]) value;
					int base = newRect[0] != null ? (Integer) newRect[0] : 0;
					int x1 = (newRect[1] != null) ? (Integer) newRect[1] : base;
					int y1 = (newRect[2] != null) ? (Integer) newRect[2] : base;
					int x2 = (newRect[3] != null) ? (Integer) newRect[3] : base;
					int y2 = (newRect[4] != null) ? (Integer) newRect[4] : base;
					int minX = Math.min(x1, x2);
					int minY = Math.min(y1, y2);
					GRect cropRect = new GRect
					(
						minX,
						minY,
						Math.max(x1, x2) - minX,
						Math.max(y1, y2) - minY
					);

					// The rectangle is only checked here; a zero width or height is logged and
					// stops further handling of the event.
					if (cropRect.getCX() == 0 || cropRect.getCY() == 0)
					{
						ILog.SEVERE(getClass(), "UImage2: crop rectangle size is zero = " + cropRect);
						return;
					}
				}
				break; // Crop

			case "$value":
				// Image data changed
				if (!event.isRemoteInduced())
				{
					// Same rule as for the icon: only a local change to the image data drops the
					// upload.
					cancelUpload(REASON_REPLACED);
				}
				break; // Value

			case "zoom":
			default:
				break; // Not interested
			}
		}
	}

	@Override
	public void onRemoteEvent(RemoteEvent event)
	{
		// IDs 2 and 3 return without calling the superclass, while ID 1 and all other IDs also
		// reach super.onRemoteEvent.
		switch (event.getLocalID())
		{
		case 1:
			handleReservationSelection(event.getParameters());
			break;

		case 2:
			GenericListener<IUIImage2Listener> listeners = this.listeners;
			// With no listeners registered, the edit is neither checked nor reported.
			if (listeners != null)
			{
				// Check fields
				Int4Prop pointProp = getProp("points", Int4Prop.class);
				if (pointProp == null)
				{
					ILog.SEVERE(getClass(), "UImage2: changed - crop rectangle missing");
					return;
				}
				int x1 = pointProp.getPropValue(0).intValue();
				int y1 = pointProp.getPropValue(1).intValue();
				int x2 = pointProp.getPropValue(2).intValue();
				int y2 = pointProp.getPropValue(3).intValue();
				int minX = Math.min(x1, x2);
				int minY = Math.min(y1, y2);
				GRect cropRect = new GRect
					(
						minX,
						minY,
						Math.max(x1, x2) - minX,
						Math.max(y1, y2) - minY
					);

				if (cropRect.getCX() == 0 || cropRect.getCY() == 0)
				{
					ILog.SEVERE(getClass(), "UImage2: changed - crop rectangle size is zero = " + cropRect);
					return;
				}

				// The orientation defaults to 1 when "orient" is unset, so only a stored value
				// that maps to UNDEFINED is rejected.
				ImageOrientation imageOrientation = getImageOrientation();
				if (imageOrientation == ImageOrientation.UNDEFINED)
				{
					ILog.SEVERE(getClass(), "UImage2: changed - undefined image orientation");
					return;
				}

				double zoomFactor = getNumber("zoom", 1.0);
				// Only zero is rejected on this path; fireImageSelection also rejects negative
				// zoom values.
				if (zoomFactor == 0)
				{
					ILog.SEVERE(getClass(), "UImage2: changed - zoom is zero");
					return;
				}

				listeners.forEach(l -> l.onImageModified(this,
					imageOrientation, zoomFactor, cropRect));
			}
			return;

		case REMOTE_REQUEST:
			handleUploadRequest(event.getParameters());
			return;

		default:
			break;
		}
		super.onRemoteEvent(event);
	}


	/**
	 * Returns null when the component has no client session, and callers then skip uploads.
	 */
	protected IClientUploadAPI getUploadAPI()
	{
		IClientSessionGyro clientSession = getClientSessionGyro();
		return clientSession != null ? clientSession.getFileUploadAPI() : null;
	}

	/**
	 * The channel is used to send a refusal when a request cannot be decoded and so cannot be
	 * refused through the upload API.
	 */
	protected UploadChannelProps getUploadChannel()
	{
		IClientSessionGyro clientSession = getClientSessionGyro();
		return clientSession != null ? UploadChannelProps.of(clientSession.getEnvironment()) : null;
	}

	private void handleUploadRequest(PropCnr parameters)
	{
		UploadRequest request;
		try
		{
			// Decoding failures are thrown as RuntimeException; the refusal then echoes the
			// request's "seq" parameter, or -1 when parameters or "seq" are missing.
			request = UploadChannelProps.decodeRequest(parameters, this);
		}
		catch (RuntimeException ex)
		{
			ILog.WARNING(getClass(), "UImage2: upload request refused: " + ex.getMessage());
			UploadChannelProps channel = getUploadChannel();
			if (channel != null)
			{
				int seq = parameters != null ? parameters.getInt("seq", -1) : -1;
				channel.sendRefused(seq, "protocol");
			}
			return;
		}

		IClientUploadAPI uploadApi = getUploadAPI();
		// Without an upload API no refusal can be sent, so the request is only logged.
		if (uploadApi == null)
		{
			ILog.WARNING(getClass(), "UImage2: upload request ignored: the component has no client session with a file upload API");
			return;
		}

		if (!uploadApi.isEnabled())
		{
			uploadApi.refuse(request, "disabled");
			return;
		}

		// validateUploadRequest returns the refusal reason, or null when the request is
		// acceptable.
		String refusal = validateUploadRequest(request);
		if (refusal != null)
		{
			uploadApi.refuse(request, refusal);
			return;
		}

		// A new upload request cancels the current one
		cancelUpload("user");

		// Double-checked creation: the volatile read avoids locking once the listener exists, and
		// the second read under the lock stops two threads from creating two listeners.
		UploadListener fileListener = this.fileListener;
		if (fileListener == null)
		{
			synchronized (this)
			{
				fileListener = this.fileListener;
				if (fileListener == null)
				{
					fileListener = this.fileListener = new UploadListener();
				}
			}
		}
		// Remembered for onPropDispose, which removes fileListener from this API.
		this.uploadApi = uploadApi;

		IUploadReservation accepted = uploadApi.reserve(withDeclaredType(request), fileListener);
		// A refused or already closed reservation is not kept, so a later selection naming its ID
		// is logged as unknown.
		if (accepted.isAccepted() && !accepted.isClosed())
		{
			synchronized (this)
			{
				this.reservation = accepted;
			}
		}
	}

	private String validateUploadRequest(UploadRequest request)
	{
		// The checks run in order and the first failure decides the reason: file count, the exact
		// types string, file size against the inclusive limit, then the image type.
		List<UploadFileRequest> files = request.getFiles();
		if (files.size() != 1)
			return "tooManyFiles";
		if (!UPLOAD_TYPES.equals(request.getTypes()))
		{
			ILog.WARNING(getClass(), "UImage2: upload request refused: its types are not " + UPLOAD_TYPES);
			return "protocol";
		}

		UploadFileRequest file = files.get(0);
		if (file.size > getMaximumFileSize())
			return "tooLarge";
		if (resolveImageType(file.name, file.type) == null)
			return "typeNotPermitted";
		return null;
	}

	/**
	 * Classifies the declared file as an image type enabled for this component: "png" or "jpeg" for the image types
	 * (declared type, or file extension as a fallback); null when not
	 */
	private String resolveImageType(String fileName, String declaredType)
	{
		// A declared type wins, and the extension is used only when none is declared: " IMAGE/PNG"
		// becomes "image/png", while a declared "image/gif" returns null even for a file named
		// "a.png".
		String type = declaredType != null ? declaredType.trim().toLowerCase(Locale.ENGLISH) : "";
		if (type.isEmpty() && fileName != null)
		{
			// No declared type: fall back on the file extension
			String name = fileName.toLowerCase(Locale.ENGLISH);
			if (name.endsWith(".png"))
				type = "image/png";
			else if (name.endsWith(".jpg") || name.endsWith(".jpeg"))
				type = "image/jpeg";
		}

		// Entries are split on commas without trimming, so an enabled type only counts when it
		// matches exactly, for example ".jpg" and not " .jpg".
		Set<String> enabledTypes = new HashSet<>(Arrays.asList(getSupportedImageTypes().split(",")));
		switch (type)
		{
		case "image/png":
			// A type is permitted when either its media type or one of its extensions is enabled:
			// with types ".jpg" only, "image/jpeg" still resolves to "jpeg", while "image/png"
			// resolves to null.
			return enabledTypes.contains(type) || enabledTypes.contains(".png") ? "png" : null;
		case "image/jpeg":
			return enabledTypes.contains(type) || enabledTypes.contains(".jpg") || enabledTypes.contains(".jpeg") ? "jpeg" : null;
		default:
			return null;
		}
	}

	/**
	 * A request may leave the type undeclared; the type is then derived from the file extension
	 */
	private UploadRequest withDeclaredType(UploadRequest request)
	{
		// Runs after validateUploadRequest, which has ensured exactly one file; for example
		// "photo.JPG" with an empty type is reserved as "image/jpeg".
		UploadFileRequest file = request.getFiles().get(0);
		if (!file.type.isEmpty())
			return request;
		String inferred = resolveImageType(file.name, file.type);
		return inferred != null ? request.withDeclaredType(0, "image/" + inferred) : request;
	}


	// "rid" present: the upload selected from the client's file picker; absent: a "value" byte array arrived over the socket
	private void handleReservationSelection(PropCnr parameters)
	{
		// A selection without "rid" falls back to the image bytes held in the component's
		// properties.
		String reservationID = parameters != null ? parameters.getString("rid") : null;
		if (reservationID == null)
		{
			handleSocketImageData();
			return;
		}

		IUploadedFile verifiedFile = null;
		boolean isKnownReservation = true;
		// The decision and the field updates happen under one lock so that onFileCompleted,
		// running on another thread, sees either the pending selection or the stored file, never
		// neither.
		synchronized (this)
		{
			if (uploadedFile != null && reservationID.equals(uploadedFile.getReservation().getID()))
			{
				// The upload completed already, the grabbed file is handled outside the upload context
				verifiedFile = uploadedFile;
				// Clearing the field under the lock makes this caller the only one that handles
				// and deletes the file.
				uploadedFile = null;
			}
			else if (reservation != null && reservationID.equals(reservation.getID()))
			{
				// The upload is still in progress, the file is grabbed when the upload completes
				selectedReservationId = reservationID;
			}
			else
			{
				// Not an upload held by this component
				isKnownReservation = false;
			}
		}

		if (verifiedFile != null)
		{
			// Called outside the lock because it reads the file and notifies listeners.
			handleUploadedFile(verifiedFile);
		}
		else if (!isKnownReservation)
		{
			ILog.WARNING(getClass(), "UImage2: selection of an upload this component does not hold ignored: " + reservationID);
		}
	}

	/**
	 * Reads the uploaded file into memory when its verified type is PNG or JPEG and its size is
	 * within the limit, deletes it in every case, and fires the selection only when the bytes were
	 * read intact.
	 */
	private void handleUploadedFile(IUploadedFile file)
	{
		// The resolved content type, not the client's declaration
		String contentType = file.getVerifiedType();
		byte[] imageData = null;
		try
		{
			int maximumFileSize = getMaximumFileSize();
			long size = file.getSize();
			if (!"image/png".equals(contentType) && !"image/jpeg".equals(contentType))
			{
				ILog.SEVERE(getClass(), "UImage2: uploaded file is not a PNG or JPEG image, its content was verified as \"" + contentType + "\"");
			}
			else if (size > maximumFileSize)
			{
				ILog.SEVERE(getClass(), "UImage2: uploaded image file size " + size + " exceeds the maximum file size " + maximumFileSize);
			}
			else
			{
				try (InputStream in = file.getInputStream())
				{
					// Reading at most one byte past the limit bounds memory: with the default
					// limit at most 5242881 bytes are read, and a longer stream then fails the
					// length check below.
					imageData = in.readNBytes(maximumFileSize + 1);
				}
				// The verified size must be the size read
				if (imageData.length != size)
				{
					ILog.SEVERE(getClass(), "UImage2: uploaded image file read as " + imageData.length + " bytes, verified as " + size);
					imageData = null;
				}
			}
		}
		catch (IOException | IllegalStateException ex)
		{
			ILog.SEVERE(getClass(), "UImage2: failed reading the uploaded image file", ex);
			imageData = null;
		}
		finally
		{
			// Both success and failure delete the file in all cases
			deleteUploadedFile(file);
		}

		if (imageData != null)
		{
			// Passing the verified type lets fireImageSelection take "png" or "jpeg" from it
			// rather than from the "type" property.
			fireImageSelection(imageData, contentType);
		}
	}

	/**
	 * Takes and clears all upload state under the lock, then cancels and deletes outside it, so
	 * the listener callbacks that lock the component are not held up by these calls.
	 */
	private void cancelUpload(String reason)
	{
		IUploadReservation activeReservation;
		IUploadedFile grabbedFile;
		synchronized (this)
		{
			activeReservation = reservation;
			grabbedFile = uploadedFile;
			reservation = null;
			uploadedFile = null;
			selectedReservationId = null;
		}
		// An already closed reservation is not cancelled again; a failing cancel is logged so that
		// the file deletion below still runs.
		if (activeReservation != null && !activeReservation.isClosed())
		{
			try
			{
				activeReservation.cancel(-1, reason);
			}
			catch (RuntimeException ex)
			{
				ILog.SEVERE(getClass(), "UImage2: failed cancelling the upload", ex);
			}
		}
		if (grabbedFile != null)
		{
			// Bytes of a cancelled upload are never read
			deleteUploadedFile(grabbedFile);
		}
	}

	/**
	 * An IllegalStateException from delete is swallowed so cleanup continues on every path that
	 * calls this.
	 */
	private static void deleteUploadedFile(IUploadedFile file)
	{
		try
		{
			file.delete();
		}
		catch (IllegalStateException ignored)
		{
		}
	}

	/**
	 * Used by the upload callbacks: a snapshot of the listeners is taken once and task runs for
	 * each of them.
	 */
	private void notifyListeners(Consumer<IUIImage2Listener> task)
	{
		// A listener failure must not stop the notification
		GenericListener<IUIImage2Listener> listeners = this.listeners;
		if (listeners != null)
		{
			listeners.forEach(listener ->
			{
				try
				{
					task.accept(listener);
				}
				catch (Throwable ex)
				{
					ILog.SEVERE(getClass(), "UImage2: failed executing image listener", ex);
				}
			});
		}
	}


	@Override
	protected void onPropDispose()
	{
		// Cancelling first ends any running upload with the disposed reason before the listener
		// that would hear its callbacks is removed.
		cancelUpload(REASON_DISPOSED);
		UploadListener fileListener = this.fileListener;
		IClientUploadAPI uploadApi = this.uploadApi;
		if (fileListener != null && uploadApi != null)
		{
			try
			{
				// Failures are logged so that the fields below are still cleared and
				// super.onPropDispose still runs.
				uploadApi.removeListener(fileListener);
			}
			catch (Throwable ex)
			{
				ILog.SEVERE(getClass(), "UImage2: failed removing the file upload link of the component", ex);
			}
		}
		this.fileListener = null;
		this.uploadApi = null;
		super.onPropDispose();
	}



	// Setup
	public boolean addListener(IUIImage2Listener l)
	{
		GenericListener<IUIImage2Listener> listeners = this.listeners;
		if (listeners == null)
		{
			synchronized (this)
			{
				listeners = this.listeners;
				if (listeners == null)
				{
					listeners = this.listeners = new GenericListener<>(IUIImage2Listener.class);
				}
			}
		}
		return listeners.addListener(l);
	}

	public boolean removeListener(IUIImage2Listener l)
	{
		// Returns false when no listener was ever added.
		GenericListener<IUIImage2Listener> listeners = this.listeners;
		if (listeners != null)
		{
			return listeners.removeListener(l);
		}
		return false;
	}


	/**
	 * Together with the overrides below, the component requires an explicit width and height,
	 * fills both axes implicitly and cannot be aligned.
	 */
	@Override
	public boolean mustHaveWidth()
	{
		return true;
	}

	@Override
	public boolean mustHaveHeight()
	{
		return true;
	}

	@Override
	public boolean mustHaveExplicitWidth()
	{
		return true;
	}

	@Override
	public boolean mustHaveExplicitHeight()
	{
		return true;
	}

	@Override
	public boolean hasImplicitAlignFillX()
	{
		return true;
	}

	@Override
	public boolean hasImplicitAlignFillY()
	{
		return true;
	}

	@Override
	public boolean canAlignX()
	{
		return false;
	}

	@Override
	public boolean canAlignY()
	{
		return false;
	}

	@Override
	public Size getApproximateSize()
	{
		// The cx, cy props cannot be used here, they get dynamically set in the client and do not persist.
		IImageTarget image = getImage();
		// Without an image a fixed 200 by 200 size is returned.
		if (image != null)
		{
			ClientImageData imageData = image.getClientImageData();

			return new Size(imageData.width, imageData.height);
		}
		else
		{
			return new Size(200, 200);
		}
	}



	// -----------------------------------------------------------------------------------------------------------------

	// ========================================= Exposed properties: image ===========================================

	public IImageTarget getImage()
	{
		// Returns null when the icon property is absent or has no resolved target.
		ImageReference referenceProp = getProp(Atom.ICON, ImageReference.class);
		return referenceProp != null ? referenceProp.getTargetReference() : null;
	}

	/**
	 * @param image Image
	 * @return true if changed
	 * @throws IllegalArgumentException if the argument is not a bitmap
	 */
	public boolean setImage(IImageTarget image)
	{
		// A null image removes the icon, data and name; otherwise the icon reference is set, the
		// file type is taken from the image's default resource, and the client-chosen data, name,
		// size, orientation and crop are removed.
		boolean changed;
		if (image == null)
		{
			changed = removeProp2(Atom.ICON);
			changed |= removeProp2(Atom.VALUE);
			changed |= removeProp2("name");
		}
		else
		{
			if (!image.getClientImageData().isBitmap())
			{
				throw new IllegalArgumentException("Image must be of bitmap type");
			}
			changed = setPropValue(Atom.ICON, new ReferenceString(image.getReferencePropName()), ImageReference.class);
			ImageReference referenceProp = getProp(Atom.ICON, ImageReference.class);
			if (referenceProp != null)
			{
				referenceProp.setImage(image); // trigger setting actual image
			}

			// Calculate file type based on the default resource of the image
			String fileType = null;
			String resource = image.getClientImageData().getDefaultResource();
			int p = resource.lastIndexOf('.');
			// The post-increment moves p past the dot, and the slash test ignores dots in folder
			// names: "img/photo.JPG" gives "jpeg", "img.v2/photo" gives no type, and with no dot
			// at all lastIndexOf gives -1 and the test fails.
			if (p++ >= 0 && resource.indexOf('/', p) < 0)
			{
				String extension = resource.substring(p).toLowerCase(Locale.ENGLISH);
				if (extension.equals("png"))
				{
					fileType = extension;
				}
				else if (extension.equals("jpg") || extension.equals("jpeg"))
				{
					fileType = "jpeg";
				}
			}

			if (fileType != null)
			{
				setString("type", fileType);
			}
			else
			{
				removeProp2("type");
			}

			// The results of these removals are not added to changed, so the return value reflects
			// only the icon update.
			removeProp2(Atom.VALUE);
			removeProp2("name");
			removeProp2("width");
			removeProp2("height");
			removeProp2("orient");
			removeProp2("points");
		}
		return changed;
	}

	public boolean setViewport(GSize value)
	{
		if (value == null)
		{
			return removeProp2("vp");
		}
		else
		{
			int cx = value.getCX();
			// Each side must lie in 10 to 99999 inclusive; a null value removes "vp" so
			// getViewport falls back to 100 by 100.
			if (cx < 10 || cx > 99999)
			{
				throw new IllegalArgumentException("Width range is invalid (10 to 99999): " + cx);
			}
			int cy = value.getCY();
			if (cy < 10 || cy > 99999)
			{
				throw new IllegalArgumentException("Height range is invalid (10 to 99999): " + cy);
			}
			return setProp2(new SizeProp(Atom.get("vp"), value));
		}
	}

	public GSize getViewport()
	{
		GSize size = getPropValue("vp", GSize.class);
		return size != null ? size : DEFAULT_VIEWPORT_SIZE;
	}


	public double getZoomFactor()
	{
		return getNumber("zoom", 1);
	}

	public boolean setZoomFactor(double zoomFactor)
	{
		// Zero and negative values are rejected, matching the check in fireImageSelection.
		if (zoomFactor <= 0)
		{
			throw new IllegalArgumentException("Invalid zoom factor: " + zoomFactor);
		}
		return setNumber("zoom", zoomFactor);
	}

	public boolean isCircle()
	{
		return getBool("circle");
	}

	public boolean setCircle(boolean value)
	{
		// The default false is stored by removing the property rather than writing it.
		if (value)
		{
			return setBool("circle", true);
		}
		else
		{
			return removeProp2("circle");
		}
	}

	public boolean isShowProgress()
	{
		return getBool("showProgress", true);
	}

	public boolean setShowProgress(boolean value)
	{
		// The default is true, so true is stored by removal and only false is written.
		if (value)
		{
			return removeProp2("showProgress");
		}
		else
		{
			return setBool("showProgress", false);
		}
	}

	public int getMinimumWidthOrHeight()
	{
		return getInt("min", 50);
	}

	public int getMaximumWidthOrHeight()
	{
		return getInt("max", 4096);
	}

	public boolean setMinMaxWidthOrHeight(int min, int max)
	{

		// A 0 argument stands for the default (50 or 4096), a negative one is rejected, and equal
		// values are allowed; for example (0, 2000) removes "min" and stores "max" as 2000.
		if (min == 0)
			min = 50;
		else if (min < 0)
			throw new IllegalArgumentException("minimum < 0: " + min);

		if (max == 0)
			max = 4096;
		else if (max < 0)
			throw new IllegalArgumentException("maximum < 0: " + max);

		if (min > max)
			throw new IllegalArgumentException("minimum(" + min + ") > maximum(" + max + ")");

		// The non-short-circuit | makes both updates run even when the first one reports a change.
		return  ((min != 50) ? setInt("min", min) : removeProp2("min")) |
				((max != 4096) ? setInt("max", max) : removeProp2("max"));
	}

	public int getMaximumFileSize()
	{
		return getInt("size", 5242880);
	}

	public boolean setMaximumFileSize(int maximumFileSizeBytes)
	{
		// Accepts 1 to 8388608 bytes inclusive; the default 5242880 is stored by removing "size".
		if (maximumFileSizeBytes <= 0 || maximumFileSizeBytes > 8388608)
		{
			throw new IllegalArgumentException("Size range 1 to 8_388_608: " + maximumFileSizeBytes);
		}
		else
		{
			// Only save when value is different to default
			return (maximumFileSizeBytes != 5242880) ? setInt("size", maximumFileSizeBytes) : removeProp2("size");
		}
	}


	// -----------------------------------------------------------------------------------------------------------------

	// ========================================= Exposed properties: Image Data =========================================

	public byte[] getImageFileData()
	{
		return getPropValue(Atom.VALUE, byte[].class);
	}

	public boolean setImageFileData(String name, byte[] data)
	{
		// Clearing also removes zoom and the client-set values but leaves "type", "cx" and "cy" as
		// they are.
		if (data == null)
		{
			boolean changed = removeProp2(Atom.VALUE);
			changed |= removeProp2(Atom.ICON);
			changed |= removeProp2("name");
			changed |= removeProp2("width");
			changed |= removeProp2("height");
			changed |= removeProp2("orient");
			changed |= removeProp2("points");
			changed |= removeProp2("zoom");
			return changed;
		}
		else
		{
			// Storing data clears the icon and the client-set size, orientation, crop and zoom,
			// stores "name" and keeps "type".
			if (name == null)
				throw new NullPointerException("fileName is null");

			boolean changed =  removeProp2(Atom.ICON);
			changed |= removeProp2("cx");
			changed |= removeProp2("cy");
			changed |= removeProp2("width");
			changed |= removeProp2("height");
			changed |= removeProp2("orient");
			changed |= removeProp2("points");
			changed |= removeProp2("zoom");
			changed |= setString("name", name);
			// setProp2 stands on the left of || so it runs even when earlier steps already
			// reported a change.
			return setProp2(new ByteArrayProp(Atom.VALUE, data)) || changed;
		}
	}

	public int getImageWidth()
	{
		return getInt("width");
	}

	public int getImageHeight()
	{
		return getInt("height");
	}

	public ImageType getImageType()
	{
		String typeString = getString("type");
		if (typeString != null)
		{
			// Only "png" and "jpeg" are known; any other value, including "jpg", gives UNKNOWN.
			switch (typeString)
			{
				case "png":
					return ImageType.PNG;
				case "jpeg":
					return ImageType.JPEG;
				default:
					break;
			}
		}
		return ImageType.UNKNOWN;
	}

	/**
	 * Returns the image file formats that can be uploaded as a comma separated list of MIME types (image/xxx) and file extensions (.xxx).
	 *
	 * @return the accepted formats, i.e. values of the 'types' property or {@link #DEFAULT_SUPPORTED_IMAGE_TYPES}
	 */
	public String getSupportedImageTypes()
	{
		String types = getString("types");
		if (types == null || types.isEmpty())
			types = DEFAULT_SUPPORTED_IMAGE_TYPES;
		return types;
	}

	/**
	 * Sets the image file formats that can be uploaded as a comma separated list of MIME types (image/xxx) and file extensions (.xxx).
	 * <p>
	 * Only jpeg and png formats are supported.
	 *
	 * @param types the list of jpeg and png formats, e.g. ".jpg,.jpeg,image/jpeg,.png,image/png",
	 *     the default used when the property is not set
	 * @return true if the value changed, false if it already was the same
	 */
	public boolean setSupportedImageTypes(String types)
	{
		// An empty or null list removes the property, so the default list applies again.
		if (types == null || types.isEmpty())
			return removeProp2("types");
		if (!types.toLowerCase(Locale.ENGLISH).equals(types))
			throw new IllegalArgumentException("Image type string not in lower case: " + types);

		LinkedHashSet<String> set = new LinkedHashSet<>(); // Sanitize string and reject duplicates
		for (String s : types.split(","))
		{
			// Entries must match exactly, with no surrounding spaces: " .png" falls to the default
			// branch and, not starting with a dot, is reported as an unsupported media type.
			switch (s)
			{
				case ".jpg":
				case ".jpeg":
				case "image/jpeg":
				case ".png":
				case "image/png":
					if (!set.add(s)) // Duplicates are rejected
						throw new IllegalArgumentException("Image type '" + s + "' is already specified in '" + types + "'");
					break;
				default:
					throw (s.startsWith(".") ?
						new IllegalArgumentException("Unsupported image file extension: " + s) :
						new IllegalArgumentException("Unsupported image media type: " + s));
			}
		}

		String newTypes = String.join(",", set);
		// For example ".png,image/png" is stored as given, while the full default list in default
		// order removes the property instead.
		return newTypes.equals(DEFAULT_SUPPORTED_IMAGE_TYPES) ? removeProp2("types") : setString("types", newTypes);
	}

	public ImageOrientation getImageOrientation()
	{
		return ImageOrientation.from(getInt("orient", 1));
	}

	public String getOriginalImageFileName()
	{
		return getString("name");
	}



	// ================================================= Verification ==================================================

	/**
	 * Verifies this component.
	 *
	 * @param verification the verification
	 * @return {@code true} to continue verification of this component hierarchy,
	 *         {@code false} to stop
	 */
	@Override
	public boolean verify(PropVerification verification)
	{
		// Type entries are checked until the first problem; an empty entry is an error, while
		// case, unknown and duplicate problems are warnings.
		if (!super.verify(verification))
			return false;

		// Verify types
		StringProp typeProp = getProp("types", StringProp.class);
		if (typeProp != null)
		{
			PropVerificationError.Severity severity = PropVerificationError.Severity.WARNING;
			String error = null;
			HashSet<String> typeSet = new HashSet<>();
			for (String s : typeProp.getString("").split(","))
			{
				if (s.isEmpty())
				{
					error = "Image type is empty";
					severity = PropVerificationError.Severity.ERROR;
					break;
				}
				else if (!s.equals(s.toLowerCase(Locale.ENGLISH)))
				{
					error = "Image type '" + s + "' should be specified in lower case";
					break;
				}
				else if (s.charAt(0) == '.')	// file extension
				{
					if (ImageType.fromExtension(s) == null)
					{
						error = "Image file extension '" + s + "' is unknown";
						break;
					}
					else if (!typeSet.add(s))	// non-unique extension
					{
						error = "Image file extension '" + s + "' is already specified";
						break;
					}
				}
				else // MIME type
				{
					if (ImageType.fromMediaType(s) == null)
					{
						error = "Unknown image media type '" + s + "'";
						break;
					}
					else if (!typeSet.add(s))	// non-unique MIME type
					{
						error = "Media type '" + s + "' is already specified";
						break;
					}
				}
			}

			if (error != null)
			{
				// When the problem occurs before any valid entry was seen, the report becomes an
				// error: for "image/gif,.png" no entry had been accepted when "image/gif" failed,
				// so severity is ERROR.
				if (typeSet.isEmpty())
				{
					error = "At least one of the image type or file extension must be specified";
					severity = PropVerificationError.Severity.ERROR;
				}
				verification.add
				(
					new PropVerificationError
					(
						"types",
						severity,
						"Supported image types",
						typeProp,
						error,
						"DeleteProperty"
					)
				);
			}
		}

		IntProp minProp = getProp("min", IntProp.class);
		IntProp maxProp = getProp("max", IntProp.class);
		double min = minProp != null ? minProp.getInt(50) : 50;
		double max = maxProp != null ? maxProp.getInt(4096) : 4096;
		// The clash is reported on the stored maximum when there is one, otherwise on the stored
		// minimum; with neither stored the defaults 50 and 4096 never clash.
		if (min >= max)
		{
			if (maxProp != null)
			{
				verification.add
				(
					new PropVerificationError
					(
						"range",
						PropVerificationError.Severity.ERROR,
						"Maximum width/height",
						maxProp,
						"Maximum value (" + max + ") must be larger than minimum value (" + min + ")",
						"DeleteProperty"
					)
				);
			}
			else if (minProp != null)
			{
				verification.add
				(
					new PropVerificationError
					(
						"range",
						PropVerificationError.Severity.ERROR,
						"Minimum width/height",
						minProp,
						"Minimum value (" + min + ") must be smaller than maximum value (" + max + ")",
						"DeleteProperty"
					)
				);
			}
		}
		if (minProp != null && min < 0)
		{
			verification.add
			(
				new PropVerificationError
				(
					"min",
					PropVerificationError.Severity.ERROR,
					"Minimum width/height",
					minProp,
					"Minimum value (" + min + ") cannot be negative",
					"DeleteProperty"
				)
			);
		}
		if (maxProp != null && (max < 0 || max > 50000))
		{
			verification.add
			(
				new PropVerificationError
				(
					"max",
					PropVerificationError.Severity.ERROR,
					"Maximum width/height",
					maxProp,
					"Maximum value (" + max + ") range is 100 to 50000",
					"DeleteProperty"
				)
			);
		}

		IntProp sizeProp = getProp("size", IntProp.class);
		if (sizeProp != null)
		{
			int maximumFileSize = sizeProp.getInt(5242880);
			if (maximumFileSize < 0 || maximumFileSize > 8388608)
			{
				verification.add
				(
					new PropVerificationError
					(
						"size",
						PropVerificationError.Severity.ERROR,
						"Maximum file size",
						sizeProp,
						"Maximum file size (" + maximumFileSize + ") value range is 0 to 8 MB (8_388_608 bytes)",
						"DeleteProperty"
					)
				);
			}
		}

		// Always returns true, so verification of the hierarchy continues even after errors were
		// added.
		return true;
	}



	/**
	 * Client file upload listener of the component: forwards the upload progress to the image listeners and keeps
	 * the completed file of the reservation this component holds.
	 */
	private final class UploadListener implements IFileUploadListener
	{
		/**
		 * The outer instance whose lock and upload fields every callback uses.
		 */
		final UIImage2 owner;


		private UploadListener()
		{
			owner = UIImage2.this;
		}


		@Override
		public void onFileStarted(IUploadReservation reservation, IUploadFile file)
		{
			// Progress callbacks are only forwarded; notifyListeners keeps one failing listener
			// from stopping the others.
			owner.notifyListeners(l -> l.onFileStarted(owner, file));
		}

		@Override
		public void onFileProgress(IUploadReservation reservation, IUploadFile file, long bytesDone, long bytesTotal)
		{
			owner.notifyListeners(l -> l.onFileProgress(owner, file, bytesDone, bytesTotal));
		}

		@Override
		public void onFilePaused(IUploadReservation reservation, IUploadFile file, String reason)
		{
			owner.notifyListeners(l -> l.onFilePaused(owner, file, reason));
		}

		@Override
		public void onFileResumed(IUploadReservation reservation, IUploadFile file)
		{
			owner.notifyListeners(l -> l.onFileResumed(owner, file));
		}

		@Override
		public void onFileCompleted(IUploadReservation reservation, IUploadedFile uploadedFile)
		{
			boolean isHeld = false;
			boolean isReady = false;
			synchronized (owner)
			{
				// Identity comparison: only the reservation the component holds now counts, so a
				// completion for a cancelled or replaced reservation falls through and its file is
				// deleted.
				if (reservation == owner.reservation)
				{
					isHeld = true;
					owner.reservation = null;
					// If the selection arrived first its ID is waiting here and the file is
					// handled at once; otherwise the file is stored for
					// handleReservationSelection.
					if (reservation.getID().equals(owner.selectedReservationId))
					{
						// Already selected, handled here in order to not hold on to the file
						isReady = true;
						owner.selectedReservationId = null;
					}
					else
					{
						owner.uploadedFile = uploadedFile;
					}
				}
			}
			if (!isHeld)
			{
				// The reservation was replaced or released before the upload completed, the file is not needed
				deleteUploadedFile(uploadedFile);
			}
			else if (isReady)
			{
				// Handled outside the lock, as in handleReservationSelection, since it reads the
				// file and notifies listeners.
				owner.handleUploadedFile(uploadedFile);
			}
		}

		@Override
		public void onFileFailed(IUploadReservation reservation, IUploadFile file, String reason)
		{
			// The reservation is released before listeners hear about the failure, so a listener
			// that starts a new upload does not find the old one still held.
			releaseReservation(reservation);
			owner.notifyListeners(l -> l.onFileFailed(owner, file, reason));
		}

		@Override
		public void onFileCancelled(IUploadReservation reservation, IUploadFile file, String reason)
		{
			releaseReservation(reservation);
			owner.notifyListeners(l -> l.onFileCancelled(owner, file, reason));
		}


		private void releaseReservation(IUploadReservation reservation)
		{
			// The reservation has ended, its upload is not tracked anymore
			synchronized (owner)
			{
				// A failure or cancellation of an older reservation leaves the current one and its
				// pending selection untouched.
				if (reservation == owner.reservation)
				{
					owner.reservation = null;
					owner.selectedReservationId = null;
				}
			}
		}
	}
}
