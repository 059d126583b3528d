package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.prop.ServerAppConfig;
import com.galvedor.server.prop.ServerAppConfigs;
import com.galvedor.server.prop.ServerApplicationSetupException;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.prop.WebServerPortConfig;
import com.galvedor.server.user.mfa.SignInPolicies;
import com.galvedor.server.user.mfa.SignInSettingsRules;
import com.galvedor.server.user.mfa.StrongAuthGuards;
import com.galvedor.server.user.passkey.PasskeySettings;
import com.galvedor.text.KString;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.user.StrongAuthPolicy;
import com.galvedor.user.StrongAuthSupport;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@VS(ref="ServerAdmin:/vs/applications")
public class ApplicationsDesktop
{
	/** An application with no environment (yet): not (yet) in the server configuration */
	static final String NO_ENVIRONMENT = "-";

	/** The selected groups runs in any group */
	static final String ALL_GROUPS = "*";

	/** The group choice of an applications definition */
	static final String MODE_ALL_APPS = "allapps"; // definition has empty groups
	static final String MODE_ANY      = "any";     // definition has the * in its groups
	static final String MODE_THESE    = "these";   // definition has selected groups

	/** The mark of a ticked row */
	static final String TICK = "\u2713"; // check mark

	/**
	 * Column indices of the group and port tables: the tick first, then the name.
	 */
	private static final int COL_TICK = 0;
	private static final int COL_NAME = 1;

	private VSTable applicationsTable;
	private VSField appName, appDescription, appFile, appAliases, appKeyGoogleMaps, appWebEngineThreshold;
	private VSField appStrongPreset;
	private final Map<String, VSField> appStrongFactors = new LinkedHashMap<>();
	private final Map<String, VSField> appStrongMandatory = new LinkedHashMap<>();
	private VSField appStrongCount, appStrongFloor, appStrongDevice, appStrongWho;
	private VSField appStrongConsequence, appStrongEffective;
	/** True while the strength fields are filled, so that their changes are ignored */
	private boolean fillingStrong;
	/** True while the administrator chooses factors by hand, so that the factor fields keep their visibility */
	private boolean strongCustom;
	private VSField appEnvField, appTitle, appGroupsMode;
	private VSTable appGroups, appEnv, appPortsTable;
	private VSField appAllPorts;
	/** The group of the custom strength factors */
	private VSGroup strongCustomBox;
	/** True while a row tick is set from the code */
	private boolean ticking;
	private VSAction appSave, appDelete, appEdit;
	private VSGroup applications;
	private VSField rowInfo;
	private VirtualSpace mainVS;	// to get the texts for the language
	private VSField errorMessage; // error message common for all fields
	/** True if an add dialog is shown, false otherwise */
	private Boolean isAppAdded;
	/** The shown application definition; null for a dialog shown for adding */
	private ServerAppConfig editedConfig;
	/** The groups and ports that were ticked when the dialog was filled */
	private String[] filledGroups = new String[0];
	private String[] filledPorts = new String[0];
	/** One line of the approval warnings about the sign-in strength that was saved, or null */
	private String strongWarning;


	/**
	 * Creates the desktop with the applications
	 */
	@OnVSCreate(name="")
	public void onAppsCreate(VSCreateEvent e) throws NotFoundException, PropException, IOException, ServerApplicationSetupException
	{
		VirtualSpace nsMain = e.getVirtualSpace();
		mainVS = nsMain;
		applicationsTable = nsMain.getTable("applications/applications");
		appName        = nsMain.getField("applicationDetails/name");
		appFile        = nsMain.getField("applicationDetails/file");
		appTitle       = nsMain.getField("applicationDetails/title");
		appGroupsMode  = nsMain.getField("applicationDetails/groupsMode");
		appGroups      = nsMain.getTable("applicationDetails/selectedGroups");
		applications   = nsMain.getGroup("applications");
		appSave        = nsMain.getAction("applicationDetails/save");
		appDelete      = nsMain.getAction("applications/deleteApp");
		appEdit        = nsMain.getAction("applications/editApp");

		appDescription   = nsMain.getField("applicationDetails/description");
		appAliases       = nsMain.getField("applicationDetails/aliases");
		appKeyGoogleMaps = nsMain.getField("applicationDetails/keyGoogleMaps");
		appWebEngineThreshold = nsMain.getField("applicationDetails/webEngineThreshold");
		appEnvField      = nsMain.getField("applicationDetails/env");
		appEnv           = nsMain.getTable("applicationDetails/tableEnv");
		appAllPorts      = nsMain.getField("applicationDetails/allPorts");
		appPortsTable    = nsMain.getTable("applicationDetails/portsTable");

		strongCustomBox      = nsMain.getGroup("applicationDetails/strongCustomBox");

		// a change of the row selection updates the ticks
		appGroups.addListener(sel -> tick(appGroups));
		appPortsTable.addListener(sel -> tick(appPortsTable));

		rowInfo = nsMain.getField("applications/rowInfo");
		errorMessage = nsMain.getField("applicationDetails/errorMessage");

		// the sign-in strength fields of the dialog
		appStrongPreset = nsMain.getField("applicationDetails/strongPreset");
		for (String f: StrongAuthTexts.FACTORS)
		{
			// Field names carry the factor with a capital first letter, for example "passkey" →
			// "strongFactorPasskey".
			String n = Character.toUpperCase(f.charAt(0)) + f.substring(1);
			appStrongFactors.put(f, nsMain.getField("applicationDetails/strongCustomBox/strongFactor"+n));
			appStrongMandatory.put(f, nsMain.getField("applicationDetails/strongCustomBox/strongMandatory"+n));
		}
		appStrongCount = nsMain.getField("applicationDetails/strongCustomBox/strongCount");
		appStrongFloor = nsMain.getField("applicationDetails/strongCustomBox/strongFloor");
		appStrongDevice = nsMain.getField("applicationDetails/strongCustomBox/strongDevice");
		appStrongWho = nsMain.getField("applicationDetails/strongCustomBox/strongWho");
		appStrongConsequence = nsMain.getField("applicationDetails/strongConsequence");
		appStrongEffective = nsMain.getField("applicationDetails/strongEffective");
		// The unsupported preset is shown disabled
		nsMain.getField("applicationDetails/strongPresetUnsupported").setEnabled(false);
		// Factors without authentication support are disabled
		for (String f: StrongAuthTexts.FACTORS)
			if (!StrongAuthSupport.isSupported(f))
			{
				// Disabled at creation; enableStrongFields applies the same rule on each fill.
				appStrongFactors.get(f).setEnabled(false);
				appStrongMandatory.get(f).setEnabled(false);
			}

		isAppAdded = false;
		appDelete.setEnabled(false);
		appEdit.setEnabled(false);

		fillEnvironments();
		// With nothing selected, the first refresh restores index -1, so no row is selected.
		applicationsTable.setSelection(-1);
		onRefreshApplications(null);
	}

	/** Updates the buttons when the selected application row changes */
	@OnVSCreate(name="applications/applications")
	public void onAppTableCreate(VSCreateEvent e)
	{
		((VSTable)e.getSource()).addListener(sel -> updateRowState());
	}

	/** Sets buttons and info for the selected row. */
	private void updateRowState()
	{
		VSRow row = applicationsTable.getFirstSelectedRow();
		// Rows without an environment are loaded applications missing from the configuration. They
		// cannot be edited or deleted, and they show the command line text instead.
		boolean realApp = row != null && !NO_ENVIRONMENT.equals(row.getValue(0).toString());
		appEdit.setEnabled(realApp);
		appDelete.setEnabled(realApp);
		try
		{
			rowInfo.set_String(row == null ? "" : realApp ? "" : commandLineText());
		}
		catch (ValueConversionException exc)
		{
			ILog.WARNING(getClass(), "Cannot set the application row text: "+exc);
		}
	}

	/** Command line text */
	private String commandLineText()
	{
		// Falls back to the text ID when the table or the text is missing.
		GProp<?> prop = mainVS.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/text/texts-en", true);
		IClientSessionGyro client = AdminTexts.client(mainVS);
		if (prop instanceof TextTable tt)
		{
			KString ks = tt.getTextID("commandLineAppText", client != null ? client.getLanguageCode() : null, null);
			if (ks != null)
				return ks.isPLAIN() ? ks.getRawString() : ks.getPLAINString(null);
		}
		return "commandLineAppText";
	}

	/** Fills the environments of the server settings */
	private void fillEnvironments()
	{
		ServerSettings settings = ServerShell.getInstance().getServerSettings();
		appEnv.clear();

		for (ServerConfigEnvProps env: settings.getAllProps(ServerConfigEnvProps.class))
			appEnv.addRow(new Value(env.getPropAtom().getAtomName()));
	}

	/** Fills available applications */
	@OnVSAction(name="applications/refresh")
	public void onRefreshApplications(VSActionEvent e) throws ValueConversionException, NotFoundException
	{
		// The selected index, not the application, is restored after refilling. If rows were added
		// or removed, another row may end up selected.
		int appInd = applicationsTable.getSelectedIndex();
		applicationsTable.clear();

		ServerShell sh = ServerShell.getInstance();
		ServerSettings settings = sh.getServerSettings();

		// Fill applications from the environments
		for (ServerConfigEnvProps env: settings.getAllProps(ServerConfigEnvProps.class))
			for (ServerAppConfig app: env.getServerAppConfigs().getServerAppConfigs())
			{
				// A removed definition can still be listed by its environment, so it is skipped
				// here.
				if (app.isDisposed())
					continue; // skip removed application
				String fn = app.getFileName();
				Value[] values =
				{
					new Value(env.getPropAtom().getAtomName()),  // 0: ENV
					new Value(app.getAppID()),                   // 1: ID
					new Value(join(app.getAliasNames(), ",")),   // 2: ALIASES
					new Value(join(app.getPortNames(), ",")),    // 3: PORTS
					new Value(join(app.getGroupNames(), ", ")),  // 4: GROUPS
					new Value(fn != null ? fn : ""),             // 5: FILE
					new Value(strengthName(app))                 // 6: STRENGTH
				};
				applicationsTable.addRow(values);
			}

		// Show not in repository applications
		for (AppFactory factory: sh.getApplications())
		{
			String id = factory.getAppID();
			// Loaded applications that have a definition were listed above. Only the others get a
			// row with the NO_ENVIRONMENT mark.
			if (settings.findServerAppConfig(id) != null)
				continue; // already in repository

			AppDefinition def = factory.getAppDefinition();
			// Without a definition the row has no aliases. Aliases are sorted so that the
			// refreshed rows keep a stable order.
			String[] aliases = def != null ? def.getAppAliases().toArray(new String[0]) : new String[0];
			Arrays.sort(aliases);
			
			Value[] values =
			{
				new Value(NO_ENVIRONMENT),               // 0: ENV
				new Value(id),                           // 1: APP
				new Value(join(aliases, ",")),           // 2: ALIASES
				new Value(""),                           // 3: PORTS
				new Value(""),                           // 4: GROUPS
				new Value(""),                           // 5: FILE
				new Value(def == null || def.getStrongSource().isEmpty() ? NO_ENVIRONMENT // 6: STRENGTH
						: StrongAuthTexts.presetName(StrongAuthTexts.presetValue(def.getStrongSource()), this::text))
			};
			applicationsTable.addRow(values);
		}
		applicationsTable.setSelection(appInd);
		updateRowState();
	}

	/** Join names by separator. */
	static String join(String[] names, String sep)
	{
		if (names == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (String name: names)
		{
			// A null array gives "". For example, ["a","b"] with "," gives "a,b".
			if (sb.length() > 0)
				sb.append(sep);
			sb.append(name);
		}
		return sb.toString();
	}

	/** Returns the names of the selected rows */
	private static String[] selectedNames(VSTable table)
	{
		VSRow[] rows = table.getSelectedRows();
		String[] names = new String[rows.length];
		for (int i = 0; i < rows.length; i++)
			names[i] = rows[i].getValue(COL_NAME).toString();
		return names;
	}

	/**
	 * Shows the ticks of the selected rows in the first column.
	 * {@link #ticking} makes the listener of the change ignored.
	 */
	private void tick(VSTable table)
	{
		// The cell writes below can fire the table listener again. The flag makes that nested call
		// return at once, and finally clears it even when a write fails.
		if (ticking)
			return;
		ticking = true;
		try
		{
			for (VSRow row: table.getRows())
			{
				String now = row.isSelected() ? TICK : "";
				// Only cells whose tick differs are written, so an unchanged row fires no change.
				if (!now.equals(row.getValue(COL_TICK).toString()))
					row.getField(COL_TICK).set_String(now);
			}
		}
		catch (ValueConversionException exc)
		{
			ILog.WARNING(getClass(), "Cannot set the ticks of the table "+table.getPropName()+": "+exc);
		}
		finally
		{
			ticking = false;
		}
	}

	/** Gets the first column of all rows of a table */
	private static String[] allNames(VSTable table)
	{
		VSRow[] rows = table.getRows();
		String[] names = new String[rows.length];
		for (int i = 0; i < rows.length; i++)
			names[i] = rows[i].getValue(0).toString();
		return names;
	}

	/** Returns the index of a name in a list, or -1. */
	static int indexOf(String[] names, String name, boolean anyCase)
	{
		for (int i = 0; i < names.length; i++)
			if (anyCase ? names[i].toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH))
					: names[i].equals(name))
				return i;
		return -1;
	}

	/**
	 * The names to write back to the definition after a save: names ticked in the dialog.
	 * The filled names that are still chosen keep their spelling and order,
	 * the newly chosen names follow.
	 */
	static String[] savedNames(String[] filled, String[] chosen, boolean anyCase)
	{
		// First the filled names that are still chosen, in their filled order and spelling, then
		// the chosen names that were not filled. An unchanged choice therefore gives an array
		// equal to the filled one, which the edit path uses to skip writing the groups and ports.
		List<String> names = new ArrayList<>();
		for (String name: filled)
			if (indexOf(chosen, name, anyCase) >= 0)
				names.add(name);
		for (String name: chosen)
			if (indexOf(filled, name, anyCase) < 0)
				names.add(name);
		return names.toArray(new String[names.size()]);
	}

	/** The aliases of an application definition in the repository. */
	static Set<String> aliases(ServerAppConfig ac)
	{
		// A set keeps the alias order but drops repeats. It cannot be changed by its users.
		return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(ac.getAliasNames())));
	}

	/**
	 * Fills the groups and the ports of the dialog for the ticked names.
	 * A group or a port that does not exist on the server is added as
	 * a row of its own: its name is not lost.
	 */
	private void fillDialogTables(String[] groups, String[] ports) throws SQLException, ValueConversionException
	{
		filledGroups = groups != null ? groups.clone() : new String[0];
		filledPorts = ports != null ? ports.clone() : new String[0];

		GroupInfo[] all = GroupInfo.getAllGroups(true);
		String[] names = new String[all.length];
		for (int g = 0; g < all.length; g++)
			names[g] = all[g].getName();
		// The tick listeners must not run while rows are added and selected, because the ticks are
		// written here from the filled names.
		ticking = true;
		try
		{
			appGroups.clear();
			List<Integer> sel = new ArrayList<>();
			int i = 0;
			// Names that are not groups on the server come first, each ticked, so the selection
			// indices start at 0 for them. The server groups follow at the next index. "*" is
			// never shown as a row.
			for (String name: filledGroups)
				if (!ALL_GROUPS.equals(name) && indexOf(names, name, true) < 0)
				{
					appGroups.addRow(new Value(TICK), new Value(name), new Value(text("appGroupMissingText")));
					sel.add(i++);
				}
			for (GroupInfo group: all)
			{
				boolean named = indexOf(filledGroups, group.getName(), true) >= 0;
				appGroups.addRow(new Value(named ? TICK : ""),
						new Value(group.getName()), new Value(group.getDescription()));
				if (named)
					sel.add(i);
				i++;
			}
			appGroups.clearSelection();
			if (!sel.isEmpty())
				appGroups.setSelection(sel.stream().mapToInt(Integer::intValue).toArray());
			String mode =
					indexOf(filledGroups, ALL_GROUPS, false) >= 0 ? MODE_ANY :
					filledGroups.length == 0 ? MODE_ALL_APPS : MODE_THESE;
			appGroupsMode.set_String(mode);
			appGroups.setEnabled(MODE_THESE.equals(mode));

			appPortsTable.clear();
			sel.clear();
			i = 0;
			List<String> named = Arrays.asList(filledPorts);
			List<String> server = new ArrayList<>();
			for (WebServerPortConfig port: ServerShell.getInstance().getServerSettings().getPortConfigurations())
			{
				String name = port.getName();
				server.add(name);
				boolean on = named.contains(name);
				appPortsTable.addRow(new Value(on ? TICK : ""), new Value(name), new Value(portDetail(port)));
				if (on)
					sel.add(i);
				i++;
			}
			// Ports missing from the server come after the server ports, at the indices following
			// them. Port names are compared exactly, unlike group names.
			for (String name: filledPorts)
				if (!server.contains(name))
				{
					appPortsTable.addRow(new Value(TICK), new Value(name), new Value(text("appPortMissingText")));
					sel.add(i++);
				}
			appPortsTable.clearSelection();
			if (!sel.isEmpty())
				appPortsTable.setSelection(sel.stream().mapToInt(Integer::intValue).toArray());
			// An empty port list means listening on any port, so the table is disabled for it.
			appAllPorts.set_Boolean(filledPorts.length == 0);
			appPortsTable.setEnabled(filledPorts.length != 0);
		}
		finally
		{
			ticking = false;
		}
	}

	/** One line of the port detail: type, port number, domains. */
	private static String portDetail(WebServerPortConfig port)
	{
		String domains = port.getDomainNames();
		return port.getType()+" "+port.getPort()+
				(domains == null || domains.isEmpty() ? "" : ", "+domains);
	}

	/** Groups enabled only while the definition narrows to selected groups. */
	@OnVSChange(name="applicationDetails/groupsMode")
	public void onGroupsModeChange(VSChangeEvent e) throws ValueConversionException
	{
		appGroups.setEnabled(MODE_THESE.equals(appGroupsMode.get_String()));
	}

	/** Ports enabled only while the definition narrows. */
	@OnVSChange(name="applicationDetails/allPorts")
	public void onAllPortsChange(VSChangeEvent e) throws ValueConversionException
	{
		appPortsTable.setEnabled(!Boolean.TRUE.equals(appAllPorts.get_Boolean()));
	}

	/** The group names the group mode chooses; null when nothing is ticked. */
	private String[] chosenGroups() throws ValueConversionException
	{
		String mode = appGroupsMode.get_String();
		// A definition that already holds "*" keeps its whole group list, other names included.
		// Otherwise "*" alone is saved.
		if (MODE_ANY.equals(mode))
			return indexOf(filledGroups, ALL_GROUPS, false) >= 0
					? filledGroups.clone() : new String[] {ALL_GROUPS};
		if (!MODE_THESE.equals(mode))
			// all applications: an empty group list
			return new String[0];
		String[] names = selectedNames(appGroups);
		// Null, not an empty array, because an empty group list means all applications. The save
		// refuses a null choice.
		return names.length == 0 ? null : names;
	}

	/** The port names the port choice selects; null when nothing is ticked. */
	private String[] chosenPorts() throws ValueConversionException
	{
		if (Boolean.TRUE.equals(appAllPorts.get_Boolean()))
			// listening on any port is omitting the list
			return new String[0];
		String[] names = selectedNames(appPortsTable);
		return names.length == 0 ? null : names;
	}

	/**
	 * Shows an error message of the dialog and opens the page
	 * of its field.
	 */
	private void refuse(String message, VSField field) throws ValueConversionException
	{
		errorMessage.set_String(message);
		String why = field.requestFocus();
		// A page that cannot be opened is only logged. The message is still set.
		if (why != null)
			ILog.FINE(getClass(), "The page of "+field.getPropName()+" was not opened: "+why);
	}

	/**
	 * Prepares an empty application definition dialog with the default environment.
	 * {@link #onApplicationValueChange} keeps saving disabled until the name,
	 * the source, and the alias list validate.
	 */
	@OnVSAction(name="applications/addApp")
	public void onAddApp(VSActionEvent e) throws FocusException, NotFoundException, ValueConversionException, SQLException
	{
		isAppAdded = true;
		editedConfig = null;
		appTitle.set_String(text("appTitleAddText"));
		appName.set_String("");
		appFile.set_String("");
		appDescription.set_String("");
		appAliases.set_String("");
		appKeyGoogleMaps.set_String("");
		appWebEngineThreshold.set_Integer(null);
		errorMessage.set_String("");

		strongCustom = false;
		fillStrong(StrongAuthPolicy.Source.NONE, null,
				ServerShell.getInstance().getServerSettings().getDefaultServerConfigurationEnvironmentName());
		appName.setReadOnly(false);
		appEnvField.setReadOnly(false);

		fillEnvironments();	
		String[] envNames = allNames(appEnv);
		// When the default environment is not in the list, indexOf gives -1 and the first row is
		// chosen. An empty list leaves the field empty.
		int defaultIndex = Math.max(0, Arrays.asList(envNames).
				indexOf(ServerShell.getInstance().getServerSettings().getDefaultServerConfigurationEnvironmentName()));
		appEnv.setSelection(defaultIndex);
		appEnvField.set_String(envNames.length > 0 ? envNames[defaultIndex] : "");

		// The messages are set up front because an empty name and file are not valid yet, and
		// saving stays disabled until a change validates them.
		appName.setErrorMessage(text("appNameRequiredText"));
		appFile.setErrorMessage(text("appFileMissingText"));
		appAliases.clearMessage();
		appSave.setEnabled(false);
		fillDialogTables(null, null);
		appName.requestFocus();
	}

	/**
	 * Fills the application dialog from the definition of the server.
	 * The name and the environment are read-only.
	 */
	@OnVSAction(name="applications/editApp")
	public void onEditApp(VSActionEvent e) throws ValueConversionException, NotFoundException, FocusException, SQLException
	{
		VSRow row = applicationsTable.getFirstSelectedRow();
		if (row == null)
			return;
		String envName = row.getValue(0).toString();
		String id = row.getValue(1).toString();
		ServerAppConfig ac = definition(envName, id);
		if (ac == null)
		{
			ILog.WARNING(getClass(), "Cannot edit application \""+id+"\" of environment \""+envName+"\": not in the configuration");
			updateRowState();
			return;
		}
		isAppAdded = false;
		editedConfig = ac;
		appTitle.set_String(text("appTitleEditText").replace("{0}", id));

		// The environment the definition belongs to
		fillEnvironments();
		int envIndex = Arrays.asList(allNames(appEnv)).indexOf(envName);
		appEnv.setSelection(envIndex);
		appEnvField.set_String(envName);
		appName.set_String(id);
		String fn = ac.getFileName();
		appFile.set_String(fn != null ? fn : "");
		String descr = ac.getDescription();
		appDescription.set_String(descr != null ? descr : "");
		appAliases.set_String(join(ac.getAliasNames(), ","));
		String key = ac.getKeyGoogleMaps();
		appKeyGoogleMaps.set_String(key != null ? key : "");
		int threshold = ac.getWebEngineThreshold();
		// A negative threshold means none is set, and the field is shown empty.
		appWebEngineThreshold.set_Integer(threshold >= 0 ? threshold : null);
		errorMessage.set_String("");

		// An unreadable strength is shown as none, with its error
		StrongAuthPolicy.Source strong;
		try
		{
			strong = ac.getStrongSource();
		}
		catch (IllegalArgumentException exc)
		{
			// The unreadable value is shown as no strength, and its message stays in the error
			// line.
			strong = StrongAuthPolicy.Source.NONE;
			errorMessage.set_String(exc.getMessage()+".");
		}
		strongCustom = false;
		fillStrong(strong, id, envName);
		appName.clearMessage();
		appFile.clearMessage();
		appAliases.clearMessage();
		appName.setReadOnly(true);
		appEnvField.setReadOnly(true);
		fillDialogTables(ac.getGroupNames(), ac.getPortNames());
		appSave.setEnabled(true);
		appDescription.requestFocus();
	}

	/** The repository definition of a selected row. */
	private static ServerAppConfig definition(String envName, String id)
	{
		if (NO_ENVIRONMENT.equals(envName))
			return null;
		ServerConfigEnvProps env =
				ServerShell.getInstance().getServerSettings().getProp(envName, ServerConfigEnvProps.class);
		return env != null ? env.getServerAppConfigs().getServerAppConfig(id) : null;
	}

	/** Validates name, source and alias of the shown application. */
	@OnVSChanges(
	{
		@OnVSChange(name="applicationDetails/name"),
		@OnVSChange(name="applicationDetails/file"),
		@OnVSChange(name="applicationDetails/aliases")
	})
	public void onApplicationValueChange(VSChangeEvent e) throws ValueConversionException, NotFoundException
	{
		boolean validN = false, validF = false, validA = true;

		ServerShell sh = ServerShell.getInstance();
		ServerSettings settings = sh.getServerSettings();

		String id = appName.get_String();
		if (id == null || id.length() == 0)
		{
			appName.setErrorMessage(text("appNameRequiredText"));
		}
		else if (isAppAdded && (sh.getApplication(id) != null || settings.findServerAppConfig(id) != null))
		{
			// an added application must not use the ID of a loaded or defined one
			appName.setErrorMessage(text("appNameExistsText"));
		}
		else if (!Atom.isValidName(id))
		{
			appName.setErrorMessage(text("appNameInvalidText"));
		}
		else
		{
			validN = true;
			appName.clearMessage();
		}

		// The file must exist. An edited definition without a file name may keep it empty,
		// but never in case of add
		String filePath = appFile.get_String();
		// An edited definition that had no file name may keep the file empty. An added one always
		// needs an existing file on the server's file system.
		boolean noFileEntry = !isAppAdded && editedConfig != null && editedConfig.getFileName() == null &&
				(filePath == null || filePath.isEmpty());
		if (noFileEntry || (filePath != null && filePath.length() != 0 &&
				new File(filePath).exists()))
		{
			validF = true;
			appFile.clearMessage();
		}
		else
		{
			appFile.setErrorMessage(text("appFileMissingText"));
		}

		String err = null;

		// check aliases
		// Valid and not already used as application id or alias
		String aliases = appAliases.get_String();
		if (aliases != null)
			for (String alias: aliases.split(","))
			{
				alias = alias.trim();
				if (!alias.isEmpty())
				{
					IServer.InvalidAppID invalid = IServer.validateAppID(alias);
					if (invalid != null)
						err = text("appAliasInvalidText", "alias", alias, "why", invalid.englishText);
					else if (alias.equals(id))
						err = text("appAliasIsIDText", "alias", alias);
					else
					{
						// Verify unique alias names
						ServerAppConfig other = settings.findServerAppConfig(alias);
						// An alias found in the edited definition itself is allowed. When adding,
						// editedConfig is null, so every match is an error.
						if (other != null && other != editedConfig)
							err = text("appAliasUsedText", "alias", alias, "app", other.getAppID(), "env",
									environmentName(other), "thisEnv", appEnvField.get_String());
						else if (other == null)
						{
							if (sh.getApplication(alias) != null)
								err = text("appAliasLoadedText", "alias", alias);
						}
					}
					// to avoid messaging many errors for one field
					if (err != null) break;
				}
			}

		if (err != null)
		{
			appAliases.setErrorMessage(err);
			validA = false;
		}
		else
			appAliases.clearMessage();

		appSave.setEnabled(validF && validN && validA);
	}

	/** The environment an application belongs to. */
	private static String environmentName(ServerAppConfig ac)
	{
		ServerConfigEnvProps env = ac.getServerConfigEnvironment();
		return env != null ? env.getPropName() : NO_ENVIRONMENT;
	}

	/**
	 * Saves an application definition.
	 */
	@OnVSAction(name="applicationDetails/save")
	public void onSaveApplication(VSActionEvent e)
	{
		try
		{
			ServerShell sh = ServerShell.getInstance();
			ServerSettings settings = sh.getServerSettings();
			String id = appName.get_String();
			String filePath = appFile.get_String();
			String description = appDescription.get_String();
			// Normalized, for example " b, a,,b " → "b,a", so that the saved aliases and the
			// reload comparison use the same form.
			String aliases = join(ServerAppConfigSplit.split(appAliases.get_String()), ",");

			errorMessage.set_String("");
			String[] chosenGroups = chosenGroups();
			if (chosenGroups == null)
			{
				refuse(text("appGroupsNoneTickedText")+".", appGroupsMode);
				return;
			}
			String[] chosenPorts = chosenPorts();
			if (chosenPorts == null)
			{
				refuse(text("appPortsNoneTickedText")+".", appAllPorts);
				return;
			}

			// Group names are compared in any letter case, port names exactly
			String[] groupNames = savedNames(filledGroups, chosenGroups, true);
			String[] portNames = savedNames(filledPorts, chosenPorts, false);
			String groups = join(groupNames, ",");
			String ports = join(portNames, ",");

			// A key in a wrong format is refused
			String keyGoogleMaps = appKeyGoogleMaps.get_String();
			// The key is stripped before the check. An empty key is left out when adding and
			// removed when editing.
			keyGoogleMaps = keyGoogleMaps == null ? "" : keyGoogleMaps.strip();
			String keyError = ServerConfigEnvProps.checkKeyGoogleMaps(keyGoogleMaps);
			if (keyError != null)
			{
				refuse(keyError+".", appKeyGoogleMaps);
				return;
			}

			Integer webEngineThreshold = appWebEngineThreshold.get_Integer();
			// The threshold must lie from 0 to 100, both included. An empty field removes the
			// setting.
			if (webEngineThreshold != null && (webEngineThreshold < 0 || webEngineThreshold > 100))
			{
				refuse(text("appThresholdErrorText"), appWebEngineThreshold);
				return;
			}

			StrongAuthPolicy.Source strong;
			try
			{
				strong = strongFields().toSource();
			}
			catch (IllegalArgumentException exc)
			{
				// The error message lands next to the fields; they are in the strong page
				refuse(exc.getMessage()+".", appStrongPreset);
				return;
			}
			// The environment is the chosen one for an added application,
			// or the one of the edited definition
			String strongProblem = checkStrong(id, strong, isAppAdded ? appEnvField.get_String() :
					editedConfig != null && editedConfig.getServerConfigEnvironment() != null
					? editedConfig.getServerConfigEnvironment().getPropName() : null,
					e.getAppSessionGyro());
			if (strongProblem != null)
			{
				// The error message lands in the page of the strong factors
				refuse(strongProblem+".", appStrongPreset);
				return;
			}

			if (isAppAdded)
			{
				String envName = appEnvField.get_String();
				ServerConfigEnvProps env = settings.getProp(envName, ServerConfigEnvProps.class);
				if (env == null)
				{
					errorMessage.set_String(text("appEnvMissingText", "env", envName));
					return;
				}
				// save the application
				ServerAppConfig ac = new ServerAppConfig(Atom.get(id));
				ac.setString(Atom.get("fileName"), filePath);
				ac.setString(Atom.DESCR, description != null ? description : "");
				ac.setString(Atom.get("groups"), groups);
				// Empty optional settings are not written at all for a new definition.
				if (!aliases.isEmpty())
					ac.setString(Atom.get("aliases"), aliases);
				if (!ports.isEmpty())
					ac.setString(Atom.get("ports"), ports);
				if (!keyGoogleMaps.isEmpty())
					ac.setString(Atom.get("keyGoogleMaps"), keyGoogleMaps);
				if (webEngineThreshold != null)
					ac.setInt(Atom.get("webEngineThreshold"), webEngineThreshold);
				ac.setStrongSource(strong);
				ServerAppConfigs cnr = env.getServerAppConfigs();
				cnr.addProp(ac);
				// The definition is added first, because checkApplicationDefinitions inspects the
				// settings as they are. On a duplicate it is removed again and the first message
				// is shown.
				List<String> duplicates = settings.checkApplicationDefinitions(null);
				if (!duplicates.isEmpty())
				{
					cnr.removeProp(ac); // duplicate definition
					errorMessage.set_String(duplicates.get(0)+".");
					return;
				}
				// Load the created application after the duplicate check;
				// if loading fails, the definition is removed again
				try
				{
					AppDefinition app = new AppDefinition(id, aliases(ac), appEnvField.get_String(),
							new File(filePath), true);
					app.loadApplication(sh);
				}
				catch (Throwable exc)
				{
					cnr.removeProp(ac); // rollback
					throw exc; // important to catch all errors, including Error
				}
			}
			else
			{
				// save the application
				ServerAppConfig ac = editedConfig;
				if (ac == null || ac.isDisposed())
				{
					errorMessage.set_String(text("appGoneText"));
					return;
				}
				String oldFile = ac.getFileName();
				String oldDescr = ac.getDescription();
				String oldGroups = ac.getGroupsString();
				String oldAliases = ac.getAliasesString();
				String oldPorts = ac.getPortsString();
				String oldKey = ac.getKeyGoogleMaps();
				int oldThreshold = ac.getWebEngineThreshold();
				StrongAuthPolicy.Source oldStrong;
				try
				{
					oldStrong = ac.getStrongSource();
				}
				catch (IllegalArgumentException exc)
				{
					oldStrong = StrongAuthPolicy.Source.NONE;
				}
				boolean reload, aliasChanged;

				// save the modifications
				setOrRemove(ac, "fileName", filePath);
				ac.setString(Atom.DESCR, description != null ? description : "");
				// Arrays.equals compares spelling and order exactly. Because savedNames keeps the
				// filled spelling, ticking the same groups again writes nothing.
				if (!Arrays.equals(groupNames, filledGroups))
					// only written when the names changed
					ac.setString(Atom.get("groups"), groups);
				setOrRemove(ac, "aliases", aliases);
				if (!Arrays.equals(portNames, filledPorts))
					// the same setting as the add dialog writes
					setOrRemove(ac, "ports", ports);
				setOrRemove(ac, "keyGoogleMaps", keyGoogleMaps);
				setOrRemoveInt(ac, "webEngineThreshold", webEngineThreshold);
				ac.setStrongSource(strong);

				List<String> duplicates = settings.checkApplicationDefinitions(null);
				if (!duplicates.isEmpty())
				{
					// restore the old values
					setOrRemove(ac, "fileName", oldFile);
					ac.setString(Atom.DESCR, oldDescr != null ? oldDescr : "");
					setOrRemove(ac, "groups", oldGroups);
					setOrRemove(ac, "aliases", oldAliases);
					setOrRemove(ac, "ports", oldPorts);
					setOrRemove(ac, "keyGoogleMaps", oldKey);
					setOrRemoveInt(ac, "webEngineThreshold", oldThreshold >= 0 ? (Integer)oldThreshold : null);
					ac.setStrongSource(oldStrong);
					errorMessage.set_String(duplicates.get(0)+".");
					return;
				}

				// Loaded application requires reload after changing file name and/or aliases
				aliasChanged = !aliases.equals(oldAliases != null ? join(ServerAppConfigSplit.split(oldAliases), ",") : "");
				// A reload needs a file. An edited definition without a file name never reloads,
				// even when its aliases changed.
				reload = filePath != null && !filePath.isEmpty()
						&& (!filePath.equals(oldFile) || aliasChanged);
				if (reload)
				{
					AppFactory factory = sh.getApplication(id);
					if (factory != null)
					{
						AppDefinition old = factory.getAppDefinition();
						// The running factory and its definition are disposed, and the settings
						// told of the unload, before the new definition is loaded under the same
						// ID.
						factory.dispose();
						old.dispose();
						settings.onApplicationUnload(factory);
					}
					AppDefinition app = new AppDefinition(id, aliases(ac),
							ac.getServerConfigEnvironment().getPropName(),
							new File(filePath), true);
					try
					{
						app.loadApplication(sh);
					}
					catch (Throwable exc)
					{
						// restore the old values and, if it was loaded, the old application
						setOrRemove(ac, "fileName", oldFile);
						ac.setString(Atom.DESCR, oldDescr != null ? oldDescr : "");
						setOrRemove(ac, "groups", oldGroups);
						setOrRemove(ac, "aliases", oldAliases);
						setOrRemove(ac, "ports", oldPorts);
						setOrRemove(ac, "keyGoogleMaps", oldKey);
						setOrRemoveInt(ac, "webEngineThreshold", oldThreshold >= 0 ? (Integer)oldThreshold : null);
						ac.setStrongSource(oldStrong);
						if (factory != null && oldFile != null)
							try
							{
								new AppDefinition(id, aliases(ac), ac.getServerConfigEnvironment().getPropName(),
										new File(oldFile), true).loadApplication(sh);
							}
							catch (Throwable exc2)
							{
								exc.addSuppressed(exc2);
							}
						throw exc; // important to catch all errors, including Error
					}
					// A changed alias still needs a server restart after the reload, so the
					// dashboard restart field is set.
					if (aliasChanged)
						((VSField)e.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/restart", true)).set_Boolean(true);
				}

				// Indicate server dashboard that restart is required
				if (!reload && !keyGoogleMaps.equals(oldKey != null ? oldKey : ""))
					((VSField)e.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/restart", true)).set_Boolean(true);
			}
			// The settings are written to the file only after the definition was accepted and,
			// when needed, loaded.
			flush(e);
			ILog.INFO(getClass(), "The sign-in strength of application \""+id+"\" is "+strong
					+" in its definition, saved by "+who(e.getAppSessionGyro())+" (ServerAdmin)");
			applications.requestFocusEx();
			onRefreshApplications(null);
			// Warn about administrators lacking the required factors
			if (strongWarning != null)
				e.getAppSessionGyro().messageBox(null, 3, text("strongSavedWarningTitleText"),
						strongWarning, new String[] {text("okText")});
		}
		catch (Throwable exc)
		{
			ILog.WARNING(getClass(), "Save application failed: "+exc.getMessage()+".");
			e.getAppSessionGyro().messageBox(null, 2, text("appSaveTitleText"),
					text("appSaveFailedText", "why", exc.getMessage()), new String[] {text("okText")});
		}
	}

	/** Text from the text table, with the mentioned substitutions. */
	private String text(String id, Object... pairs)
	{
		return AdminTexts.fill(text(id), pairs);
	}

	/** Text from the text table. */
	private String text(String id)
	{
		GProp<?> prop = mainVS.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/text/texts-en", true);
		IClientSessionGyro client = AdminTexts.client(mainVS);
		if (prop instanceof TextTable tt)
		{
			KString ks = tt.getTextID(id, client != null ? client.getLanguageCode() : null, null);
			if (ks != null)
				return ks.isPLAIN() ? ks.getRawString() : ks.getPLAINString(null);
		}
		// The text ID itself is returned when the table or the entry is missing, so a message is
		// never empty.
		return id;
	}

	/** The name of who saves a definition, for the record of the server log. */
	private static String who(IAppSessionGyro gyro)
	{
		SessionUserIdentifier sui = gyro.getSessionUserIdentifier();
		// This text is also the name matched against the enrolled administrators, which finds no
		// one.
		return sui != null ? sui.getUserID() : "an unknown user";
	}

	/** How strongly an application signs in: the name of its preset,
	 * or "?" when the definition cannot be read. */
	private String strengthName(ServerAppConfig ac)
	{
		try
		{
			StrongAuthPolicy.Source source = ac.getStrongSource();
			if (source == null || source.isEmpty())
				return text("strongPresetOffAppText");
			return StrongAuthTexts.presetName(StrongAuthTexts.presetValue(source), this::text);
		}
		catch (IllegalArgumentException exc)
		{
			// A stale value is not a reason to lose the whole table
			return "?";
		}
	}

	/** Fills the sign-in strength fields of the dialog from an assignment. */
	private void fillStrong(StrongAuthPolicy.Source source, String id, String envName) throws ValueConversionException
	{
		fillingStrong = true;
		try
		{
			StrongAuthTexts.Fields f = StrongAuthTexts.fieldsOf(source);
			// Custom is shown when the administrator chose it or when the source matches no
			// preset.
			boolean custom = strongCustom || f.isCustom();
			appStrongPreset.set_String(custom ? "custom" : f.preset());
			for (String factor: StrongAuthTexts.FACTORS)
			{
				appStrongFactors.get(factor).set_Boolean(f.factors().contains(factor));
				appStrongMandatory.get(factor).set_Boolean(f.mandatory().contains(factor));
			}
			appStrongCount.set_Integer(f.count());
			appStrongFloor.set_Integer(f.floor());
			appStrongDevice.set_String(f.device());
			appStrongWho.set_String(f.who());

			enableStrongFields(custom);
			refreshStrongLines(id, envName);
		}
		finally
		{
			fillingStrong = false;
		}
	}

	/** Enables the fields of the factors as the administrator may edit them. */
	private void enableStrongFields(boolean custom)
	{
		for (String factor: StrongAuthTexts.FACTORS)
		{
			// Unsupported factors stay disabled even while custom is chosen.
			boolean on = custom && StrongAuthSupport.isSupported(factor);
			appStrongFactors.get(factor).setEnabled(on);
			appStrongMandatory.get(factor).setEnabled(on);
		}
		appStrongCount.setEnabled(custom);
		appStrongFloor.setEnabled(custom);
		appStrongDevice.setEnabled(custom);
		appStrongWho.setEnabled(custom);
		// The custom factors are visible only while custom is chosen
		strongCustomBox.setVisible(custom);
	}

	/** The strength fields of the dialog. */
	private StrongAuthTexts.Fields strongFields() throws ValueConversionException
	{
		Set<String> factors = new LinkedHashSet<>();
		Set<String> mandatory = new LinkedHashSet<>();
		for (String f: StrongAuthTexts.FACTORS)
		{
			if (Boolean.TRUE.equals(appStrongFactors.get(f).get_Boolean()))
				factors.add(f);
			if (Boolean.TRUE.equals(appStrongMandatory.get(f).get_Boolean()))
				mandatory.add(f);
		}
		return new StrongAuthTexts.Fields(appStrongPreset.get_String(), factors, mandatory,
				appStrongCount.get_Integer(), appStrongFloor.get_Integer(),
				appStrongDevice.get_String(), appStrongWho.get_String());
	}

	/**
	 * The strength fields changed: a preset fills the factor fields, while the choice
	 * "custom" enables them; a change of the factor fields refreshes the information lines.
	 */
	@OnVSChanges(
	{
		@OnVSChange(name="applicationDetails/strongPreset"),
		@OnVSChange(name="applicationDetails/strongCustomBox/strongFactorPasskey"),
		@OnVSChange(name="applicationDetails/strongCustomBox/strongFactorTotp"),
		@OnVSChange(name="applicationDetails/strongCustomBox/strongFactorBiometric"),
		@OnVSChange(name="applicationDetails/strongCustomBox/strongMandatoryPasskey"),
		@OnVSChange(name="applicationDetails/strongCustomBox/strongMandatoryTotp"),
		@OnVSChange(name="applicationDetails/strongCustomBox/strongMandatoryBiometric"),
		@OnVSChange(name="applicationDetails/strongCustomBox/strongCount"),
		@OnVSChange(name="applicationDetails/strongCustomBox/strongFloor"),
		@OnVSChange(name="applicationDetails/strongCustomBox/strongDevice"),
		@OnVSChange(name="applicationDetails/strongCustomBox/strongWho")
	})
	public void onStrongChange(VSChangeEvent e)
	{
		// fillStrong writes these fields itself, and each write raises this change. Without this
		// guard a preset fill would be read back as the administrator's choice.
		if (fillingStrong)
			return;
		try
		{
			String id = isAppAdded ? appName.get_String() : editedConfig != null ? editedConfig.getAppID() : null;
			String envName = appEnvField.get_String();
			// Only a preset change fills or switches the fields. A factor change just refreshes
			// the lines.
			if (e.getSource() == appStrongPreset)
			{
				StrongAuthTexts.Fields f = strongFields();
				// Custom was chosen by the administrator: its factors keep their visibility
				strongCustom = f.isCustom();
				if (!f.isCustom())
				{
					StrongAuthPolicy.Preset p = StrongAuthTexts.presetOf(f.preset());
					// An unsupported preset is not applied: the fields go back to no strength, and
					// the error line says why.
					if (p != null && !p.isSupported())
					{
						errorMessage.set_String(text("strongPresetMaximumText")
								+" "+text("strongNotSupportedYetText")+".");
						// falls back to no strength
						fillStrong(StrongAuthPolicy.Source.NONE, id, envName);
						return;
					}
					fillStrong(f.toSource(), id, envName);
					return;
				}
				enableStrongFields(true);
			}
			errorMessage.set_String("");
			refreshStrongLines(id, envName);

		}
		catch (Exception exc)
		{
			ILog.WARNING(getClass(), "The sign-in strength fields could not be read: "+exc.getMessage());
		}
	}

	/** Writes the two information lines below the strength fields. */
	private void refreshStrongLines(String id, String envName) throws ValueConversionException
	{
		StrongAuthPolicy.Source source;
		try
		{
			source = strongFields().toSource();
		}
		catch (IllegalArgumentException exc)
		{
			// The lines stay empty while the fields are invalid
			errorMessage.set_String(exc.getMessage()+".");
			appStrongConsequence.set_String("");
			appStrongEffective.set_String("");
			return;
		}
		// The policy is built unchecked, so broken rules can be listed instead of thrown. A
		// non-empty list replaces the consequence line.
		StrongAuthPolicy own = StrongAuthPolicy.unchecked(source);
		// Broken rules are shown instead of the consequence
		String rules = String.join("; ", own.check());
		appStrongConsequence.set_String(rules.isEmpty() ? StrongAuthTexts.consequence(own, this::text) : rules);
		appStrongEffective.set_String(effectiveLine(id, envName, source, own));
	}

	/** The sign-in strength the application would get with this definition:
	 * its own definition against the settings and the environment. */
	private String effectiveLine(String id, String envName, StrongAuthPolicy.Source candidate, StrongAuthPolicy own)
	{
		ServerShell sh = ServerShell.getInstance();
		StrongAuthPolicy effective;
		String problem = null;
		AppFactory app = id != null ? sh.getApplication(id) : null;
		// A loaded application is resolved the way the server resolves it. Otherwise the settings,
		// the environment and this definition are combined in that order.
		if (app != null)
		{
			// The method the server uses for a loaded application
			SignInPolicies.Strong strong = SignInPolicies.strongCandidate(app, null, candidate);
			effective = strong.policy();
			problem = strong.problem();
		}
		else
		{
			ServerSettings ss = sh.getServerSettings();
			ServerConfigEnvProps env = envName != null ? ss.getServerConfigEnvironment(envName) : null;
			try
			{
				StrongAuthPolicy.Source settingsSource = SignInSettingsRules.strongSource(ss);
				StrongAuthPolicy.Source envSource = StrongAuthPolicy.Source.parse("signIn.strong.",
						env != null ? env::getCustomAppValue : k -> null);
				effective = StrongAuthPolicy.resolve(settingsSource.combine(envSource).combine(candidate));
			}
			catch (IllegalArgumentException exc)
			{
				// A setting that cannot be parsed shows the strength as off, with the parse
				// message as the problem.
				effective = StrongAuthPolicy.OFF;
				problem = exc.getMessage();
			}
		}
		return StrongAuthTexts.effectiveLine(effective, own, problem, this::text);
	}

	/**
	 * The answer of the save to the definition entered in the dialog.
	 * Null when the definition can be saved.
	 *
	 * @param id  the application
	 * @param source  the alleged definition
	 * @param envName  the new environment of the application
	 * @param gyro the application session with the current user
	 * @return the answer to send, or null
	 */
	private String checkStrong(String id, StrongAuthPolicy.Source source, String envName, IAppSessionGyro gyro)
	{
		// The warnings about the administrators lacking the factors: null when
		// the definition passes.
		strongWarning = null;
		// The order matters: the rules of the strength itself come first, then browser
		// satisfiability, the ServerAdmin lock-out guards, and last the consistency with the other
		// applications. The first problem found is the answer.
		String rules = String.join("; ", StrongAuthPolicy.unchecked(source).check());
		if (!rules.isEmpty())
			return rules;
		// The factors have to be satisfiable in a browser
		String guard1 = StrongAuthGuards.browserSatisfiable(id, source);
		if (guard1 != null)
			return guard1;
		// The administrators must not be locked out of ServerAdmin
		ServerShell sh = ServerShell.getInstance();
		// Only the ServerAdmin application itself, when loaded, is guarded against locking the
		// administrators out.
		if ("com.galvedor.serveradmin".equals(id))
		{
			AppFactory own = sh.getApplication(id);
			if (own != null)
			{
				SignInPolicies.Strong strong = SignInPolicies.strongCandidate(own, null, source);
				if (strong.isFailed())
					return text("strongProblemOfAppText", "app", id, "why", strong.problem());
				PasskeySettings passkeys = PasskeySettings.of(own);
				String lockOut = StrongAuthGuards.lockOut(strong.policy(), passkeys.enabled);
				if (lockOut != null)
					return lockOut;
				// the administrators who do not have the factors, for a warning
				try
				{
					String rpId = passkeys.enabled ? passkeys.rpId : null;
					// The saving administrator is found by the user ID, in any letter case
					String me = who(gyro);
					Set<String> mine = null;
					List<StrongAuthGuards.Enrolled> others = new ArrayList<>();
					// The saving administrator is matched by user name in any letter case. Every
					// other enrolled administrator only leads to a warning.
					for (StrongAuthGuards.Enrolled e: StrongAuthGuards.enrolledAdministrators(rpId))
						if (e.userName().equalsIgnoreCase(me))
							mine = e.factors();
						else
							others.add(e);
					// An administrator without enrolled factors is checked with an empty set, so
					// any required factor refuses the save.
					if (mine == null)
						// the user has no enrolled factors
						mine = Set.of();
					String cannot = StrongAuthGuards.cannotMeet(strong.policy(), mine);
					if (cannot != null)
						return cannot;
					// This warning is kept only for the message shown after a successful save. It
					// is reset at the start of every check.
					strongWarning = StrongAuthGuards.othersLacking(strong.policy(), others);
				}
				catch (java.sql.SQLException exc)
				{
					// The factors could not be read: the save is refused
					ILog.WARNING(getClass(), "The enrolled factors of the administrators could not be read for the save guard: "+exc.getMessage());
					// Unreadable factors refuse the save rather than let it pass unchecked.
					return text("strongFactorsUnreadText", "why", exc.getMessage());
				}
			}
		}
		// The other applications must stay consistent with this strength
		List<String> inconsistent = StrongAuthGuards.inconsistentApplications(
				Arrays.asList(sh.getApplications()), null, id, source);
		return inconsistent.isEmpty() ? null
				: text("strongInconsistentText", "app", inconsistent.get(0));
	}

	/** Sets a property value, or removes the property when the value is empty. */
	private static void setOrRemove(ServerAppConfig ac, String name, String value) throws PropException
	{
		if (value == null || value.isEmpty())
			ac.removeProp(Atom.get(name));
		else
			ac.setString(Atom.get(name), value);
	}

	/** Sets a property value, or removes the property when the value is null. */
	private static void setOrRemoveInt(ServerAppConfig ac, String name, Integer value) throws PropException
	{
		if (value == null)
			ac.removeProp(Atom.get(name));
		else
			ac.setInt(Atom.get(name), value);
	}

	private void flush(VSActionEvent e)
	{
		try
		{
			// A failed write is reported, but the change stays in memory and the caller continues.
			ServerShell.getInstance().saveServerConfig();
			ILog.INFO(getClass(), "Server configuration saved from ServerAdmin: "+
					ServerShell.getInstance().getServerConfigFile().getAbsolutePath());
		}
		catch (IOException exc)
		{
			ILog.SEVERE(getClass(), "Cannot save server configuration: "+
					ServerShell.getInstance().getServerConfigFile().getAbsolutePath(), exc);
			e.getAppSessionGyro().messageBox(null, 2, text("saveConfigTitleText"),
					text("saveConfigFailedText", "why", exc.getMessage()), new String[] {text("okText")});
		}
	}

	/** Removes the selected applications from their environment; loaded ones are disposed first. */
	@OnVSAction(name="applications/deleteApp")
	public void onDeleteApplication(VSActionEvent e)
	{
		e.getAppSessionGyro().messageBox(b ->
		{ // Yes/No
			switch (b)
			{
			// Button index 0 is Yes. Any other answer changes nothing.
			case 0: // Yes was clicked
				ServerShell sh = ServerShell.getInstance();
				StringBuilder sb = new StringBuilder();
				// The definitions in the server configuration and the
				// loaded applications are removed together
				for (VSRow row: applicationsTable.getSelectedRows())
				{
					String envName = row.getValue(0).toString();
					String id = row.getValue(1).toString();
					ServerAppConfig ac = definition(envName, id);
					if (ac == null)
					{
						sb.append(text("appNotInConfigText", "app", id) + " ");
						continue;
					}
					AppFactory factory;
					if ((factory = sh.getApplication(id)) != null)
					{
						AppDefinition app = factory.getAppDefinition();
						factory.dispose();
						app.dispose();
						// Without unregistering, the disposed application would still be held by
						// the server.
						sh.unregisterApplication(app); // else application is still in memory
					}
					try
					{
						// A failed removal is collected, and the remaining rows are still
						// processed.
						ac.getParent().removeProp(ac);
					}
					catch (PropException ex1)
					{
						sb.append(id+" ("+ex1.getMessage()+") ");
					}
				}
				if (!sb.isEmpty())
				{
					ILog.WARNING(getClass(), "Delete application failed: "+sb+".");
					e.getAppSessionGyro().messageBox(null, 2, text("appDeleteTitleText"),
							text("appDeleteFailedText", "why", sb), new String[] {text("okText")});
				}
				// The file is written even after failures, so the removals that worked are kept.
				flush(e);
				try
				{
					onRefreshApplications(null);
				}
				catch (ValueConversionException | NotFoundException ex1)
				{
					ILog.WARNING(getClass(), "Delete application failed: "+ex1);
				}

				break;

			case 1: // No was clicked
				break;

			default:
				break;
			}
		}, 2, text("appDeleteTitleText"), text("appDeleteQuestionText"), new String[] {text("yesText"), text("noText")});
	}

	/** Runs the save settings action of the dashboard. */
	@OnVSAction(name="serverAction")
	public void onServerAction(VSActionEvent e)
	{
		((VSAction)e.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings", true)).invokeExecute();

	}

	@OnVSAction(name="menu/account")
	public void onAccount(VSActionEvent e)
	{
		IAppSessionGyro gyro = e.getAppSessionGyro();
		// Nothing happens when the sign-in account action is not present.
		if (gyro.getRuntimePropFromReference("SignIn:/vs/signin/entry/account", true)
				instanceof VSAction account)
			// pending changes are handled before the account page is opened
			PendingChanges.of(gyro).leave(e, "saveLeaveAccountText",
					() -> gyro.getVirtualizedVSComponent(account).invokeExecute(e.getTriggerClientSessionGyro()));
	}

	static final class ServerAppConfigSplit
	{
		private ServerAppConfigSplit() { }

		static String[] split(String names)
		{
			ArrayList<String> list = new ArrayList<>();

			if (names != null)
				for (String name: names.split(","))
				{
					name = name.trim();
					// Names are trimmed, and empty or exactly repeated names are dropped, for
					// example " a, b,,a " → ["a","b"].
					if (!name.isEmpty() && !list.contains(name))
						list.add(name);
				}
			return list.toArray(new String[list.size()]);
		}
	}

	@OnVSAction(name = "menu/save")
	public void onSaveAll(VSActionEvent e)
	{
		PendingChanges.of(e.getAppSessionGyro()).save(e);
	}
}
