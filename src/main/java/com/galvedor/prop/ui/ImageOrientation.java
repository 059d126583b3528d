package com.galvedor.prop.ui;

/**
 * The orientation of a photo, as its EXIF orientation tag (1 to 8) tells it.
 */
public enum ImageOrientation
{
	UNDEFINED(0),
	NORMAL(1),
	FLIP_HORIZONTAL(2),
	ROTATE_180(3),
	FLIP_VERTICAL(4),
	TRANSPOSE(5),
	ROTATE_90(6),
	TRANSVERSE(7),
	ROTATE_270(8);

	/** The EXIF orientation tag value. */
	public final int id;

	private ImageOrientation(int id)
	{
		this.id = id;
	}

	/**
	 * @param id An EXIF orientation tag value.
	 * @return The orientation, {@link #UNDEFINED} for a value out of 1 to 8.
	 */
	public static ImageOrientation from(int id)
	{
		return (id >= 1 && id <= 8) ? values()[id] : UNDEFINED;
	}
}
