/*
 * Carries an invoked action to its handlers, along with the virtual space, the application session
 * and, when a user caused it, the client session and UI component, all passed unchanged to the
 * base classes.
 */
package com.galvedor.api.vs;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * An action was invoked: given to its {@link OnVSAction} handlers.
 */
public class VSActionEvent extends VSBaseEventWithTrigger<VSAction> {

	public VSActionEvent(VSAction source, VirtualSpace virtualSpace, IAppSessionGyro appSessionGyro, IClientSessionGyro trigger, UIComp triggerComp) {
		super(source, virtualSpace, appSessionGyro, trigger, triggerComp);
	}
}
