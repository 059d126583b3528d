package com.galvedor.server.prop;

import com.galvedor.comm.IPortController;
import com.galvedor.comm.PortConfig;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IWebServerPortConfig;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.StringProp;
import com.galvedor.server.acme.LetsEncryptDomain;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

public class WebServerPortConfig extends PropCnr
				 implements IWebServerPortConfig {
	public static final String PORT = "port";
	/** int: 0 == HTTP, 1 == HTTPS */
	public static final String PROTOCOL = "protocol";
	public static final String HTTP2 = "http2";
	public static final String HTTP3 = "http3";
	public static final String BIND_ADDRESS = "bindAddress";
	public static final String FRONT_END_SECURED = "frontEndSecured";
	/** String: an external hostname, for webserver behind firewall */
	public static final String EXTERNAL_HOST_NAME = "externalHostName";
	/** <code>int</code>: A UDP port number to use if different than PORT. */
	public static final String UDP_PORT = "udpPort";
	/** <code>int</code>: The external port (if behind firewall) */
	public static final String EXTERNAL_PORT = "externalPort";
	public static final String ID_PKCS12 = "idPKCS12";

	public static final String ID_PASSWORD = "idPassword";
	/** Comma-separated set of domain names for this server configuration */
	public static final String DOMAIN_NAMES = "domainNames";

	public static final String LETS_ENCRYPT_DOMAINS = "letsEncryptDomain";
	/** Default password used for the merged key store when none is set. */
	public static final String DEFAULT_PASSWORD = "changeit";
	/** <code>int</code>: 0=Exclude nothing, 1=exclude TLS 1.0,
	 * 		2=exclude TLS 1.0 and 1.1 */
	public static final String EXCLUDE_TLS_VERSION = "excludeTLSVersion";
	public static final String NAME = "name";
	public static final int MAX_NAME_LENGTH = 64;

	/**
	 * Indexed by the EXCLUDE_TLS_VERSION value; the order must match its documented meanings.
	 */
	private static final Object[] excludedProtocolSets = new Object[] {
		new String[0],
		new String[] { "TLSv1" },
		new String[] { "TLSv1", "TLSv1.1" },
	};

	private HashMap<String, Object> properties;
	private PortConfig portConfig;

	public WebServerPortConfig() {
	}

	public WebServerPortConfig(Atom name) {
		super(name);
	}

	@Override
	protected GProp<?> convertLoadedProp(GProp<?> p) throws PropException {
		String name = p.getPropName();
		if (name.equals("port.start")) {
			// Rename: They're not intervals any more.
			p.renameProp2(Atom.get(PORT));
		} else if (name.equals("port.end")) {
			// Returning null drops the old range end, since a configuration now has a single port.
			return null;
		}
		return p;
	}

	/**
	 * Return the name of the protocol.
	 * @return <code>HTTP</code> or <code>HTTPS</code>
	 */
	@Override
	public String getType() {
		return isLocalHTTP() ? "HTTP" : "HTTPS";
	}

	/**
	 * Return the current setting of FRONT_END_SECURED.
	 * @return <code>true</code> or <code>false</code>
	 */
	@Override
	public boolean isFrontEndSecured() {
		return getBool(FRONT_END_SECURED);
	}

	@Override
	public String getDescription() {
		String descr = getString(Atom.DESCR);
		return descr == null || descr.isEmpty() ? null : descr;
	}

	@Override
	public String getName() {
		String name = getString(NAME);
		if (name != null) {
			name = name.trim();
			if (!name.isEmpty())
				return name;
		}
		// Unnamed configurations fall back to the property name, so getName() never returns an
		// empty name.
		return getPropName();
	}

	public boolean isNamed() {
		String name = getString(NAME);
		return name != null && !name.trim().isEmpty();
	}

	/**
	 * Return a human-readable description of the port configuration.
	 */
	@Override
	public String getPortDescription() {
		// For example "Main: Port 443, HTTPS, domains a.com b.com".
		StringBuilder sb = new StringBuilder();
		if (isNamed()) {
			sb.append(getName())
			  .append(": ");
		}
		int port = getPort();
		sb.append("Port ").append(port)
		  .append(", ").append(getType());
		String bindAddress = getBindAddress();
		if (bindAddress != null)
			sb.append(", bind ").append(bindAddress);
		if (isFrontEndSecured())
			sb.append(", front-end secured");
		String externalHostName = getExternalHostName();
		if (externalHostName != null)
			sb.append(", external host name ").append(externalHostName);
		int externalPort = getExternalPort();
		if (externalPort > 0)
			sb.append(", external port ").append(externalPort);
		Set<String> domainNames = getDomainNamesSet();
		int numNames = domainNames.size();
		if (numNames == 1) {
			sb.append(", domain ")
			  .append(domainNames.iterator().next());
		} else if (numNames >= 2) {
			sb.append(", domains ")
			  .append(domainNames.stream().collect(
			  			Collectors.joining(" ")));
		}
		String descr = getDescription();
		if (descr != null)
			sb.append(", description ").append(descr);
		return sb.toString();
	}

	@Override
	public WebServerPortConfig clone() {
		try {
			WebServerPortConfig copy =
				(WebServerPortConfig)super.clone();
			// Discard runtime properties; they must be recreated
			copy.properties = null;
			return copy;
		} catch (CloneNotSupportedException ex) {
			throw new InternalError("Shouldn't be", ex);
		}
	}

	/**
	 * Return the current setting of PORT.
	 */
	@Override
	public int getPort() {
		int port = getInt(PORT);
		// 0, negatives and 65535 itself count as unset, giving 80 when isLocalHTTP() holds and 443
		// otherwise.
		if (port <= 0 || port >= 65535) {
			port = isLocalHTTP() ? 80 : 443;
		}
		return port;
	}

	@Override
	public boolean useHTTP2() {
		return getBool(HTTP2, true);
	}

	@Override
	public boolean useHTTP3() {
		// HTTP/3 is only reported when HTTP/2, on by default, is also enabled.
		return useHTTP2() && getBool(HTTP3);
	}

	/**
	 * Return the current setting of UDP_PORT.
	 */
	@Override
	public int getUDPPort() {
		int port = getInt(UDP_PORT);
		// An unset UDP port follows getPort(), including its 80/443 fallback.
		if (port <= 0 || port >= 65535)
			port = getPort();
		return port;
	}

	/**
	 * Return the current setting of PROTOCOL.
	 * @return 0 for HTTP, 1 for HTTPS
	 */
	@Override
	public int getProtocol() {
		int protocol = getInt(PROTOCOL, 0);
		// Any value other than 0 or 1 is read as HTTP.
		if (protocol < 0 || protocol > 1)
			protocol = 0;
		return protocol;
	}

	/**
	 * Return the current setting of BIND_ADDRESS.
	 * @return An IP address or host name, or <code>null</code>
	 */
	@Override
	public String getBindAddress() {
		String hostName = getString(BIND_ADDRESS);
		return hostName == null || hostName.isEmpty() ? null : hostName;
	}

	/**
	 * Return the current setting of EXTERNAL_HOST_NAME.
	 *
	 * @return The external host name. Returns <code>null</code> if not set.
	 */
	@Override
	public String getExternalHostName() {
		String hostName = getString(EXTERNAL_HOST_NAME);
		return hostName == null || hostName.isEmpty() ? null : hostName;
	}

	/**
	 * Return the current setting of EXTERNAL_PORT.
	 *
	 * @return The external port number. Returns <code>0</code>
	 *		if not set.
	 */
	@Override
	public int getExternalPort() {
		int port = getInt(EXTERNAL_PORT);
		// 65535 and non-positive values are reported as 0, meaning no external port.
		if (port > 0 && port < 65535)
			return port;
		return 0;
	}

	/**
	 * Return the current setting of ID_PASSWORD.
	 */
	@Override
	public String getKeyStorePassword() {
		PasswordProp pp = getProp(ID_PASSWORD, PasswordProp.class);
		return pp == null ? null : pp.getPropValue();
	}

	@Override
	public KeyStore getKeyStore()
	throws KeyStoreException, NoSuchAlgorithmException, 
		CertificateException, IOException, UnrecoverableEntryException {
		return getKeyStore(null);
	}

	/**
	 * Builds the TLS key store. With exactly one Let's Encrypt domain and no other domain names,
	 * that domain's own store and password are returned as is. Otherwise the PKCS12 identity
	 * (loaded only when both it and a password are set) is merged with every Let's Encrypt store,
	 * and the result can be null when neither exists.
	 */
	@Override
	public KeyStore getKeyStore(StringBuilder outPassword)
	throws KeyStoreException, NoSuchAlgorithmException, 
		CertificateException, IOException, UnrecoverableEntryException {
		Set<String> names = getLetsEncryptDomainNamesSet();
		// Copied so that removeAll leaves the returned set alone, which can be the immutable empty
		// set.
		Set<String> pkcs12Names = new HashSet<>(getDomainNamesSet());
		pkcs12Names.removeAll(names);
		if (names.size() == 1 && pkcs12Names.isEmpty()) {
			LetsEncryptDomain led = getLetsEncryptDomain(
							names.iterator().next());
			return led == null
				? null
				: led.getKeyStore(outPassword);
		}

		KeyStore ks = null;
		PKCS12IdentityProp pp = getProp(ID_PKCS12,
						PKCS12IdentityProp.class);
		String p = getKeyStorePassword();
		if (pp != null && p != null)
			ks = pp.getKeyStore(p.toCharArray());
		// From here on the merged store and outPassword use this password, so an unset password
		// becomes DEFAULT_PASSWORD.
		if (p == null)
			p = DEFAULT_PASSWORD;
		if (!names.isEmpty()) {
			// We have Let's Encrypt stuff to insert
			HashSet<String> usedEntryNames = new HashSet<>();
			if (ks != null) {
				List<String> aliases =
					Collections.list(ks.aliases());
				usedEntryNames.addAll(aliases);
			} else {
				ks = KeyStore.getInstance("PKCS12");
				ks.load(null, null);
			}
			StringBuilder passwordBuilder = new StringBuilder();
			KeyStore.PasswordProtection pw = new KeyStore.PasswordProtection(
						p.toCharArray());
			for (LetsEncryptDomain domain : getLetsEncryptDomains()) {
				// Cleared so that each domain's store is opened with its own password, not one
				// left over from the previous domain.
				passwordBuilder.setLength(0);
				KeyStore domainKS = domain.getKeyStore(
						passwordBuilder);
				// A domain with no store yet is skipped, not treated as an error.
				if (domainKS == null)
					continue;
				KeyStore.PasswordProtection ledpw =
					new KeyStore.PasswordProtection(passwordBuilder
							.toString()
							.toCharArray());
				List<String> aliases = Collections.list(
						domainKS.aliases());
				for (String alias : aliases) {
					KeyStore.Entry e = domainKS.getEntry(
							alias, ledpw);
					// Entry names come from the domain, with '*' replaced, so "*.a.com" is stored
					// as "X.a.com".
					String baseName = domain.getDomain()
							.replace('*', 'X');
					String entryName = baseName;
					int suffix = 2;
					// On a clash a counter is appended: a second "X.a.com" becomes "X.a.com-2",
					// then "X.a.com-3".
					while (!usedEntryNames.add(entryName)) {
						entryName = baseName + "-" + suffix;
						suffix++;
					}
					ks.setEntry(entryName, e, pw);
				}
			}
		}
		// Reports the password actually protecting the returned store, which may be
		// DEFAULT_PASSWORD.
		if (outPassword != null) {
			outPassword.setLength(0);
			outPassword.append(p);
		}
		return ks;
	}

	/**
	 * Store a property value that is not managed by Props.
	 */
	@Override
	public synchronized <T> T setProperty(String name, T value, Class<T> type)
	throws ClassCastException {
		// Clearing a property that was never set does not allocate the map.
		if (properties == null) {
			if (value == null)
				return null;
			properties = new HashMap<>();
		}
		Object old = value == null
			? properties.remove(name)
			: properties.put(name, value);
		// The map has already been changed when the cast of the old value fails.
		return type.cast(old);
	}

	/**
	 * Retrieve a property value stored by {@link #setProperty}.
	 */
	@Override
	public synchronized <T> T getProperty(String name, Class<T> type)
	throws ClassCastException {
		if (properties == null)
			properties = new HashMap<>();
		Object value = properties.get(name);
		return type.cast(value);
	}

	/**
	 * Return a comma-separated list of domain names.
	 */
	public String getDomainNames() {
		String names = getString(DOMAIN_NAMES);
		// Lowercased and trimmed, so duplicates that differ only in case collapse in the set
		// below.
		return names == null ? null : names.trim().toLowerCase();
	}

	/**
	 * Return a set of domain names.
	 * @return An empty set if {@link #getDomainNames()} returns
	 *	<code>null</code> or empty.
	 */
	public Set<String> getDomainNamesSet() {
		String list = getDomainNames();
		if (list == null || list.isEmpty())
			return Collections.emptySet();
		// Keeps the configured order; blank entries are skipped, so " A.com, ,b.com" gives a.com,
		// b.com.
		LinkedHashSet<String> domains = new LinkedHashSet<>();
		StringTokenizer st = new StringTokenizer(list, ",");
		while (st.hasMoreTokens()) {
			String domainName = st.nextToken().trim();
			if (!domainName.isEmpty())
				domains.add(domainName);
		}
		return domains;
	}

	/**
	 * Return the current setting of LETS_ENCRYPT_DOMAINS.
	 *
	 * @return A lowercased and trimmed comma-separated list of domain names,
	 *	or <code>null</code>.
	 */
	@Override
	public String getLetsEncryptDomainNames() {
		String domain = getString(LETS_ENCRYPT_DOMAINS);
		return domain == null ? null : domain.trim().toLowerCase();
	}

	/**
	 * Return the current setting of LETS_ENCRYPT_DOMAINS as a set
	 * of Strings.
	 *
	 * @return An empty set if empty or not set.
	 */
	@Override
	public Set<String> getLetsEncryptDomainNamesSet() {
		LinkedHashSet<String> domains = new LinkedHashSet<>();
		String list = getLetsEncryptDomainNames();
		if (list != null) {
			StringTokenizer st = new StringTokenizer(list, ",");
			while (st.hasMoreTokens()) {
				String domainName = st.nextToken().trim();
				if (!domainName.isEmpty())
					domains.add(domainName);
			}
		}
		return domains;
	}

	/**
	 * Return the list of Let's Encrypt domains referenced by this
	 * port configuration.
	 * @return A non-<code>null</code> array.
	 */
	public LetsEncryptDomain[] getLetsEncryptDomains() {
		ArrayList<LetsEncryptDomain> array = new ArrayList<>();
		// Domains are looked up by name among this configuration's siblings; names without a
		// matching entry, or a missing parent, are silently left out.
		PropCnr parent = getParent();
		if (parent != null) {
			for (String domain : getLetsEncryptDomainNamesSet()) {
				LetsEncryptDomain led = parent.getProp(domain,
					LetsEncryptDomain.class);
				if (led != null)
					array.add(led);
			}
		}
		return array.toArray(new LetsEncryptDomain[array.size()]);
	}

	public LetsEncryptDomain getLetsEncryptDomain(String domain) {
		PropCnr parent = getParent();
		return parent == null ? null
			: parent.getProp(domain, LetsEncryptDomain.class);
	}

	@Override
	public void setConfig(PortConfig configuration) {
		portConfig = configuration;
	}

	/**
	 * Restart the connector of the attached port configuration, if any.
	 */
	public void restartConnector() {
		// Read once so that a concurrent setConfig cannot turn it null between the check and the
		// call.
		PortConfig config = portConfig;
		if (config != null)
			config.restartConnector();
	}

	public IPortController getController() {
		PortConfig config = portConfig;
		return config == null ? null : config.controller;
	}

	@Override
	public String[] getExcludedSecureProtocols() {
		// Defaults to 2 and is clamped to 0..2, so 5 excludes TLS 1.0 and 1.1, and -1 excludes
		// nothing.
		int nset = Math.max(0, getInt(EXCLUDE_TLS_VERSION, 2));
		return (String[])excludedProtocolSets[Math.min(2, nset)];
	}

	@Override
	public boolean verify(PropVerification pv) {
		if (!super.verify(pv))
			return false;
		StringProp nameProp = getProp(NAME, StringProp.class);
		String msg = null;
		if (nameProp != null) {
			String name = nameProp.getString();
			// The trimmed name must be at most 64 characters and contain no comma.
			name = name == null ? "" : name.trim();
			if (name.length() > MAX_NAME_LENGTH) {
				msg = "Port configuration name is longer than "
					+ MAX_NAME_LENGTH + " characters";
			} else if (name.indexOf(',') >= 0) {
				msg = "Port configuration name cannot contain a comma";
			}
		}
		if (msg == null) {
			PropCnr parent = getParent();
			if (parent != null) {
				// getName() is used so that unnamed configurations also clash when their property
				// names match a sibling's name.
				String name = getName();
				for (WebServerPortConfig psc
					: parent.getProps(WebServerPortConfig.class)) {
					if (psc != this
					    && name.equals(psc.getName())) {
					    	msg = "Port configuration name \""
							+ name
							+ "\" is also the name of port configuration '"
							+ psc.getPortDescription() + "'";
						break;
					}
				}
			}
		}
		if (msg != null) {
			// Without a NAME property the error is attached to this container; otherwise it is
			// attached to the property.
			if (nameProp == null) {
				pv.add(new PropVerificationError(this, NAME,
				    PropVerificationError.Severity.ERROR,
				    "Name", msg));
			} else {
				pv.add(new PropVerificationError(NAME,
				    PropVerificationError.Severity.ERROR,
				    "Name", nameProp, msg));
			}
		}
		return true;
	}
}
