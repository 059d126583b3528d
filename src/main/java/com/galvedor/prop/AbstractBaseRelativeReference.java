package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.event.ResolveReferencesEvent;

/**
 * A reference to a container by a path relative to a base container, such as a component of the
 * panel the reference is in. The target must be below the base.
 */
public abstract class AbstractBaseRelativeReference<TARGET extends IPropCnr> extends ReferenceProp<TARGET> {

	protected AbstractBaseRelativeReference() {
	}

	protected AbstractBaseRelativeReference(Atom atom) {
		super(atom);
	}

	protected AbstractBaseRelativeReference(Atom atom, String referenceToIt) {
		super(atom, referenceToIt);
	}

	@Override
	protected Class<?> getTargetClass() {
		return IPropCnr.class;
	}

	@Override
	public IRefType getReferenceType() {
		return RefType.Prop;
	}

	/**
	 * @return the container the path is relative to: the nearest one above this property that is the
	 *         top of a file or a root, else the top of the tree
	 */
	public PropCnr getPropBaseReference() {
		PropCnr p = getParent();
		while(p != null && !p.isPropFile() && !p.isPropRoot() && p.getParent() != null)
			p = p.getParent();
		return p;
	}

	@Override
	@SuppressWarnings("unchecked")
	TARGET resolveTarget(PropCnr from, boolean report) {
		final String ref = getReference();
		final PropCnr base = getPropBaseReference();
		if(ref == null || ref.isEmpty() || base == null)
			return null;
		final GProp<?> p = base.getPropFromPath(ref);
		String error = null;
		if(!(p instanceof IPropCnr))
			error = "Target reference (" + ref + ") of property " + getFullPropName() + " does not resolve"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		else if(!base.isChild(p))
			error = getScopeErrorMessage((TARGET)p, base);
		else if(!isReferenceValid((TARGET)p))
			error = "Target reference (" + ref + ") of property " + getFullPropName() + " names a property of the wrong kind"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if(error == null)
			return (TARGET)p;
		if(report)
			ILog.WARNING(getClass(), error);
		return null;
	}

	@Override
	void resolve(ResolveReferencesEvent event) {
		super.resolve(event);
		if(resolveTarget(null, false) != null)
			informResolved();
		else
			informError();
	}

	/**
	 * @return whether the target is of the kind this reference names
	 */
	protected boolean isReferenceValid(IPropCnr target) {
		return true;
	}

	/**
	 * @return the reference text of a container, for the messages
	 */
	protected abstract String getReferenceString(IPropCnr base);

	/**
	 * @return the message of a target that is not below the base
	 */
	protected abstract String getScopeErrorMessage(TARGET target, PropCnr base);

	/**
	 * Called when the references of the tree are resolved and this one resolves.
	 */
	protected abstract void informResolved();

	/**
	 * Called when the references of the tree are resolved and this one does not resolve.
	 */
	protected abstract void informError();

	@Override
	@SuppressWarnings("unchecked")
	public AbstractBaseRelativeReference<TARGET> clone() {
		try {
			return (AbstractBaseRelativeReference<TARGET>)super.clone();
		}
		catch(final CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e); //$NON-NLS-1$
		}
	}
}
