package com.galvedor.api.ui;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * An event of a client session's copy of a panel, given to the handlers of the class bound to the
 * panel.
 */
public abstract class UIBaseEvent {

	private final UIPanelBase source;
	private final IClientSessionGyro clientSessionGyro;

	protected UIBaseEvent(UIPanelBase source, IClientSessionGyro clientSessionGyro) {
		this.source = source;
		this.clientSessionGyro = clientSessionGyro;
	}

	/**
	 * @return the panel
	 */
	public UIPanelBase getSource() {
		return source;
	}

	public IClientSessionGyro getClientSessionGyro() {
		return clientSessionGyro;
	}

	/**
	 * @return the application session of the client session, or null
	 */
	public IAppSessionGyro getAppSessionGyro() {
		return clientSessionGyro != null ? clientSessionGyro.getAppSessionGyro() : null;
	}

	/**
	 * @return the virtual space the panel shows, or null
	 */
	public VirtualSpace getVirtualSpace() {
		return source.getVirtualSpace();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + '[' + source.getReferencePropName() + ']';
	}
}
