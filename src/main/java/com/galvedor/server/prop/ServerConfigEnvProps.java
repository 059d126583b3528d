/*
 * Holds one server environment's configuration as a property container: plugin configurations, an
 * applications container, session limits, allowed domains, a TLS requirement, custom application
 * settings and a map key. While a file loads, convertLoadedProp moves application definitions
 * found directly in the environment into the applications container. onPropTreeInitialized later
 * reports the moved names in one warning. Derived values are cached in fields:
 * onPropInvalidateCache resets the domain and TLS caches, and clone resets all caches so the copy
 * derives them again. Plugin lifecycle calls are forwarded to each plugin configuration in array
 * order.
 */
package com.galvedor.server.prop;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IServerConfigEnvProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.StringMapProp;
import com.galvedor.server.ServerShell;
import com.galvedor.server.ServerShellHolder;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;
import com.galvedor.user.StrongAuthPolicy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

public class ServerConfigEnvProps extends PropCnr implements IServerConfigEnvProps  {

    public static final String ALLOW_PARALLEL_SESSIONS = "allowParallelSessions";
    public static final String MAX_CLIENTS_PER_APP_SESSION = "maxClientsPerAppSession";
    public static final String APP_TIMEOUT = "appTimeout";
    public static final String CUSTOM_APP_SETTINGS = "customApp";
    public static final String ALLOWED_DOMAINS = "allowedDomains";
    public static final String REQUIRE_TLS = "requireTLS";
    public static final String KEY_GOOGLE_MAPS = "keyGoogleMaps";

    /**
     * Must match the whole key: "AIza" then exactly 35 letters, digits, '_' or '-', 39 characters
     * in all; checkKeyGoogleMaps uses matches(), so any extra character fails.
     */
    private static final Pattern googleMapsKeyPattern = Pattern.compile(
            "AIza[0-9A-Za-z_-]{35}");

    /**
     * Filled lazily by getPluginConfigs; onPropInvalidateCache leaves it alone, so only a clone
     * starts with a fresh array.
     */
    private ServerPluginConfig[] pluginConfigs;

    /**
     * Volatile because getAllowedDomainRules reads it outside the lock; null means rebuild from
     * the allowedDomains property.
     */
    private volatile AllowedDomains allowedDomainsCache;

    /**
     * Three states: -1 not computed yet, 0 false, 1 true.
     */
    private int tlsRequiredCache = -1;

    /**
     * Set by whichever runs first of addPredefinedProps, getPredefinedProps, getServerAppConfigs
     * or convertLoadedProp.
     */
    private ServerAppConfigs serverAppConfigs;

    /**
     * Null while nothing has been moved; onPropTreeInitialized reads it and clears it.
     */
    private ArrayList<String> movedAppDefinitionNames;

    public ServerConfigEnvProps() {
        super();
    }

    public ServerConfigEnvProps(Atom atom) {
        super(atom);
    }

    @Override
    public ServerConfigEnvProps clone() {
        try {
            // The caches and the pending move list are cleared so the copy computes them from its
            // own properties instead of reusing the original's values.
            ServerConfigEnvProps clone =
                    (ServerConfigEnvProps) super.clone();
            clone.pluginConfigs = null;
            clone.allowedDomainsCache = null;
            clone.tlsRequiredCache = -1;
            clone.movedAppDefinitionNames = null;
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError("Shouldn't be", e);
        }
    }

    @Override
    protected void onPropInvalidateCache() {
        // Forces the next isDomainAccessAllowed and isTLSRequired calls to read the properties
        // again.
        this.allowedDomainsCache = null;
        this.tlsRequiredCache = -1;
    }

    /**
     * Overridable factory, so a subclass can supply another container type under Atom.APPS.
     */
    protected ServerAppConfigs createServerAppConfigs() {
        return new ServerAppConfigs(Atom.APPS);
    }

    @Override
    protected void addPredefinedProps() throws PropException {
        super.addPredefinedProps();
        this.serverAppConfigs =
            maybeAddProp(createServerAppConfigs());
    }

    @Override
    protected void getPredefinedProps() {
        super.getPredefinedProps();
        this.serverAppConfigs =
            getProp(Atom.APPS, ServerAppConfigs.class);
    }

    /**
     * Looked up on demand because convertLoadedProp can run before getPredefinedProps has set the
     * field; made when a loaded file has no container yet, whose own container, if it comes later,
     * takes the definitions over.
     */
    public ServerAppConfigs getServerAppConfigs() {
        // Lookup order is the field, then an existing child under Atom.APPS, then a new container
        // added with addProp2; the result is cached in the field.
        ServerAppConfigs rc = this.serverAppConfigs;
        if (rc == null) {
            rc = getProp(Atom.APPS, ServerAppConfigs.class);
            if (rc == null) {
                addProp2(rc = createServerAppConfigs());
            }
            this.serverAppConfigs = rc;
        }
        return rc;
    }

    @Override
    protected GProp<?> convertLoadedProp(GProp<?> prop) throws PropException {
        // In both outcomes below null is returned, so the definition is not kept where it was
        // loaded.
        if (prop instanceof ServerAppConfig) {
            ServerAppConfigs serverAppConfigs =
                    getServerAppConfigs();
            ServerAppConfig serverAppConfig =
                    (ServerAppConfig) prop;
            String name = serverAppConfig.getPropName();
            // On a name clash the container's definition wins; the loose one is dropped with a
            // warning and is not recorded as moved.
            if (serverAppConfigs.getServerAppConfig(name) != null) {
                ILog.WARNING(getClass(),
                        "Environment \"" + getPropName() + '"'
                        + ": the application definition"
                        + " \"" + name + '"'
                        + " outside the applications container is dropped,"
                        + " the container defines it already");
                return null;
            }
            serverAppConfigs.addProp(serverAppConfig);
            // Created on first use, so null in onPropTreeInitialized means nothing was moved.
            if (this.movedAppDefinitionNames == null) {
                this.movedAppDefinitionNames = new ArrayList<>();
            }
            this.movedAppDefinitionNames.add(name);
            return null;
        }
        // The real container can arrive after loose definitions were placed into an auto-created
        // one. Those are transferred unless the new container already has the name. Example: old
        // holds A,B, loaded defines B,C, so A moves, B only warns, and the new container ends with
        // A,B,C.
        if (prop instanceof ServerAppConfigs) {
            ServerAppConfigs serverAppConfigs =
                    (ServerAppConfigs) prop;
            ServerAppConfigs existing =
                    this.serverAppConfigs;
            // Skips the transfer when the field already refers to this same container.
            if (existing != null && existing != serverAppConfigs) {
                for (ServerAppConfig serverAppConfig :
                        existing.getServerAppConfigs()) {
                    String name = serverAppConfig.getPropName();
                    if (serverAppConfigs.getServerAppConfig(name) != null) {
                        ILog.WARNING(getClass(),
                                "Environment \"" + getPropName() + '"'
                                + ": the application definition"
                                + " \"" + name + '"'
                                + " outside the applications container is"
                                + " dropped, the container defines it already");
                    }
                    else {
                        // Removed before being added, so the definition is not left in both
                        // containers.
                        existing.removeProp2(serverAppConfig);
                        serverAppConfigs.addProp(serverAppConfig);
                    }
                }
            }
            this.serverAppConfigs = serverAppConfigs;
        }
        // Only the application-container branch reaches here; a loose definition returned earlier.
        return super.convertLoadedProp(prop);
    }

    @Override
    public void onPropTreeInitialized() throws IOException, PropException {
        super.onPropTreeInitialized();
        // The list is cleared before logging, so a repeat call does not warn again.
        ArrayList<String> moved = this.movedAppDefinitionNames;
        if (moved != null) {
            this.movedAppDefinitionNames = null;
            String fileName = getConfigurationFileName();
            ILog.WARNING(getClass(),
                    "Server configuration file "
                    + (fileName != null
                            ? '"' + fileName + '"'
                            : "(unknown)")
                    + ", environment \""
                    + getPropName()
                    + "\": the application definition(s) "
                    + moved
                    + " were defined directly in the environment and have"
                    + " been moved into its applications container "
                    + '"'
                    + Atom.APPS.getAtomName()
                    + '"'
                    + "; the file is rewritten in the new layout at its next"
                    + " save");
        }
    }

    /**
     * Absolute path of the shell's server configuration file, or null when there is no shell or no
     * file.
     */
    protected String getConfigurationFileName() {
        ServerShell shell = ServerShellHolder.getInstance();
        File file = shell != null ? shell.getServerConfigFile() : null;
        return file != null ? file.getAbsolutePath() : null;
    }

    public String getDescription() {
        return getString(Atom.DESCR);
    }

    /**
     * Not refreshed when properties change, since onPropInvalidateCache does not reset it.
     */
    public ServerPluginConfig[] getPluginConfigs() {
        if (this.pluginConfigs == null) {
            this.pluginConfigs = getProps(ServerPluginConfig.class);
        }
        return this.pluginConfigs;
    }

    /**
     * Linear search by prop name; null when no plugin matches.
     */
    public IServerApplicationSetupPropCnr[] getServerApplicationSetup(
            String pluginName) {
        for (ServerPluginConfig pluginConfig : getPluginConfigs()) {
            if (pluginConfig.getPropName().equals(pluginName)) {
                return pluginConfig.getServerApplicationSetup();
            }
        }
        return null;
    }

    public boolean isUserParallelSessionsAllowed() {
        // Absent property means allowed.
        return getBool(ALLOW_PARALLEL_SESSIONS, true);
    }

    public int getMaxClientsPerAppSession() {
        // Absent gives 0, and negatives clamp to 0, e.g. -5 becomes 0.
        return Math.max(0, getInt(MAX_CLIENTS_PER_APP_SESSION, 0));
    }

    public long getAppTimeout() {
        // Default is one hour, 3,600,000 ms; anything below -1 clamps to -1, e.g. -30 becomes -1.
        return Math.max(-1L, getLong(APP_TIMEOUT, 60 * 60 * 1000L));
    }

    public String getCustomAppValue(String key) {
        StringMapProp customAppSettingsProp =
                getProp(CUSTOM_APP_SETTINGS, StringMapProp.class);
        // Null when the customApp map is absent or lacks the key.
        return customAppSettingsProp != null
                ? customAppSettingsProp.getValue(key) : null;
    }

    void setupApplications(AppFactory appFactory)
            throws ServerApplicationSetupException {
        ServerPluginConfig[] pluginConfigs = getPluginConfigs();
        // An exception from one plugin stops the loop, so later plugins are not set up.
        for (ServerPluginConfig pluginConfig : pluginConfigs) {
            pluginConfig.setupApplications(appFactory);
        }
    }

    void releaseApplications(AppFactory appFactory) {
        ServerPluginConfig[] pluginConfigs = getPluginConfigs();
        for (ServerPluginConfig pluginConfig : pluginConfigs) {
            pluginConfig.releaseApplications(appFactory);
        }
    }

    void onAppSessionStart(AppSessionGyro gyro) {
        ServerPluginConfig[] pluginConfigs = getPluginConfigs();
        for (ServerPluginConfig pluginConfig : pluginConfigs) {
            pluginConfig.onAppSessionStart(gyro);
        }
    }

    void onAppSessionEnd(AppSessionGyro gyro) {
        ServerPluginConfig[] pluginConfigs = getPluginConfigs();
        for (ServerPluginConfig pluginConfig : pluginConfigs) {
            pluginConfig.onAppSessionEnd(gyro);
        }
    }

    public void onAppSessionEndPoint(EndPointPropCnr endPoint,
            AppSessionGyro gyro) {
        ServerPluginConfig[] pluginConfigs = getPluginConfigs();
        for (ServerPluginConfig pluginConfig : pluginConfigs) {
            pluginConfig.onAppSessionEndPoint(endPoint, gyro);
        }
    }

    public String getAllowedDomains() {
        String allowedDomains = getString(ALLOWED_DOMAINS);
        // Locale.ENGLISH keeps lower-casing independent of the default locale.
        return allowedDomains != null
                ? allowedDomains.trim().toLowerCase(Locale.ENGLISH)
                : null;
    }

    /**
     * Example: " A.com, ,b.com,a.com " becomes "a.com, ,b.com,a.com", giving tokens a.com, blank,
     * b.com and a.com. The blank token is skipped and the repeat dropped, leaving [a.com, b.com]
     * in first-seen order.
     */
    public Set<String> getAllowedDomainSet() {
        Set<String> rc = new LinkedHashSet<>();
        String allowedDomains = getAllowedDomains();
        if (allowedDomains != null) {
            StringTokenizer tok = new StringTokenizer(allowedDomains, ",");
            while (tok.hasMoreTokens()) {
                String domain = tok.nextToken().trim();
                if (!domain.isEmpty()) {
                    rc.add(domain);
                }
            }
        }
        return rc;
    }

    private AllowedDomains getAllowedDomainRules() {
        // Double-checked locking: the second null check inside the lock keeps two threads from
        // both building rules after one invalidation.
        AllowedDomains rc = allowedDomainsCache;
        if (rc == null) {
            synchronized (this) {
                if (this.allowedDomainsCache == null) {
                    this.allowedDomainsCache =
                            new AllowedDomains(getAllowedDomains());
                }
                rc = this.allowedDomainsCache;
            }
        }
        return rc;
    }

    public boolean isTLSRequired() {
        int required = this.tlsRequiredCache;
        if (required < 0) {
            required = getBool(REQUIRE_TLS) ? 1 : 0;
            this.tlsRequiredCache = required;
        }
        return required == 1;
    }

    public boolean isDomainAccessAllowed(String domain, boolean readOnly) {
        // With TLS required, only read-only access can pass; writes are refused before the domain
        // rules are consulted.
        if (isTLSRequired() && !readOnly) {
            return false;
        }
        return getAllowedDomainRules().isDomainAccessAllowed(domain);
    }

    @Override
    public String getKeyGoogleMaps() {
        String key = getString(KEY_GOOGLE_MAPS);
        // An empty value counts as absent.
        return key != null && !key.isEmpty() ? key : null;
    }

    public String getKeyGoogleMaps(String appName) {
        // The application's own key wins; the environment key is used when appName is null, the
        // application is not found, or it has no key.
        ServerAppConfig serverAppConfig = appName != null
                ? ServerAppConfig.find(this, appName) : null;
        String rc = serverAppConfig != null
                ? serverAppConfig.getKeyGoogleMaps() : null;
        return rc != null ? rc : getKeyGoogleMaps();
    }

    public String checkStrong() {
        // Reads the "signIn.strong." settings through getCustomAppValue; verify treats any
        // non-null message as an error.
        return checkStrong(this::getCustomAppValue);
    }

    public static String checkStrong(UnaryOperator<String> custAppValues) {
        return StrongAuthPolicy.checkSource("signIn.strong.", custAppValues);
    }

    @Override
    public boolean verify(PropVerification verification) {
        // Only the base verification can fail verify; a strong-authentication problem is recorded
        // as an ERROR entry and true is still returned.
        if (!super.verify(verification)) {
            return false;
        }

        String message = checkStrong();
        if (message != null) {
            StringMapProp customAppSettingsProp = getProp(CUSTOM_APP_SETTINGS,
                    StringMapProp.class);
            // The error is attached to the customApp map when it exists, otherwise to this
            // environment under the customApp property name.
            if (customAppSettingsProp != null) {
                verification.add(new PropVerificationError("strong",
                        PropVerificationError.Severity.ERROR,
                        "Strong authentication",
                        customAppSettingsProp,
                        message));
            }
            else {
                verification.add(new PropVerificationError(this,
                        CUSTOM_APP_SETTINGS,
                        PropVerificationError.Severity.ERROR,
                        "Strong authentication",
                        message));
            }
        }

        return true;
    }

    public static String checkKeyGoogleMaps(String key) {
        // Null means acceptable, which includes an absent or empty key.
        if (key == null || key.isEmpty()) {
            return null;
        }
        if (googleMapsKeyPattern.matcher(key).matches()) {
            return null;
        }
        // Example: a valid key with surrounding spaces fails the exact match but passes after
        // strip(), so the message asks to remove the spaces; any other mismatch gets the format
        // message.
        return googleMapsKeyPattern.matcher(key.strip()).matches()
                ? "Remove the leading or trailing spaces from the key"
                : "Not a valid Google Maps key: expected \"AIza\" followed"
                  + " by 35 letters, digits, '-' or '_' (39 characters)";
    }

}
