package com.galvedor.api.vs;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * A state of a component changed, or of a row of a table: given to its {@link OnVSState} handlers.
 */
public class VSStateEvent extends VSBaseEvent<IVSComponent> {

	private final IVSComponentState.State state;

	public VSStateEvent(IVSComponent source, VirtualSpace virtualSpace, IAppSessionGyro appSessionGyro, IVSComponentState.State state) {
		super(source, virtualSpace, appSessionGyro);
		this.state = state;
	}

	/**
	 * @return the state that changed
	 */
	public IVSComponentState.State getState() {
		return state;
	}
}
