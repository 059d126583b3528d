/*
 * Holds the per-session lookup of runtime Props for an application: the constructor stores the
 * instance in the session's private data, where getSessionInstance finds it, and builds panel and
 * context menu containers beside the given virtual space container. Reference lookups try those
 * containers by URL segment before handing over to the AppFactory, and dispose releases the
 * containers that belong to the client session.
 */
package com.galvedor.server.app;

import com.galvedor.SessionInfo;
import com.galvedor.gyro.IFocusEngineProvider;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.ArrayList;

/**
 * Manage the JVM runtime information of the server applications of a client
 * application session:
 * <ul>
 * <li>finding server Props from virtual URLs
 * </ul>
 */
public class RuntimeApp implements IRuntimeReferenceLookup {

	/**
	 * Key of the instance in the session's private data.
	 */
	public static final String STORAGE_NAME = RuntimeApp.class.getName();

	public static RuntimeApp getSessionInstance() {
		final SessionInfo sessionInfo = SessionInfo.getSessionInfo();
		// Null when the current thread has no SessionInfo.
		return sessionInfo != null ? sessionInfo.getPrivateData(STORAGE_NAME,
				RuntimeApp.class)
				: null;
	}

	private final AppFactory appFactory;

	private final IVirtualsContainer<VirtualSpace> virtualSpaceContainer;

	private final IVirtualsContainer<UIPanelBase> panelsContainer;

	private final IVirtualsContainer<UIContextMenu> contextMenusContainer;

	/**
	 * Lookup order for getVirtualizedPropFromReference: virtual spaces, panels, then context
	 * menus.
	 */
	private final ArrayList<IVirtualsContainer<?>> containers = new ArrayList<>();

	private final EnvProps environment;

	public RuntimeApp(SessionInfo sessionInfo, AppFactory appFactory,
			PropMgr propMgr, ClientProps propCnr,
			IFocusEngineProvider focusEngineProvider,
			IVirtualsContainer<VirtualSpace> vsContainer) {
		sessionInfo.setPrivateData(STORAGE_NAME, this);
		this.appFactory = appFactory;
		this.environment = propCnr.getEnvironment();

		virtualSpaceContainer = vsContainer;
		containers.add(virtualSpaceContainer);

		VirtualsContainer<UIPanelBase> pc = new VirtualsContainer<>("panel",
				Atom.PANEL, UIPanelBase.class, propMgr, focusEngineProvider, this,
				false);
		panelsContainer = pc;
		containers.add(panelsContainer);

		VirtualsContainer<UIContextMenu> ccm = new VirtualsContainer<>("panel",
				Atom.CONTEXT_MENU, UIContextMenu.class, propMgr, focusEngineProvider, this,
				false);
		contextMenusContainer = ccm;
		containers.add(contextMenusContainer);

		// The container Props of both new containers are added to the client props container.
		propCnr.addProp2(ccm.getContainer());
		propCnr.addProp2(pc.getContainer());
	}

	public void dispose() {
		for (IVirtualsContainer<?> container : containers) {
			// Containers that report they are not client session instances are left undisposed
			// here.
			if (container.isClientSessionInstance()) {
				container.dispose();
			}
		}
		// After clearing, getVirtualizedPropFromReference finds nothing.
		containers.clear();
	}

	public String getAppID() {
		return appFactory.getAppID();
	}

	@Override
	public AppFactory getAppFactory() {
		return appFactory;
	}

	public IVirtualsContainer<VirtualSpace> getVirtualSpace() {
		return virtualSpaceContainer;
	}

	public IVirtualsContainer<UIPanelBase> getPanels() {
		return panelsContainer;
	}

	public IVirtualsContainer<UIContextMenu> getContextMenus() {
		return contextMenusContainer;
	}

	public GProp<?> getVirtualizedPropFromReference(String refName) {
		for (IVirtualsContainer<?> container : containers) {
			GProp<?> reference = container.getVirtualizedPropFromReference(refName);
			if (reference != null) {
				return reference;
			}
		}
		return null;
	}

	@Override
	public GProp<?> getRuntimePropFromReference(String url, boolean discardWarning) {
		GProp<?> reference;
		// The marker must occur after the start of the URL; for example "app:/vs/main" goes to the
		// virtual space container, while a URL with neither marker goes straight to the factory.
		if (url.indexOf(":/vs/") > 0) {
			reference = virtualSpaceContainer.getVirtualizedPropFromReference(url);
			if (reference != null) {
				return reference;
			}
			// A miss returns null unless discardWarning is set, in which case the factory is asked
			// as well.
			if (!discardWarning) {
				return reference;
			}
		} else if (url.indexOf(":/panel/") > 0) {
			reference = panelsContainer.getVirtualizedPropFromReference(url);
			if (reference != null) {
				return reference;
			}
			// Panel URLs are looked up in the panels first, then in the context menus.
			reference = contextMenusContainer.getVirtualizedPropFromReference(url);
			if (reference != null) {
				return reference;
			}
			if (!discardWarning) {
				return reference;
			}
		}
		return appFactory.getRuntimePropFromReference(url, discardWarning);
	}

	@Override
	public PropCnr getRootFromName(GProp<?> iProp, String name) {
		return appFactory.getRootFromName(iProp, name);
	}

	@Override
	public EnvProps getEnvironment() {
		return environment;
	}
}
