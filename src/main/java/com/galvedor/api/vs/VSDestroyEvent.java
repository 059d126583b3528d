package com.galvedor.api.vs;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * A session's copy of a virtual space is disposed of: given to the {@link OnVSDestroy} handlers of
 * its components and then of the space.
 */
public class VSDestroyEvent extends VSBaseEvent<IVSComponent> {

	public VSDestroyEvent(IVSComponent source, VirtualSpace virtualSpace, IAppSessionGyro appSessionGyro) {
		super(source, virtualSpace, appSessionGyro);
	}
}
