package com.galvedor.prop.vs;

import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class of the components of a {@link VirtualSpace}: fields, tables, actions, groups and the
 * virtual space itself. The application works with a session's copy of the virtual space (see
 * {@link VirtualSpace#virtualize}); the copy dispatches the changes of its components to the
 * handlers of the class bound to it.
 */
public abstract class VSComponent extends PropCnr implements IVSComponent {

	private volatile Map<String, Object> customData;

	protected VSComponent() {
	}

	protected VSComponent(Atom atom) {
		super(atom);
	}

	@Override
	public VirtualSpace getVirtualSpace() {
		for(GProp<?> p = this; p != null; p = p.getParent())
			if(p instanceof VirtualSpace vs)
				return vs;
		return null;
	}

	@Override
	public IVSComponent getNonVirtualized() {
		final VirtualSpace vs = getVirtualSpace();
		final VirtualSpace original = vs != null ? vs.getOriginal() : null;
		if(original == null)
			return this;
		final Atom[] path = getAtomPath(vs);
		final GProp<?> p = path != null ? original.getProp(path) : null;
		return p instanceof IVSComponent c ? c : this;
	}

	/**
	 * @return the application session of the virtual space copy the component is in, else the
	 *         one of the current thread, or null
	 */
	@Override
	public IAppSessionGyro getAppSessionGyro() {
		final VirtualSpace vs = getVirtualSpace();
		final IAppSessionGyro gyro = vs != null ? vs.getVirtualizedFor() : null;
		return gyro != null ? gyro : IAppSessionGyro.getSessionInstance();
	}

	//
	// Focus
	//

	@Override
	public String canRequestFocus() {
		if(isDisposed())
			return "Component is disposed"; //$NON-NLS-1$
		if(!isVisibleInParent())
			return "Component is hidden"; //$NON-NLS-1$
		if(!isEnabledInParent())
			return "Component is disabled"; //$NON-NLS-1$
		return null;
	}

	@Override
	public String requestFocus() {
		try {
			requestFocusEx();
			return null;
		}
		catch(final FocusException e) {
			return e.getMessage();
		}
	}

	/**
	 * Moves the focus of the application session to this component; a component of an
	 * application's virtual space gets it on the session's copy.
	 */
	@Override
	public void requestFocusEx() throws FocusException {
		final IAppSessionGyro gyro = getAppSessionGyro();
		if(gyro == null)
			throw new FocusException(this, "AppSessionGyro cannot be found"); //$NON-NLS-1$
		if(!isPropVirtualized()) {
			final String error = gyro.setVirtualizeSupportFocus(this);
			if(error != null)
				throw new FocusException(this, error);
			return;
		}
		final IFocusEngine engine = gyro.getFocusEngine(this);
		if(engine == null)
			throw new FocusException(this, "No focus engine for the component"); //$NON-NLS-1$
		engine.requestFocusEx(this, null, false, null);
	}

	/**
	 * Tells the {@link com.galvedor.api.vs.OnVSFocus} handlers of this component and of the
	 * components above it.
	 */
	@Override
	public void onFocusGained(IFocusComp oldFocus, IGProp<?> prop, boolean isNewCnr) {
		final VirtualSpace vs = getVirtualSpace();
		if(vs != null)
			vs.dispatchFocus(this, true, oldFocus);
	}

	@Override
	public void onFocusLost(IFocusComp newFocus, IGProp<?> prop, boolean isNewCnr) {
		final VirtualSpace vs = getVirtualSpace();
		if(vs != null)
			vs.dispatchFocus(this, false, newFocus);
	}

	//
	// States
	//

	/**
	 * @return the state whose flag property an event adds, removes or changes, or null
	 */
	static IVSComponentState.State stateOf(GEvent event) {
		final GProp<?> target = event.getEventTarget();
		final Atom atom = target != null && (event instanceof PropValueEvent || event instanceof PropCnrEvent) ? target.getPropAtom() : null;
		return atom == Atom.SELECTED ? IVSComponentState.State.SELECTED
				: atom == Atom.ENABLED ? IVSComponentState.State.ENABLED
				: atom == Atom.VISIBLE ? IVSComponentState.State.VISIBLE
				: atom == Atom.READONLY ? IVSComponentState.State.READONLY
				: null;
	}

	/**
	 * @return the component holding the flag property of a {@link #stateOf state event}
	 */
	static GProp<?> stateHolderOf(GEvent event) {
		return event instanceof PropCnrEvent ? event.getSource() : event.getEventTarget().getParent();
	}

	//
	// Custom data
	//

	@Override
	public void putCustomData(String key, Object data) {
		Map<String, Object> map = customData;
		if(map == null) {
			synchronized(this) {
				map = customData;
				if(map == null)
					customData = map = new ConcurrentHashMap<>();
			}
		}
		if(data == null)
			map.remove(key);
		else
			map.put(key, data);
	}

	@Override
	public <T> T getCustomData(String key, Class<T> c) {
		final Map<String, Object> map = customData;
		final Object data = map != null ? map.get(key) : null;
		return c.isInstance(data) ? c.cast(data) : null;
	}

	/**
	 * @return a copy without custom data
	 */
	@Override
	public VSComponent clone() throws CloneNotSupportedException {
		final VSComponent copy = (VSComponent)super.clone();
		copy.customData = null;
		return copy;
	}
}
