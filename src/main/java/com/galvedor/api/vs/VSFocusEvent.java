package com.galvedor.api.vs;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * A component got or lost the focus: given to its {@link OnVSFocus} handlers.
 */
public class VSFocusEvent extends VSBaseEvent<IVSComponent> {

	private final boolean gained;
	private final IVSComponent opposite;

	/**
	 * @param opposite the component losing the focus when it is gained, else the one getting it
	 */
	public VSFocusEvent(IVSComponent source, VirtualSpace virtualSpace, IAppSessionGyro appSessionGyro, boolean gained, IVSComponent opposite) {
		super(source, virtualSpace, appSessionGyro);
		this.gained = gained;
		this.opposite = opposite;
	}

	public boolean isFocusGained() {
		return gained;
	}

	/**
	 * @return the component losing the focus when it is gained, else the one getting it; null when
	 *         it is no VS component
	 */
	public IVSComponent getOpposite() {
		return opposite;
	}
}
