package com.galvedor.api.vs;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * An event that a client session may have caused, such as an action invoked by its user.
 *
 * @param <C> the type of the component
 */
public abstract class VSBaseEventWithTrigger<C extends IVSComponent> extends VSBaseEvent<C> {

	private final IClientSessionGyro trigger;
	private final UIComp triggerComp;

	/**
	 * @param trigger the client session that caused the event, may be null
	 * @param triggerComp the UI component the user caused the event with, may be null
	 */
	protected VSBaseEventWithTrigger(C source, VirtualSpace virtualSpace, IAppSessionGyro appSessionGyro, IClientSessionGyro trigger, UIComp triggerComp) {
		super(source, virtualSpace, appSessionGyro);
		this.trigger = trigger;
		this.triggerComp = triggerComp;
	}

	/**
	 * @return the client session that caused the event, null when code caused it outside a client
	 *         session
	 */
	public IClientSessionGyro getTriggerClientSessionGyro() {
		return trigger;
	}

	/**
	 * @return the UI component the user caused the event with, such as the button of an action,
	 *         or null
	 */
	public UIComp getTriggerUIComp() {
		return triggerComp;
	}
}
