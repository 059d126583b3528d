package com.galvedor.prop.vs;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIComp;

/**
 * An action of a virtual space, invoked by the user through the UI components bound to it or by
 * code: it runs the {@link com.galvedor.api.vs.OnVSAction} handlers of the action.
 */
public class VSAction extends VSComponent {

	private volatile IVSActionListener[] actionListeners = {};

	public VSAction() {
	}

	public VSAction(Atom atom) {
		super(atom);
	}

	/**
	 * Invokes the action for the client session of the current thread, if any.
	 *
	 * @return null once the handlers ran, else why the action was not invoked
	 */
	public String invokeExecute() {
		return invokeExecute(IClientSessionGyro.getSessionInstance());
	}

	/**
	 * Invokes the action: the handlers of the action in the class bound to the virtual space run
	 * at once, on the calling thread.
	 *
	 * @param trigger the client session the action is invoked for, may be null
	 * @return null once the handlers ran, else why the action was not invoked
	 */
	public String invokeExecute(IClientSessionGyro trigger) {
		return invokeExecute(trigger, null);
	}

	/**
	 * Invokes the action, as {@link #invokeExecute(IClientSessionGyro)}, for a UI component the
	 * user invoked it with.
	 *
	 * @param triggerComp the UI component, may be null
	 */
	public String invokeExecute(IClientSessionGyro trigger, UIComp triggerComp) {
		if(isDisposed())
			return "Action is disposed"; //$NON-NLS-1$
		if(!isEnabledInParent())
			return "Action is disabled"; //$NON-NLS-1$
		final VirtualSpace vs = getVirtualSpace();
		if(vs == null)
			return "Action has no VirtualSpace"; //$NON-NLS-1$
		vs.dispatchAction(this, trigger, triggerComp);
		return null;
	}

	/**
	 * @return the components bound to this action, such as the UI components that invoke it
	 */
	public IVSActionListener[] getActionListeners() {
		return actionListeners;
	}

	@Override
	public void onEventSelf(com.galvedor.event.GEvent event) {
		for(final IVSActionListener l : getActionListeners())
			l.onVSComponentChanged(this, event);
	}

	@Override
	public VSAction clone() throws CloneNotSupportedException {
		final VSAction copy = (VSAction)super.clone();
		copy.actionListeners = new IVSActionListener[0];
		return copy;
	}
}
