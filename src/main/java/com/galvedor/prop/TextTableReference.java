package com.galvedor.prop;

/**
 * A reference to a {@link TextTable}; a container that is an {@link ITextTableReferenceOwner} is
 * told when it resolves or breaks.
 */
public class TextTableReference extends ReferenceProp<TextTable> {

	public TextTableReference() {
	}

	public TextTableReference(Atom atom) {
		super(atom);
	}

	public TextTableReference(Atom atom, String reference) {
		super(atom, reference);
	}

	@Override
	protected Class<?> getTargetClass() {
		return TextTable.class;
	}

	@Override
	public IRefType getReferenceType() {
		return RefType.TextTable;
	}

	@Override
	protected void onTargetChanged(TextTable oldTarget, TextTable newTarget) {
		if(getParent() instanceof ITextTableReferenceOwner owner) {
			if(oldTarget != null)
				owner.onBroken(getPropAtom(), oldTarget);
			if(newTarget != null)
				owner.onResolved(getPropAtom(), newTarget);
		}
	}

	@Override
	public TextTableReference clone() throws CloneNotSupportedException {
		return (TextTableReference)super.clone();
	}
}
