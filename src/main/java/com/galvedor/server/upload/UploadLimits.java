package com.galvedor.server.upload;

import com.galvedor.server.prop.ServerSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Immutable upload limits taken from the server settings, plus an optional type constraint from
 * the upload request.
 */
public final class UploadLimits
{

	public static final String PATH = "/iizi-upload/";

	/** Maximum total allocation on the whole server. */
	public final long serverQuotaBytes;

	/** Maximum total allocation per reservation. */
	public final long sessionQuotaBytes;

	/** Maximum number of files per reservation. */
	public final int maxFiles;

	/** Maximum size of one file. */
	public final long maxFileBytes;

	/** Size of a chunk in bytes. */
	public final int chunkBytes;

	/** Maximum idle time of all uploads within a reservation in seconds (sliding). */
	public final int idleSeconds;

	/** Maximum time until the first upload of a reservation begins in seconds. */
	public final int startSeconds;

	/** Maximum time a reservation may remain PAUSED in seconds. */
	public final int maxPauseSeconds;

	/** MIME patterns allowed server wide. */
	public final String permittedTypes;

	/** Permitted types lowercased; empty = no server-wide constraint. */
	private final List<String> permittedList;

	/** Freely configurable file/type constraint from the upload request. */
	public final String requestTypes;

	/** Requested types lowercased (image/jpeg, .jpg, ...); empty = no request constraint. */
	private final List<String> requestTypeList;

	/** Fallback MIME type by extension. */
	private static final Map<String, String> MIME_TYPES = Map.ofEntries(
		Map.entry(".png", "image/png"),
		Map.entry(".jpg", "image/jpeg"),
		Map.entry(".jpeg", "image/jpeg"),
		Map.entry(".gif", "image/gif"),
		Map.entry(".bmp", "image/bmp"),
		Map.entry(".tif", "image/tiff"),
		Map.entry(".tiff", "image/tiff"),
		Map.entry(".webp", "image/webp"),
		Map.entry(".pdf", "application/pdf"),
		Map.entry(".zip", "application/zip"),
		Map.entry(".gz", "application/gzip"),
		Map.entry(".mov", "video/quicktime"),
		Map.entry(".mp4", "video/mp4"));

	/**
	 * Creates a new upload limit set with a maximum pause of 3600 seconds.
	 * 
	 * @param serverQuotaBytes
	 *        maximum total allocation on the whole server in bytes.
	 * 
	 * @param sessionQuotaBytes
	 *        maximum total allocation per reservation in bytes.
	 * 
	 * @param maxFiles
	 *        maximum number of files per reservation.
	 * 
	 * @param maxFileBytes
	 *        maximum size of one file in bytes.
	 * 
	 * @param chunkBytes
	 *        size of a chunk in bytes.
	 * 
	 * @param idleSeconds
	 *        maximum idle time until the next upload of a reservation in seconds.
	 * 
	 * @param startSeconds
	 *        maximum time until the first upload of a reservation in seconds.
	 * 
	 * @param permittedTypes
	 *        MIME pattern allowed server wide (for example {@code image/*, application/pdf}).
	 */
	public UploadLimits(long serverQuotaBytes, long sessionQuotaBytes, int maxFiles, long maxFileBytes, int chunkBytes, int idleSeconds, int startSeconds, String permittedTypes)
	{
		// Uses the same 3600-second pause default as ReservationRecord.
		this(serverQuotaBytes, sessionQuotaBytes, maxFiles, maxFileBytes, chunkBytes, idleSeconds, startSeconds, 3600, permittedTypes);
	}

	/**
	 * Creates a new upload limit set.
	 * 
	 * @param serverQuotaBytes
	 *        maximum total allocation on the whole server in bytes.
	 * 
	 * @param sessionQuotaBytes
	 *        maximum total allocation per reservation in bytes.
	 * 
	 * @param maxFiles
	 *        maximum number of files per reservation.
	 * 
	 * @param maxFileBytes
	 *        maximum size of one file in bytes.
	 * 
	 * @param chunkBytes
	 *        size of a chunk in bytes.
	 * 
	 * @param idleSeconds
	 *        maximum idle time until the next upload of a reservation in seconds.
	 * 
	 * @param startSeconds
	 *        maximum time until the first upload of a reservation in seconds.
	 * 
	 * @param maxPauseSeconds
	 *        maximum time a reservation may remain PAUSED in seconds.
	 * 
	 * @param permittedTypes
	 *        MIME pattern allowed server wide (for example {@code image/*, application/pdf}).
	 */
	public UploadLimits(long serverQuotaBytes, long sessionQuotaBytes, int maxFiles, long maxFileBytes, int chunkBytes, int idleSeconds, int startSeconds, int maxPauseSeconds, String permittedTypes)
	{
		// The public constructors never carry a request constraint; only withTypes sets one.
		this(serverQuotaBytes, sessionQuotaBytes, maxFiles, maxFileBytes, chunkBytes, idleSeconds, startSeconds, maxPauseSeconds, permittedTypes, null);
	}

	private UploadLimits(long serverQuotaBytes, long sessionQuotaBytes, int maxFiles, long maxFileBytes, int chunkBytes, int idleSeconds, int startSeconds, int maxPauseSeconds, String permittedTypes, String requestTypes)
	{
		// Both quotas may be 0, but every count, size and timeout must be at least 1.
		if (serverQuotaBytes < 0 || sessionQuotaBytes < 0 || maxFiles < 1 || maxFileBytes < 1 || chunkBytes < 1 || idleSeconds < 1 || startSeconds < 1 || maxPauseSeconds < 1)
		{
			throw new IllegalArgumentException("Upload limit below minimum");
		}
		this.serverQuotaBytes = serverQuotaBytes;
		this.sessionQuotaBytes = sessionQuotaBytes;
		this.maxFiles = maxFiles;
		this.maxFileBytes = maxFileBytes;
		this.chunkBytes = chunkBytes;
		this.idleSeconds = idleSeconds;
		this.startSeconds = startSeconds;
		this.maxPauseSeconds = maxPauseSeconds;
		// A null or blank setting becomes "", which yields an empty list and so no server-wide
		// constraint.
		this.permittedTypes = permittedTypes == null ? "" : permittedTypes.trim();

		final List<String> types = new ArrayList<String>();
		for (String type: this.permittedTypes.split(","))
		{
			type = type.trim().toLowerCase();
			if (!type.isEmpty())
			{
				types.add(type);
			}
		}
		// The list is copied into an immutable list so it cannot change after construction.
		this.permittedList = List.copyOf(types);
		this.requestTypes = requestTypes == null ? "" : requestTypes.trim();

		final List<String> request = new ArrayList<String>();
		for (String type: this.requestTypes.split(","))
		{
			type = type.trim().toLowerCase(Locale.ROOT);

			if (!type.isEmpty())
			{
				request.add(type);
			}
		}

		this.requestTypeList = List.copyOf(request);
	}

	/**
	 * Builds the upload limit set from the server settings.
	 * 
	 * @param settings
	 *        server settings.
	 * 
	 * @return upload limit set.
	 */
	public static UploadLimits from(ServerSettings settings)
	{
		// The quotas use MB of 1,048,576 bytes, but the file size uses units of 1,000,000 bytes,
		// and chunks use KB of 1024. For example, a setting of 10 gives a 10,485,760-byte quota
		// but a 10,000,000-byte file limit.
		return new UploadLimits(settings.getUploadServerQuotaMB() * 1_048_576L,
			settings.getUploadSessionQuotaMB() * 1_048_576L,
			settings.getUploadMaxFiles(),
			settings.getMaximumUploadFileSize() * 1_000_000L,
			settings.getUploadChunkSizeKB() * 1024,
			settings.getUploadIdleTimeout(),
			settings.getUploadStartTimeout(),
			settings.getUploadMaxPause(),
			settings.getUploadPermittedTypes());
	}

	/**
	 * Indicates if the given MIME type is allowed according to {@link #permittedTypes}.
	 * 
	 * @param mediaType
	 *        MIME type of the file; may be {@code null}.
	 * 
	 * @return {@code true} when the type is allowed; else {@code false}.
	 */
	public boolean isTypePermitted(String mediaType)
	{
		// With no server-wide constraint every type is allowed, including a null type.
		if (this.permittedList.isEmpty())
		{
			return true;
		}
		if (mediaType == null || mediaType.isEmpty())
		{
			return false;
		}
		String type = mediaType.toLowerCase();
		int slash = type.indexOf('/');
		String wildcard = slash > 0 ? type.substring(0, slash) + "/*" : null;

		for (String permitted: this.permittedList)
		{
			if (permitted.equals(type) || permitted.equals(wildcard))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the fallback MIME type of a file name; extension list only.
	 * 
	 * @param fileName
	 *        file name; may be {@code null}.
	 * 
	 * @return MIME type; {@code null} when the extension is unknown.
	 */
	static String mimeTypeOf(String fileName)
	{
		// A null name or a name without a dot gives null. The extension is taken from the last
		// dot, so "a.tar.gz" looks up ".gz".
		final int dot = fileName == null ? -1 : fileName.lastIndexOf('.');

		if (dot < 0)
		{
			return null;
		}

		return MIME_TYPES.get(fileName.substring(dot).toLowerCase(Locale.ROOT));
	}

	/**
	 * Returns a copy of the limits with a freely configurable file/type constraint from the
	 * upload request; a blank string leaves the constraint unchanged.
	 * 
	 * @param requestTypes
	 *        constraint string.
	 * 
	 * @return the limits with the constraint; may be the same object.
	 */
	public UploadLimits withTypes(String requestTypes)
	{
		// A blank string cannot clear a constraint. A non-blank one replaces any earlier request
		// constraint rather than combining with it.
		if (requestTypes == null || requestTypes.isBlank())
		{
			return this;
		}

		return new UploadLimits(this.serverQuotaBytes,
			this.sessionQuotaBytes,
			this.maxFiles,
			this.maxFileBytes,
			this.chunkBytes,
			this.idleSeconds,
			this.startSeconds,
			this.maxPauseSeconds,
			this.permittedTypes,
			requestTypes);
	}

	/**
	 * Indicates if the uploaded file is allowed. The server-wide constraint is checked first;
	 * then the request constraint matches either the MIME type (exact or wildcard) or the file
	 * extension, where a known extension must agree with the declared type when one is given.
	 * 
	 * @param fileName
	 *        name of the file.
	 * 
	 * @param mediaType
	 *        detected MIME type of the file; may be {@code null}.
	 * 
	 * @param declaredType
	 *        MIME type of the browser; may be {@code null}.
	 * 
	 * @return {@code true} when the type is allowed; else {@code false}.
	 */
	public boolean isPermitted(String fileName, String mediaType, String declaredType)
	{
		// The server-wide check comes first, so a request constraint can only narrow what the
		// server allows.
		if (!isTypePermitted(mediaType))
		{
			return false;
		}
		if (this.requestTypeList.isEmpty())
		{
			return true;
		}

		// A null media type becomes "", which matches no MIME entry, so only extension entries can
		// then match.
		final String type = mediaType == null ? "" : mediaType.toLowerCase(Locale.ROOT);
		final int slash = type.indexOf('/');
		final String wildcard = slash > 0 ? type.substring(0, slash) + "/*" : null;
		final String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);

		for (String request: this.requestTypeList)
		{
			if (request.charAt(0) == '.')
			{
				// The entry includes its dot, so "photo.jpg" matches ".jpg" but "photojpg" does
				// not.
				if (name.endsWith(request))
				{
					final String extension = MIME_TYPES.get(request);

					// A known extension whose MIME type disagrees with a non-empty declared type
					// is skipped, and the other entries are still tried. For example, "a.jpg"
					// declared as "image/png" fails ".jpg". An unknown extension matches whatever
					// the declared type is.
					if (declaredType != null && !declaredType.isEmpty() && extension != null && !extension.equalsIgnoreCase(declaredType))
					{
						continue;
					}

					return true;
				}
			}
			else if (request.equals(type) || request.equals(wildcard))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public String toString()
	{
		return getClass().getName() + "[server=" + this.serverQuotaBytes + ",session=" + this.sessionQuotaBytes + ",maxFiles=" + this.maxFiles + ",maxFile=" + this.maxFileBytes + ",chunk=" + this.chunkBytes + ",idle=" + this.idleSeconds + ",start="
			+ this.startSeconds + ",maxPause=" + this.maxPauseSeconds + ",types=" + this.permittedTypes + ",request=" + this.requestTypes + "]";
	}

}
