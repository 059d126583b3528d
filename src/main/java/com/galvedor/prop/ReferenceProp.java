package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.event.ResolveReferencesEvent;

/**
 * A property whose value is a reference to another property, of type T. The reference resolves
 * when the references of its tree are resolved, or when its target is asked for.
 */
public abstract class ReferenceProp<T> extends GProp<ReferenceString> implements IReferencingGProp {

	private volatile T target;
	/** The value {@link #target} was resolved for. */
	private volatile ReferenceString resolvedFor;

	protected ReferenceProp() {
	}

	protected ReferenceProp(Atom atom) {
		super(atom);
	}

	protected ReferenceProp(Atom atom, String reference) {
		super(atom, reference != null ? new ReferenceString(reference) : null);
	}

	/**
	 * @return the class of the properties the reference names
	 */
	protected abstract Class<?> getTargetClass();

	@Override
	public String getReference() {
		final ReferenceString rs = getPropValue();
		return rs != null ? rs.toString() : null;
	}

	/**
	 * @return the value, or null
	 */
	public ReferenceString getReferenceString() {
		return getPropValue();
	}

	/**
	 * @return the property the reference names, resolved from this tree if the tree has not resolved
	 *         it; null if it does not resolve
	 */
	public T getTargetReference() {
		final T t = target;
		return t != null && resolvedFor == getPropValue() && !(t instanceof GProp<?> g && g.isDisposed()) ? t : resolveTarget(null, false);
	}

	/**
	 * @param from the container the reference resolves from, null for the root of this tree
	 * @param report whether a reference that does not resolve is logged
	 * @return the property the reference names, or null
	 */
	@SuppressWarnings("unchecked")
	T resolveTarget(PropCnr from, boolean report) {
		final String ref = getReference();
		if(ref == null || ref.isEmpty())
			return null;
		final GProp<?> p = from != null ? from.getPropFromReference(this, ref) : getPropFromReference(ref);
		if(getTargetClass().isInstance(p))
			return (T)p;
		if(report)
			ILog.WARNING(getClass(), "Reference \"" + ref + "\" of property " + getFullPropName() + " does not resolve" + (p != null ? ": it names a " + p.getClass().getName() : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return null;
	}

	/**
	 * Resolves the reference from the source of the event.
	 */
	void resolve(ResolveReferencesEvent event) {
		setTarget(resolveTarget((PropCnr)event.getSource(), event.isReportErrors()));
	}

	/**
	 * Resolves the reference through a resolver of run time references.
	 */
	@SuppressWarnings("unchecked")
	void resolve(IRuntimeResolver resolver) {
		final String ref = getReference();
		final GProp<?> p = ref != null && !ref.isEmpty() ? resolver.resolveRuntimeReference(this, ref) : null;
		setTarget(getTargetClass().isInstance(p) ? (T)p : null);
	}

	/**
	 * Sets what the reference resolves to, and tells of a change.
	 */
	void setTarget(T resolved) {
		final ReferenceString value = getPropValue();
		final T old = target;
		resolvedFor = value;
		if(resolved == old)
			return;
		target = resolved;
		onTargetChanged(old, resolved);
	}

	/**
	 * Called when the reference resolves to another property, or breaks.
	 *
	 * @param oldTarget the property named before, or null
	 * @param newTarget the property named now, or null
	 */
	protected void onTargetChanged(T oldTarget, T newTarget) {
		// nobody to tell
	}

	@Override
	protected Class<?> getPropValueClass() {
		return ReferenceString.class;
	}

	@Override
	public ReferenceString convertPropValue(Object v) throws ValueConversionException {
		if(v instanceof String s)
			return new ReferenceString(s);
		return super.convertPropValue(v);
	}

	@Override
	public String toElementString(ReferenceString v) {
		return v != null ? v.toString() : null;
	}

	@Override
	public ReferenceString fromElementString(String text) {
		return new ReferenceString(text);
	}

	@Override
	protected ReferenceString cloneValue(ReferenceString v) {
		return v != null ? new ReferenceString(v.toString()) : null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public ReferenceProp<T> clone() throws CloneNotSupportedException {
		final ReferenceProp<T> copy = (ReferenceProp<T>)super.clone();
		copy.target = null;
		copy.resolvedFor = null;
		return copy;
	}
}
