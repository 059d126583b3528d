package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ImageReference;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.image.IImageTarget;

/**
 * An image ({@link Atom#ICON}).
 */
public class UIImage extends UIComp
{
	public UIImage()
	{
	}

	public UIImage(Atom name)
	{
		super(name);
	}

	public UIImage(Atom name, GProp<?>[] children)
		throws PropException
	{
		super(name, children);
	}

	@Override
	public UIImage clone()
	{
		return (UIImage)super.clone();
	}

	/**
	 * @return The image, {@code null} if none.
	 */
	public IImageTarget getImage()
	{
		ImageReference reference = getProp(Atom.ICON, ImageReference.class, false);
		return (reference != null) ? reference.getTargetReference() : null;
	}

	/**
	 * @param image The image, {@code null} to remove it.
	 * @return Whether the image changed.
	 */
	public boolean setImage(IImageTarget image)
	{
		if(image == null)
		{
			return removeProp2(Atom.ICON);
		}
		boolean changed = setPropValue(Atom.ICON, new ReferenceString(image.getReferencePropName()), ImageReference.class);
		ImageReference reference = getProp(Atom.ICON, ImageReference.class, false);
		if(reference != null)
		{
			reference.setImage(image);
		}
		return changed;
	}
}
