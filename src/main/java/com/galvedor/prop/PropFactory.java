package com.galvedor.prop;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.galvedor.IPluginDescriptor;

/**
 * Makes properties by the names of their descriptors, and reads and writes property trees as XML.
 * <p>
 * A descriptor file (<code>com/galvedor/prop/props.xml</code> for the built-in properties) names the
 * classes of each kind of property, one <code>&lt;prop name="..." server="..." client="..."
 * jsClient="..." editor="..." constraints="..."/&gt;</code> element each. In a property tree file a
 * property is an element named by its descriptor, or a <code>&lt;prop class="..."&gt;</code>
 * element for a class without one; its attribute <code>name</code> names it, a container holds
 * the elements of its properties and any other property its value as text.
 */
public class PropFactory {

	/** The resource of the built-in descriptors. */
	static final String DEFINITIONS = "com/galvedor/prop/props.xml"; //$NON-NLS-1$
	/** The version of the tree files written. */
	static final int XML_VERSION = 1;

	private static final String ROOT_ELEMENT = "props"; //$NON-NLS-1$
	private static final String CLASS_ELEMENT = "prop"; //$NON-NLS-1$

	private final int programType;
	private final ClassLoader classLoader;
	private final LinkedHashMap<String, PropDescriptor> descriptors = new LinkedHashMap<>();
	private final HashMap<Class<?>, String> descriptorNames = new HashMap<>();
	/** The descriptors of the plug-ins registered, by app ID, in the order of registration. */
	private final LinkedHashMap<String, List<IPluginDescriptor<?>>> plugins = new LinkedHashMap<>();

	/**
	 * @param programType the kind of program: 0 client, 1 server, 2 editor
	 */
	public PropFactory(int programType) {
		this(programType, PropFactory.class.getClassLoader());
	}

	/**
	 * @param loader loads the property classes
	 */
	public PropFactory(int programType, ClassLoader loader) {
		this.programType = programType;
		this.classLoader = loader != null ? loader : PropFactory.class.getClassLoader();
	}

	public int getProgramType() {
		return programType;
	}

	ClassLoader getClassLoader() {
		return classLoader;
	}

	//
	// Descriptors
	//

	/**
	 * Loads the descriptors of the built-in properties.
	 *
	 * @throws IOException also for an invalid descriptor, with the {@link PropException} as cause
	 */
	public void loadPropDefinitions() throws IOException {
		final URL url = classLoader.getResource(DEFINITIONS);
		if(url == null)
			throw new IOException("Property definitions " + DEFINITIONS + " not found"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			loadPropDefinitions(null, url, classLoader);
		}
		catch(final PropException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Loads the descriptors of a descriptor file.
	 *
	 * @param pluginName the plug-in the file belongs to, null for the built-in ones
	 * @param loader loads the classes the file names
	 */
	public void loadPropDefinitions(String pluginName, URL url, ClassLoader loader) throws IOException, PropException {
		final Document doc;
		try(InputStream in = url.openStream()) {
			doc = parse(in);
		}
		for(Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if(!(n instanceof Element e) || !CLASS_ELEMENT.equals(e.getTagName()))
				continue;
			final String name = PropDescriptor.getRequiredAttribute("name", e); //$NON-NLS-1$
			final PropDescriptor d = new PropDescriptor();
			d.pluginName = pluginName;
			try {
				d.serverClass = d.loadPropClass(loader, "server", e); //$NON-NLS-1$
				d.clientClass = e.getAttribute("client").isEmpty() ? d.serverClass : d.loadPropClass(loader, "client", e); //$NON-NLS-1$ //$NON-NLS-2$
				d.jsClientName = e.getAttribute("jsClient").isEmpty() ? null : e.getAttribute("jsClient"); //$NON-NLS-1$ //$NON-NLS-2$
				if(!e.getAttribute("editor").isEmpty()) //$NON-NLS-1$
					d.editorClass = d.loadPropClass(loader, "editor", e); //$NON-NLS-1$
			}
			catch(ClassNotFoundException | InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e1) {
				throw new PropException(null, "Property definition \"" + name + "\" of " + url + " cannot be loaded: " + e1, e1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			synchronized(this) {
				descriptors.put(name, d);
				descriptorNames.put(d.serverClass, name);
				descriptorNames.putIfAbsent(d.clientClass, name);
				if(d.editorClass != null)
					descriptorNames.putIfAbsent(d.editorClass, name);
			}
		}
	}

	/**
	 * @return the names of the plug-ins whose descriptors are loaded, separated by commas
	 */
	public synchronized String getPlugInNames() {
		final java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<>();
		for(final PropDescriptor d : descriptors.values())
			if(d.pluginName != null)
				names.add(d.pluginName);
		return String.join(",", names); //$NON-NLS-1$
	}

	/**
	 * Registers a plug-in and loads the property definitions of its descriptor file. A plug-in of an
	 * app ID registered already is not registered again.
	 *
	 * @param url the descriptor file of the plug-in, may be null when it defines no properties
	 * @param loader loads the classes the file names
	 */
	public void registerPlugIn(String appID, URL url, ClassLoader loader, IPluginDescriptor<?> descriptor) throws IOException, PropException {
		synchronized(this) {
			if(plugins.containsKey(appID))
				return;
			if(url != null)
				loadPropDefinitions(appID, url, loader);
			plugins.computeIfAbsent(appID, id -> new ArrayList<>()).add(descriptor);
		}
	}

	public synchronized boolean isPlugInRegistered(String appID) {
		return plugins.containsKey(appID);
	}

	/**
	 * @return the descriptors of the plug-ins registered, in the order of registration
	 */
	public synchronized IPluginDescriptor<?>[] getLoadedPlugins() {
		final ArrayList<IPluginDescriptor<?>> all = new ArrayList<>();
		plugins.values().forEach(all::addAll);
		return all.toArray(new IPluginDescriptor<?>[all.size()]);
	}

	/**
	 * @return the descriptors registered under the app ID, empty for none
	 */
	public synchronized List<IPluginDescriptor<?>> getLoadedPlugins(String appID) {
		return new ArrayList<>(plugins.getOrDefault(appID, List.of()));
	}

	synchronized PropDescriptor getDescriptor(String name) {
		return descriptors.get(name);
	}

	private synchronized String getDescriptorName(Class<?> c) {
		return descriptorNames.get(c);
	}

	/**
	 * Makes a property of the kind a descriptor names, of the class this program uses.
	 *
	 * @return the property, or null if no descriptor has the name
	 */
	public GProp<?> createProp(String descriptorName, Atom atom) throws PropException {
		final PropDescriptor d = getDescriptor(descriptorName);
		if(d == null)
			return null;
		try {
			if(programType == 2 && d.editorClass != null)
				return d.createProp(atom);
			final GProp<?> prop = newProp(programType == 0 ? d.clientClass : d.serverClass);
			prop.setPropAtom(atom);
			prop.setConstraints(d.constraints, d.constraintsName, d.element);
			return prop;
		}
		catch(final ReflectiveOperationException e) {
			throw new PropException(null, "Property \"" + descriptorName + "\" (" + d + ") cannot be made: " + e, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * @return a property of the class, made with its constructor without arguments, also a protected one
	 */
	static GProp<?> newProp(Class<?> c) throws ReflectiveOperationException {
		final Constructor<?> ctor = c.getDeclaredConstructor();
		ctor.setAccessible(true);
		return (GProp<?>)ctor.newInstance();
	}

	/**
	 * @return the class of a property, named by its class name or by a descriptor
	 */
	Class<?> getPropClass(String name, ClassLoader loader) throws ClassNotFoundException {
		if(name.indexOf('.') < 0) {
			final PropDescriptor d = getDescriptor(name);
			if(d != null)
				return programType == 0 ? d.clientClass : programType == 2 && d.editorClass != null ? d.editorClass : d.serverClass;
			if(name.equals(PropCnr.class.getSimpleName()))
				return PropCnr.class;
		}
		try {
			return Class.forName(name, false, loader);
		}
		catch(final ClassNotFoundException e) {
			if(loader == classLoader)
				throw e;
			return Class.forName(name, false, classLoader);
		}
	}

	/**
	 * @param js true for the names the JavaScript client knows, false for its classes
	 * @return the class names of the client for those of the server
	 */
	public synchronized Map<String, String> createClientClassNameMap(boolean js) {
		final HashMap<String, String> map = new HashMap<>();
		for(final Map.Entry<String, PropDescriptor> e : descriptors.entrySet()) {
			final PropDescriptor d = e.getValue();
			map.put(d.serverClass.getName(), js ? (d.jsClientName != null ? d.jsClientName : e.getKey()) : d.clientClass.getName());
		}
		return map;
	}

	/**
	 * @return the class names of the server for those of the editor
	 */
	public synchronized Map<String, String> createEditorServerClassNameMap() {
		final HashMap<String, String> map = new HashMap<>();
		for(final PropDescriptor d : descriptors.values())
			if(d.editorClass != null)
				map.put(d.editorClass.getName(), d.serverClass.getName());
		return map;
	}

	/**
	 * Makes a property manager for a connection.
	 *
	 * @param nameDict maps the class names of this side to those the peer knows, may be null
	 */
	public PropMgr createPropertyManager(int type, Map<String, String> nameDict) {
		return new PropMgr(this, type, nameDict);
	}

	//
	// XML
	//

	private static Document parse(InputStream in) throws IOException {
		try {
			final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			f.setExpandEntityReferences(false);
			return f.newDocumentBuilder().parse(in);
		}
		catch(ParserConfigurationException | SAXException e) {
			throw new IOException("Invalid XML: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Loads a property tree file.
	 *
	 * @param mgr the property manager a root that keeps one gets, may be null
	 * @param initialize whether the tree is initialized: its containers get their predefined
	 *            properties and {@link PropCnr#onPropTreeInitialized()}
	 */
	public PropCnr loadPropTree(PropMgr mgr, File file, boolean initialize) throws IOException, PropException {
		try(InputStream in = new FileInputStream(file)) {
			return loadPropTree(mgr, file.getPath(), in, initialize);
		}
	}

	/**
	 * @param name the name of the file, for the messages
	 * @see #loadPropTree(PropMgr, File, boolean)
	 */
	public PropCnr loadPropTree(PropMgr mgr, String name, InputStream in, boolean initialize) throws IOException, PropException {
		final Element top = parse(in).getDocumentElement();
		if(!ROOT_ELEMENT.equals(top.getTagName()))
			throw new PropException(null, "File " + name + " is not a property file: its root element is <" + top.getTagName() + '>'); //$NON-NLS-1$ //$NON-NLS-2$
		Element first = null;
		for(Node n = top.getFirstChild(); n != null && first == null; n = n.getNextSibling())
			if(n instanceof Element e)
				first = e;
		if(first == null)
			return null;
		final GProp<?> prop = readElement(first, name);
		if(!(prop instanceof PropCnr cnr))
			throw new PropException(prop, "File " + name + " holds no property container"); //$NON-NLS-1$ //$NON-NLS-2$
		cnr.setFlag(GProp.FILE, true);
		if(initialize) {
			if(cnr instanceof IInitializePropMgr init && mgr != null)
				init.initialize(mgr);
			cnr.initializeTree(true);
		}
		else
			cnr.pickPredefinedProps();
		cnr.resetChangedTree();
		SecretsContexts.bind(cnr);
		return cnr;
	}

	private GProp<?> readElement(Element e, String fileName) throws PropException {
		final String tag = e.getTagName();
		final String name = e.getAttribute("name"); //$NON-NLS-1$
		final Atom atom = name.isEmpty() ? null : Atom.get(name);
		GProp<?> prop;
		if(CLASS_ELEMENT.equals(tag)) {
			final String className = e.getAttribute("class"); //$NON-NLS-1$
			try {
				prop = newProp(getPropClass(className, classLoader));
			}
			catch(ReflectiveOperationException | ClassCastException e1) {
				throw new PropException(null, "File " + fileName + ": property " + name + " of class \"" + className + "\" cannot be made: " + e1, e1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			prop.setPropAtom(atom);
		}
		else {
			prop = createProp(tag, atom);
			if(prop == null)
				throw new PropException(null, "File " + fileName + ": unknown property kind <" + tag + "> of property " + name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if(prop instanceof PropCnr cnr) {
			for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if(!(n instanceof Element child))
					continue;
				final GProp<?> loaded = cnr.convertLoadedProp(readElement(child, fileName));
				if(loaded != null)
					cnr.insertProp(-1, loaded, cnr.getProp(loaded.getPropAtom()));
			}
		}
		else {
			@SuppressWarnings("unchecked")
			final GProp<Object> valueProp = (GProp<Object>)prop;
			valueProp.changeValue("true".equals(e.getAttribute("null")) ? null : valueProp.fromElementString(e.getTextContent()), false); //$NON-NLS-1$ //$NON-NLS-2$
		}
		prop.setPropSecret("true".equals(e.getAttribute("secret"))); //$NON-NLS-1$ //$NON-NLS-2$
		prop.setPropReadOnly("true".equals(e.getAttribute("readOnly"))); //$NON-NLS-1$ //$NON-NLS-2$
		return prop;
	}

	/**
	 * Makes the XML document of a property tree, as a tree file holds it.
	 */
	public Document createDocument(PropCnr prop) {
		final Document doc;
		try {
			final DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			doc = b.newDocument();
		}
		catch(final ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		final Element top = doc.createElement(ROOT_ELEMENT);
		top.setAttribute("version", String.valueOf(XML_VERSION)); //$NON-NLS-1$
		doc.appendChild(top);
		top.appendChild(createElement(doc, prop));
		return doc;
	}

	@SuppressWarnings("unchecked")
	private Element createElement(Document doc, GProp<?> prop) {
		final String descriptorName = getDescriptorName(prop.getClass());
		final Element e = doc.createElement(descriptorName != null ? descriptorName : CLASS_ELEMENT);
		if(descriptorName == null)
			e.setAttribute("class", prop.getClass().getName()); //$NON-NLS-1$
		if(prop.getPropName() != null)
			e.setAttribute("name", prop.getPropName()); //$NON-NLS-1$
		if(prop.hasFlag(GProp.SECRET))
			e.setAttribute("secret", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		if(prop.hasFlag(GProp.READONLY))
			e.setAttribute("readOnly", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		if(prop instanceof PropCnr cnr) {
			for(final GProp<?> child : cnr.getProps())
				if(cnr.shouldSerializeToXML(XML_VERSION, child))
					e.appendChild(createElement(doc, child));
		}
		else {
			final GProp<Object> valueProp = (GProp<Object>)prop;
			final Object value = SecretsContexts.store(prop) ? null : valueProp.getPropValue();
			final String text = value != null ? valueProp.toElementString(value) : null;
			if(text == null)
				e.setAttribute("null", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			else
				e.setTextContent(text);
		}
		return e;
	}
}
