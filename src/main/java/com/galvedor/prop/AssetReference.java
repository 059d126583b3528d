package com.galvedor.prop;

/**
 * A reference to an asset file of a module project, e.g. "Main:/assets/logo.png".
 */
public class AssetReference extends ReferenceProp<FileURIPropCnr> {

	public AssetReference() {
	}

	public AssetReference(Atom atom) {
		super(atom);
	}

	public AssetReference(Atom atom, String reference) {
		super(atom, reference);
	}

	@Override
	protected Class<?> getTargetClass() {
		return FileURIPropCnr.class;
	}

	@Override
	public IRefType getReferenceType() {
		return RefType.Prop;
	}

	@Override
	public AssetReference clone() throws CloneNotSupportedException {
		return (AssetReference)super.clone();
	}
}
