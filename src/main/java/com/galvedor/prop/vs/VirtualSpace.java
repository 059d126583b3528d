package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.api.vs.FullVSRef;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSState;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSRef;
import com.galvedor.api.vs.VSStateEvent;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IAppOwner;
import com.galvedor.prop.ui.UIComp;

import java.util.ArrayList;
import java.util.List;

/**
 * A virtual space: a tree of components (fields, tables, actions, groups) that an application's
 * screens show. Each application session works with its own copy, made by {@link #virtualize}. The
 * class named by the {@link #CLASS} property, annotated {@link com.galvedor.api.vs.VS}, is bound to
 * the space: each copy gets an instance of it, whose handlers the copy calls on its events (see
 * {@link VSParticipants}).
 */
public class VirtualSpace extends VSComponent {

	/** The class bound to the space, a {@link ClassReference}. */
	public static final Atom CLASS = Atom.get("$class"); //$NON-NLS-1$

	/** The space this one is a copy of, null for an application's space. */
	private VirtualSpace original;

	/** The application session this copy is made for, null for an application's space. */
	private volatile IAppSessionGyro virtualizedFor;

	/** The bound class and its handlers, of an application's space; made when it is prepared. */
	private volatile VSParticipants participants;

	/** The instance of the bound class and its handlers, of a copy. */
	private volatile VSParticipants.Runtime runtime;

	/** Greater than 0 while handlers of this copy run. */
	private int dispatching;

	/** Run once no handler of this copy runs, see {@link #areFree}. */
	private ArrayList<Runnable> whenFree = new ArrayList<>();

	public VirtualSpace() {
	}

	public VirtualSpace(Atom atom) {
		super(atom);
	}

	@Override
	public VirtualSpace getVirtualSpace() {
		return this;
	}

	@Override
	public IVSComponent getNonVirtualized() {
		return original != null ? original : this;
	}

	VirtualSpace getOriginal() {
		return original;
	}

	/**
	 * @return the application session this copy is made for, null for an application's space
	 */
	public IAppSessionGyro getVirtualizedFor() {
		return virtualizedFor;
	}

	/**
	 * @return the client session of the current thread, when it is one of the application session
	 *         of this copy, else null
	 */
	public IClientSessionGyro getClientSessionGyro() {
		final IClientSessionGyro client = IClientSessionGyro.getSessionInstance();
		return client != null && client.getAppSessionGyro() == getAppSessionGyro() ? client : null;
	}

	@Override
	public boolean isPropVirtualized() {
		return virtualizedFor != null || super.isPropVirtualized();
	}

	//
	// Copies and the bound class
	//

	/**
	 * Makes the copy of this space for an application session. The handlers of the bound class are
	 * bound to the copy by {@link VSParticipants#onVirtualSpaceVirtualized}.
	 */
	public VirtualSpace virtualize(IAppSessionGyro appSessionGyro) {
		try {
			final VirtualSpace copy = clone();
			copy.original = this;
			copy.virtualizedFor = appSessionGyro;
			return copy;
		}
		catch(final CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e); //$NON-NLS-1$
		}
	}

	/**
	 * @return the class bound to this space and its handlers
	 */
	public VSParticipants getParticipantsHolder() {
		VSParticipants p = participants;
		if(p == null) {
			synchronized(this) {
				p = participants;
				if(p == null)
					participants = p = new VSParticipants(this);
			}
		}
		return p;
	}

	/**
	 * @return the property naming the class bound to this space, or null
	 */
	public ClassReference getClassReference() {
		return getProp(CLASS, ClassReference.class, false);
	}

	/**
	 * @return the instance of the bound class that this copy works with, or null
	 */
	public Object getClassReferenceRuntimeInstance() {
		final ClassReference ref = getClassReference();
		return ref != null ? ref.getRuntimeInstance() : null;
	}

	void bind(VSParticipants.Runtime runtime) {
		this.runtime = runtime;
		final ClassReference ref = getClassReference();
		if(ref != null)
			ref.setRuntimeInstance(runtime.instance);
	}

	/**
	 * Binds the class named by {@link #CLASS} to this space.
	 */
	@Override
	protected void onPrepare(IAppOwner owner, List<Throwable> errors) {
		final ClassReference ref = getClassReference();
		if(ref != null && ref.getRuntimeClass() != null)
			getParticipantsHolder().prepare(ref.getRuntimeClass(), errors);
	}

	@Override
	public VirtualSpace clone() throws CloneNotSupportedException {
		final VirtualSpace copy = (VirtualSpace)super.clone();
		copy.original = null;
		copy.virtualizedFor = null;
		copy.participants = null;
		copy.runtime = null;
		copy.dispatching = 0;
		copy.whenFree = new ArrayList<>();
		return copy;
	}

	/**
	 * A copy calls the {@link com.galvedor.api.vs.OnVSDestroy} handlers before it is disposed of.
	 */
	@Override
	protected void onPropDispose() {
		final VSParticipants.Runtime rt = runtime;
		if(rt != null) {
			rt.dispatchDestroy(this);
			runtime = null;
		}
		super.onPropDispose();
	}

	//
	// Lookups
	//

	/**
	 * @return the component of the class at the path, this space for ""
	 * @throws NotFoundException if there is none
	 */
	@Override
	public <COMP extends IVSComponent> COMP getVSComponent(@VSRef String vsPath, Class<COMP> compClass) throws NotFoundException {
		final COMP c = getVSComponentNull(vsPath, compClass);
		if(c == null)
			throw new NotFoundException(compClass.getSimpleName() + " not found: " + vsPath + " in VirtualSpace " + getReferencePropName()); //$NON-NLS-1$ //$NON-NLS-2$
		return c;
	}

	@Override
	public <COMP extends IVSComponent> COMP getVSComponentNull(@VSRef String vsPath, Class<COMP> compClass) {
		final GProp<?> p = vsPath != null ? getPropFromPath(vsPath) : null;
		return compClass.isInstance(p) ? compClass.cast(p) : null;
	}

	/**
	 * @return the component of the class at the full reference; a copy resolves it to the session's
	 *         copy
	 * @throws NotFoundException if there is none
	 */
	@Override
	public <COMP extends IVSComponent> COMP getVSComponent2(@FullVSRef String vsRef, Class<COMP> compClass) throws NotFoundException {
		final COMP c = getVSComponentNull2(vsRef, compClass);
		if(c == null)
			throw new NotFoundException(compClass.getSimpleName() + " not found: " + vsRef); //$NON-NLS-1$
		return c;
	}

	@Override
	public <COMP extends IVSComponent> COMP getVSComponentNull2(@FullVSRef String vsRef, Class<COMP> compClass) {
		final GProp<?> p = resolveReference(vsRef);
		return compClass.isInstance(p) ? compClass.cast(p) : null;
	}

	private GProp<?> resolveReference(String vsRef) {
		if(vsRef == null)
			return null;
		final IAppSessionGyro gyro = virtualizedFor;
		return gyro != null ? gyro.getRuntimePropFromReference(vsRef, true) : getPropFromReference(vsRef);
	}

	@Override
	public VSField getField(@VSRef String vsPath) throws NotFoundException {
		return getVSComponent(vsPath, VSField.class);
	}

	@Override
	public VSField getFieldNull(@VSRef String vsPath) {
		return getVSComponentNull(vsPath, VSField.class);
	}

	@Override
	public VSField getField2(@FullVSRef String vsRef) throws NotFoundException {
		return getVSComponent2(vsRef, VSField.class);
	}

	@Override
	public VSField getFieldNull2(@FullVSRef String vsRef) {
		return getVSComponentNull2(vsRef, VSField.class);
	}

	@Override
	public VSTable getTable(@VSRef String vsPath) throws NotFoundException {
		return getVSComponent(vsPath, VSTable.class);
	}

	@Override
	public VSTable getTableNull(@VSRef String vsPath) {
		return getVSComponentNull(vsPath, VSTable.class);
	}

	@Override
	public VSTable getTable2(@FullVSRef String vsRef) throws NotFoundException {
		return getVSComponent2(vsRef, VSTable.class);
	}

	@Override
	public VSTable getTableNull2(@FullVSRef String vsRef) {
		return getVSComponentNull2(vsRef, VSTable.class);
	}

	@Override
	public VSAction getAction(@VSRef String vsPath) throws NotFoundException {
		return getVSComponent(vsPath, VSAction.class);
	}

	@Override
	public VSAction getActionNull(@VSRef String vsPath) {
		return getVSComponentNull(vsPath, VSAction.class);
	}

	@Override
	public VSAction getAction2(@FullVSRef String vsRef) throws NotFoundException {
		return getVSComponent2(vsRef, VSAction.class);
	}

	@Override
	public VSAction getActionNull2(@FullVSRef String vsRef) {
		return getVSComponentNull2(vsRef, VSAction.class);
	}

	@Override
	public VSGroup getGroup(@VSRef String vsPath) throws NotFoundException {
		return getVSComponent(vsPath, VSGroup.class);
	}

	@Override
	public VSGroup getGroupNull(@VSRef String vsPath) {
		return getVSComponentNull(vsPath, VSGroup.class);
	}

	@Override
	public VSGroup getGroup2(@FullVSRef String vsRef) throws NotFoundException {
		return getVSComponent2(vsRef, VSGroup.class);
	}

	@Override
	public VSGroup getGroupNull2(@FullVSRef String vsRef) {
		return getVSComponentNull2(vsRef, VSGroup.class);
	}

	/**
	 * @return the virtual space of the reference; a copy gives the session's copy of it, made on
	 *         first use; null if there is none
	 */
	@Override
	public VirtualSpace getVirtualizedVirtualSpace(@FullVSRef String vsRef) {
		final GProp<?> p = resolveReference(vsRef);
		if(!(p instanceof VirtualSpace vs))
			return null;
		final IAppSessionGyro gyro = virtualizedFor;
		return gyro != null && !vs.isPropVirtualized() ? gyro.getVirtualizedVirtualSpace(vs, false) : vs;
	}

	//
	// Dispatch to the handlers of the bound class
	//

	/**
	 * Tells whether no handler of this copy runs, when the components may be read as a whole.
	 *
	 * @param callback run once no handler runs any more, when some does now
	 * @param runIfFree whether the callback runs at once too when no handler runs now
	 * @param components the components to be read
	 * @return whether no handler runs now
	 */
	public boolean areFree(Runnable callback, boolean runIfFree, VSComponent... components) {
		synchronized(whenFree) {
			if(dispatching > 0) {
				whenFree.add(callback);
				return false;
			}
		}
		if(runIfFree)
			callback.run();
		return true;
	}

	void beginDispatch() {
		synchronized(whenFree) {
			dispatching++;
		}
	}

	void endDispatch() {
		final Runnable[] callbacks;
		synchronized(whenFree) {
			if(--dispatching > 0 || whenFree.isEmpty())
				return;
			callbacks = whenFree.toArray(new Runnable[whenFree.size()]);
			whenFree.clear();
		}
		for(final Runnable r : callbacks) {
			try {
				r.run();
			}
			catch(final RuntimeException e) {
				ILog.SEVERE(getClass(), "Failed running a callback of VirtualSpace " + getPropName(), e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Calls the {@link com.galvedor.api.vs.OnVSAction} handlers of an action of this copy.
	 */
	void dispatchAction(VSAction action, IClientSessionGyro trigger, UIComp triggerComp) {
		final VSParticipants.Runtime rt = runtime;
		if(rt != null)
			rt.dispatchAction(this, action, trigger, triggerComp);
	}

	/**
	 * Calls the {@link com.galvedor.api.vs.OnVSFocus} handlers of a component of this copy.
	 */
	void dispatchFocus(VSComponent comp, boolean gained, IFocusComp opposite) {
		final VSParticipants.Runtime rt = runtime;
		if(rt != null)
			rt.dispatchFocus(this, comp, gained, opposite instanceof IVSComponent o ? o : null);
	}

	/**
	 * Calls the {@link OnVSChange} handlers of a field whose value changed, and the {@link OnVSState}
	 * handlers of a component whose state changed and, for a row, of its table.
	 */
	@Override
	public void onEventSelf(GEvent event) {
		final VSParticipants.Runtime rt = runtime;
		if(rt == null)
			return;
		final GProp<?> target = event.getEventTarget();
		if(target != null && target.getPropAtom() == Atom.VALUE && (event instanceof PropValueEvent || event instanceof PropCnrEvent)) {
			final GProp<?> holder = event instanceof PropCnrEvent ? event.getSource() : target.getParent();
			if(holder instanceof VSField field && !field.isDisposed())
				rt.dispatch(this, OnVSChange.class, field, new VSChangeEvent(field, this, virtualizedFor, getClientSessionGyro(), null));
			return;
		}
		final IVSComponentState.State state = stateOf(event);
		if(state != null && stateHolderOf(event) instanceof VSComponent comp && !comp.isDisposed()) {
			rt.dispatch(this, OnVSState.class, comp, new VSStateEvent(comp, this, virtualizedFor, state));
			if(comp instanceof VSRow && comp.getParent() instanceof VSTable table)
				rt.dispatch(this, OnVSState.class, table, new VSStateEvent(table, this, virtualizedFor, state));
		}
	}
}
