/*
 * Runs the server-admin environments screen: a table of the configured environment entries and a
 * details group used to add or edit one, all backed by the shared ServerSettings. onEnvCreate
 * binds the screen components and fills the domain table, and onEnvironmentsTableCreate hooks
 * selection and loads the environment rows. The add and edit actions fill the details group and
 * set isEnvAdded and editName. The save action reads those two fields to choose between creating
 * an entry and changing the stored one. Save and delete write the settings file through flush and
 * then rebuild the table. The custom-settings text round-trips through customAppSettingsText and
 * parseCustomAppSettings, which keep signIn.* entries out of the editable text and re-attach them
 * from the stored map.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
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
import com.galvedor.prop.StringMapProp;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.acme.LetsEncryptDomain;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.text.KString;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

@VS(ref = "ServerAdmin:/vs/environments")

public class EnvironmentsDesktop {
	
	/**
	 * These component handles stay null until onEnvCreate binds them by path, so every handler
	 * below relies on that create event having run first.
	 */
	private VSTable envTable = null;
	VSTable domainTable = null;
	VSField envDetailName = null;
	VSField envDetailDescription  = null;
	VSField envDetailMaxClientSessions = null;
	VSField envDetailCustomAppSettings = null;
	/** optional per-environment Google Maps key */
	VSField envDetailKeyGoogleMaps = null;
	VSField envDetailparallelSessions =null;
	VSField envDetailrequireTLS = null;
	
	/**
	 * The checkbox disables the five parts through updateTimeoutState, and save adds up the five
	 * parts into one Duration.
	 */
	VSField envDetailTimeoutInfinite = null;
	VSField envDetailTimeoutDays = null;
	VSField envDetailTimeoutHours = null;
	VSField envDetailTimeoutMinutes = null;
	VSField envDetailTimeoutSeconds = null;
	VSField envDetailTimeoutMillis= null;
	
	VSAction envDetailSave = null;
	VSGroup envDetails = null;
	VSAction envAdd = null;
	VSAction envEdit = null;
	VSAction envDelete = null;
	
	/**
	 * Filled in onEnvCreate from the server settings, one domain table row per entry and in the
	 * same order.
	 */
	private LetsEncryptDomain[] domains;
	private LetsEncryptDomain editedDomain;	
	/**
	 * Set to true by the add action and false by the edit action; save and the name check branch
	 * on it.
	 */
	private Boolean isEnvAdded;
	private VSField envDetailTitle;
	private VirtualSpace textSpace;
	/**
	 * Name of the entry when editing began, kept so save can find and rename the stored entry even
	 * after the name field changes.
	 */
	private String editName;

	/** key prefix reserved for the Sign-in page settings */
	static final String SIGNIN_KEY_PREFIX = "signIn.";

	/** reference of the runtime text table */
	private static final String TEXTS = "ServerAdmin:/text/texts-en";
	
	/**
	 * Null shows the parts as empty, and save reads null as 0; the infinite checkbox is not
	 * touched here.
	 */
	public void initTimeout() throws ValueConversionException {
		
		envDetailTimeoutDays.set_Long(null);
		envDetailTimeoutHours.set_Long(null);
		envDetailTimeoutMinutes.set_Long(null);
		envDetailTimeoutSeconds.set_Long(null);
		envDetailTimeoutMillis.set_Long(null);
		
	}
	
	/**
	 * Each part is enabled only while the infinite checkbox is unchecked, so this must run after
	 * that checkbox is set in code, not only on user change.
	 */
	private void updateTimeoutState() throws ValueConversionException {
		
		envDetailTimeoutDays.setEnabled(!envDetailTimeoutInfinite.get_Boolean());
		envDetailTimeoutHours.setEnabled(!envDetailTimeoutInfinite.get_Boolean());
		envDetailTimeoutMinutes.setEnabled(!envDetailTimeoutInfinite.get_Boolean());
		envDetailTimeoutSeconds.setEnabled(!envDetailTimeoutInfinite.get_Boolean());
		envDetailTimeoutMillis.setEnabled(!envDetailTimeoutInfinite.get_Boolean());
	
	
	}
	
	/**
	 * Rebuilds every row from the settings. Columns are 0 name, 1 description, 2 allowed domains,
	 * 3 TLS, 4 custom text, 5 parallel sessions, 6 max clients, 7 timeout text; onEditEnvironment
	 * reads them back by these indices, so both must stay in step.
	 */
	public void refreshEnvTable() {
		
		ServerShell sh= ServerShell.getInstance();
		ServerSettings settings = sh.getServerSettings();
		ServerConfigEnvProps[] env = settings.getAllProps(ServerConfigEnvProps.class);
		
		// One array is filled again for each environment before addRow.
		Value[] values= new Value[8];
			
		envTable.clear();
		
		for(int i=0; i< env.length; i++) {
			
			// Disposed entries are left out of the table.
			if(env[i].isDisposed()) continue;
			
			StringMapProp customApp = env[i].getProp("customApp", StringMapProp.class);
			String customAppText = "";
			if(customApp!= null) customAppText = customAppSettingsText(customApp.getHashMap());
			
			// With no customApp prop the cell is "-", and customAppSettingsText also returns "-"
			// for an empty map, so both cases look the same.
			values[4]= (customApp == null)? new Value("-"): new Value(customAppText);
			values[0]= new Value (env[i].getPropAtom().getAtomName());
			values[1]= new Value (env[i].getDescription());
			values[2]= new Value (env[i].getAllowedDomains());
			values[3]= new Value (env[i].isTLSRequired());
			values[5]= new Value (env[i].isUserParallelSessionsAllowed());
			// A stored 0 is shown as "No Limit", and onEditEnvironment maps that text back to 0.
			values[6]= new Value((env[i].getMaxClientsPerAppSession() == 0)? "No Limit" : (Object) Integer.valueOf(env[i].getMaxClientsPerAppSession()));
			long milli = env[i].getAppTimeout();
			// Example: 90061000 ms gives 1 day, then 1 hour, 1 minute and 1 second from the
			// remainders, shown as "1d 1h 1min 1s ". Milliseconds below a second are not shown.
			Duration time = Duration.ofMillis(milli);
		     long days = time.toDays();
		     
		    long hours = time.minusDays(days).toHours();
		     
		    long minutes = time.minusDays(days).minusHours(hours).toMinutes();
		    
		     long seconds =  time.minusDays(days).minusHours(hours).minusMinutes(minutes).getSeconds();
		     
		     String duration = "";
		     
		     if(days != 0) duration+= days+"d ";
		        
		     if(hours != 0)duration+= hours+"h ";
		        
		     if(minutes != 0) duration+= minutes+"min ";
		        
		     if(seconds != 0) duration += seconds+"s ";
		     
		     // 0 is what save stores for an infinite timeout, and onEditEnvironment checks for
		     // this "No" text to tick the infinite checkbox.
		     if(milli == 0) duration = "No";
			
			values[7] = new Value(duration);
					
			envTable.addRow(values);
			
		}
	}
	
	/**
	 * The empty name ties this handler to the creation of the whole space, so all component paths
	 * below resolve against it.
	 */
	@OnVSCreate(name= "")
	public void onEnvCreate (VSCreateEvent event) {
		
		envTable= event.getTable("environments/environments");
		domainTable= event.getTable("environmentDetails/selectedDomains");
		
		envDetailName = event.getField("environmentDetails/environmentName");
		envDetailDescription = event.getField("environmentDetails/description");
		envDetailMaxClientSessions = event.getField("environmentDetails/maxClientSession");
		envDetailCustomAppSettings = event.getField("environmentDetails/customAppSettings");
		envDetailKeyGoogleMaps = event.getField("environmentDetails/keyGoogleMaps");
		envDetailparallelSessions = event.getField("environmentDetails/allowParallelSessions");
		envDetailrequireTLS = event.getField("environmentDetails/requireTLS");
		envDetailTimeoutInfinite = event.getField("environmentDetails/appSessionTimeout/infiniteDuration");
		envDetailTimeoutDays = event.getField("environmentDetails/appSessionTimeout/sessionDays");
		envDetailTimeoutHours=  event.getField("environmentDetails/appSessionTimeout/sessionHours");
		envDetailTimeoutMinutes=  event.getField("environmentDetails/appSessionTimeout/sessionMinutes");
		envDetailTimeoutSeconds=  event.getField("environmentDetails/appSessionTimeout/sessionSeconds");
		envDetailTimeoutMillis=  event.getField("environmentDetails/appSessionTimeout/sessionMilliseconds");
		envDetailSave = event.getAction("environmentDetails/save");
		envDetails = event.getGroup("environmentDetails");
		envDetailTitle= event.getField("environmentDetails/title");
		textSpace = event.getVirtualSpace();
		
		
		envAdd = event.getAction("environments/addEnvironment");
		envEdit = event.getAction("environments/editEnvironment");
		envDelete = event.getAction("environments/deleteEnvironment");
		
		// Initialize Domain Selection List
		
		ServerShell sh= ServerShell.getInstance();
		
		ServerSettings serverSettings = sh.getServerSettings();
		
		
		ArrayList<Value[]> rows= new ArrayList<>() ;
		// The domain rows have two cells, domain and description; save later joins the selected
		// domain cells.
		this.domains = serverSettings.getLetsEncryptDomains();
		
		for(LetsEncryptDomain domain : this.domains) {
		
			Value cellDomain = new Value( domain.getDomain() );
			Value cellDescription = new Value(  domain.getDescription() );
		
			rows.add(new Value[] {cellDomain, cellDescription });
		}

		// keep the current selection across the table refill
		int[] selectedRows = domainTable.getSelectedIndicies();
		domainTable.clear();
		
		for(Value[] row : rows) {
			
			domainTable.addRow(row);
		}
		
		// Indices past the new row count are dropped instead of selected.
		for(int sel : selectedRows) {
			if(sel>=0 && sel<domainTable.getRowCount())
				domainTable.setSelection(sel);
		}
	}
	
	/**
	 * Runs when the environments table is created; envEdit and envDelete must already be bound by
	 * onEnvCreate for the listener to work.
	 */
	@OnVSCreate(name= "environments/environments")
	public void onEnvironmentsTableCreate(VSCreateEvent event) {
		((VSTable)event.getSource()).addListener(e-> {
			envEdit.setEnabled(envTable.getSelectedIndex()!=-1);
			envDelete.setEnabled(envTable.getSelectedIndex()!=-1);
		});
		
		// The two calls end with no row selected before the rows are loaded.
		envTable.setSelection(0);
		envTable.setSelection(-1);
		this.refreshEnvTable();
	}
	
	/**
	 * The checks run in order: keyGoogleMaps, typed signIn keys, checkStrong, then name
	 * uniqueness. Each failure marks its field and returns before any setting changes. Any
	 * Throwable after that is logged and shown in a message box.
	 */
	@OnVSAction(name="environmentDetails/save")
	public void onEnvironmentSave(VSActionEvent event) throws PropException {
		
		try {
		String name = envDetailName.get_String();
		String description = envDetailDescription.get_String();
		int maxClientSessions = envDetailMaxClientSessions.get_Integer();
		String customAppSettings = envDetailCustomAppSettings.get_String();
		Boolean isParallelSessionsAllowed = envDetailparallelSessions.get_Boolean();
		Boolean isTimeoutInfinite = envDetailTimeoutInfinite.get_Boolean();
		Boolean isRequiredTLS = envDetailrequireTLS.get_Boolean();
		
		String keyGoogleMaps = envDetailKeyGoogleMaps.get_String();
		// A missing key becomes empty, and surrounding spaces are removed before the check.
		keyGoogleMaps = keyGoogleMaps == null ? "" : keyGoogleMaps.strip();
		// A non-null result is the refusal text shown on the key field.
		String keyError = ServerConfigEnvProps.checkKeyGoogleMaps(keyGoogleMaps);
		if(keyError != null) {
			envDetailKeyGoogleMaps.setErrorMessage(keyError);
			envDetailKeyGoogleMaps.requestFocus();
			return;
		}
		envDetailKeyGoogleMaps.clearMessage();

		long days = 0;
		long hours = 0;
		long minutes = 0;
		long seconds = 0;
		long millis = 0;
		
		// When the timeout is not infinite, each empty part counts as 0.
		if(!isTimeoutInfinite) {
		 days = (envDetailTimeoutDays.get_Long() == null) ? 0: envDetailTimeoutDays.get_Long();
		 hours = (envDetailTimeoutHours.get_Long() == null)? 0: envDetailTimeoutHours.get_Long();
		 minutes = (envDetailTimeoutMinutes.get_Long() == null)? 0: envDetailTimeoutMinutes.get_Long();
		 seconds = (envDetailTimeoutSeconds.get_Long() == null)? 0: envDetailTimeoutSeconds.get_Long();
		 millis = (envDetailTimeoutMillis.get_Long() == null)? 0: envDetailTimeoutMillis.get_Long();
		}
		// Example: 1 day and 2 hours give 93600000 ms. An infinite timeout stays null and is
		// stored as 0 below.
		Duration timeout = (isTimeoutInfinite) ? null : Duration.ofDays(days).plusHours(hours).plusMinutes(minutes).plusSeconds(seconds).plusMillis(millis);
				
		
		String domains = "";
		
		// "-" is the placeholder the table shows for no settings, so it must not be parsed as a
		// key.
		if(customAppSettings.equals("-")) customAppSettings = "";
		
		/**
		 * The `signIn.` key namespace belongs to the Sign-in page, so the
		 * free-form Custom-Settings field must not carry such keys. Refuse them.
		 */
		String signInRefusal = signInKeyRefusal(customAppSettings,
				k -> text(event, k));
		if(signInRefusal != null) {
			envDetailCustomAppSettings.setErrorMessage(signInRefusal);
			envDetailCustomAppSettings.requestFocus();
			return;
		}

		// The customApp prop is rebuilt whole from the field rather than patched, so entries
		// removed from the text are dropped.
		StringMapProp customAppProp = new StringMapProp(Atom.get("customApp"));

		/**
		 * The Custom-Settings field shows only the admin-settable entries:
		 * the `signIn.*` keys are rendered as one summarizing item (with a
		 * count), so they are not in the field. Re-attach them from the stored
		 * form when editing; a new environment has none yet.
		 */
		ServerConfigEnvProps keptProps = isEnvAdded ? null
				: ServerShell.getInstance()
						.getServerSettings()
						.getProp(editName, ServerConfigEnvProps.class);
		StringMapProp keptCustomApp = (keptProps != null)
				? keptProps.getProp("customApp", StringMapProp.class)
				: null;
		// Field entries go in first in typed order, then the stored signIn.* entries; for a new
		// entry keptCustomApp is null, so only field entries remain.
		for(java.util.Map.Entry<String, String> ent :
				parseCustomAppSettings(customAppSettings,
						keptCustomApp != null ? keptCustomApp.getHashMap() : null)
					.entrySet()) {
			customAppProp.put(ent.getKey(), ent.getValue());
		}

		// checkStrong reads values through a lookup on the rebuilt map, so it sees exactly what
		// will be stored.
		String strongRefusal = ServerConfigEnvProps.checkStrong(customAppProp::getValue);
		if(strongRefusal != null) {
			envDetailCustomAppSettings.setErrorMessage(strongRefusal);
			envDetailCustomAppSettings.requestFocus();
			return;
		}
		envDetailCustomAppSettings.clearMessage();
		
		// Selected domain cells are joined with commas; selecting the first and third rows gives
		// their two domains with one comma between them.
		for(VSRow row : domainTable.getRows()) {
			
			if(row.isSelected()) {
				
				if(!domains.isEmpty()) domains+= ",";
				domains+=row.getValue(0).toString();
			}	
		}
		
		ServerSettings settings = ServerShell.getInstance().getServerSettings();
		// When editing, the entry's own stored prop is passed so that keeping its current name is
		// not refused.
		String nameRefusal = settings.checkUniqueName(name,
				isEnvAdded ? null : settings.getProp(editName));
		if(nameRefusal != null) {
			envDetailName.setErrorMessage(nameRefusal);
			envDetailName.requestFocus();
			return;
		}

		// Edit path: finds the entry whose atom name equals editName, renames it first if needed,
		// then writes only changed values.
		if(!isEnvAdded) {					
			
			ServerConfigEnvProps[] env = settings.getAllProps(ServerConfigEnvProps.class);
			
			ServerConfigEnvProps editedEnv = null;
			
			for(ServerConfigEnvProps envi : env) {
				
				if(envi.getPropAtom().getAtomName().equals(editName)) {
				
				editedEnv = envi;
				
				if(!editName.equals(name)) editedEnv.renameProp(Atom.get(name));
				// A null description leaves the stored description unchanged.
				if(description != null && !description.equals(editedEnv.getDescription())) editedEnv.setString(Atom.DESCR, description);
				if(maxClientSessions != editedEnv.getMaxClientsPerAppSession()) editedEnv.setInt("maxClientsPerAppSession", maxClientSessions);
				// With no domain selected the allowedDomains prop is removed instead of stored
				// empty.
				if(domains.equals("")) editedEnv.removeProp("allowedDomains");
				else if(!domains.equals(editedEnv.getAllowedDomains())) editedEnv.setString("allowedDomains", domains);
				/* set whole prop and let the settings object handle type replacement */
				editedEnv.setProp(customAppProp);
				// Writes only on a change: a stored false with a new true gives !true == false,
				// which holds, so the new value is written.
				if(isParallelSessionsAllowed != null && !isParallelSessionsAllowed == editedEnv.isUserParallelSessionsAllowed()) editedEnv.setBool("allowParallelSessions", isParallelSessionsAllowed);
				if(isRequiredTLS != null && !isRequiredTLS == editedEnv.isTLSRequired()) editedEnv.setBool("requireTLS", isRequiredTLS);
				// The timeout is always written, with 0 for infinite.
				editedEnv.setLong("appTimeout", (timeout == null)? 0: timeout.toMillis());
				// An empty key removes the entry-specific key rather than storing an empty string.
				if(!keyGoogleMaps.isEmpty()) editedEnv.setString("keyGoogleMaps", keyGoogleMaps); else editedEnv.removeProp("keyGoogleMaps");
				
				}
			}
		
		} 
		
		else {
			
			// New entry path: every value is written, including an empty allowedDomains, and the
			// entry is added to the settings last.
			ServerConfigEnvProps newEnv = new ServerConfigEnvProps(Atom.get(name));
			
			newEnv.setString(com.galvedor.prop.Atom.DESCR, description);
			newEnv.setInt("maxClientsPerAppSession", maxClientSessions);
			newEnv.setString("allowedDomains", domains);
			 
			newEnv.setBool("allowParallelSessions", isParallelSessionsAllowed);
			newEnv.setBool("requireTLS", isRequiredTLS);
			newEnv.setLong("appTimeout", (timeout == null)? 0: timeout.toMillis());
			if(!keyGoogleMaps.isEmpty()) newEnv.setString("keyGoogleMaps", keyGoogleMaps);
			newEnv.setProp(customAppProp);
			
			settings.addProp(newEnv);
			
		}
		
		// flush handles its own IOException, so the restart flag below is set even if writing the
		// file failed.
		flush(event);
		
		// Raises the dashboard's restart flag in the same app session.
		VSField restartField = (VSField) event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/restart", true);
		restartField.set_Boolean(true);
		
		// The table is rebuilt so the saved values show, and onEditEnvironment later reads from
		// these rows.
		refreshEnvTable();
		
		envTable.requestFocusEx();
		
		} catch(Throwable e) {
			
			// This catch also covers errors from reading the fields, so a failed save never leaves
			// the handler with an exception.
			ILog.WARNING(this.getClass(), "Save environment failed: "+e.getMessage()+".");
			
			event.getAppSessionGyro().messageBox(null, 2
					, AdminTexts.text(textSpace, "envSaveTitleText")
					, AdminTexts.text(textSpace, "envSaveFailedText", "why", e.getMessage())
					, new String[] {AdminTexts.text(textSpace, "okText")});
		}
	}
	
	/**
	 * Checks the name on each change and turns save on or off.
	 */
	@OnVSChange(name="environmentDetails/environmentName")
	public void onEnvDetailNameChange (VSChangeEvent event) {
		
		String name = envDetailName.get_String();
		
		ServerSettings settings = ServerShell.getInstance().getServerSettings();
				
		// Save is enabled and the old message cleared first; the checks below only ever disable
		// it.
		envDetailSave.setEnabled(true);
		envDetailName.clearMessage();
		
		if(!Atom.isValidName(name)) {
							
			envDetailName.setErrorMessage(AdminTexts.text(textSpace, "nameNotAvailableText"));
			envDetailSave.setEnabled(false);
		} else {
			// Same uniqueness rule as in save, with the edited entry's own prop excluded.
			String refusal = settings.checkUniqueName(name,
					isEnvAdded ? null : settings.getProp(editName));
			if(refusal != null) {
				envDetailName.setErrorMessage(refusal);
				envDetailSave.setEnabled(false);
			}
		}
	}


	/**
	 * Renders the stored custom-attribute map for the Custom-Settings field.
	 * The `signIn.*` entries are set on the Sign-in page, not here, so the
	 * field shows only the admin-settable remainder; the `signIn.*` entries
	 * collapse to a single summarizing item instead of being listed.
	 */
	static String customAppSettingsText(final java.util.Map<String, String> map) {

		// Builds "key:value" items joined by ", " and counts signIn.* keys instead of listing
		// them.
		final StringBuilder sb = new StringBuilder();
		int signInKeys = 0;

		if(map != null) {
			// The TreeMap copy sorts by key: {b:2, a:1, signIn.x:y} gives "a:1, b:2 (1 sign-in
			// setting: edited on the Sign-in page)".
			for(java.util.Map.Entry<String, String> e
					: new java.util.TreeMap<>(map).entrySet()) {
				if(e.getKey().startsWith(SIGNIN_KEY_PREFIX)) {
					signInKeys++;
					continue;
				}
				if(sb.length() > 0) sb.append(", ");
				sb.append(e.getKey()).append(':').append(e.getValue());
			}
		}

		if(signInKeys > 0) {
			// A space is put before the summary only when other items come before it.
			sb.append(sb.length() > 0 ? " " : "")
					.append('(').append(signInKeys)
					.append(signInKeys == 1 ? " sign-in setting"
							: " sign-in settings")
					.append(": edited on the Sign-in page)");
		}

		// With no items and no sign-in keys the result is "-", which fieldEntries and the save
		// handler both treat as empty.
		return sb.length() > 0 ? sb.toString() : "-";
	}

	/**
	 * Inverse of {@link #customAppSettingsText}: parses the Custom-Settings
	 * field back into the stored entries (comma-separated `key:value`
	 * items). The `signIn.*` keys are preserved as stored, so they are
	 * re-attached from `kept` rather than taken from the field.
	 */
	static java.util.Map<String, String> parseCustomAppSettings(
			final String field, final java.util.Map<String, String> kept) {

		// Insertion order follows the typed order, then the re-attached kept entries.
		final java.util.Map<String, String> map = new java.util.LinkedHashMap<>();

		for(String item : fieldEntries(field)) {
			// The split is at the first colon: "a:b:c" gives name "a" and value "b:c", while an
			// item without a colon gives an empty value.
			int ci = item.indexOf(':');
			final String name = (ci < 0 ? item : item.substring(0, ci)).trim();
			final String value = (ci < 0 ? "" : item.substring(ci + 1)).trim();
			// Empty names are skipped, and typed signIn.* keys never reach the map; the save
			// handler already refused them.
			if(name.isEmpty() || name.startsWith(SIGNIN_KEY_PREFIX)) continue;
			map.put(name, value);
		}

		// re-attach the stored signIn.* entries untouched
		if(kept != null) {
			// Only signIn.* entries are copied from kept; its other entries are replaced by what
			// the field holds.
			for(java.util.Map.Entry<String, String> e : kept.entrySet()) {
				if(e.getKey().startsWith(SIGNIN_KEY_PREFIX))
					map.put(e.getKey(), e.getValue());
			}
		}

		return map;
	}

	/**
	 * Splits the Custom-Settings field into its entries, dropping the
	 * summarizing sign-in item (and the `-` placeholder), so each holds a
	 * `key:value` item (comma-separated).
	 */
	private static java.util.List<String> fieldEntries(final String field) {

		final java.util.List<String> out = new java.util.ArrayList<>();
		// A null field counts as empty text.
		String f = (field == null ? "" : field.trim());

		// drop the summarizing sign-in item, keep the other entries
		int sig = f.indexOf(" sign-in setting");
		if(sig >= 0) {
			int open = f.lastIndexOf('(', sig);
			if(open >= 0) f = f.substring(0, open).trim();
		}
		// The "-" placeholder yields no entries.
		if(f.equals("-")) return out;

		// Items are split on every comma, so a value that contains a comma is split into two
		// items.
		for(String item : f.split(",")) {
			item = item.trim();
			if(!item.isEmpty()) out.add(item);
		}
		return out;
	}

	/**
	 * Returns a `signIn.`-prefixed key the typed custom-attribute field names,
	 * or `null` if none. Such keys belong to the Sign-in page, so a typed
	 * `signIn.*` key is not accepted here.
	 */
	static String typedSignInKey(final String field) {
		// Returns the first matching name in field order, using the same name rule as
		// parseCustomAppSettings.
		for(String item : fieldEntries(field)) {
			int ci = item.indexOf(':');
			final String name = (ci < 0 ? item : item.substring(0, ci)).trim();
			if(name.startsWith(SIGNIN_KEY_PREFIX)) return name;
		}
		return null;
	}

	/** TEXTS id of the "signIn.*-is-managed-on-the-Sign-in-page" refusal */
	static final String SIGNIN_KEY_REFUSED_TEXT = "envSignInKeyRefusedText";

	/**
	 * The human refusal message for a `signIn.`-prefixed key in the typed
	 * custom-attribute field ({@code "signIn.foo: <managed-on-the-Sign-in-page>"}),
	 * or `null` if none. The caller shows it on the field and blocks save.
	 */
	static String signInKeyRefusal(final String field,
			final java.util.function.UnaryOperator<String> textId) {

		// For "signIn.foo:x" this gives "signIn.foo: " followed by the text found for
		// SIGNIN_KEY_REFUSED_TEXT.
		final String bad = typedSignInKey(field);
		return bad == null ? null
				: bad + ": " + textId.apply(SIGNIN_KEY_REFUSED_TEXT);
	}

	/** Resolves a localized runtime text (TEXTS-bundle entry) for the client's language. */
	private static String text(VSActionEvent ev, String key) {

		// Looks up the text table through the app session, then the client's language code through
		// the client session.
		final GProp<?> prop = ev.getAppSessionGyro()
				.getRuntimePropFromReference(TEXTS, true);
		final IClientSessionGyro sess =
				ev.getVirtualSpace().getClientSessionGyro();
		// A null session passes a null language code to getTextID.
		if(prop instanceof TextTable tt) {
			final KString ks = tt.getTextID(key,
					sess != null ? sess.getLanguageCode() : null, null);
			// Plain text is returned raw; other text is first turned into plain form.
			if(ks != null) return ks.isPLAIN() ? ks.getRawString() : ks.getPLAINString(null);
		}
		// When no table or entry is found, the key itself is returned as the text.
		return key;
	}
	
	/**
	 * Clears the details group for a new entry; save stays disabled until a name change enables
	 * it.
	 */
	@OnVSAction(name="environments/addEnvironment")
	public void onAddEnvironment(final VSActionEvent event) throws ValueConversionException {
		
		isEnvAdded = true;
		
		envDetailTitle.set_String(AdminTexts.text(event.getVirtualSpace(), "envTitleAddText"));
		
		envDetailName.set_String("");
		envDetailDescription.set_String("");
		envDetailMaxClientSessions.set_Integer(0);
		envDetailCustomAppSettings.set_String("");
		envDetailparallelSessions.set_Boolean(false);
		envDetailrequireTLS.set_Boolean(false);
		envDetailKeyGoogleMaps.set_String("");
		envDetailKeyGoogleMaps.clearMessage();
		envDetailTimeoutInfinite.set_Boolean(false);
		updateTimeoutState();
		initTimeout();
	
		// No domain row is selected for a new entry.
		domainTable.setSelection(-1);
		
		envDetailSave.setEnabled(false);

	}
	
	/**
	 * Fills the details group from the selected table row, plus the timeout and key read back from
	 * the stored entry.
	 */
	@OnVSAction(name="environments/editEnvironment")
	public void onEditEnvironment(final VSActionEvent event) throws ValueConversionException {
		
		isEnvAdded = false;
		
		domainTable.setSelection(-1);
		// Edit is enabled only while a row is selected, so the index here is a real row.
		int appInd = envTable.getSelectedIndex();
		Value[] values = new Value[envTable.getRow(appInd).getColumnCount()];
		values = envTable.getRow(appInd).getValues();
		
		String name = values[0].toString();
		String description= values[1].toString();
		Boolean requireTLS= values[3].toBoolean();
		String customAppSettings = values[4].toString();
		Boolean allowParallelSessions = values[5].toBoolean();
		// Turns the "No Limit" cell back into 0, the value refreshEnvTable turned into that text.
		int maxClientSessions = (values[6].toString().equals("No Limit")? 0 :values[6].toInteger());
		String timeoutStr = values[7].toString();
		long timeout = 0;
		long days = 0;
		long hours = 1;
		long minutes = 0;
		long seconds = 0;
		long millis = 0;
		
		// Set before any field changes, because the name-change handler and save both look up the
		// entry by editName.
		editName = name;
		
		envDetailTitle.set_String(AdminTexts.text(event.getVirtualSpace(), "envTitleEditText", "name", name));
		
		envDetailName.set_String(name);
		envDetailDescription.set_String(description);
		envDetailrequireTLS.set_Boolean(requireTLS);
		envDetailparallelSessions.set_Boolean(allowParallelSessions);
		envDetailCustomAppSettings.set_String(customAppSettings);
		envDetailMaxClientSessions.set_Integer(maxClientSessions);
		/**
		 * show the environment-specific Google Maps key, or empty if unset
		 */
		ServerConfigEnvProps envProps =
				com.galvedor.server.ServerShell.getInstance().getServerSettings()
						.getProp(name, ServerConfigEnvProps.class);
		// The key is read from the stored entry, since the table has no column for it.
		String envKey = (envProps != null) ? envProps.getKeyGoogleMaps() : null;
		envDetailKeyGoogleMaps.set_String(envKey != null ? envKey : "");
		envDetailKeyGoogleMaps.clearMessage();

		String allowedDomains = values[2].toString();
		
		// Each comma-separated domain selects every row whose first cell equals it exactly; the
		// selection was cleared above.
		if( allowedDomains!= null && !allowedDomains.equals("")) {
			String[] domains = allowedDomains.split(",");
			
			for(String domain : domains) {
				
				for(VSRow row : domainTable.getRows()) {
					
					if(row.getValue(0).toString().equals(domain)) row.setSelected(true);
				}
			}
		}
		// "No" is the text refreshEnvTable writes for a stored timeout of 0.
		if(!timeoutStr.equals("No")) {

			envDetailTimeoutInfinite.set_Boolean(false);
			this.updateTimeoutState();
			
			ServerShell sh= ServerShell.getInstance();
			ServerSettings settings = sh.getServerSettings();
			ServerConfigEnvProps[] env = settings.getAllProps(ServerConfigEnvProps.class);
			
			
			for(ServerConfigEnvProps envi : env) {
				// The exact timeout in ms is read from the stored entry, because the table text
				// has no milliseconds.
				if(envi.getPropName().equals(name)) timeout = envi.getAppTimeout();
			}
			
			// Example: 90061500 ms splits into 1 day, 1 hour, 1 minute, 1 second and 500 ms.
			Duration time = Duration.ofMillis(timeout);
		     days = time.toDays();
		    hours = time.minusDays(days).toHours();   
		    minutes = time.minusDays(days).minusHours(hours).toMinutes();
		     seconds =  time.minusDays(days).minusHours(hours).minusMinutes(minutes).getSeconds();
		     millis =  time.minusDays(days).minusHours(hours).minusMinutes(minutes).minusSeconds(seconds).toMillis();
		     envDetailTimeoutDays.set_Long(days);
				
		     envDetailTimeoutHours.set_Long(hours);
		     envDetailTimeoutMinutes.set_Long(minutes);
		     envDetailTimeoutSeconds.set_Long(seconds);
		     envDetailTimeoutMillis.set_Long(millis);
		     
		}
		else {
			// For an infinite timeout the parts are disabled and cleared.
			envDetailTimeoutInfinite.set_Boolean(true);
			this.updateTimeoutState();
			this.initTimeout();
		}
		
	}
	
	/**
	 * Keeps the five timeout parts enabled or disabled to match the checkbox whenever the user
	 * toggles it.
	 */
	@OnVSChange(name="environmentDetails/appSessionTimeout/infiniteDuration")
	public void onInfiniteDurationCheck(final VSChangeEvent event) throws ValueConversionException {
		
		updateTimeoutState();
	}
	
	/**
	 * Asks before deleting; the entries are removed only when the first button is chosen.
	 */
	@OnVSAction(name="environments/deleteEnvironment")
	public void onDeleteEnvironment(final VSActionEvent event) {
		
		// The selected rows are captured now, before the dialog, so the callback deletes what was
		// selected when the action ran.
		VSRow[] rows = envTable.getSelectedRows();
		
		event.getAppSessionGyro().messageBox(e -> {
			
			// 0 is the index of the first button, the yes text.
			if(e == 0) {
			
			ServerShell sh= ServerShell.getInstance();
			ServerSettings settings = sh.getServerSettings();
			
			for(VSRow row : rows) {
				
				String name = row.getValue(0).toString();
				ServerConfigEnvProps env = settings.getProp(name, ServerConfigEnvProps.class);
				// Each entry is found by the name in its first cell.
				settings.removeProp2(env);
			
				}
			
			// The file is written once after all removals, then the table is rebuilt.
			flush(event);
			try {
				
				refreshEnvTable();
				VSField saveField = (VSField) event.getAppSessionGyro().
						getRuntimePropFromReference("ServerAdmin:/vs/dashboard/save", true);
				// Raises the dashboard's save flag.
				saveField.set_Boolean(true);

				// The rows were rebuilt, so edit and delete stay off until a row is picked again.
				envEdit.setEnabled(false);
				envDelete.setEnabled(false);

			} catch (ValueConversionException | NotFoundException e1) {
			
				ILog.WARNING(this.getClass(), "Delete environment failed: "+e1);
			}
		}}, 2
		, AdminTexts.text(textSpace, "envDeleteTitleText")
		, AdminTexts.text(textSpace, "envDeleteQuestionText")
		, new String[] {
				AdminTexts.text(textSpace, "yesText")
				, AdminTexts.text(textSpace, "noText")
		});
	}
	
	/**
	 * Clears the five timeout parts and moves focus to the domain table; the infinite checkbox
	 * keeps its state.
	 */
	@OnVSAction(name="environmentDetails/appSessionTimeout/resetAppSessionTimeout")
	public void resetAppSessionTimeout(final VSActionEvent event) throws ValueConversionException, FocusException {
		
		initTimeout();
		domainTable.requestFocusEx();
		
	}
	
	/**
	 * Writes the server config file; an IOException is logged and shown in a message box but not
	 * passed on to the caller.
	 */
	private void flush(VSActionEvent event) {
		try {
			ServerShell.getInstance().saveServerConfig();
			ILog.INFO(this.getClass(), "Server configuration saved from ServerAdmin: "+ServerShell.getInstance().getServerConfigFile().getAbsolutePath());
		} catch (IOException e) {
			ILog.SEVERE(this.getClass(), "Cannot save server configuration: "+ServerShell.getInstance().getServerConfigFile().getAbsolutePath(), e);
			event.getAppSessionGyro().messageBox(null, 2
					, AdminTexts.text(textSpace, "saveConfigTitleText")
					, AdminTexts.text(textSpace, "saveConfigFailedText", "why", e.getMessage())
					, new String[] {AdminTexts.text(textSpace, "okText")});
		}
	}
	
	
	/**
	 * Delegates to the dashboard's saveSettings action in the same app session.
	 */
	@OnVSAction(name= "serverAction")
	public void onSave(final VSActionEvent event) {
		
		VSAction saveAction = (VSAction) event.getAppSessionGyro().
				getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings", true);
		saveAction.invokeExecute();
	}

	/**
	 * Opens the account action of the sign-in space, after PendingChanges has dealt with unsaved
	 * changes.
	 */
	@OnVSAction(name= "menu/account")
	public void onAccount(final VSActionEvent event) {

		IAppSessionGyro appGyro = event.getAppSessionGyro();
		GProp<?> accountProp = appGyro
				.getRuntimePropFromReference("SignIn:/vs/signin/entry/account", true);

		// Nothing happens unless the reference resolves to an action.
		if(accountProp instanceof VSAction) {
			VSAction account = (VSAction)accountProp;
			// The account action runs for the client session that triggered the event, passed as
			// the callback for leave.
			PendingChanges.of(appGyro).leave(event, "saveLeaveAccountText"
					, () -> appGyro.getVirtualizedVSComponent(account)
							.invokeExecute(event.getTriggerClientSessionGyro()));
		}
	}

	/**
	 * Hands saving of all pending changes to PendingChanges for this app session.
	 */
	@OnVSAction(name= "menu/save")
	public void onSaveAll(final VSActionEvent event) {
		PendingChanges.of(event.getAppSessionGyro()).save(event);
	}

}
