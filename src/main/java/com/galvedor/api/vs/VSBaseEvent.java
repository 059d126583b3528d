package com.galvedor.api.vs;

import com.galvedor.NotFoundException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * An event of a component of a session's copy of a virtual space, given to the handlers of the
 * class bound to the space.
 *
 * @param <C> the type of the component
 */
public abstract class VSBaseEvent<C extends IVSComponent> {

	private final C source;
	private final VirtualSpace virtualSpace;
	private final IAppSessionGyro appSessionGyro;

	protected VSBaseEvent(C source, VirtualSpace virtualSpace, IAppSessionGyro appSessionGyro) {
		this.source = source;
		this.virtualSpace = virtualSpace;
		this.appSessionGyro = appSessionGyro;
	}

	/**
	 * @return the component of the event
	 */
	public C getSource() {
		return source;
	}

	public VirtualSpace getVirtualSpace() {
		return virtualSpace;
	}

	public IAppSessionGyro getAppSessionGyro() {
		return appSessionGyro;
	}

	/**
	 * The lookups of a component by its path in the virtual space of the event.
	 *
	 * @throws NotFoundException if there is no component of the type at the path
	 */
	public VSField getField(@VSRef String path) throws NotFoundException {
		return virtualSpace.getField(path);
	}

	public VSTable getTable(@VSRef String path) throws NotFoundException {
		return virtualSpace.getTable(path);
	}

	public VSAction getAction(@VSRef String path) throws NotFoundException {
		return virtualSpace.getAction(path);
	}

	public VSGroup getGroup(@VSRef String path) throws NotFoundException {
		return virtualSpace.getGroup(path);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + '[' + (source != null ? source.getReferencePropName() : null) + ']';
	}
}
