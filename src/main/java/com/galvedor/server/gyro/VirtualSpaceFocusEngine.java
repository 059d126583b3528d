package com.galvedor.server.gyro;

import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IVirtualSpaceFocusEngine;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * {@link VirtualSpace} focus engine for an application session
 * (see {@link VirtualSpace}).<br/>
 * It implements virtualization-related checks for {@link VirtualSpace}-derived
 * components.
 */
class VirtualSpaceFocusEngine extends AbstractGyroFocusEngine<VirtualSpace> implements IVirtualSpaceFocusEngine {

	private final AppSessionGyro appSession;

	private VirtualSpace lastVirtualSpace;

	/**
	 * Create the focus engine in the specified application session.
	 *
	 * @param appSession application session.
	 */
	VirtualSpaceFocusEngine(AppSessionGyro appSession) {
		super(appSession);
		this.appSession = appSession;
	}

	@Override
	public boolean hasCommonFocus() {
		// Focus is shared by all client sessions of the application session.
		return true;
	}

	@Override
	void checkFocusable(PropCnr cnr) throws FocusException {
		if(cnr instanceof IVSComponent){
			IVSComponent comp = (IVSComponent)cnr;
			// A component that is not itself virtualized is accepted only inside a virtualized
			// virtual space.
			if(!cnr.isPropVirtualized()){
				VirtualSpace vs = comp.getVirtualSpace();
				// Virtual space is not found
				if(vs == null) throw new FocusException(cnr, "Component's VirtualSpace is not found");
				// Virtual space is not virtualized
				if(!vs.isPropVirtualized()) throw new FocusException(cnr, "Component's VirtualSpace is not virtualized");
			}
			// Not disposed
			if(comp.isDisposed()) throw new FocusException(cnr, "Component is disposed");
			// Visible
			if(!comp.isVisible()) throw new FocusException(cnr, "Component is hidden");
			// Enabled
			if(!comp.isEnabled()) throw new FocusException(cnr, "Component is disabled");
			// Must belong to one of the application session's virtual spaces
			if(super.virtualsContainer.getVirtualContainerFromProp(comp) == null) throw new FocusException(
				cnr,
				"Component is not a descendant of the current virtualized VistualSpaces for the application session");
		}
		else throw new FocusException(cnr, "Component not IVSComponent instance");
	}

	@Override
	IFocusComp findFocusFallback(IFocusComp compHint) {
		// Walk up to the closest focusable component within the virtual space
		for(PropCnr cnr = (PropCnr)compHint; cnr != null; cnr = cnr.getParent()) {
			// Unlike checkFocusable, the fallback only requires the component to be not disposed,
			// visible and enabled.
			if(cnr instanceof IVSComponent){
				IVSComponent comp = (IVSComponent)cnr;
				if(!comp.isDisposed() && comp.isVisible() && comp.isEnabled()) return comp;
			}
			// The walk stops at the virtual space boundary; the virtual space itself is returned
			// if it passes the check above.
			if(cnr instanceof VirtualSpace) break;
		}
		return null;
	}

	public IVSComponent getFocusedComponent() {
		return (IVSComponent)super.currentFocusComp;
	}

	@Override
	void beforeFocusChange(IFocusComp focusComp) {
		// The virtual space is kept when focus is cleared, so getCurrentFocusFallback can return
		// it.
		if(focusComp != null) this.lastVirtualSpace = ((IVSComponent)focusComp).getVirtualSpace();
	}

	@Override
	public VirtualSpace getLastFocusedVirtualSpace() {
		return this.lastVirtualSpace;
	}

	@Override
	public IVSComponent getCurrentFocusFallback() {
		IVSComponent comp = (IVSComponent)super.currentFocusComp;
		// Falls back to the last focused virtual space, or null when nothing was ever focused.
		return comp != null ? comp : this.lastVirtualSpace;
	}

	@Override
	public IFocusComp getCurrentFocus(){
		return getFocusedComponent();
	}
}
