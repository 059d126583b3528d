package com.galvedor.prop.ui;

import com.galvedor.gyro.IUploadFile;
import com.galvedor.image.ImageType;
import com.galvedor.prop.GRect;
import com.galvedor.prop.image.IImageTarget;

/**
 * Listener of a {@link UIImage2}: the image the user selected, cropped or changed, and the upload of a
 * selected image file. Each method does nothing by default.
 */
public interface IUIImage2Listener
{
	/**
	 * The user selected an image.
	 *
	 * @param comp        The component.
	 * @param fileName    The name of the image file.
	 * @param imageType   {@link ImageType#PNG} or {@link ImageType#JPEG}.
	 * @param imageData   The image file data.
	 * @param sizeX       The width of the image.
	 * @param sizeY       The height of the image.
	 * @param orientation The orientation of the image.
	 * @param zoomFactor  The zoom factor, greater than 0.
	 * @param cropRect    The crop rectangle in the image.
	 * @param isCircle    Whether the image is cropped to a circle.
	 */
	default void onImageSelection(UIImage2 comp, String fileName, ImageType imageType, byte[] imageData, int sizeX, int sizeY,
		ImageOrientation orientation, double zoomFactor, GRect cropRect, boolean isCircle)
	{
	}

	/**
	 * The user changed the orientation, zoom or crop of the image.
	 */
	default void onImageModified(UIImage2 comp, ImageOrientation orientation, double zoomFactor, GRect cropRect)
	{
	}

	/**
	 * The image of the component changed.
	 *
	 * @param image The new image, {@code null} if none.
	 */
	default void onImageChanged(UIImage2 comp, IImageTarget image)
	{
	}

	default void onFileStarted(UIImage2 comp, IUploadFile file)
	{
	}

	default void onFileProgress(UIImage2 comp, IUploadFile file, long bytesDone, long bytesTotal)
	{
	}

	default void onFilePaused(UIImage2 comp, IUploadFile file, String reason)
	{
	}

	default void onFileResumed(UIImage2 comp, IUploadFile file)
	{
	}

	default void onFileFailed(UIImage2 comp, IUploadFile file, String reason)
	{
	}

	default void onFileCancelled(UIImage2 comp, IUploadFile file, String reason)
	{
	}
}
