package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.RemoteEvent;

/**
 * A copy of a container that follows it: the changes of the container are made in the copy, so
 * that the copy can be shown apart from it, e.g. to another client. Changes made in the copy, values
 * and remote events, go to the container only if the proxy is writable. The containers below are
 * proxies too, reporting the class of their container.
 */
public class ProxyPropCnr extends PropCnr {

	private final PropCnr original;
	private final ProxyPropCnr top;
	private final boolean writable;
	private final IProxyRemovedListener removedListener;
	private final IProxyImplementor implementor;
	private final EventListener originalListener = this::onOriginalEvent;
	private final EventListener proxyListener = this::onProxyEvent;
	/** Greater than 0 while a change of the container is made in the proxy. */
	private int mirroring;

	/**
	 * @param original the container followed
	 * @param writable whether changes made in the proxy go to the container
	 * @param follow whether the proxy follows the changes of the container, or stays as it was made
	 * @param removedListener told when the proxy is disposed of, may be null
	 * @param implementor chooses the properties shown, may be null for all
	 */
	public ProxyPropCnr(Atom atom, PropCnr original, boolean writable, boolean follow, IProxyRemovedListener removedListener, IProxyImplementor implementor) {
		super(atom);
		this.original = original;
		this.top = this;
		this.writable = writable;
		this.removedListener = removedListener;
		this.implementor = implementor;
		copyProps();
		if(follow)
			original.addPropListener(originalListener);
		addPropListener(proxyListener);
	}

	private ProxyPropCnr(Atom atom, PropCnr original, ProxyPropCnr top) {
		super(atom);
		this.original = original;
		this.top = top;
		this.writable = top.writable;
		this.removedListener = null;
		this.implementor = top.implementor;
		copyProps();
	}

	/**
	 * @return the class the proxy is shown as: that of its container
	 */
	public Class<?> getProxyClass() {
		return original.getClass();
	}

	/**
	 * @return the container followed
	 */
	public PropCnr getOriginal() {
		return original;
	}

	private void copyProps() {
		for(final GProp<?> p : original.getProps()) {
			final GProp<?> copy = proxyOf(p);
			if(copy != null)
				addProp2(copy);
		}
	}

	private GProp<?> proxyOf(GProp<?> p) {
		if(top.implementor != null && !top.implementor.isProxied(p))
			return null;
		if(p instanceof PropCnr cnr)
			return new ProxyPropCnr(p.getPropAtom(), cnr, top);
		try {
			return p.clone();
		}
		catch(final CloneNotSupportedException e) {
			ILog.WARNING(getClass(), "Property " + p.getFullPropName() + " cannot be copied to its proxy"); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
	}

	/**
	 * @return the property of the other tree at the same path, or null
	 */
	private static GProp<?> counterpart(GProp<?> prop, PropCnr from, PropCnr to) {
		final Atom[] path = prop.getAtomPath(from);
		return path != null ? to.getProp(path) : null;
	}

	@SuppressWarnings("unchecked")
	private void onOriginalEvent(GEvent event) {
		if(event.getEventID() == GEvent.PROP_DISPOSED) {
			if(event.getEventTarget() == original)
				dispose();
			return;
		}
		final GProp<?> target = event.getEventTarget();
		synchronized(this) {
			mirroring++;
		}
		try {
			switch(event.getEventID()) {
				case GEvent.PROP_VALUE -> {
					if(counterpart(target, original, this) instanceof GProp<?> copy && !(copy instanceof PropCnr))
						((GProp<Object>)copy).changeValue(((GProp<Object>)target).cloneValue(target.getPropValue()), true);
				}
				case GEvent.PROP_ADDED, GEvent.PROP_REPLACED -> {
					if(counterpart(target.getParent(), original, this) instanceof PropCnr cnr) {
						final GProp<?> copy = proxyOf(target);
						if(copy != null)
							cnr.insertProp(target.getPropIndex(), copy, cnr.getProp(target.getPropAtom()));
					}
				}
				case GEvent.PROP_REMOVED -> {
					if(counterpart((GProp<?>)event.getSource(), original, this) instanceof PropCnr cnr)
						cnr.removeProp(target.getPropAtom());
				}
				case GEvent.PROP_RENAMED -> {
					if(counterpart((GProp<?>)event.getSource(), original, this) instanceof PropCnr cnr && cnr.getProp(((PropCnrEvent)event).getOldName()) instanceof GProp<?> copy)
						copy.renameProp(target.getPropAtom());
				}
				case GEvent.PROPS_REORDERED -> {
					if(counterpart(target, original, this) instanceof PropCnr cnr)
						cnr.reorderProps(((PropCnr)target).getPropIndexes());
				}
				default -> {
					// no change to follow
				}
			}
		}
		catch(final PropException | RuntimeException e) {
			ILog.WARNING(getClass(), "Proxy " + getPropName() + " failed following a change of " + original.getFullPropName() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		finally {
			synchronized(this) {
				mirroring--;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void onProxyEvent(GEvent event) {
		synchronized(this) {
			if(mirroring > 0)
				return;
		}
		if(!writable || !(counterpart(event.getEventTarget(), this, original) instanceof GProp<?> orig))
			return;
		if(event instanceof RemoteEvent remote)
			changeOriginal(orig, event, () -> orig.onRemoteEvent(new RemoteEvent(orig, remote.getLocalID(), remote.getParameters())));
		else if(event.getEventID() == GEvent.PROP_VALUE && !(orig instanceof PropCnr)) {
			final GProp<?> target = event.getEventTarget();
			final Object value = ((GProp<Object>)target).cloneValue(target.getPropValue());
			changeOriginal(orig, event, () -> {
				try {
					((GProp<Object>)orig).setPropValue(value);
				}
				catch(final PropException e) {
					ILog.WARNING(getClass(), "Proxy " + getPropName() + " failed changing " + orig.getFullPropName() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			});
		}
	}

	/**
	 * Makes a change of a writable proxy in the container: a value, or a remote event delivered to
	 * the property; by default at once, on the calling thread.
	 *
	 * @param orig the property of the container
	 * @param event the change of the proxy
	 * @param change makes the change in the container
	 */
	protected void changeOriginal(GProp<?> orig, GEvent event, Runnable change) {
		change.run();
	}

	@Override
	protected boolean shouldSerializeToXML(int flags) {
		return false;
	}

	@Override
	protected void onPropDispose() {
		if(top == this) {
			original.removePropListener(originalListener);
			final IProxyRemovedListener l = removedListener;
			if(l != null) {
				try {
					l.onProxyRemoved(this);
				}
				catch(final RuntimeException e) {
					ILog.SEVERE(getClass(), "Failed telling of the removal of proxy " + getPropName(), e); //$NON-NLS-1$
				}
			}
		}
		super.onPropDispose();
	}

	/**
	 * A proxy is not copied.
	 *
	 * @throws CloneNotSupportedException always
	 */
	@Override
	public ProxyPropCnr clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
}
