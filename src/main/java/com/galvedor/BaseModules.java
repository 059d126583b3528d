package com.galvedor;

import com.galvedor.prop.PropCnr;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VirtualSpace;

import java.net.URL;
import java.util.Collection;
import java.util.List;

/**
 * The modules every module project has, one directory each: its virtual spaces, panels, texts,
 * style and assets. Their files are named as the containers they load as, e.g. the file
 * "vs/person" of project "Main" is the virtual space "Main:/vs/person".
 */
public enum BaseModules implements IPluginDescriptor<PropCnr> {

	/** The virtual spaces. */
	VS("vs", VirtualSpace.class),
	/** The panels and their context menus. */
	PANEL("panel", UIPanelBase.class, UIContextMenu.class),
	/** The text tables. */
	TEXT("text", TextTable.class),
	/** The style: fonts, palettes and style sheets. */
	STYLE("style", PropCnr.class),
	/** The asset files, kept as files. */
	ASSETS("assets");

	private final String directory;
	private final Class<? extends PropCnr>[] propertyClasses;

	@SafeVarargs
	BaseModules(String directory, Class<? extends PropCnr>... propertyClasses) {
		this.directory = directory;
		this.propertyClasses = propertyClasses.length > 0 ? propertyClasses : null;
	}

	/**
	 * @return the base modules, in the order a module project holds them
	 */
	public static List<BaseModules> getBaseModulesList() {
		return List.of(values());
	}

	@Override
	public String getServerID() {
		return directory;
	}

	@Override
	public String getModuleDirectory() {
		return directory;
	}

	@Override
	public String getModuleFileExtension() {
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<PropCnr> getPropertyClass() {
		return (Class<PropCnr>)(propertyClasses != null ? propertyClasses[0] : PropCnr.class);
	}

	@Override
	public Class<? extends PropCnr>[] getPropertyClasses() {
		return propertyClasses != null ? propertyClasses.clone() : null;
	}

	@Override
	public URL getPropertiesURL() {
		return null;
	}

	@Override
	public ClassLoader getClassLoader() {
		return BaseModules.class.getClassLoader();
	}

	@Override
	public Collection<URL> getClasspathEntries() {
		return List.of();
	}
}
