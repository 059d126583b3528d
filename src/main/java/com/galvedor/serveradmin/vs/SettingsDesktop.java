/*
 * Backs the server-admin Settings page. It binds the page's fields, tables and actions by path
 * when the VirtualSpace is created, and builds one Item per setting that links a field to a
 * ServerSettings property. It then registers with the session's PendingChanges and loads the
 * fields from the server settings. Every edit re-runs all checks in onSettingsChange, which sets
 * error messages, enables or disables the exclusive database fields, stores the overall result in
 * settingsValid and refreshes the pending changes. Saving writes back only the items whose shown
 * value differs from the held one, and discarding reloads the fields. IP2Location events are
 * forwarded to an optional dialog object.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSFocus;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSFocusEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.UISpinner;
import com.galvedor.prop.vs.IVSFieldListener;
import com.galvedor.prop.vs.IVSTableRowSelectionListener;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableRowSelection;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// The Settings page: shows the server settings in the fields, checks the edited
// values and writes the changed ones back into the ServerSettings.
@VS(ref = "ServerAdmin:/vs/settings")
public class SettingsDesktop implements IVSTableRowSelectionListener, PendingChanges.Page {

    /**
     * Set in onSettingsCreate. While it is null, getChanges reports nothing, and text() resolves
     * its ids through it.
     */
    private VirtualSpace nsSettings;

    /**
     * The settings are fetched again through getServerProperties().getServerSettings() on every
     * load, check, compare and save rather than being kept here.
     */
    private final ServerShell server;

    // General
    private VSField settingsDescription;
    /**
     * Bound with getFieldNull and tested for null before each use, so the page works without it.
     */
    private VSField settingsSecretsContext;
    private VSField settingsEnvironment;

    // Database
    private VSField settingsAutoCreate;
    /**
     * The database directory and the host name/port pair exclude each other: onSettingsChange
     * disables one side as soon as the other has text.
     */
    private VSField settingsDBDirectory;
    private VSField settingsHostName;
    private VSField settingsHostPort;
    private VSField settingsAutoStart;

    // WEB Server, Repository
    private VSField settingsExternalServer;
    private VSField settingsRootDirectory;
    private VSField settingsDirectoryListing;
    private VSField settingsGZip;

    // Authentication
    private VSField settingsRealm;
    private VSField settingsRealmFile;
    private VSField settingsBasicAuth;

    // Logging
    private VSField settingsLoggingFile;
    /**
     * Accepted range 0..1024; blank means the property is removed on save.
     */
    private VSField settingsMaxLog;
    /**
     * Row index is the 1-based $logLevel minus one, so level 3 selects row 2, and no selection
     * means no level.
     */
    private VSTable settingsLogLevelTable;
    private VSField settingsLogConsole;
    /**
     * Accepted range 100..5000.
     */
    private VSField settingsHistorySize;

    // Upload Files
    private VSField settingsAllowUpload;
    /**
     * Accepted range 1..1024.
     */
    private VSField settingsMaxFileSize;
    private VSField settingsUploadDirectory;
    // Optional fields, null when the VirtualSpace does not have them
    private VSField settingsUploadServerQuota;
    private VSField settingsUploadSessionQuota;
    private VSField settingsUploadMaxFiles;
    private VSField settingsUploadChunkSize;
    private VSField settingsUploadIdleTimeout;
    private VSField settingsUploadStartTimeout;
    private VSField settingsUploadMaxPause;
    private VSField settingsUploadTypes;

    // Security
    private VSField settingsMaxKeyAge;
    /**
     * One single-column row per ServerConfigEnvProps name; the selected row is the default
     * environment.
     */
    private VSTable envTable;

    // Transaction Console
    private VSField settingsMinTrans;
    /**
     * Minimum and maximum must each be 7..1024, and the minimum may not exceed the maximum.
     */
    private VSField settingsMaxTrans;
    private VSField settingsTransCount;

    // Geolocation
    private VSField settingsMaxHistorySize;

    // SAVE/RESTART Group
    private VSField settingsValid;

    /**
     * A dashboard action resolved by reference; it is invoked after a direct save.
     */
    private VSAction resetSaveButton;
    /**
     * Dashboard flag set to true by user row selections.
     */
    private VSField restart;

    /**
     * Enabled only while the host name has text.
     */
    private VSAction testConnection;
    private VSField stateConnection;
    /**
     * True only inside the try block of refreshSettings. It keeps the table callbacks and field
     * checks fired by loading from setting the restart flag, from updating the pending changes and
     * from being listed by getChanges.
     */
    private boolean refreshing;

    // Only non-null if the VirtualSpace has the settings/ip2location group; otherwise
    // all its handlers do nothing.
    private IP2LocationDialog ip2location;

	// Type of value of one settable parameter, to read it from and put it back into the
	// ServerSettings (see Item).
	private enum Kind {
		// String property, null shown as empty
		TEXT,
		// The description, read with getDescription()
		DESCRIPTION,
		// String property, edges stripped
		STRIPPED,
		// Integer property, absent if the field is blank
		INTEGER,
		// Optional boolean property, absent if the field is null
		FLAG,
		// Boolean preference defaulting to true (getBool(name, true))
		FLAG_ON,
		// Name of the default environment, written onto $defaultConfigEnv
		ENVIRONMENT,
		// 1-based level in $logLevel, shown as a 0-based row of the level table
		LOG_LEVEL
	}

    /**
     * Only the server is known here; every other field stays null until onSettingsCreate runs.
     */
    public SettingsDesktop() {
        this.server = ServerShell.getInstance();
    }

    private void refreshSettings() throws PropException, KStringException {
		// Raised before the tables are cleared and filled, because those calls can fire
		// onRowSelection; the finally block lowers it even when a read fails.
		refreshing = true;
		try {
        ServerSettings serverSettings;
        ServerConfigEnvProps[] env;
        Value[] values;
        String tmpEnv;
        String tmpName;
        IntProp tmpInt;
        int i;
        int inx;

	    serverSettings = server.getServerProperties().getServerSettings();
        env = serverSettings.getAllProps(ServerConfigEnvProps.class);
        tmpEnv = serverSettings.getDefaultServerConfigurationEnvironmentName();

	    // One element, since the environment table has a single name column; it is refilled before
	    // each addRow.
	    values = new Value[1];
	    envTable.clear();

	    // Row 0 is the fallback when no environment name equals the default. With environments
	    // [dev, prod] and default prod, inx ends at 1.
	    inx = 0;
	    for(i = 0; i < env.length; i++) {
	      tmpName = env[i].getPropAtom().getAtomName();
	      if(tmpName.equals(tmpEnv)) {
	        inx = i;
	      }
	      values[0] = new Value(tmpName);
	      envTable.addRow(values);
	    }
	    envTable.setSelection(inx);

		// The secrets context field is optional
		if(settingsSecretsContext != null) {
			settingsSecretsContext.set_String(serverSettings.getString(
			        "$secretsContext"));
		}
	    settingsDescription.set_String(serverSettings.getDescription());
	    // Absent means true here, the same default that Item.held uses for FLAG_ON, so a fresh
	    // load never counts as a change.
	    settingsAutoCreate.set_Boolean(serverSettings.getBool("$dbAutoCreate", true));
	    settingsDBDirectory.set_String(serverSettings.getString("$dbDirectory"));
	    settingsHostName.set_String(serverSettings.getString("$dbHost"));
	    tmpInt = serverSettings.getProp("$dbPort", IntProp.class);
	    // An absent integer property clears the field rather than showing 0.
	    settingsHostPort.set_Integer(tmpInt != null ? tmpInt.getInt() : null);
	    settingsAutoStart.set_Boolean(serverSettings.getBool("$dbAutoStart", true));

	    settingsLoggingFile.set_String(serverSettings.getString("$logFileName"));
	    tmpInt = serverSettings.getProp("$maxLogFileSize", IntProp.class);
	    settingsMaxLog.set_Integer(tmpInt != null ? tmpInt.getInt() : null);
	    tmpInt = serverSettings.getProp("$logLevel", IntProp.class);
	    // 1-based property to 0-based row: $logLevel 4 selects row 3, and an absent level passes
	    // -1.
	    settingsLogLevelTable.setSelection(tmpInt != null ? tmpInt.getInt() - 1 : -1);
	    settingsLogConsole.set_Boolean(serverSettings.getBool("$logToConsole", true));
	    tmpInt = serverSettings.getProp("$logHistorySize", IntProp.class);
	    settingsHistorySize.set_Integer(tmpInt != null ? tmpInt.getInt() : null);

	    // Read without a default, as Kind.FLAG does in Item.held.
	    settingsAllowUpload.set_Boolean(serverSettings.getBool("$upload.allow"));
	    tmpInt = serverSettings.getProp("$upload.maxSize", IntProp.class);
	    settingsMaxFileSize.set_Integer(tmpInt != null ? tmpInt.getInt() : null);
	    settingsUploadDirectory.set_String(serverSettings.getString("$upload.dir"));
	    // Each optional upload field is skipped by refreshInteger when the VirtualSpace lacks it.
	    refreshInteger(settingsUploadServerQuota, serverSettings, "$upload.quota.server");
	    refreshInteger(settingsUploadSessionQuota, serverSettings, "$upload.quota.session");
	    refreshInteger(settingsUploadMaxFiles, serverSettings, "$upload.maxFiles");
	    refreshInteger(settingsUploadChunkSize, serverSettings, "$upload.chunkSize");
	    refreshInteger(settingsUploadIdleTimeout, serverSettings, "$upload.idleTimeout");
	    refreshInteger(settingsUploadStartTimeout, serverSettings, "$upload.startTimeout");
	    refreshInteger(settingsUploadMaxPause, serverSettings, "$upload.maxPause");
	    // Optional field, loaded only when bound.
	    if(settingsUploadTypes != null) {
	      settingsUploadTypes.set_String(serverSettings.getString("$upload.types"));
	    }

	    tmpInt = serverSettings.getProp("$maxServerKeyAge", IntProp.class);
	    settingsMaxKeyAge.set_Integer(tmpInt != null ? tmpInt.getInt() : null);

	    settingsExternalServer.set_String(serverSettings.getString("$extServerURL"));
	    settingsRootDirectory.set_String(serverSettings.getString("$fileProviderRoot"));
	    settingsDirectoryListing.set_Boolean(serverSettings.getBool("$dirList"));
	    settingsGZip.set_Boolean(serverSettings.getBool("$gzip"));

	    settingsRealm.set_String(serverSettings.getString("$realm"));
	    settingsRealmFile.set_String(serverSettings.getString("$realmProperties"));
	    settingsBasicAuth.set_Boolean(serverSettings.getBool("$auth.basic"));

	    tmpInt = serverSettings.getProp("$cache.minLength", IntProp.class);
	    settingsMinTrans.set_Integer(tmpInt != null ? tmpInt.getInt() : null);
	    tmpInt = serverSettings.getProp("$cache.maxLength", IntProp.class);
	    settingsMaxTrans.set_Integer(tmpInt != null ? tmpInt.getInt() : null);
	    tmpInt = serverSettings.getProp("$cache.count", IntProp.class);
	    settingsTransCount.set_Integer(tmpInt != null ? tmpInt.getInt() : null);

	    tmpInt = serverSettings.getProp("$maxLocationHistory", IntProp.class);
	    settingsMaxHistorySize.set_Integer(tmpInt != null ? tmpInt.getInt() : null);

		} finally {
			// The checks below run with refreshing already false, so their pending update does
			// take place.
			refreshing = false;
		}
		// Re-run the checks on the refreshed values
	    // A null event runs every check but does not flag the dashboard for a restart, since
	    // nothing was edited by the user.
	    onSettingsChange(null);
    }

    @OnVSCreate(name="settings")
    public void onSettingsCreate(VSCreateEvent event) throws PropException, KStringException {
	    // Mandatory parts are bound with getField/getTable and optional ones with getFieldNull;
	    // each later use of an optional field tests it for null.
	    this.nsSettings = event.getVirtualSpace();
	    this.settingsDescription = nsSettings.getField("settings/general/description");
	    this.settingsEnvironment = nsSettings.getField("settings/general/defaultEnvironment");
	    this.envTable = nsSettings.getTable("settings/general/environments");
		// Optional field (as the upload set below): null when absent
		this.settingsSecretsContext = nsSettings.getFieldNull("settings/general/secretsContext");
	    this.settingsAutoCreate = nsSettings.getField("settings/database/autoCreateTable");
	    this.settingsDBDirectory = nsSettings.getField("settings/database/databaseDirectory");
	    this.settingsHostName = nsSettings.getField("settings/database/hostname");
	    this.settingsHostPort = nsSettings.getField("settings/database/portNumber");
	    this.settingsAutoStart = nsSettings.getField("settings/database/autoStartServer");
	    this.settingsExternalServer = nsSettings.getField("settings/webServer/externalServerURL");
	    this.settingsRootDirectory = nsSettings.getField("settings/webServer/rootDirectory");
	    this.settingsDirectoryListing = nsSettings.getField("settings/webServer/directoryListing");
	    this.settingsGZip = nsSettings.getField("settings/webServer/useGzip");
	    this.settingsRealm = nsSettings.getField("settings/authentication/realm");
	    this.settingsRealmFile = nsSettings.getField("settings/authentication/realmPropertiesFile");
	    this.settingsBasicAuth = nsSettings.getField("settings/authentication/basic");
	    this.settingsLoggingFile = nsSettings.getField("settings/logging/fileName");
	    this.settingsMaxLog = nsSettings.getField("settings/logging/fileLogMaxSize");
	    this.settingsLogLevelTable = nsSettings.getTable("settings/logging/logLevelTable");
	    this.settingsLogConsole = nsSettings.getField("settings/logging/logToConsole");
	    this.settingsHistorySize = nsSettings.getField("settings/logging/historySize");
	    this.settingsAllowUpload = nsSettings.getField("settings/uploadFiles/allowUploadFiles");
	    this.settingsMaxFileSize = nsSettings.getField("settings/uploadFiles/fileUploadMaxSize");
	    this.settingsUploadDirectory = nsSettings.getField("settings/uploadFiles/stagingDirectory");
	    this.settingsUploadServerQuota = nsSettings.getFieldNull("settings/uploadFiles/serverQuota");
	    this.settingsUploadSessionQuota = nsSettings.getFieldNull("settings/uploadFiles/sessionQuota");
	    this.settingsUploadMaxFiles = nsSettings.getFieldNull("settings/uploadFiles/maxFiles");
	    this.settingsUploadChunkSize = nsSettings.getFieldNull("settings/uploadFiles/chunkSize");
	    this.settingsUploadIdleTimeout = nsSettings.getFieldNull("settings/uploadFiles/idleTimeout");
	    this.settingsUploadStartTimeout = nsSettings.getFieldNull("settings/uploadFiles/startTimeout");
	    this.settingsUploadMaxPause = nsSettings.getFieldNull("settings/uploadFiles/maxPause");
	    this.settingsUploadTypes = nsSettings.getFieldNull("settings/uploadFiles/permittedTypes");
	    this.settingsMaxKeyAge = nsSettings.getField("settings/security/maxServerKeyAge");

	    this.settingsMinTrans = nsSettings.getField("settings/transaction/minLenght");
	    this.settingsMaxTrans = nsSettings.getField("settings/transaction/maxLenght");
	    this.settingsTransCount = nsSettings.getField("settings/transaction/count");

	    this.settingsMaxHistorySize = nsSettings.getField("settings/geolocation/maxHistorySize");
		this.settingsValid = nsSettings.getField("settings/settingsValid");

		this.testConnection = nsSettings.getAction("settings/database/testConnection");
		this.stateConnection = nsSettings.getField("settings/database/stateConnection");
		var asg = event.getAppSessionGyro();
	    // Both dashboard parts are resolved once here and kept; onSettingsChange resolves the
	    // restart flag again from its own event.
	    this.resetSaveButton = (VSAction)asg.getRuntimePropFromReference("ServerAdmin:/vs/dashboard/resetSave", true);
	    this.restart = (VSField)asg.getRuntimePropFromReference("ServerAdmin:/vs/dashboard/restart", true);

	    // Both tables report to the same onRowSelection, which does not tell them apart.
	    this.settingsLogLevelTable.addListener(this);
	    this.envTable.addListener(this);

		// The dialog is optional: it is created only if the VirtualSpace provides the
		// IP2Location group (settings/ip2location), otherwise it remains null.
		if(nsSettings.getFieldNull("settings/ip2location/enabled") != null) {
			this.ip2location = new IP2LocationDialog(nsSettings, asg, server);
		} else {
			ILog.WARNING(getClass(), "The Settings VirtualSpace has no settings/ip2location group: the IP2Location dialog is not available");
		}

		// Must follow all field assignments, because item() drops any field that is still null at
		// bind time, leaving it out of change tracking.
		bindItems();
		// Registration precedes refreshSettings, so the checks that close the load already find
		// pending set and refresh it.
		this.pending = PendingChanges.of(asg);
		pending.register("settings", this);
	    refreshSettings();
    }

    // (IVSTableRowSelectionListener) Row selection in the log level or environment table
    @Override
    public void onRowSelection(VSTableRowSelection selection) {
	    // The restart flag is set on a user selection in either the log level table or the
	    // environment table.
	    try {
	      // Every row selection sets the dashboard restart flag, except those made by
	      // refreshSettings(). A failure is only logged, so the pending changes are still updated.
	      if(!refreshing) restart.set_Boolean(true);
	    }
	    catch(ValueConversionException e1) {
	      ILog.SEVERE(getClass(), "Cannot set the restart flag after a row selection in the settings", e1);
	    }
		// A row selection is a change like a field value
		if(!refreshing && pending != null) pending.update();
    }

    @OnVSAction(name="settings/saveSettings")
    public void onSettingsSave(VSActionEvent event) throws PropException {
		// Writes every changed item even if some check failed; the returned property names are not
		// used on this path, unlike applyChanges.
		applySettings();
		resetSaveButton.invokeExecute();
    }

	// Writes the changed fields back into the server's ServerSettings. Returns the
	// names of the changed properties.
	private List<String> applySettings() throws PropException {
		final ServerSettings serverSettings;

	    // Changes are computed against these same settings before anything is written, so applying
	    // one item cannot change whether another counts as changed.
	    serverSettings = server.getServerProperties().getServerSettings();
		List<String> changed = new ArrayList<>();
		for(Item item: changedItems(serverSettings)) {
			item.apply(serverSettings);
			// The property name, not the field path, is reported.
			changed.add(item.key);
		}
		return changed;
    }

    @OnVSChanges (
		{@OnVSChange(name = "settings/webServer/useGzip"),
		@OnVSChange(name = "settings/webServer/rootDirectory"),
		@OnVSChange(name = "settings/webServer/externalServerURL"),
		@OnVSChange(name = "settings/webServer/directoryListing"),
		@OnVSChange(name = "settings/uploadFiles/stagingDirectory"),
		@OnVSChange(name = "settings/uploadFiles/fileUploadMaxSize"),
		@OnVSChange(name = "settings/uploadFiles/allowUploadFiles"),
		@OnVSChange(name = "settings/uploadFiles/serverQuota"),
		@OnVSChange(name = "settings/uploadFiles/sessionQuota"),
		@OnVSChange(name = "settings/uploadFiles/maxFiles"),
		@OnVSChange(name = "settings/uploadFiles/chunkSize"),
		@OnVSChange(name = "settings/uploadFiles/idleTimeout"),
		@OnVSChange(name = "settings/uploadFiles/startTimeout"),
		@OnVSChange(name = "settings/uploadFiles/maxPause"),
		@OnVSChange(name = "settings/uploadFiles/permittedTypes"),
		@OnVSChange(name = "settings/transaction/minLenght"),
		@OnVSChange(name = "settings/transaction/maxLenght"),
		@OnVSChange(name = "settings/transaction/count"),
		@OnVSChange(name = "settings/security/maxServerKeyAge"),
		@OnVSChange(name = "settings/logging/logToConsole"),
		@OnVSChange(name = "settings/logging/historySize"),
		@OnVSChange(name = "settings/logging/fileName"),
		@OnVSChange(name = "settings/logging/fileLogMaxSize"),
        @OnVSChange(name = "settings/geolocation/maxHistorySize"),
		@OnVSChange(name = "settings/general/description"),
		@OnVSChange(name = "settings/general/secretsContext"),
	    @OnVSChange(name = "settings/database/portNumber"),
	    @OnVSChange(name = "settings/database/hostname"),
		@OnVSChange(name = "settings/database/databaseDirectory"),
		@OnVSChange(name = "settings/database/autoStartServer"),
		@OnVSChange(name = "settings/database/autoCreateTable"),
		@OnVSChange(name = "settings/authentication/realmPropertiesFile"),
		@OnVSChange(name = "settings/authentication/realm"),
		@OnVSChange(name = "settings/authentication/basic")})
	public void onSettingsChange(VSChangeEvent event) throws PropException, KStringException {
		// The two tables are not in the list above; their edits arrive through onRowSelection.
		// refreshSettings also calls this method directly with a null event. Every call re-runs
		// every check, not only the check of the edited field.
		boolean valid;
		Value raw;
	    String errorMsg; KString msg;
	    KString messageKstr;
	    int tmpInt;
	    boolean dirEmpty;

		// Checks are combined with &= so that all of them run after a failure and each field's
		// message is always set or cleared.
		valid  = true;
		valid &= checkSecretsContext(settingsSecretsContext,
			server.getServerProperties().getServerSettings());
		// True when the directory field is null or holds an empty string.
		dirEmpty = (settingsDBDirectory.isNull() || settingsDBDirectory.get_String().isEmpty());
		// Host name and port exclude the database directory
		errorMsg = text("settingsDbExclusiveText");
	    // Check the host port: an empty port is accepted
	    if(!(raw = settingsHostPort.getRawValue()).isNull() && !raw.toString().isEmpty() && ((tmpInt = settingsHostPort.get_Integer())<1 || tmpInt>65534)) {
	      // A port outside 1..65534 gets the range text when the directory is empty and the
	      // exclusivity text otherwise. Example: 70000 with an empty directory gives
	      // portRangeErrorText. A blank port skips get_Integer entirely.
	      settingsHostPort.setErrorMessage(dirEmpty ? text("portRangeErrorText") : errorMsg);
	      valid = false;
	    } else {
	        settingsHostPort.setErrorMessage(null);
	    }
	    // With a directory set, both host fields carry the exclusivity text as a level-1 message.
	    // Otherwise only the host name error is cleared, since the port error was already decided
	    // above.
	    if(!dirEmpty) {
	        settingsHostName.setMessage(new KString(KString.Type.PLAIN, errorMsg).toPlainKString(), 1);
	        settingsHostPort.setMessage(new KString(KString.Type.PLAIN, errorMsg).toPlainKString(), 1);
        } else {
	        settingsHostName.setErrorMessage(null);
        }
	    // The directory field carries the same text whenever the host name has text, and a null
	    // message clears it.
	    messageKstr = new KString(KString.Type.PLAIN, errorMsg);
	    msg = (!settingsHostName.isNull()  && !settingsHostName.get_String().isEmpty() ? messageKstr.toPlainKString() :  null );
	    settingsDBDirectory.setMessage(msg, 1);

	    // Each side is disabled when the other holds text. A port alone does not disable the
	    // directory, because only the host name is tested here.
	    settingsDBDirectory.setEnabled(settingsHostName.isNull() || settingsHostName.get_String().isEmpty());
	    settingsHostName.setEnabled(settingsDBDirectory.isNull() || settingsDBDirectory.get_String().isEmpty());
	    settingsHostPort.setEnabled(settingsDBDirectory.isNull() || settingsDBDirectory.get_String().isEmpty());

		if(!(raw = settingsMaxLog.getRawValue()).isNull() && !raw.toString().isEmpty() && ((tmpInt = settingsMaxLog.get_Integer())<0 || tmpInt>1024)) {
			// Error annotation on the "Maximum log size" field (range: 0..1024)
		    settingsMaxLog.setErrorMessage(text("settingsLogSizeErrorText"));
			// Any failed range check marks the whole page invalid.
			valid = false;
		} else {
		    settingsMaxLog.setErrorMessage(null);
		}
		if(!(raw = settingsHistorySize.getRawValue()).isNull() && !raw.toString().isEmpty() && ((tmpInt = settingsHistorySize.get_Integer())<100 || tmpInt>5000)) {
			// Error annotation on the "History size" field (range: 100..5000)
			settingsHistorySize.setErrorMessage(text("settingsHistorySizeErrorText"));
			valid = false;
		} else {
		    settingsHistorySize.setErrorMessage(null);
		}
		// The upload maximum size is 1..1024; a blank field is valid.
		if(!(raw = settingsMaxFileSize.getRawValue()).isNull() && !raw.toString().isEmpty() && ((tmpInt = settingsMaxFileSize.get_Integer())<1 || tmpInt>1024)) {
		    settingsMaxFileSize.setErrorMessage(text("settingsLogFileSizeErrorText"));
			valid = false;
		} else {
		    settingsMaxFileSize.setErrorMessage(null);
		}
		// Upload limits: null or empty is accepted
		valid &= checkRange(settingsUploadServerQuota, 0, 1048576, text("settingsQuotaErrorText"));
		valid &= checkRange(settingsUploadSessionQuota, 0, 1048576, text("settingsQuotaErrorText"));
		valid &= checkRange(settingsUploadMaxFiles, 1, 10000, text("settingsFileCountErrorText"));
		valid &= checkRange(settingsUploadChunkSize, 64, 8192, text("settingsChunkSizeErrorText"));
		valid &= checkRange(settingsUploadIdleTimeout, 60, 86400, text("settingsIdleTimeoutErrorText"));
		valid &= checkRange(settingsUploadStartTimeout, 10, 600, text("settingsStartTimeoutErrorText"));
		valid &= checkRange(settingsUploadMaxPause, 60, 86400, text("settingsPauseErrorText"));
		// Stops at the first malformed media type; see checkTypes.
		valid &= checkTypes(settingsUploadTypes);
		// Maximum server key age (7..365; empty is accepted)
		if(!(raw = settingsMaxKeyAge.getRawValue()).isNull() && !raw.toString().isEmpty() && ((tmpInt = settingsMaxKeyAge.get_Integer())<7 || tmpInt>365)) {
		    settingsMaxKeyAge.setErrorMessage(text("settingsKeyAgeErrorText"));
			valid = false;
		} else {
		    settingsMaxKeyAge.setErrorMessage(null);
		}
		// The transaction console works on the $cache.minLength/$cache.maxLength/$cache.count properties
		if(!(raw = settingsMinTrans.getRawValue()).isNull() && !raw.toString().isEmpty() && ((tmpInt = settingsMinTrans.get_Integer())<7 || tmpInt>1024)) {
			// The minimum is checked against 7..1024 on its own here; the cross check follows.
			settingsMinTrans.setErrorMessage(text("settingsTransSizeErrorText"));
			valid = false;
		} else {
			settingsMinTrans.setErrorMessage(null);
		}
		if(!(raw = settingsMaxTrans.getRawValue()).isNull() && !raw.toString().isEmpty() && ((tmpInt = settingsMaxTrans.get_Integer())<7 || tmpInt>1024)) {
			settingsMaxTrans.setErrorMessage(text("settingsTransSizeErrorText"));
			valid = false;
		} else {
			settingsMaxTrans.setErrorMessage(null);
		}
		// A minimum greater than the maximum blocks the save
		if(!(raw = settingsMaxTrans.getRawValue()).isNull() && !raw.toString().isEmpty() && !blank(settingsMinTrans) &&
		        settingsMinTrans.get_Integer() > settingsMaxTrans.get_Integer()) {
			// Runs after the single-field checks, so it can replace a message they cleared.
			// Example: minimum 500 and maximum 100 are each in range, but both fields are flagged
			// and the page is invalid. It is skipped when either field is blank.
			settingsMaxTrans.setErrorMessage(text("settingsMaxTransErrorText"));
			settingsMinTrans.setErrorMessage(text("settingsMinTransErrorText"));
			valid = false;
		}
		if(!(raw = settingsTransCount.getRawValue()).isNull() && !raw.toString().isEmpty() && ((tmpInt = settingsTransCount.get_Integer())<200 || tmpInt>2048)) {
			// Accepted count 200..2048.
			settingsTransCount.setErrorMessage(text("settingsTransCountErrorText"));
			valid = false;
		} else {
			settingsTransCount.setErrorMessage(null);
		}
	    // Tests the field's isNull instead of its raw value, and accepts 10..10000.
	    if(!settingsMaxHistorySize.isNull() && !settingsMaxHistorySize.getRawValue().toString().isEmpty() && ((tmpInt = settingsMaxHistorySize.get_Integer())<10 || tmpInt>10000)) {
	       settingsMaxHistorySize.setErrorMessage(text("settingsGeoHistoryErrorText"));
	       valid = false;
	    } else {
	        settingsMaxHistorySize.setErrorMessage(null);
	    }
		// Read back by hasRefusedValue to tell PendingChanges that a value is refused.
		settingsValid.set_Boolean(valid);

		// Every re-check of the fields refreshes the pending changes
		if(!refreshing && pending != null) pending.update();

		if(event != null) {
			// The restart flag is resolved from this event's session.
			var gyro = event.getAppSessionGyro();
			// Flag the dashboard for a restart
			((VSField)gyro.getRuntimePropFromReference("ServerAdmin:/vs/dashboard/restart", true)).set_Boolean(true);
		}

	    // An empty host name leaves nothing to test, so the action is disabled.
	    testConnection.setEnabled((!settingsHostName.isNull() && !settingsHostName.get_String().equals("")));
	}

	/**
	 * Loads one optional integer field: absent field, no action; absent property, field cleared to
	 * null.
	 */
	private static void refreshInteger(VSField field, ServerSettings serverSettings, String name) throws PropException {
		IntProp tmpInt;
		if (field == null) return; // optional field, absent in this VirtualSpace
		tmpInt = serverSettings.getProp(name, IntProp.class);
		field.set_Integer(tmpInt != null ? tmpInt.getInt() : null);
	}

	// Range check of an optional numeric field: null or empty is accepted, anything
	// else must lie within [min,max]. Returns the result, to be combined with the
	// other checks.
	private static boolean checkRange(VSField field, int min, int max, String message)
	        throws PropException {
		Value raw;
		int tmpInt;
		if (field == null) return true; // optional field, absent in this VirtualSpace
		// get_Integer is called only when the raw text is non-empty. Example: chunk size 32 with
		// range 64..8192 sets the message and returns false; an empty field clears the message and
		// returns true.
		if(!(raw = field.getRawValue()).isNull() && !raw.toString().isEmpty()
		        && ((tmpInt = field.get_Integer()) < min || tmpInt > max)) {
			field.setErrorMessage(message);
			return false;
		}
		field.setErrorMessage(null);
		return true;
	}

	// Checks the secrets context change with the settings; true when accepted
	private static boolean checkSecretsContext(VSField field, ServerSettings serverSettings) {
		String refused;
		if(field == null) return true; // optional field, absent in this VirtualSpace
		// checkSecretsContextChange returns a refusal text or null, and that value becomes the
		// field's message, so null clears any earlier error.
		refused = serverSettings.checkSecretsContextChange(field.get_String());
		field.setErrorMessage(refused);
		return refused == null;
	}

	// The permitted types are a comma separated list of media types "type/subtype"
	// without spaces; empty entries are ignored.
	private boolean checkTypes(VSField field) {
		String types;
		int slash;
		if(field == null) return true; // optional field, absent in this VirtualSpace
		// A null string is accepted, like an empty one.
		if((types = field.get_String()) != null) {
			for(String part: types.split(",")) {
				part = part.trim();
				if(part.isEmpty()) continue;
				slash = part.indexOf('/');
				// Refused entries: a slash at index 0 ("/png"), a trailing slash ("text/"), a
				// second slash ("a/b/c"), a missing slash (index -1), or an inner space ("image/
				// png"). Surrounding spaces were trimmed above, so " image/png " passes.
				if(slash < 1 || slash == part.length() - 1 || part.indexOf('/', slash + 1) >= 0
				        || part.indexOf(' ') >= 0) {
					// The offending entry is passed to the text as the "type" parameter.
					field.setErrorMessage(text("settingsMediaTypeErrorText", "type", part));
					return false;
				}
			}
		}
		field.setErrorMessage(null);
		return true;
	}

	// Clears the given fields (absent ones are skipped) and removes the text of
	// their spinners.
	private void setNull(VSField... fields) throws PropException {
		for(VSField field: fields) {
			if(field == null) continue; // optional field, absent in this VirtualSpace
			// Null rather than 0: a blank INTEGER field is saved as removal of its property (see
			// Item.apply).
			field.set_Integer(null);
			// Only listeners that are UISpinner instances are touched; other listeners of the
			// field are left as they are.
			for(IVSFieldListener fl: field.getFieldListeners()) {
				if(fl instanceof UISpinner) {
					((UISpinner)fl).removeProp(Atom.TEXT);
				}
			}
		}
	}

    // Clears the "Port number" field
    @OnVSAction(name = "settings/database/resetPort")
    public void resetPort(VSActionEvent event) throws PropException {
		// Clearing the port also lets the check treat it as blank, which is always accepted.
		setNull(settingsHostPort);
    }

    // Clears the "Log max size" field
    @OnVSAction(name = "settings/logging/resetLoggingMaxSize")
    public void resetLoggingMaxSize(VSActionEvent event) throws PropException {
		setNull(settingsMaxLog);
    }

    // Clears the "Log history" field
    @OnVSAction(name = "settings/logging/resetHistoryLog")
    public void resetHistoryLog(VSActionEvent event) throws PropException {
		setNull(settingsHistorySize);
    }

    // Clears the "File Max Size" field
    @OnVSAction(name = "settings/uploadFiles/resetMaxUpload")
    public void resetMaxUpload(VSActionEvent event) throws PropException {
		setNull(settingsMaxFileSize);
    }

    // Clears the seven upload-limit fields of the group
    @OnVSAction(name = "settings/uploadFiles/resetUploadLimits")
    public void resetUploadLimits(VSActionEvent event) throws PropException {
		// Absent optional fields among these are skipped by setNull.
		setNull(settingsUploadServerQuota, settingsUploadSessionQuota, settingsUploadMaxFiles,
				settingsUploadChunkSize, settingsUploadIdleTimeout, settingsUploadStartTimeout,
				settingsUploadMaxPause);
    }

    // Clears the "Key age" field
    @OnVSAction(name = "settings/security/resetSecurity")
    public void resetSecurity(VSActionEvent event) throws PropException {
		setNull(settingsMaxKeyAge);
    }

    // No action
    @OnVSAction(name = "settings/clients/resetIdleTimeout")
    public void resetIdleTimeout(VSActionEvent event) throws PropException {
    }

    // No action
    @OnVSAction(name = "settings/clients/resetDormantTimeout")
    public void resetDormantTimeout(VSActionEvent event) throws PropException {
    }

    // No action
    @OnVSAction(name = "settings/clients/resetHearthbeatInterval")
    public void resetHearthbeatInterval(VSActionEvent event) throws PropException {
    }

    @OnVSAction(name = "settings/transaction/resetMinLen")
    public void resetMinLen(VSActionEvent event) throws PropException {
		// Cleared like the other integer fields; a blank minimum also disables the min/max cross
		// check.
		setNull(settingsMinTrans);
    }

    @OnVSAction(name = "settings/transaction/resetMaxLen")
    public void resetMaxLen(VSActionEvent event) throws PropException {
		// A blank maximum skips the cross check in onSettingsChange.
		setNull(settingsMaxTrans);
    }

    @OnVSAction(name = "settings/transaction/resetCount")
    public void resetCount(VSActionEvent event) throws PropException {
		// Clears the count field; when saved blank, $cache.count is removed.
		setNull(settingsTransCount);
    }

    @OnVSAction(name = "settings/geolocation/resetGeolocation")
    public void resetGeolocation(VSActionEvent event) throws PropException {
        // Clears the field behind $maxLocationHistory.
        setNull(settingsMaxHistorySize);
    }

    // Forwards to the save action of the dashboard
    @OnVSAction(name = "serverAction")
    public void onSaveSettings(VSActionEvent event) {
	    ((VSAction)event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings", true)).invokeExecute();
    }

    @OnVSAction(name = "settings/database/testConnection")
    public void testConnection(VSActionEvent event) throws ValueConversionException, KStringException {
	    event.getAppSessionGyro().messageBox(null, 3, text("settingsTestConnectionTitleText"), text("settingsNotImplementedText"));
    }

	// IP2Location dialog
	@OnVSFocus(name = "settings/ip2location")
	public void onIP2LocationFocus(VSFocusEvent event) throws PropException {
		// The dialog exists only when the VirtualSpace has the ip2location group, hence the null
		// guard repeated in each forwarder below.
		if(this.ip2location != null) ip2location.onFocus(event);
	}

	@OnVSChanges(
			{ @OnVSChange(name = "settings/ip2location/enabled"),
			  @OnVSChange(name = "settings/ip2location/token"),
			  @OnVSChange(name = "settings/ip2location/databasePath"),
			  @OnVSChange(name = "settings/ip2location/database"),
			  @OnVSChange(name = "settings/ip2location/ipMode"),
			  @OnVSChange(name = "settings/ip2location/memoryMapped") } )
	public void onIP2LocationChange(VSChangeEvent event) throws PropException {
		// All six dialog fields share one change handler on the dialog.
		if(this.ip2location != null) ip2location.onChange();
	}

	@OnVSAction(name = "settings/ip2location/reconfigure")
	public void onIP2LocationReconfigure(VSActionEvent event) throws PropException {
		if(this.ip2location != null) ip2location.onReconfigure();
	}

	@OnVSAction(name = "settings/ip2location/updateNow")
	public void onIP2LocationUpdateNow(VSActionEvent event) throws PropException {
		if(this.ip2location != null) ip2location.onUpdateNow();
	}

	@OnVSAction(name = "settings/ip2location/recoverySettings")
	public void onIP2LocationRecoverySettings(VSActionEvent event) throws PropException {
		if(this.ip2location != null) ip2location.onRecoverySettings();
	}

	@OnVSAction(name = "settings/ip2location/triggerRecovery")
	public void onIP2LocationTriggerRecovery(VSActionEvent event) {
		if(this.ip2location != null) ip2location.onTriggerRecovery();
	}

	@OnVSAction(name = "settings/ip2location/clearAlert")
	public void onIP2LocationClearAlert(VSActionEvent event) throws PropException {
		if(this.ip2location != null) ip2location.onClearAlert();
	}

	@OnVSAction(name = "settings/ip2location/showHistory")
	public void onIP2LocationShowHistory(VSActionEvent event) throws PropException {
		if(this.ip2location != null) ip2location.onShowHistory();
	}

	@OnVSAction(name = "settings/ip2location/clearErrors")
	public void onIP2LocationClearErrors(VSActionEvent event) throws PropException {
		if(this.ip2location != null) ip2location.onClearErrors();
	}

	@OnVSAction(name = "settings/ip2location/close")
	public void onIP2LocationClose(VSActionEvent event) throws PropException {
		if(this.ip2location != null) ip2location.onClose();
	}

	/**
	 * Recovery mode has its own handler, separate from the threshold and flag fields below.
	 */
	@OnVSChange(name = "settings/ip2location/recovery/mode")
	public void onIP2LocationRecoveryModeChange(VSChangeEvent event) throws PropException {
		if(this.ip2location != null) ip2location.onRecoveryModeChange();
	}

	@OnVSChanges(
			{ @OnVSChange(name = "settings/ip2location/recovery/initFailureThreshold"),
			  @OnVSChange(name = "settings/ip2location/recovery/lookupErrorThreshold"),
			  @OnVSChange(name = "settings/ip2location/recovery/maxAutoRecoveryAttempts"),
			  @OnVSChange(name = "settings/ip2location/recovery/recoveryCooldownMinutes"),
			  @OnVSChange(name = "settings/ip2location/recovery/recoverOnDownloadFailure"),
			  @OnVSChange(name = "settings/ip2location/recovery/recoverOnCorruption") } )
	public void onIP2LocationRecoveryChange(VSChangeEvent event) throws PropException {
		// The six recovery settings share one handler on the dialog.
		if(this.ip2location != null) ip2location.onRecoveryChange();
	}

	@OnVSAction(name = "settings/ip2location/recovery/ok")
	public void onIP2LocationRecoveryOK(VSActionEvent event) throws PropException {
		// Forwards the recovery dialog's OK action.
		if(this.ip2location != null) ip2location.onRecoveryOK();
	}

	// Opens the Account tab (SignIn:/vs/signin/entry/account) after the save/leave
	// question of the pending changes.
	@OnVSAction(name = "menu/account")
	public void onAccount(VSActionEvent event) {
		var gyro = event.getAppSessionGyro();
		var entry = gyro.getRuntimePropFromReference("SignIn:/vs/signin/entry/account", true);
		// When the reference does not resolve to a VSAction, nothing happens. Otherwise the
		// lambda, which runs the account entry for the triggering client session, is handed to
		// PendingChanges.leave together with the question text id.
		if(entry instanceof VSAction account) {
			PendingChanges.of(gyro).leave(event, "saveLeaveAccountText",
					() -> gyro.getVirtualizedVSComponent(account)
							.invokeExecute(event.getTriggerClientSessionGyro()));
		}
	}

	private String text(String id, Object... pairs) {
		// Extra arguments are name/value pairs, as in text("settingsMediaTypeErrorText", "type",
		// part).
		return AdminTexts.text(nsSettings, id, pairs);
	}

	// ---- Guided save/roll back (see PendingChanges) ----

	// One editable setting of the page: the field path that names it in the change
	// list, the ServerSettings property name it is saved under, its value type and the
	// VSField bearing it (null for the environment and the log level, read from
	// their tables).
	private final class Item {
		final VSField field;
		// The VirtualSpace path of the field (group/field): the key of the LABELS table
		final String path;
		/**
		 * ServerSettings property name. It is also the label fallback in getChanges and the name
		 * reported to the save run.
		 */
		final String key;
		final Kind kind;
		Item(VSField field, String path, String key, Kind kind) {
			this.field = field; this.path = path; this.key = key; this.kind = kind;
		}
		// What the given settings hold for this setting
		Object held(ServerSettings ss) {
			switch(kind) {
			case TEXT:
				return empty(ss.getString(key));
			case DESCRIPTION:
				return empty(ss.getDescription());
			case STRIPPED:
				return stripped(ss.getString(key));
			case INTEGER: {
				IntProp ip;
				return (ip = ss.getProp(key, IntProp.class)) != null ? ip.getInt() : null; }
			case FLAG:
				return ss.getBool(key);
			case FLAG_ON:
				return ss.getBool(key, true);
			case ENVIRONMENT:
				// Ignores key and reads the current default environment name.
				return ss.getDefaultServerConfigurationEnvironmentName();
			case LOG_LEVEL: {
				IntProp ip;
				return (ip = ss.getProp(key, IntProp.class)) != null ? ip.getInt() - 1 : Integer.valueOf(-1); }
			}
			return null;
		}
		// What the dashboard currently shows for it
		Object shown() throws PropException {
			switch(kind) {
			case TEXT: case DESCRIPTION:
				return empty(field.get_String());
			case STRIPPED:
				return stripped(field.get_String());
			case INTEGER:
				// Blank text is null, which matches an absent integer property.
				return blank(field) ? null : field.get_Integer();
			case FLAG: case FLAG_ON:
				return field.get_Boolean();
			case ENVIRONMENT: {
				VSRow row;
				// Takes column 0 of the first selected row, the environment name.
				return (row = envTable.getFirstSelectedRow()) != null ? row.getValue(0).toString() : null; }
			case LOG_LEVEL:
				return settingsLogLevelTable.getSelectedIndex();
			}
			return null;
		}
		boolean isChanged(ServerSettings ss) {
			try {
				// Any read or compare failure makes the item count as changed, so it is listed and
				// applied.
				Object now = shown();
				if(now == null) {
					// No selected environment is not a change
					if(kind == Kind.ENVIRONMENT) return false;
					// A null flag is a change only if the property is set
					if(kind == Kind.FLAG || kind == Kind.FLAG_ON) return ss.getProp(key) != null;
				}
				Object was = held(ss);
				// Example: an INTEGER field showing 8080 against a held $dbPort of 80 gives true;
				// an empty field against an absent property gives null == null, so false.
				return now == null ? was != null : !now.equals(was);
			} catch(PropException | RuntimeException e) {
				return true;
			}
		}
		// Writes the edited value into the settings, or removes the property when the
		// field is empty.
		void apply(ServerSettings ss) throws PropException {
			switch(kind) {
			case TEXT: case DESCRIPTION: {
				String s;
				// An empty TEXT field is stored as "", not removed; only a null string removes the
				// property.
				if((s = field.get_String()) != null) ss.setString(key, s); else ss.removeProp(key);
				break; }
			case STRIPPED: {
				String s;
				// Unlike TEXT, an empty or all-blank value removes the property.
				if(!(s = stripped(field.get_String())).isEmpty()) ss.setString(key, s); else ss.removeProp(key);
				break; }
			case INTEGER:
				if(!blank(field)) ss.setInt(key, field.get_Integer()); else ss.removeProp(key);
				break;
			case FLAG: case FLAG_ON: {
				Boolean b;
				if((b = field.get_Boolean()) != null) ss.setBool(key, b); else ss.removeProp(key);
				break; }
			case ENVIRONMENT: {
				VSRow row;
				// With no selected row the default environment is left as it is, consistent with
				// isChanged reporting no change.
				if((row = envTable.getFirstSelectedRow()) != null) ss.setString(key, row.getValue(0).toString());
				break; }
			case LOG_LEVEL: {
				int inx;
				// Row index to 1-based level: row 2 is written as 3, and no selection removes
				// $logLevel.
				if((inx = settingsLogLevelTable.getSelectedIndex()) > -1) ss.setInt(key, inx + 1); else ss.removeProp(key);
				break; }
			}
		}
	}

	/**
	 * Maps an item's path to the text id of its label in the change list. Paths without an entry,
	 * such as the three authentication items, are listed under their property name.
	 */
	private static final Map<String, String> LABELS = Map.ofEntries(
			Map.entry("general/description", "descriptionText"),
			Map.entry("general/secretsContext", "secretsContextText"),
			Map.entry("general/defaultEnvironment", "defaultEnvironmentText"),
			Map.entry("database/autoCreateTable", "autoCreateTablesText"),
			Map.entry("database/databaseDirectory", "databaseDirectoryText"),
			Map.entry("database/hostname", "hostNameText"),
			Map.entry("database/portNumber", "portNumberText"),
			Map.entry("database/autoStartServer", "autoStartServerText"),
			Map.entry("logging/fileName", "fileNameText"),
			Map.entry("logging/fileLogMaxSize", "fileLogMaxSizeText"),
			Map.entry("logging/logLevel", "logLevelText"),
			Map.entry("logging/logToConsole", "logToConsoleText"),
			Map.entry("logging/historySize", "historySizeText"),
			Map.entry("uploadFiles/allowUploadFiles", "allowUploadText"),
			Map.entry("uploadFiles/fileUploadMaxSize", "fileLogMaxSizeText"),
			Map.entry("uploadFiles/stagingDirectory", "stagingDirectoryText"),
			Map.entry("uploadFiles/serverQuota", "serverQuotaText"),
			Map.entry("uploadFiles/sessionQuota", "sessionQuotaText"),
			Map.entry("uploadFiles/maxFiles", "maxFilesText"),
			Map.entry("uploadFiles/chunkSize", "chunkSizeText"),
			Map.entry("uploadFiles/idleTimeout", "idleTimeoutText"),
			Map.entry("uploadFiles/startTimeout", "startTimeoutText"),
			Map.entry("uploadFiles/maxPause", "maxPauseText"),
			Map.entry("uploadFiles/permittedTypes", "permittedTypesText"),
			Map.entry("security/maxServerKeyAge", "maximumServerKeyAgeText"),
			Map.entry("webServer/externalServerURL", "externalServerUrlText"),
			Map.entry("webServer/rootDirectory", "rootDirectoryText"),
			Map.entry("webServer/directoryListing", "directoryListingText"),
			Map.entry("webServer/useGzip", "useGzipText"),
			Map.entry("transaction/minLenght", "minimumLenghtText"),
			Map.entry("transaction/maxLenght", "maximumLenghtText"),
			Map.entry("transaction/count", "countLRUText"),
			Map.entry("geolocation/maxHistorySize", "maxHistorySizeText"));
	/**
	 * Filled by bindItems; its order is the order of the change list and of the save.
	 */
	private final List<Item> items = new ArrayList<>();
	/**
	 * The session's PendingChanges, set in onSettingsCreate. Until then, the null tests skip every
	 * update.
	 */
	private PendingChanges pending;

	private void bindItems() {
		// Cleared first so that a second create does not duplicate entries.
		items.clear();
		// The description is saved under the name of Atom.DESCR and read back with
		// getDescription().
		item(settingsDescription, "general/description", Atom.DESCR.getAtomName(), Kind.DESCRIPTION);
		item(settingsSecretsContext, "general/secretsContext", "$secretsContext", Kind.STRIPPED);
		// The environment and log level have no VSField, so they are added directly instead of
		// through item(), which would drop them.
		items.add(new Item(null, "general/defaultEnvironment", "$defaultConfigEnv", Kind.ENVIRONMENT));
		item(settingsAutoCreate, "database/autoCreateTable", "$dbAutoCreate", Kind.FLAG_ON);
		item(settingsDBDirectory, "database/databaseDirectory", "$dbDirectory", Kind.TEXT);
		item(settingsHostName, "database/hostname", "$dbHost", Kind.TEXT);
		item(settingsHostPort, "database/portNumber", "$dbPort", Kind.INTEGER);
		item(settingsAutoStart, "database/autoStartServer", "$dbAutoStart", Kind.FLAG_ON);
		item(settingsLoggingFile, "logging/fileName", "$logFileName", Kind.TEXT);
		item(settingsMaxLog, "logging/fileLogMaxSize", "$maxLogFileSize", Kind.INTEGER);
		items.add(new Item(null, "logging/logLevel", "$logLevel", Kind.LOG_LEVEL));
		item(settingsLogConsole, "logging/logToConsole", "$logToConsole", Kind.FLAG_ON);
		item(settingsHistorySize, "logging/historySize", "$logHistorySize", Kind.INTEGER);
		item(settingsAllowUpload, "uploadFiles/allowUploadFiles", "$upload.allow", Kind.FLAG);
		item(settingsMaxFileSize, "uploadFiles/fileUploadMaxSize", "$upload.maxSize", Kind.INTEGER);
		item(settingsUploadDirectory, "uploadFiles/stagingDirectory", "$upload.dir", Kind.TEXT);
		item(settingsUploadServerQuota, "uploadFiles/serverQuota", "$upload.quota.server", Kind.INTEGER);
		item(settingsUploadSessionQuota, "uploadFiles/sessionQuota", "$upload.quota.session", Kind.INTEGER);
		item(settingsUploadMaxFiles, "uploadFiles/maxFiles", "$upload.maxFiles", Kind.INTEGER);
		item(settingsUploadChunkSize, "uploadFiles/chunkSize", "$upload.chunkSize", Kind.INTEGER);
		item(settingsUploadIdleTimeout, "uploadFiles/idleTimeout", "$upload.idleTimeout", Kind.INTEGER);
		item(settingsUploadStartTimeout, "uploadFiles/startTimeout", "$upload.startTimeout", Kind.INTEGER);
		item(settingsUploadMaxPause, "uploadFiles/maxPause", "$upload.maxPause", Kind.INTEGER);
		item(settingsUploadTypes, "uploadFiles/permittedTypes", "$upload.types", Kind.STRIPPED);
		item(settingsMaxKeyAge, "security/maxServerKeyAge", "$maxServerKeyAge", Kind.INTEGER);
		item(settingsExternalServer, "webServer/externalServerURL", "$extServerURL", Kind.TEXT);
		item(settingsRootDirectory, "webServer/rootDirectory", "$fileProviderRoot", Kind.TEXT);
		item(settingsDirectoryListing, "webServer/directoryListing", "$dirList", Kind.FLAG);
		item(settingsGZip, "webServer/useGzip", "$gzip", Kind.FLAG);
		item(settingsRealm, "authentication/realm", "$realm", Kind.TEXT);
		item(settingsRealmFile, "authentication/realmPropertiesFile", "$realmProperties", Kind.TEXT);
		item(settingsBasicAuth, "authentication/basic", "$auth.basic", Kind.FLAG);
		item(settingsMinTrans, "transaction/minLenght", "$cache.minLength", Kind.INTEGER);
		item(settingsMaxTrans, "transaction/maxLenght", "$cache.maxLength", Kind.INTEGER);
		item(settingsTransCount, "transaction/count", "$cache.count", Kind.INTEGER);
		item(settingsMaxHistorySize, "geolocation/maxHistorySize", "$maxLocationHistory", Kind.INTEGER);
	}

	private void item(VSField field, String path, String key, Kind kind) {
		// Absent optional fields are not tracked, so they never appear as changes and are never
		// written.
		if(field != null) items.add(new Item(field, path, key, kind));
	}

	private List<Item> changedItems(ServerSettings ss) {
		List<Item> changed = new ArrayList<>();
		// Asks every item and keeps the changed ones in items order.
		for(Item item: items) if(item.isChanged(ss)) changed.add(item);
		return changed;
	}

	private static String empty(String s) {
		return s != null ? s : "";
	}

	private static String stripped(String s) {
		return s != null ? s.strip() : "";
	}

	private static boolean blank(VSField field) {
		Value raw;
		// True for a null field, a null raw value or empty raw text; only non-blank fields are
		// passed to get_Integer by the callers.
		return field.isNull() || (raw = field.getRawValue()).isNull() || raw.toString().isEmpty();
	}

	// ---- PendingChanges.Page ----

	@Override
	public String getPageTitle() {
		// Title under which PendingChanges groups this page's changes.
		return text("savePageSettingsText");
	}

	@Override
	public List<PendingChanges.Change> getChanges() {
		List<PendingChanges.Change> changes = new ArrayList<>();
		// Nothing is reported during a load or before the VirtualSpace exists, so half-loaded
		// fields never show as edits.
		if(refreshing || nsSettings == null) return changes;
		for(Item item: changedItems(server.getServerProperties().getServerSettings())) {
			String id = LABELS.get(item.path);
			// Label text when the path has one, otherwise the property name; the property name is
			// the second value in both cases.
			changes.add(new PendingChanges.Change(id != null ? text(id) : item.key, item.key));
		}
		return changes;
	}

	@Override
	public boolean hasRefusedValue() {
		try {
			// Only an explicit false counts as refused. Before create the flag is null and nothing
			// is refused, and a read error counts as refused.
			return settingsValid != null && Boolean.FALSE.equals(settingsValid.get_Boolean());
		} catch(PropException e) {
			return true;
		}
	}

	@Override
	public void applyChanges(PendingChanges.SaveRun run) throws PropException {
		// Each written property is reported to the run before run.next() is called.
		for(String name: applySettings()) run.applied(name);
		run.next();
	}

	@Override
	public void discardChanges() {
		try {
			// Reloading overwrites every edit. Its closing onSettingsChange(null) re-runs the
			// checks and refreshes the pending changes.
			refreshSettings();
		} catch(PropException | KStringException e) {
			ILog.SEVERE(getClass(), "The Settings page could not show the server's settings again after a discard", e);
		}
	}

	@OnVSAction(name = "menu/save")
	public void onSaveAll(VSActionEvent event) {
		// Saving all pages goes through PendingChanges, which calls applyChanges on each
		// registered page, this one included.
		PendingChanges.of(event.getAppSessionGyro()).save(event);
	}
}
