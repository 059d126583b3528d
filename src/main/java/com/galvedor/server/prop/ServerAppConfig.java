package com.galvedor.server.prop;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.RunMode;
import com.galvedor.Utilities;
import com.galvedor.comm.PortConfig;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.StringProp;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.user.StrongAuthPolicy;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 *  Server application configuration.
 *
 *  Properties:
 *  <UL>
 *    <LI>{@link #FILENAME} -- Name of the JAR file, resolved against the server directory,
 *        that contains the server application
 *    <LI>{@link Atom#DESCR} -- Optional description of the application
 *    <LI>{@link #GROUPS} -- Case-insensitive list of group names separated with commas ("," symbol)
 *        defining the user groups allowed to run this application
 *    <LI>{@link #ALIASES} -- Optional list of additional (alternate) application IDs
 *        separated with commas that map to this application configuration;
 *        each alias must be a valid application ID
 *    <LI>{@link #PORTS} -- Optional list of port configuration names separated with commas
 *        ({@link ServerSettings#getPortConfiguration(String)} values) the application is served on.
 *        If the list is empty, the application is served on all port configurations
 *    <LI>{@link #KEY_GOOGLE_MAPS} -- Google Maps {@code key} used by the application
 *    <LI>{@link #WEB_ENGINE_THRESHOLD} -- Optional web engine threshold percentage
 *    <LI>{@link #STRONG_COUNT} .. {@link #STRONG_WHO} -- Optional per-application
 *        strong-authentication override
 *  </UL>
  */
public class ServerAppConfig extends PropCnr {
    /**
     * Property names of the application configuration; the same strings are used to read, write
     * and verify each setting.
     */
    public static final String FILENAME = "fileName";
    public static final String GROUPS = "groups";
    public static final String ALIASES = "aliases";
    public static final String PORTS = "ports";
    public static final String KEY_GOOGLE_MAPS = "keyGoogleMaps";
    public static final String WEB_ENGINE_THRESHOLD = "webEngineThreshold";
    /** Per-app strong-authentication override, one property per StrongAuthPolicy.Source field. */
    public static final String STRONG_COUNT = "strongCount";
    public static final String STRONG_FACTORS = "strongFactors";
    public static final String STRONG_MANDATORY = "strongMandatory";
    public static final String STRONG_DEVICE = "strongDevice";
    public static final String STRONG_FLOOR = "strongFloor";
    public static final String STRONG_WHO = "strongWho";

    /**
     * Parsed forms of GROUPS, ALIASES and PORTS plus the groups loaded from the database.
     * onPropInvalidateCache() and clone() reset them, so the getters rebuild them on next use.
     */
    private String[] groupNameCache;
    private String[] aliasNameCache;
    private String[] portNameCache;
    private GroupInfo[] groupInfoCache;
    /**
     * Runtime flag, set only by markFromCommandLine(); the cache reset leaves it as it is.
     */
    private boolean fromCommandLine;   // Transient

    public ServerAppConfig() {
        super();
    }

    public ServerAppConfig(Atom propName) {
        super(propName);
    }

    /**
     * Without a ServerShell instance this falls back to the canonical process working directory.
     */
    public File getServerDirectory() {
        ServerShell shell = ServerShell.getInstance();
        return
            shell != null
            ?
            shell.getCurrentDirectory()
            :
            Utilities.getCanonicalFile(new File("."));
    }

    /**
     * Dropping every cache here makes the next getter re-parse the current property values instead
     * of returning stale arrays.
     */
    @Override
    protected void onPropInvalidateCache() {
        groupNameCache = null;
        groupInfoCache = null;
        aliasNameCache = null;
        portNameCache = null;
    }

    /**
     * The copy clears its caches, so it rebuilds them from its own properties instead of sharing
     * the original's arrays.
     */
    @Override
    public ServerAppConfig clone() {
        try {
            ServerAppConfig result = (ServerAppConfig) super.clone();
            result.groupNameCache = null;
            result.groupInfoCache = null;
            result.aliasNameCache = null;
            result.portNameCache = null;
            return result;
        } catch (CloneNotSupportedException e) {
            throw new InternalError("Shouldn't be", e);
        }
    }

    public String getFileName() {
        return getString(FILENAME);
    }

    public String getDescription() {
        return getString(Atom.DESCR);
    }

    /**
     * The nearest ancestor of that type, or null when this config is not under one.
     */
    public ServerConfigEnvProps getServerConfigEnvironment() {
        for (PropCnr node = getParent(); node != null; node = node.getParent()) {
            if (node instanceof ServerConfigEnvProps srvEnvProps) {
                return srvEnvProps;
            }
        }
        return null;
    }

    /**
     * Only the property name counts as the ID; aliases are kept separately and are not returned
     * here.
     */
    public String getAppID() {
        return getPropName();
    }

    /** Returns if the application configuration is loaded from command line. */
    public boolean isFromCommandLine() {
        return fromCommandLine;
    }

    public void markFromCommandLine() {
        this.fromCommandLine = true;
    }

    public String getAliasesString() {
        return getString(ServerAppConfig.ALIASES);
    }

    /**
     * Parsed once and cached until the properties change; e.g. " a, b ,a,, c" gives [a, b, c].
     */
    public String[] getAliasNames() {
        String[] result = aliasNameCache;
        if (result == null) {
            result = aliasNameCache = splitList(getString(ServerAppConfig.ALIASES));
        }
        return result;
    }

    public String getPortsString() {
        return getString(ServerAppConfig.PORTS);
    }

    public String[] getPortNames() {
        String[] result = portNameCache;
        if (result == null) {
            result = portNameCache = splitList(getString(ServerAppConfig.PORTS));
        }
        return result;
    }

    /**
     * A null input gives an empty array. Entries are trimmed, empty entries are dropped and
     * duplicates are removed case-sensitively, keeping the first occurrence in order.
     */
    static String[] splitList(String valuesStr) {
        ArrayList<String> values = new ArrayList<>();
        if (valuesStr != null) {
            String[] vArr = valuesStr.split(",");
            for (String s : vArr) {
                s = s.trim();
                if (!s.isEmpty() && !values.contains(s)) {   // No duplication
                    values.add(s);
                }
            }
        }
        return values.toArray(new String[values.size()]);
    }

    public String getGroupsString() {
        return getString(ServerAppConfig.GROUPS);
    }

    /**
     * An empty key is reported as null, the same as an absent one.
     */
    public String getKeyGoogleMaps() {
        String keyMaps = getString(ServerAppConfig.KEY_GOOGLE_MAPS);
        if (keyMaps == null || keyMaps.isEmpty()) {
            keyMaps = null;
        }
        return keyMaps;
    }

    /** This application's web engine threshold percentage, capped at 100,
     *  or -1 when none is set. */
    public int getWebEngineThreshold() {
        // An absent or negative value gives -1, and larger values are capped, e.g. 150 gives 100
        // and 40 stays 40.
        int thrshld = getInt(ServerAppConfig.WEB_ENGINE_THRESHOLD, -1);
        if (thrshld < 0) {      // No setting or wrong setting
            thrshld = -1;       // No threshold override for the application
        } else {
            thrshld = Math.min(100, thrshld);
        }
        return thrshld;
    }

    /** The declared strong-authentication override of this application, built from the
     *  raw STRONG_* property values. An invalid value throws an {@link IllegalArgumentException}
     *  whose message names the offending property. */
    public StrongAuthPolicy.Source getStrongSource() {
        try {
            // Raw property texts are passed, so parsing and range checks happen in Source.of
            // rather than in the typed getters.
            return StrongAuthPolicy.Source.of("",
                getPropStringValue(ServerAppConfig.STRONG_COUNT),
                getPropStringValue(ServerAppConfig.STRONG_FACTORS),
                getPropStringValue(ServerAppConfig.STRONG_MANDATORY),
                getPropStringValue(ServerAppConfig.STRONG_DEVICE),
                getPropStringValue(ServerAppConfig.STRONG_FLOOR),
                getPropStringValue(ServerAppConfig.STRONG_WHO));
        } catch (IllegalArgumentException iaExc) {
            // Rename the Source key at the start of the message to its strong<Key> property name
            String msg = iaExc.getMessage();
            // For a key x, a message "x: ..." becomes "strongX: ..." so it points at the stored
            // property; a null message, or one that names no key, is rethrown unchanged.
            for (String key : StrongAuthPolicy.KEYS) {
                if (msg != null && msg.startsWith(key + ": ")) {
                    throw new IllegalArgumentException(
                        "strong"
                        + Character.toUpperCase(key.charAt(0)) + key.substring(1)
                        + msg.substring(key.length()), iaExc);
                }
            }
            throw iaExc;
        }
    }

    /** Writes the source as the per-app STRONG_* properties; each null field removes
     *  its property, a null source is handled as {@link StrongAuthPolicy.Source#NONE}. */
    public void setStrongSource(StrongAuthPolicy.Source source) throws PropException {
        // A null source is treated as NONE.
        StrongAuthPolicy.Source src = source != null ? source : StrongAuthPolicy.Source.NONE;
        setIntProp(ServerAppConfig.STRONG_COUNT, src.count());
        // joinSet turns both a null and an empty factors set into removal; only the mandatory set
        // keeps the two apart.
        setStringProp(ServerAppConfig.STRONG_FACTORS, joinSet(src.factors()));
        // An explicitly empty mandatory set is stored as "-", distinguishing it from a cleared one
        setStringProp(ServerAppConfig.STRONG_MANDATORY,
            src.mandatory() != null && src.mandatory().isEmpty() ? "-" : joinSet(src.mandatory()));
        // Locale.ROOT keeps the stored enum names independent of the default locale's case rules.
        setStringProp(ServerAppConfig.STRONG_DEVICE,
            src.device() != null ? src.device().name().toLowerCase(Locale.ROOT) : null);
        setIntProp(ServerAppConfig.STRONG_FLOOR, src.floor());
        setStringProp(ServerAppConfig.STRONG_WHO,
            src.who() != null ? src.who().name().toLowerCase(Locale.ROOT) : null);
    }

    /**
     * A null or empty set gives null, which means removal; the join follows the set's iteration
     * order.
     */
    private static String joinSet(Set<String> set) {
        return set != null && !set.isEmpty() ? String.join(",", set) : null;
    }

    /**
     * A null value removes the property instead of storing an empty value.
     */
    private void setIntProp(String name, Integer value) throws PropException {
        if (value == null) {
            removeProp(Atom.get(name));
        } else {
            setInt(Atom.get(name), value);
        }
    }

    private void setStringProp(String name, String value) throws PropException {
        if (value == null) {
            removeProp(Atom.get(name));
        } else {
            setString(Atom.get(name), value);
        }
    }

    /** The raw value of property 'atomName' as a string, or null when the property
     *  is absent or has no value. */
    private String getPropStringValue(String atomName) {
        // A missing property gives null, so Source.of sees an absent field exactly like an unset
        // one.
        GProp prop = getProp(atomName);
        if (prop == null) {
            return null;    // No such prop
        }
        Object value = prop.getPropValue();
        return value != null ? value.toString() : null;
    }

    /** Verifies the declared strong-authentication override: returns the problems joined
     *  with "; ", or null when there is no override or it is valid. */
    public String checkStrong() {
        // A parse failure is returned as its message, already renamed to the strong<Key> property
        // name.
        StrongAuthPolicy.Source source;
        try {
            source = getStrongSource();
        } catch (IllegalArgumentException iaExc) {
            return iaExc.getMessage();
        }
        if (source.isEmpty()) {
            return null;    // No override, nothing to validate
        }
        // Only a non-empty override reaches the consistency check; each problem becomes one entry
        // of the joined result.
        List<String> problems = StrongAuthPolicy.unchecked(source).check();
        return problems.isEmpty() ? null : String.join("; ", problems);
    }

    /**
     * Duplicates are removed ignoring case, keeping the first spelling and order; e.g. "Admin,
     * admin, Users" gives [Admin, Users].
     */
    public String[] getGroupNames() {
        String[] groupNames = groupNameCache;
        if (groupNames == null) {
            ArrayList<String> result = new ArrayList<>();
            HashSet<String> present = new HashSet<>();
            String groupsStr = getString(ServerAppConfig.GROUPS);
            if (groupsStr != null) {
                String[] gArr = groupsStr.split(",");
                for (String s : gArr) {
                    s = s.trim();
                    if (!s.isEmpty() && present.add(s.toLowerCase())) {    // No duplication
                        result.add(s);
                    }
                }
            }
            groupNames = groupNameCache = result.toArray(new String[result.size()]);
        }
        return groupNames;
    }

    /**
     * With recache the cache is bypassed and recache is also passed to GroupInfo.getGroups. If
     * that call throws, the previous cache is kept because the assignment never runs.
     */
    public GroupInfo[] getGroups(boolean recache) throws NotFoundException, SQLException {
        GroupInfo[] result = groupInfoCache;
        if (recache || result == null) {
            result = groupInfoCache = GroupInfo.getGroups(getGroupNames(), recache);
        }
        return result;
    }

    /**
     * factory must not be null, as it is dereferenced directly; the static isServedOn checks it
     * before calling here.
     */
    public static ServerAppConfig of(AppFactory factory) {
        return ServerAppConfig.find(factory.getServerConfigEnvProps(), factory.getAppID());
    }

    /**
     * Looks first in the environment's application config list, then for a direct ServerAppConfig
     * property named appID. Gives null when srvEnvProps is null or neither holds one. Aliases are
     * not consulted.
     */
    public static ServerAppConfig find(ServerConfigEnvProps srvEnvProps, String appID) {
        ServerAppConfig srvAppCfg = null;
        if (srvEnvProps != null) {
            srvAppCfg = srvEnvProps.getServerAppConfigs().getServerAppConfig(appID);
            if (srvAppCfg == null) {
                srvAppCfg = srvEnvProps.getProp(appID, ServerAppConfig.class, false);
            }
        }
        return srvAppCfg;
    }

    /** Whether the application is served on the port configuration `portName`. The application
     *  is served on all ports unless this config explicitly restricts it; when restricted,
     *  `portName == null` is not served on. */
    public boolean isServedOn(String portName) {
        return ServerAppConfig.isServedOn(getPortNames(), portName);
    }

    /** The port matching rule: an empty `ports` array means no restriction, otherwise
     *  `portName` must be one of `ports`. */
    public static boolean isServedOn(String[] ports, String portName) {
        // Matching is exact and case-sensitive, with no trimming of portName.
        boolean result;
        if (ports.length == 0) {
            result = true;      // No restriction configured
        } else if (portName == null) {
            result = false;     // Restricted yet without a port context
        } else {
            result = false;
            for (String s : ports) {
                if (s.equals(portName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /** Whether the application `factory` is served on the port `pcfg` (delegating to
     *  {@link #isServedOn(String)} on its application configuration). A null factory is
     *  not served; an app with no configuration is served anywhere. */
    public static boolean isServedOn(AppFactory factory, PortConfig pcfg) {
        boolean result;
        if (factory == null) {
            result = false;     // No scope
        } else {
            ServerAppConfig srvAppCfg = ServerAppConfig.of(factory);
            if (srvAppCfg == null) {
                result = true;      // No configuration
            } else {
                result = srvAppCfg.isServedOn(pcfg != null ? pcfg.name : null);
            }
        }
        return result;
    }

    /** The reason why the user may not run this application, or null if allowed.
     *  A group that does not exist, either in the application's list or among the
     *  user's groups, refuses the user. */
    public String refusal(BasicUserInfo bui) throws SQLException {
        // The application's groups are checked first, so a bad application list refuses every user
        // before the user's own groups are read.
        String appID = getPropName();
        GroupInfo[] allowedGroups;
        try {
            // Force-reloaded from the database
            allowedGroups = getGroups(true);
        } catch (NotFoundException nfe) {
            return
                "the group list of application \"" + appID + "\" names a group that does not exist ("
                    + nfe.getMessage() + "): nobody is admitted until it is corrected";
        }
        GroupInfo[] userGroups;
        try {
            userGroups = bui.getGroups(true);
        } catch (NotFoundException nfe) {
            return
                "a group of user '" + bui.userName + "' does not exist (" + nfe.getMessage() + ")";
        }
        return refusal(appID, allowedGroups, bui.userName, userGroups);
    }

    /** The pure verdict: a reason if `userGroups` carry no enabled group among the
     *  application's groups and no enabled "all apps" group, null (allowed) otherwise. */
    public static String refusal(String appID, GroupInfo[] appGroups,
        String userName, GroupInfo[] userGroups)
    {
        // A single enabled user group that is "all apps" or matches an application group by gid
        // admits the user. Disabled groups never admit. Only the non-admitting groups reach the
        // listing, and disabled ones are marked. An empty userGroups array always refuses, with
        // the user's groups shown as "none".
        StringBuilder ugInfo = new StringBuilder();
        for (GroupInfo userGroup : userGroups) {
            if (!userGroup.isDisabled()) {
                if (userGroup.areAllAppsAllowed()) {
                    return null;    // The "all apps" wild card group
                }
                for (GroupInfo appGroup : appGroups) {
                    // Groups are matched by gid, so name spelling or case does not matter here.
                    if (appGroup.gid == userGroup.gid) {    // The same group
                        return null;
                    }
                }
            }
            if (ugInfo.length() > 0) {
                ugInfo.append(", ");
            }
            ugInfo.append('\'').append(userGroup.getName()).append('\'')
                .append(userGroup.isDisabled() ? " (disabled)" : "");
        }
        StringBuilder agInfo = new StringBuilder();
        for (GroupInfo appGroup : appGroups) {
            if (agInfo.length() > 0) {
                agInfo.append(", ");
            }
            agInfo.append('\'').append(appGroup.getName()).append('\'');
        }
        return
            "user '" + userName + "' is in no enabled group that application \""
                + appID + "\" allows (allowed: "
                + (agInfo.length() > 0 ? agInfo : "the \"all apps\" groups only")
                + "; the user's groups: " + (ugInfo.length() > 0 ? ugInfo : "none") + ")";
    }

    /** Validates the application's configuration: the .jar file name, the group names
     *  (and their existence in the database in server run modes), the aliases, the port
     *  configuration names, the Google Maps key and the strong-authentication override. */
    @Override
    public boolean verify(PropVerification verifier) {
        // The return value is the parent's verdict only: problems found below are added to the
        // verifier but never change it.
        boolean result = super.verify(verifier);
        if (!result) {
            ;   // Failed by the parent: nothing more to check
        } else {
            // A missing or empty file name and a wrong extension are warnings; a file that is not
            // on disk or whose path is invalid is an error.
            StringProp fileNameProp = getProp(ServerAppConfig.FILENAME, StringProp.class);
            if (fileNameProp == null) {
                verifier.add(
                    new PropVerificationError("fn",
                        PropVerificationError.Severity.WARNING,
                        "Jar file name", this, "Jar file name must be defined"
                    )
                );
            } else {
                String fileName = fileNameProp.getString();
                if (fileName == null || fileName.isEmpty()) {
                    verifier.add(
                        new PropVerificationError("fn",
                            PropVerificationError.Severity.WARNING,
                            "Jar file name", fileNameProp, "Jar file name must be specified"
                        )
                    );
                } else {
                    // The extension test is case-sensitive, so "app.JAR" warns. The existence
                    // check still runs afterwards.
                    if (!fileName.endsWith(".jar")) {
                        verifier.add(
                            new PropVerificationError("ext",
                                PropVerificationError.Severity.WARNING,
                                "Jar file name", fileNameProp, "File extension must be \".jar\""
                            )
                        );
                    }
                    // When the server directory is missing, the problem is only logged and no
                    // verification entry is added.
                    File serverDir = getServerDirectory();
                    if (serverDir != null && serverDir.isDirectory()) {
                        // Checking file existence
                        try {
                            // Path.resolve keeps an absolute file name as it is, so "/opt/x.jar"
                            // is checked there rather than under the server directory.
                            File file = serverDir.toPath().resolve(fileName).toFile();
                            if (!file.isFile()) {
                                // The file does not exist
                                verifier.add(
                                    new PropVerificationError("fn",
                                        PropVerificationError.Severity.ERROR,
                                        "Jar file name",
                                        fileNameProp,
                                        "Jar file \"" + file.getAbsolutePath() + "\" does not exist"
                                    )
                                );
                            }
                        } catch (InvalidPathException pe) {
                            // Wrong file name
                            verifier.add(
                                new PropVerificationError("fn",
                                    PropVerificationError.Severity.ERROR,
                                    "Jar file name",
                                    fileNameProp,
                                    "Jar file \"" + fileName + "\", invalid path: " + pe.getMessage()
                                )
                            );
                        }
                    } else {
                        ILog.WARNING(getClass(),
                            "Server directory \""
                            + (serverDir != null ? serverDir.getPath() : "<undefined>")
                            + "\" does not exist");
                    }
                }
            }
            // Checking out group names
            PropVerificationError.Severity sev = PropVerificationError.Severity.ERROR;
            // Only the first problem in the group list is reported.
            String err = null;
            HashSet<String> present = new HashSet<>();
            StringProp groupsProp = getProp(ServerAppConfig.GROUPS, StringProp.class);
            String grpListVal = groupsProp != null ? groupsProp.getString() : null;
            if (grpListVal != null) {       // Checking for correctness and duplication
                // String.split drops trailing empty strings, so "a," passes while ",a", "a,,b" and
                // "" report an empty group name.
                String[] gArr = grpListVal.split(",");
                for (String s : gArr) {
                    String groupName = s.trim();
                    if (groupName.isEmpty()) {
                        err = "Group name cannot be empty";
                        break;
                    } else if (!present.add(groupName.toLowerCase())) {
                        // The group is already specified
                        err = "Group name \"" + groupName + "\" is already specified";
                        break;
                    } else {
                        continue;   // Go ahead
                    }
                }
            } else {
                // An absent group list is only a warning and skips the database check below.
                sev = PropVerificationError.Severity.WARNING;
                err = "If all groups are allowed, specify wild card \"*\"";
            }
            // The database is asked only for a list with no syntax problem and only in a server
            // run mode. It is given the lower-cased names, and any exception it throws becomes an
            // ERROR entry.
            if (err == null && RunMode.isAnyServerRunMode()) {
                // Checking out referential integrity on the database
                try {
                    GroupInfo.getGroups(present.toArray(new String[present.size()]), false);
                } catch (Exception e) {
                    err = "Failed checking groups: " + e.getMessage();
                    ILog.WARNING(getClass(), err);
               }
            }
            if (err != null) {
                // Without a GROUPS property the error is attached to this container under the
                // GROUPS name, since there is no property to point at.
                if (groupsProp == null) {
                    verifier.add(new PropVerificationError(this, ServerAppConfig.GROUPS, sev,
                        "User groups", err));
                } else {
                    verifier.add(new PropVerificationError("gn", sev, "User groups", groupsProp, err));
                }
            }
            // Checking out aliases
            StringProp aliasesProp = getProp(ServerAppConfig.ALIASES, StringProp.class);
            String aliasesVal = aliasesProp != null ? aliasesProp.getString() : null;
            // Aliases are compared case-sensitively, both with each other and with the application
            // ID; as with groups, a trailing comma is ignored and only the first problem is
            // reported.
            if (aliasesVal != null) {   // Checking for correctness and duplication
                String csStr = null;
                HashSet<String> aliases = new HashSet<>();
                final String propName = getPropName();
                String[] aArr = aliasesVal.split(",");
                for (String s : aArr) {
                    String alias = s.trim();
                    if (alias.isEmpty()) {
                        csStr = "Alias cannot be empty";
                        break;
                    } else {
                        IServer.InvalidAppID iaid = IServer.validateAppID(alias);
                        if (iaid != null) {
                            // Wrong application ID
                            csStr = "Alias \"" + alias + "\" is not a valid application ID: "
                                    + iaid.englishText;
                            break;
                        } else if (alias.equals(propName)) {
                            // The alias is the application ID itself
                            csStr = "Alias \"" + alias + "\" is the application ID itself";
                            break;
                        } else if (!aliases.add(alias)) {
                            // The alias is already specified
                            csStr = "Alias \"" + alias + "\" is already specified";
                            break;
                        } else {
                            continue;   // Go ahead
                        }
                    }
                }
                if (csStr != null) {
                    verifier.add(
                        new PropVerificationError("alias",
                            PropVerificationError.Severity.ERROR,
                            "Aliases", aliasesProp, csStr
                        )
                    );
                }
            }
            // Checking out port configurations
            StringProp portsProp = getProp(ServerAppConfig.PORTS, StringProp.class);
            String portsVal = portsProp != null ? portsProp.getString() : null;
            if (portsVal != null) {     // Checking for correctness and duplication
                String csStr = null;
                HashSet<String> ports = new HashSet<>();
                ServerSettings srvStgs = null;
                // Stops at the first ServerSettings ancestor; without one, names are checked only
                // for emptiness and duplicates, not for existence.
                for (PropCnr node = getParent(); node != null && srvStgs == null;
                    node = node.getParent()
                ) {     // The nearest server settings hold the port configurations
                    if (node instanceof ServerSettings) {
                        srvStgs = (ServerSettings) node;
                    }
                }
                String[] pArr = portsVal.split(",");
                for (String s : pArr) {
                    String portCfgName = s.trim();
                    if (portCfgName.isEmpty()) {
                        csStr = "Port configuration name cannot be empty";
                        break;
                    } else if (!ports.add(portCfgName)) {
                        // The port configuration name is already specified
                        csStr = "Port configuration name \"" + portCfgName + "\" is already specified";
                        break;
                    } else if (srvStgs != null && srvStgs.getPortConfiguration(portCfgName) == null) {
                        csStr =
                            "Port configuration \"" + portCfgName
                                + "\" does not exist: the application is not served on it";
                        break;
                    } else {
                        continue;   // Go ahead
                    }
                }
                if (csStr != null) {
                    verifier.add(
                        new PropVerificationError("ports",
                            PropVerificationError.Severity.ERROR,
                            "Port configurations", portsProp, csStr
                        )
                    );
                }
            }
            // Checking out Google Maps key value
            StringProp gmKeyProp = getProp(ServerAppConfig.KEY_GOOGLE_MAPS, StringProp.class);
            // An absent key property is not checked at all.
            if (gmKeyProp != null) {
                String csStr = ServerConfigEnvProps.checkKeyGoogleMaps(gmKeyProp.getString());
                if (csStr != null) {
                    verifier.add(
                        new PropVerificationError("gmk",
                            PropVerificationError.Severity.ERROR,
                            "Google Maps key", gmKeyProp, csStr
                        )
                    );
                }
            }
            // Checking out the per-app strong-authentication override
            String strongCsStr = checkStrong();
            if (strongCsStr != null) {
                verifier.add(
                    new PropVerificationError(this, ServerAppConfig.STRONG_COUNT,
                        PropVerificationError.Severity.ERROR, "Strong authentication", strongCsStr));
            }
        }
        return result;
    }

}
