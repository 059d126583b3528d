package com.galvedor.api.ui;

import com.galvedor.NotFoundException;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;

/**
 * A client session's copy of a panel was made: given to its {@link OnUICreate} handlers, which find
 * the components of the copy through it.
 */
public class UICreateEvent extends UIBaseEvent {

	public UICreateEvent(UIPanelBase source, IClientSessionGyro clientSessionGyro) {
		super(source, clientSessionGyro);
	}

	/**
	 * @return the first component of the name and class in the panel, at any depth, or null
	 */
	public <T extends UIComp> T getFirstUIComponentNull(String name, Class<T> c) {
		for(final T comp : getSource().getAllProps(c))
			if(comp.getPropName().equals(name))
				return comp;
		return null;
	}

	/**
	 * @return the component of the class at the path among the components of the panel
	 * @throws NotFoundException if there is none
	 */
	public <T extends UIComp> T getPanelUIComponent(String path, Class<T> c) throws NotFoundException {
		final GProp<?> p = getSource().getCompsCnr() != null ? getSource().getCompsCnr().getPropFromPath(path) : null;
		if(!c.isInstance(p))
			throw new NotFoundException(c.getSimpleName() + " not found: " + path + " in panel " + getSource().getReferencePropName()); //$NON-NLS-1$ //$NON-NLS-2$
		return c.cast(p);
	}
}
