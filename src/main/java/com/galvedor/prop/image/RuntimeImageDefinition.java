package com.galvedor.prop.image;

/**
 * An image an application session defines at run time, under a name, such as a generated QR code.
 */
public class RuntimeImageDefinition implements IImageTarget {

	/** The name of the image in its session. */
	public final String name;

	private final ClientImageData clientImageData;

	public RuntimeImageDefinition(String name, ClientImageData clientImageData) {
		this.name = name;
		this.clientImageData = clientImageData;
	}

	@Override
	public ClientImageData getClientImageData() {
		return clientImageData;
	}

	/**
	 * @return the name of the image
	 */
	@Override
	public String getReferencePropName() {
		return name;
	}

	@Override
	public boolean isImageTargetValid() {
		return clientImageData != null;
	}
}
