package com.galvedor.api.vs;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * A session's copy of a virtual space was made: given to the {@link OnVSCreate} handlers of the
 * space and then of its components.
 */
public class VSCreateEvent extends VSBaseEvent<IVSComponent> {

	public VSCreateEvent(IVSComponent source, VirtualSpace virtualSpace, IAppSessionGyro appSessionGyro) {
		super(source, virtualSpace, appSessionGyro);
	}
}
