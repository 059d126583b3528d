package com.galvedor.prop;

/**
 * The root of the properties of a connection: the environment of the client and the properties
 * both sides share. References name the module projects of the provider.
 */
public class ClientProps extends PropCnr implements IPropRoot {

	private IModuleProjectPropProvider provider;
	private PropMgr propMgr;

	public ClientProps() {
	}

	public ClientProps(Atom atom) {
		super(atom);
	}

	void setup(PropMgr propMgr, IModuleProjectPropProvider provider) {
		this.propMgr = propMgr;
		this.provider = provider;
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		maybeAddProp(new EnvProps(Atom.ENV));
	}

	@Override
	public boolean isPropRoot() {
		return true;
	}

	@Override
	public String getRootName(GProp<?> context) {
		return ""; //$NON-NLS-1$
	}

	@Override
	public PropCnr getRootFromName(GProp<?> context, String rootName) {
		if(rootName == null)
			return null;
		if(rootName.isEmpty())
			return this;
		final IModuleProjectPropProvider p = provider;
		return p != null ? p.getRootFromName(context, rootName) : null;
	}

	@Override
	public PropMgr getPropRootPropMgr() {
		return propMgr;
	}

	@Override
	public EnvProps getEnvironment() {
		return getProp(Atom.ENV, EnvProps.class);
	}

	/**
	 * @return the values the client told, may be null
	 */
	public StringMapProp getClientEnv() {
		final EnvProps env = getEnvironment();
		return env != null ? env.getClientEnv() : null;
	}

	@Override
	public ClientProps clone() throws CloneNotSupportedException {
		final ClientProps copy = (ClientProps)super.clone();
		copy.propMgr = null;
		return copy;
	}
}
