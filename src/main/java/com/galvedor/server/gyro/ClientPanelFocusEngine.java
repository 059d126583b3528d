package com.galvedor.server.gyro;

import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;

/**
 * UI panel focus engine for a client session
 * (see {@link UIPanelBase}).
 */
class ClientPanelFocusEngine extends AbstractGyroFocusEngine<UIPanelBase> {

	private final ClientSessionGyro clientSession;

	private UIPanelBase panel;

	/**
	 * Create the focus engine in the specified client session.
	 *
	 * @param clientSession client session.
	 */
	ClientPanelFocusEngine(ClientSessionGyro clientSession) {
		super(clientSession);
		this.clientSession = clientSession;
	}

	@Override
	public boolean hasCommonFocus() {
		// Focus is kept per client session, not shared across the application session.
		return false;
	}

	@Override
	void checkFocusable(PropCnr cnr) throws FocusException {
		if(cnr instanceof UIComp){
			UIComp comp = (UIComp)cnr;
			// A component that is not itself virtualized is accepted only inside a virtualized
			// panel.
			if(!cnr.isPropVirtualized()){
				// Component's panel is not found
				UIPanelBase panel = comp.getUIPanel();
				if(panel == null) throw new FocusException(
					cnr, "Component's UIPanel is not found");
				// Component's panel is not virtualized
				if(!panel.isPropVirtualized()) throw new FocusException(
					cnr, "Component's UIPanel is not virtualized");
			}
			// Not disposed
			if(comp.isDisposed()) throw new FocusException(cnr, "Component is disposed");
			// Can request
			String error = comp.canRequestFocus();
			if(error != null) throw new FocusException(cnr, error);
			// Must belong to one of the client session's panels
			if(super.virtualsContainer != null
				&& super.virtualsContainer.getVirtualContainerFromProp(comp) == null) throw new FocusException(
					cnr, "Component is not a descendant of the current virtualized panels for the client session");
		}
		else throw new FocusException(cnr, "Component not UIComp instance");
	}

	@Override
	IFocusComp findFocusFallback(IFocusComp compHint) {
		// Walk up to the closest focusable component within the panel
		for(PropCnr cnr = (PropCnr)compHint; cnr != null; cnr = cnr.getParent()){
			// The walk stops at the first panel, so the fallback never leaves the panel containing
			// the hint; the panel itself is returned if it qualifies.
			if(cnr instanceof IFocusComp && cnr instanceof UIComp
				&& !cnr.isDisposed() && ((UIComp)cnr).canRequestFocus() == null) return (IFocusComp)cnr;
			if(cnr instanceof UIPanelBase) break;
		}
		return null;
	}

	public UIComp getFocusedComponent() {
		return (UIComp)super.currentFocusComp;
	}

	@Override
	void beforeFocusChange(IFocusComp focusComp) {
		// The panel of the last focused component is kept even when focus is cleared, for
		// getFocusFallback.
		if(focusComp != null) panel = ((UIComp)focusComp).getUIPanel();
	}

	public UIComp getFocusFallback() {
		UIComp focusedComp = (UIComp)super.currentFocusComp;
		// The panel is null when no component was ever focused.
		return focusedComp != null ? focusedComp : panel;
	}
}
