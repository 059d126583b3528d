package com.galvedor.prop;

import com.galvedor.prop.image.IImageTarget;

/**
 * A reference to an image.
 */
public class ImageReference extends ReferenceProp<IImageTarget> {

	public ImageReference() {
	}

	public ImageReference(Atom atom) {
		super(atom);
	}

	public ImageReference(Atom atom, String reference) {
		super(atom, reference);
	}

	@Override
	protected Class<?> getTargetClass() {
		return IImageTarget.class;
	}

	@Override
	public IRefType getReferenceType() {
		return RefType.Image;
	}

	/**
	 * Sets the image the reference names, without looking it up.
	 */
	public void setImage(IImageTarget image) {
		setTarget(image);
	}

	@Override
	public ImageReference clone() throws CloneNotSupportedException {
		return (ImageReference)super.clone();
	}
}
