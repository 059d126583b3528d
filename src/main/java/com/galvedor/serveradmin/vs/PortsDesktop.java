/*
 * Drives the server-admin screen that lists the web server's ports and edits, deletes, starts,
 * opens, closes and stops them. The create handler looks up every component once, and
 * refreshPortList rebuilds the table from server settings while storing the same configuration
 * array in ports, so table row i always maps to ports[i]. Selection changes recompute which
 * actions are enabled from each port controller's state. The details form is filled by loadPort,
 * checked by onPortChange and written back by onSavePort, which also sets editedPort to a new
 * config when a port is added. Every change that alters the configuration is saved through flush
 * and raises the dashboard's save and restart flags.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.SessionInfo;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSState;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSStateEvent;
import com.galvedor.comm.IPortController;
import com.galvedor.comm.PortConfig;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IMessageBox;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSTableRowSelectionListener;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableRowSelection;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.acme.LetsEncryptDomain;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.prop.ServerAppConfig;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.prop.WebServerPortConfig;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.LocaleString;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;

/**
 * ServerAdmin - Server ports
 */
@VS(
		ref = "ServerAdmin:/vs/ports"
		)
public class PortsDesktop {
	/**
	 * Main table of ports; its row order matches the ports array after each refresh.
	 */
	private VSTable portList;
	
	// list columns - indexes will be initialized by columnHeaders!
	static final String COL_NAME = "name";
	static final String COL_TYPE = "type";
	static final String COL_PORT_USED = "portUsed";
	static final String COL_STATE = "state";
	static final String COL_PORT = "port";
	static final String COL_BIND = "bind";
	static final String COL_DOMAINS = "LE-domain";
	static final String COL_DESCR = "descr";
	/**
	 * Column keys in table order; real indexes are resolved at runtime through column() and
	 * cell().
	 */
	static final String[] COLUMNS = { COL_NAME, COL_TYPE, COL_PORT_USED, COL_STATE, COL_PORT, COL_BIND, COL_DOMAINS, COL_DESCR };

	// port range limits
	private static final int MIN_PORT = 1;
	/**
	 * Accepted port range is 1 to 65534 inclusive, checked in onPortChange.
	 */
	private static final int MAX_PORT = 65534;

	// port settings
	private VSGroup portDetails;
	private VSGroup portGroup;
	private VSField portUsed;
	private VSField port;
	private VSField portDescription;
	private VSField portName;
	private VSField portError;
	private VSField portTitle;
	private VSField portBind;
	private VSField portProtocol;
	private VSTable portProtocols;
	private VSTable availableDomains;
	private VSTable selectedDomains;
	/**
	 * Snapshot of the port configurations taken by the last refresh; action handlers index it by
	 * table row.
	 */
	private WebServerPortConfig[] ports;
	/**
	 * Port shown in the details form; null means the form describes a port that does not exist
	 * yet.
	 */
	private WebServerPortConfig editedPort;
	private VSAction portSave;
	private VSAction startPort;
	private VSAction openPort;
	private VSAction stopPort;
	private VSAction closePort;
	private VSAction addPortDomain;
	private VSAction deletePortDomain;
	private VSAction deletePort;
	private VSAction editPort;

	/**
	 * Root virtual space, used to look up fields and to open message boxes outside event handlers.
	 */
	VirtualSpace nsMain;
	private ServerSettings serverSettings;

    /**
	 * Initializes the ports virtual space.
	 * 
	 * @param event virtual space event
	 * @throws KStringException
	 */
	@OnVSCreate(name = "")
	public void onPortsCreate(VSCreateEvent event) throws KStringException {
        // Resolves all widgets by path once, so the handlers below can use the fields directly; a
        // wrong path surfaces only when a field is first used.
        nsMain = event.getVirtualSpace();
		portList = event.getTable("ports/portList");
		portDetails = nsMain.getGroup("portDetails");
		portTitle = nsMain.getField("portDetails/title");
		portGroup = nsMain.getGroup("ports");
		portUsed = nsMain.getField("portDetails/portUsed");
		port = nsMain.getField("portDetails/port");
		portDescription = nsMain.getField("portDetails/description");
		portName = nsMain.getField("portDetails/name");
		portError = nsMain.getField("portDetails/errorMessage");
		portBind = nsMain.getField("portDetails/bind");
		portProtocol = nsMain.getField("portDetails/protocol");
		portProtocols = nsMain.getTable("portDetails/protocols");
		portSave = nsMain.getAction("portDetails/save");
		startPort = event.getAction("ports/start");
		openPort = event.getAction("ports/open");
		stopPort = event.getAction("ports/stop");
		closePort = event.getAction("ports/close");
		editPort = event.getAction("ports/edit");
		deletePort = event.getAction("ports/delete");
		availableDomains = nsMain.getTable("portDetails/domains");
		selectedDomains = nsMain.getTable("portDetails/selectedDomains");
		addPortDomain = nsMain.getAction("portDetails/addDomain");
		deletePortDomain = nsMain.getAction("portDetails/deleteDomain");

		// Both domain buttons stay enabled all the time; the handlers themselves ignore clicks
		// when nothing usable is selected.
		addPortDomain.setEnabled(true);
		deletePortDomain.setEnabled(true);

		// Get server settings;
		serverSettings = ServerShell.getInstance().getServerProperties().getServerSettings();
		// The list is filled before its selection listener is attached, so the first fill does not
		// trigger a listener update.
		refreshPortList();
		portList.addListener(new PortListener());
		// Edit and delete are forced off after the first refresh, whatever updatePortActionStates
		// chose; a later selection event turns them back on.
		editPort.setEnabled(false);
		deletePort.setEnabled(false);
		availableDomains.addListener(new DomainListener());
		selectedDomains.addListener(new DomainListener());
	}

	@OnVSAction(name = "ports/refresh")
	public void onRefreshPorts(VSActionEvent event) {
		// Rebuilds the table and action states from the current server settings.
		refreshPortList();
	}

	/**
	 * Refresh port list.
	 */
	private void refreshPortList() {
		// Guards calls made before onPortsCreate has run; the refresh is skipped and only logged.
		if (portList == null) {
			ILog.SEVERE(getClass(), "portList variable is null");
			return;
		}

		// The selected row is remembered before clear() so it can be restored after rebuilding.
		int selectedRow = portList.getSelectedIndex();
		portList.clear();

		int colName = column(COL_NAME);
		int colType = column(COL_TYPE);
		int colPortUsed = column(COL_PORT_USED);
		int colState = column(COL_STATE);
		int colPort = column(COL_PORT);
		int colBind = column(COL_BIND);
		int colDomains = column(COL_DOMAINS);
		int colDescr = column(COL_DESCR);
		// One value array is reused for every row, with each slot filled from the column index
		// looked up above.
		Value[] values = new Value[portList.getColumnCount()];

		// The assignment in the loop header replaces the ports snapshot, keeping ports[i] aligned
		// with table row i.
		for (WebServerPortConfig c : ports = serverSettings.getPortConfigurations()) {
			values[colName] = new Value(c.getName());

			// Protocol as specified
			String protocol;
			// Protocol code 0 shows as HTTP and 1 as HTTPS; any other code shows as "-".
			switch (c.getProtocol()) {
			case 0:
				protocol = "HTTP";
				break;

			case 1:
				protocol = "HTTPS";
				break;

			default:
				protocol = "-";
			}
			values[colType] = new Value(protocol);

			IPortController controller = c.getController();
			// Port actually in use comes from the live controller's configuration, next to the
			// configured port in colPort; with no controller it stays empty and the state column
			// shows "-".
			values[colPortUsed] = new Value(controller != null ? controller.getConfiguration().port : null);
			values[colState] = new Value(controller != null ? controller.getState().toString().toLowerCase() : "-");
			values[colPort] = new Value(c.getPort());

			// Bind address or '*', if empty
			String bind = c.getBindAddress();
			values[colBind] = new Value(bind == null || bind.isEmpty() ? "*" : bind);

			// List of domains or '-', if none
			String domain = c.getDomainNames();
			values[colDomains] = new Value(domain == null || domain.isEmpty() ? "-" : domain);
			values[colDescr] = new Value(c.getDescription());
			portList.addRow(values);
		}

		// Restores the old selection when that row still exists, otherwise selects the last row.
		// Example: row 4 of 5 was selected and a port was deleted, so 4 rows remain and row 3 is
		// selected. A previous -1 stays -1, and an empty table gives -1.
		if (selectedRow < portList.getRowCount()) {
			portList.setSelection(selectedRow);
		} else {
			portList.setSelection(portList.getRowCount() - 1);
		}
		updatePortActionStates();
	}

	/**
	 * Returns index of a fixed column of the table.
	 *
	 * @param name column name
	 * @return column index
	 */
	private int column(String name) {
		// A missing header throws instead of returning -1, so a mismatch between the layout and
		// COLUMNS fails right away instead of writing into the wrong cells.
		VSColumnHeader header = portList.getColumnHeader(name);
		if (header == null) {
			throw new IllegalStateException("ports/portList has no column '" + name + "'");
		}
		return header.getColumnIndex();
	}

	/**
	 * Returns a cell (field) of a row by column name.
	 *
	 * @param row  table row
	 * @param name column name
	 * @return field of the cell
	 */
	private static VSField cell(VSRow row, String name) {
		// Same check as column(), applied to a single row's cell when a row is updated in place.
		VSField field = row.getFieldOfColumn(name);
		if (field == null) {
			throw new IllegalStateException("ports/portList has no column '" + name + "'");
		}
		return field;
	}

	/**
	 * Enables the port actions according to the state of the selected port.
	 */
	private void updatePortActionStates() {
		boolean canStart = false;
		boolean canOpen = false;
		boolean canClose = false;
		boolean canStop = false;

		// Can only work on one selected row...
		int index = portList.getSelectedIndex();
		if (index >= 0) {
			IPortController controller = ports[index].getController();
			// A port with no controller keeps all four state actions disabled.
			if (controller != null) {
				// View port state
				switch (controller.getState()) {
				case STARTING:
					canStop = true;
					break;

				case STARTED:
					canOpen = true;
					canStop = true;
					break;

				case OPEN:
					canClose = true;
					canStop = true;
					break;

				case STOPPED:
					canStart = true;
					break;

				case CLOSED:
					canOpen = true;
					break;

				case FAILED:
				case UNINITIALIZED:
				default:
					// Buttons disabled
					break;
				}
			}
		}
		startPort.setEnabled(canStart);
		openPort.setEnabled(canOpen);
		closePort.setEnabled(canClose);
		stopPort.setEnabled(canStop);
		// Edit needs any selected row, while delete is enabled only for rows after the first, so
		// row 0 cannot be deleted from this screen.
		editPort.setEnabled(index >= 0);
		deletePort.setEnabled(index > 0);
	}

	/**
	 * Triggered on port state.
	 * 
	 * @param event State event
	 */
	@OnVSState(name = "ports/portList")
	public void onPortStateChanged(VSStateEvent event) {
		// Reacts only to SELECTED state events; other state changes leave the buttons as they are.
		if (event.getState() == IVSComponentState.State.SELECTED) {
			updatePortActionStates();
		}
	}

	/**
	 * On save new or existing port.
	 * 
	 * @param event
	 * @throws NotFoundException
	 * @throws PropException
	 */
	@OnVSAction(name = "portDetails/save")
	public void onSavePort(VSActionEvent event) throws NotFoundException, PropException {
		// The name is trimmed, and a missing name becomes an empty string so the length and comma
		// checks never see null.
		boolean isNew = editedPort == null;
		String newName = portName.get_String();
		newName = newName != null ? newName.trim() : "";

		String oldName = isNew ? null : editedPort.getName();
		// Uniqueness is checked against the typed name, or against the existing property name when
		// the name field is empty. A new port with an empty name skips the check.
		String effective = newName.isEmpty() ? (isNew ? null : editedPort.getPropName()) : newName;

		String refusal = null;
		// Checks run in order and the first failure wins. Example: a 70-character name gets the
		// too-long text even if it also contains a comma.
		if (newName.length() > 64) {
			refusal = text("portNameTooLongText", "n", Integer.valueOf(64));
		} else if (newName.indexOf(',') >= 0) {
			refusal = text("portNameCommaText");
		} else if (effective != null) {
			// editedPort is passed in so that the port being edited does not clash with its own
			// name.
			refusal = serverSettings.checkUniqueName(effective, editedPort);
		}
		// On refusal nothing is written, and for a new port no config object is created yet.
		if (refusal != null) {
			portError.set_String(refusal);
			portName.setErrorMessage(refusal);
			return;
		}
		portError.set_String("");
		portName.clearMessage();

		if (isNew)
			editedPort = new WebServerPortConfig(serverSettings.createUniqueSettingsAtom("port"));

		String portDescriptionStr = "";
		String portBindStr = "";
		if (portDescription.get_String() != null)
			portDescriptionStr = portDescription.get_String();
		if (portBind.get_String() != null)
			portBindStr = portBind.get_String();

		// Form values are copied into the config in place; an existing port therefore changes
		// before the save succeeds.
		editedPort.setInt("port", port.get_Integer());
		// The protocol code stored is the selected row index of the protocols table, matching the
		// codes 0 and 1 shown in the list.
		editedPort.setInt("protocol", portProtocols.getSelectedIndex());
		editedPort.setString(Atom.DESCR, portDescriptionStr);
		editedPort.setString("bindAddress", portBindStr);
		// An empty name removes the name property rather than storing an empty string.
		if (newName.isEmpty()) {
			editedPort.removeProp("name");
		} else {
			editedPort.setString("name", newName);
			
		}

		// Joins column 0 of every selected domain row with commas. Example: two rows give
		// "a.example,b.example"; no rows give an empty string.
		String list = "";
		VSRow[] rows = selectedDomains.getRows();
		for (int ii = 0; ii < rows.length; ii++) {
			list += rows[ii].getValue(0).toString();
			if (ii != rows.length - 1) {
				list += ",";
			}
		}
		editedPort.setString("domainNames", list);

		// New ports are added to the settings; existing ones only get their table row updated,
		// since the config object was already changed.
		if (isNew) {
			// New port
			serverSettings.addProp(editedPort);

		} else {
			// Refresh table row content
			VSRow row = portList.getFirstSelectedRow();

			// The protocol label is read back from the protocols table row for the stored code, so
			// it shows the same text as the picker.
			int protocolInd = editedPort.getProtocol();
			Value[] protocolValue = portProtocols.getRowValues(protocolInd);
			String protocolStr = protocolValue[0].value.toString();

			cell(row, COL_NAME).set_String(editedPort.getName());
			cell(row, COL_TYPE).set_String(protocolStr);
			cell(row, COL_PORT).set_Integer(editedPort.getPort());
			cell(row, COL_BIND).set_String(editedPort.getBindAddress());
			cell(row, COL_DOMAINS).set_String(editedPort.getDomainNames());
			cell(row, COL_DESCR).set_String(editedPort.getDescription());
		}
		// Saves the configuration file before the rename warning and the restart flags; a save
		// failure is reported but does not stop the steps after it.
		flush(event);

		// Renaming a port has an effect on web apps referencing it:
		// inform the admin about applications to review.
		if (oldName != null && !oldName.equals(editedPort.getName())) {
			String naming = applicationsNaming(oldName);
			if (!naming.isEmpty()) {
				event.getAppSessionGyro().messageBox(null, 2, text("portRenamedTitleText"),
						text("portRenamedText", "old", oldName, "new", editedPort.getName(), "old", oldName, "apps", naming),
						new String[] { text("okText") });
			}
		}

		// Require server restart
		((VSField) event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/save", true)).set_Boolean(true);
		((VSField) event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/restart", true)).set_Boolean(true);
		// Full rebuild after the save, which also refreshes the ports snapshot; focus then returns
		// to the port list group.
		onRefreshPorts(null);
		portGroup.requestFocusEx();
	}

	/**
	 * Add the domain to the port list of domains.
	 * 
	 * @param event
	 */
	@OnVSAction(name = "portDetails/addDomain")
	public void onAddDomain(VSActionEvent event) throws ValueConversionException {
		// -1 means no available domain is selected, so nothing moves.
		int si = availableDomains.getSelectedIndex();
		if (si == -1) {
			return;
		}

		// Moves the row from available to selected, then revalidates the form; onPortChange does
		// not use its event, so null is passed.
		selectedDomains.addRow(availableDomains.getRowValues(si));
		availableDomains.removeRow(si);
		selectedDomains.clearSelection();
		availableDomains.clearSelection();
		onPortChange(null);
	}

	/**
	 * Remove the domain from the port list of domains.
	 * 
	 * @param event
	 */
	@OnVSAction(name = "portDetails/deleteDomain")
	public void onDeleteDomain(VSActionEvent event) throws ValueConversionException {
		int[] si = selectedDomains.getSelectedIndicies();
		// Removal works only with exactly one selected domain; zero or several selected rows are
		// ignored.
		if (si.length != 1) {
			return;
		}

		int selected = si[0];
		availableDomains.addRow(selectedDomains.getRowValues(selected));
		selectedDomains.removeRow(selected);
		// After moving the domain back, the first row of each list is selected, and the selected
		// list only when it still has rows.
		availableDomains.setSelection(0);
		if (selectedDomains.getRowCount() != 0) {
			selectedDomains.setSelection(0);
		}
		onPortChange(null);
	}

	/**
	 * Validate port information on change.
	 * 
	 * @param event
	 * @throws ValueConversionException
	 */
	@OnVSChanges({ @OnVSChange(name = "portDetails/name"), @OnVSChange(name = "portDetails/portUsed"), @OnVSChange(name = "portDetails/port"),
			@OnVSChange(name = "portDetails/description"), @OnVSChange(name = "portDetails/protocol"),
			@OnVSChange(name = "portDetails/bind") })
	public void onPortChange(VSChangeEvent event) throws ValueConversionException {
		boolean valid;
		boolean protocolValid;

		// Check port number range
		Integer p = port.get_Integer();
		// Null fails the check. Example: 0 and 65535 get the bounds message, 8080 passes and
		// clears the message.
		valid = p != null && p.intValue() >= MIN_PORT && p.intValue() <= MAX_PORT;
		port.setErrorMessage(
				p == null ? text("portRequiredText") : (valid ? null : text("portBoundsText", "min", Integer.valueOf(MIN_PORT), "max", Integer.valueOf(MAX_PORT))));

		// Check protocol
		protocolValid = portProtocols.getSelectedIndex() >= 0;
		// A protocol counts as chosen whenever the protocols table has any selected row.
		portProtocol.setErrorMessage(protocolValid ? null : text("portProtocolRequiredText"));

		// Enable or disable save button
		portSave.setEnabled(valid && protocolValid);
	}

	/**
	 * Start port.
	 * 
	 * @param event
	 * @throws ValueConversionException
	 * @throws NotFoundException
	 */
	@OnVSAction(name = "ports/start")
	public void onPortStart(VSActionEvent event) throws ValueConversionException, NotFoundException {
		// Errors are gathered as space-separated text; the message lists the row indexes that had
		// a controller, and rows without one are skipped.
		String err = "";
		String msg = text("portsStartedText") + " ";

		for (int index : portList.getSelectedIndicies()) {
			IPortController controller = ports[index].getController();
			if (controller != null) {
				// The controller returns null on success or an error text, which is added to the
				// combined report.
				String err0 = controller.start(true);
				if (err0 != null)
					err += err0 + " ";
				msg += index + " ";
			}
		}
		// The outcome goes to the status field, with the errors part added only when at least one
		// controller returned an error.
		nsMain.getField("ports/lastPortOp").set_String(msg + (err.isEmpty() ? "" : ", " + text("portsErrorsText", "errors", err)));
		// Refresh is needed so the state column and enabled actions show the controllers' new
		// states.
		refreshPortList();
	}

	/**
	 * Open port.
	 * 
	 * @param event
	 * @throws ValueConversionException
	 * @throws NotFoundException
	 * @throws FocusException
	 */
	@OnVSAction(name = "ports/open")
	public void onPortOpen(VSActionEvent event) throws ValueConversionException, NotFoundException, FocusException {
		String err = "";
		String msg = text("portsOpenedText") + " ";

		for (int index : portList.getSelectedIndicies()) {
			IPortController controller = ports[index].getController();
			if (controller != null) {
				String err0 = controller.open(true);
				if (err0 != null)
					err += err0 + " ";
				msg += index + " ";
			}
		}
		nsMain.getField("ports/lastPortOp").set_String(msg + (err.isEmpty() ? "" : ", " + text("portsErrorsText", "errors", err)));
		refreshPortList();
	}

	/**
	 * Close port.
	 * 
	 * @param event
	 * @throws ValueConversionException
	 * @throws NotFoundException
	 */
	@OnVSAction(name = "ports/close")
	public void onPortClose(VSActionEvent event) throws ValueConversionException, NotFoundException {
		// Closing the port this admin session is connected through needs a confirmation first,
		// since it may cut the session's own connection.
		if (isOwnPortSelected(event)) {
			askOwnPort(false);
		} else {
			closePorts();
		}
	}

	/**
	 * Close selected ports.
	 * 
	 * @throws ValueConversionException
	 * @throws NotFoundException
	 */
	private void closePorts() throws ValueConversionException, NotFoundException {
		String err = "";
		String msg = text("portsClosedText") + " ";

		// Same loop as start, calling close on each selected port that has a controller.
		for (int index : portList.getSelectedIndicies()) {
			IPortController controller = ports[index].getController();
			if (controller != null) {
				String err0 = controller.close(true);
				if (err0 != null)
					err += err0 + " ";
				msg += index + " ";
			}
		}
		nsMain.getField("ports/lastPortOp").set_String(msg + (err.isEmpty() ? "" : ", " + text("portsErrorsText", "errors", err)));
		refreshPortList();
	}

	/**
	 * Stop port.
	 * 
	 * @param event
	 * @throws ValueConversionException
	 * @throws NotFoundException
	 */
	@OnVSAction(name = "ports/stop")
	public void onPortStop(VSActionEvent event) throws ValueConversionException, NotFoundException {
		// Same own-port guard as close, but for stop.
		if (isOwnPortSelected(event)) {
			askOwnPort(true);
		} else {
			stopPorts();
		}
	}

	/**
	 * Stop selected ports.
	 * 
	 * @throws ValueConversionException
	 * @throws NotFoundException
	 */
	private void stopPorts() throws ValueConversionException, NotFoundException {
		String err = "";
		String msg = text("portsStoppedText") + " ";

		// Same loop as start, calling stop on each selected port that has a controller.
		for (int index : portList.getSelectedIndicies()) {
			IPortController controller = ports[index].getController();
			if (controller != null) {
				String err0 = controller.stop(true);
				if (err0 != null)
					err += err0 + " ";
				msg += index + " ";
			}
		}
		nsMain.getField("ports/lastPortOp").set_String(msg + (err.isEmpty() ? "" : ", " + text("portsErrorsText", "errors", err)));
		refreshPortList();
	}

	/**
	 * Return the port configuration of client session originator, if the call
	 * by user session.
	 * 
	 * @param event action trigger
	 * @return port configuration object, null if the trigger is not a user session.
	 */
	private static PortConfig sessionPortConfig(VSActionEvent event) {
		// Only a ClientSessionGyro exposes the connection's end point; any other trigger gives
		// null, and the own-port check then returns false.
		IClientSessionGyro gyro = event.getTriggerClientSessionGyro();
		return gyro instanceof ClientSessionGyro ? ((ClientSessionGyro) gyro).getClientEndPoint().getTransactionProcessor().getPortConfig() : null;
	}

	/**
	 * Return {@code true}, if the closed or stopped port is own port
	 * associated with the user session.
	 * 
	 * @param event stop port trigger
	 * @return {@code true}, if own port is going to close.
	 */
	private boolean isOwnPortSelected(VSActionEvent event) {
		// Session own port
		PortConfig own = sessionPortConfig(event);
		if (own != null) {
			for (int index : portList.getSelectedIndicies()) {
				IPortController controller = ports[index].getController();
				// Compares by object identity: the selected port counts as own only when its
				// controller holds the very PortConfig serving the session.
				if (controller != null && controller.getConfiguration() == own)
					return true;
			}
		}
		return false;
	}

	/**
	 * Display safety question if session is connected from closed or stopped own
	 * port
	 * 
	 * @param isStop true, if the current port operation is Stop
	 */
	private void askOwnPort(final boolean isStop) {
		// Session info is used to localize the Yes and No button labels.
		SessionInfo sessionInfo = SessionInfo.getSessionInfo();
		nsMain.getAppSessionGyro().messageBox(e -> {
			// Button 0 is Yes; any other answer leaves the ports alone.
			if (e == 0) {
				try {
					if (isStop) {
						stopPorts();
					} else {
						closePorts();
					}
				} catch (ValueConversionException | NotFoundException ex) {
					// The callback cannot throw checked exceptions, so failures are only logged.
					ILog.WARNING(getClass(), "Cannot " + (isStop ? "stop" : "close") + " the ports: " + ex);
				}
			}
		}, IMessageBox.Icon.question_circle, tt(isStop ? "stopPortTitleText" : "closePortTitleText"), tt(isStop ? "stopOwnPortQuestionText" : "closeOwnPortQuestionText"),
				new KString[] { LocaleString.Action_Yes.asKString(sessionInfo), LocaleString.Action_No.asKString(sessionInfo) });
	}

	/**
	 * Return kstring reference to the localizable text.
	 * 
	 * @param id String text ID
	 * @return string reference
	 */
	private KString tt(String id) {
		// Builds a text-table reference in the English table instead of resolved text, for message
		// box parts that take a KString.
		try {
			return new KString(KString.Type.PLAIN, "{tt=\"ServerAdmin:/text/texts-en/" + id + "\"}");
		} catch (KStringException e) {
			ILog.SEVERE(getClass(), "The text table reference to " + id + " cannot be built: " + e.getMessage());
			// If the reference cannot be built, the raw id is shown as plain text so the dialog
			// still opens.
			return KString.newPlainKString(id);
		}
	}

	/**
	 * Load port for add or edit.
	 * 
	 * @param index -1 for add port or the index of the port to edit
	 * @throws SQLException
	 * @throws NotFoundException
	 * @throws ValueConversionException
	 * @throws FocusException
	 */
	private void loadPort(int index) throws SQLException, NotFoundException, ValueConversionException, FocusException {
		// Index -1 opens an empty form for a new port; any other index edits that row.
		boolean isNew = index == -1;

		// Find the configuration
		if (!isNew) {
			// Reads a fresh configuration array, which shadows the ports field, so the index is
			// checked against the current settings.
			WebServerPortConfig[] ports = serverSettings.getPortConfigurations();

			if (index < ports.length) {
				editedPort = ports[index];
			} else {
				String msg = "Cannot find port: " + index + ".";
				ILog.WARNING(getClass(), msg);
				nsMain.getAppSessionGyro().messageBox(null, 2, text("portLoadTitleText"), text("portNotFoundText", "index", Integer.valueOf(index)),
						new String[] { text("okText") });
				// An out-of-range index only shows a message; the form and editedPort keep their
				// previous contents.
				return;
			}
		} else {
			editedPort = null;
		}

		// Edit form data
		IPortController controller = isNew ? null : editedPort.getController();
		// The port in use is shown only when the edited port has a live controller.
		portUsed.set_Integer(controller != null ? controller.getConfiguration().port : null);
		port.set_Integer(isNew ? null : editedPort.getPort());
		portDescription.set_String(isNew ? null : editedPort.getDescription());
		portBind.set_String(isNew ? null : editedPort.getBindAddress());
		// Unnamed ports show an empty name field; the title then falls back to the port number.
		portName.set_String(isNew || !editedPort.isNamed() ? "" : editedPort.getString("name").trim());
		portError.set_String("");
		portTitle.set_String(isNew ? text("portTitleAddText")
				: text("portTitleEditText", "name", editedPort.isNamed() ? editedPort.getString("name").trim() : String.valueOf(editedPort.getPort())));
		portName.clearMessage();

		// New ports start with protocol code 0 selected.
		int pi = isNew ? 0 : editedPort.getProtocol();
		portProtocols.setSelection(pi);

		// Stays null for a new port, so every known domain is placed in the available list.
		Set<String> selected = null;
		if (editedPort != null) {
			selected = editedPort.getDomainNamesSet();
		}

		availableDomains.clear();
		selectedDomains.clear();
		availableDomains.setSelection(-1);
		selectedDomains.setSelection(-1);

		// Splits all Let's Encrypt domains between the two tables: those in the port's domain set
		// go to selected, the rest to available.
		for (LetsEncryptDomain domain : serverSettings.getLetsEncryptDomains()) {
			String name = domain.getDomain();
			if (selected != null && selected.contains(name)) {
				selectedDomains.addRow(new Value[] { new Value(name) });
			} else {
				availableDomains.addRow(new Value[] { new Value(name) });
			}
		}
		portDetails.getField("portDetails/port").requestFocus();
		// Save stays disabled until onPortChange validates a change.
		portSave.setEnabled(false);
	}

	/**
	 * Add new port.
	 * 
	 * @param event
	 * @throws ValueConversionException
	 * @throws FocusException
	 * @throws SQLException
	 * @throws NotFoundException
	 */
	@OnVSAction(name = "ports/add")
	public void onAddPort(VSActionEvent event) throws ValueConversionException, FocusException, SQLException, NotFoundException {
		// Opens the form in add mode.
		loadPort(-1);
	}

	/**
	 * Returns null when the selected port may be deleted, otherwise a localized reason.
	 */
	private String checkClosedPort() {
		// Find the configuration
		WebServerPortConfig[] ports = serverSettings.getPortConfigurations();
		int index = portList.getSelectedIndex();

		// Check the port
		if (index >= 0 && index < ports.length) {
			WebServerPortConfig port = ports[index];
			// A port without a controller is treated as UNINITIALIZED and can therefore be
			// deleted.
			IPortController.State state = IPortController.State.UNINITIALIZED;

			// Get controller state, if the controller is attached
			if (port.getController() != null) {
				state = port.getController().getState();
			}

			// Deleteable states
			if (state != IPortController.State.CLOSED && state != IPortController.State.FAILED && state != IPortController.State.STOPPED
					&& state != IPortController.State.UNINITIALIZED) {
				ILog.WARNING(getClass(), "Delete port: Cannot delete an open or started port. Please stop it first.");
				return text("portDeleteOpenText");
			}
		} else {
			ILog.WARNING(getClass(), "Delete port: Cannot find port: " + index + ".");
			return text("portNotFoundText", "index", index);
		}
		return null;
	}

	/**
	 * Edit port.
	 * 
	 * @param event
	 * @throws ValueConversionException
	 * @throws NotFoundException
	 * @throws FocusException
	 * @throws SQLException
	 */
	@OnVSAction(name = "ports/edit")
	public void onEditPort(VSActionEvent event) throws ValueConversionException, NotFoundException, FocusException, SQLException {
		int index = portList.getSelectedIndex();
		// Edit does nothing without a selection.
		if (index >= 0) {
			loadPort(index);
		}
	}

	/**
	 * Delete port.
	 * 
	 * @param event
	 * @throws PropException
	 */
	@OnVSAction(name = "ports/delete")
	public void onDeletePort(VSActionEvent event) throws PropException {
		// Applications that reference the port by name are listed in the confirmation question, so
		// the admin can see who depends on it.
		String naming = "";

		// Find the configuration
		int selected = portList.getSelectedIndex();
		WebServerPortConfig[] current = serverSettings.getPortConfigurations();

		if (selected >= 0 && selected < current.length) {
			naming = applicationsNaming(current[selected].getName());
		}

		String question = text("portDeleteQuestionText") + (naming.isEmpty() ? "" : " " + text("portDeleteNamingText", "apps", naming));
		// All work happens in the Yes callback (button 0). Selection and state are read again
		// there, because they may have changed while the dialog was open.
		nsMain.getAppSessionGyro().messageBox(e -> {
			if (e == 0) {
				// Check closed or stopped state
				String err = checkClosedPort();
				if (err != null) {
					nsMain.getAppSessionGyro().messageBox(null, 2, text("portDeleteTitleText"), err, new String[] { text("okText") });
					return;
				}

				// checkClosedPort has just confirmed this index is valid for the current
				// configurations.
				int index = portList.getSelectedIndex();
				try {
					// Find the configuration
					WebServerPortConfig[] current2 = serverSettings.getPortConfigurations();
					WebServerPortConfig removed = current2[index];

					// Remove from server settings
					if (!serverSettings.removeProp(removed)) {
						ILog.WARNING(getClass(), "Cannot delete port: " + index + ".");
						nsMain.getAppSessionGyro().messageBox(null, 2, text("portDeleteTitleText"),
								text("portDeleteFailedText", "index", Integer.valueOf(index)), new String[] { text("okText") });
					} else {
						IPortController controller = removed.getController();
						// After removal the config is cut off with setConfig(null) and its
						// controller is disposed, releasing whatever that controller holds.
						removed.setConfig(null);
						if (controller != null) {
							controller.dispose();
						}
					}
					// Mark the settings as to be saved
					((VSField) event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/save", true)).set_Boolean(true);
				} catch (PropException e1) {
					String msg = "Cannot delete port: " + index + ".";
					ILog.WARNING(getClass(), msg + " Error:" + e1);
					nsMain.getAppSessionGyro().messageBox(null, 2, text("portDeleteTitleText"),
							text("portDeleteFailedText", "index", Integer.valueOf(index)), new String[] { text("okText") });
				}
				// The configuration is saved and the list rebuilt on every Yes path that passes
				// the state check.
				flush(event);
				refreshPortList();
			}
		}, 2, text("portDeleteTitleText"), question, new String[] { text("yesText"), text("noText") });
	}
	
	/**
	 * Returns comma-separated list of applications referencing the port by name.
	 * 
	 * @param name the name of the port has a naming association with application
	 * @return list of application id, environment tuples.
	 */
	private String applicationsNaming(String name) {
		// Builds entries like "app1 (env1), app2 (-)"; "-" means the application has no server
		// configuration environment. An empty result means no application uses the name.
		StringBuilder sb = new StringBuilder();
		for (ServerAppConfig app : serverSettings.getAllServerAppConfigs()) {
			// Matches the exact port name among each application's port names.
			if (Arrays.asList(app.getPortNames()).contains(name)) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(app.getAppID()).append(" (").append(app.getServerConfigEnvironment() != null ? app.getServerConfigEnvironment().getPropName() : "-").append(')');
			}
		}
		return sb.toString();
	}

	/**
	 * Flush the server configuration.
	 * 
	 * @param event
	 */
	private void flush(VSActionEvent event) {
		// Writes the whole server configuration to its file.
		try {
			// Save the configuration
			ServerShell.getInstance().saveServerConfig();
			ILog.INFO(getClass(),
					"Server configuration saved from ServerAdmin: " + ServerShell.getInstance().getServerConfigFile().getAbsolutePath());
		} catch (IOException e) {
			// Failure is logged and shown in a dialog but not rethrown, so callers carry on with
			// their next steps.
			ILog.SEVERE(getClass(), "Cannot save server configuration: " + ServerShell.getInstance().getServerConfigFile().getAbsolutePath(),
					e);
			// Display message box
			event.getAppSessionGyro().messageBox(null, 2, text("saveConfigTitleText"),
					text("saveConfigFailedText", "why", e.getMessage()), new String[] { text("okText") });
		}
	}

	@OnVSCreate(name = "portDetails/domains")
	public void onAvailableDomainsCreate(VSCreateEvent event) {
		// Attaches a selection listener that does nothing.
		VSTable table = (VSTable) event.getSource();
		table.addListener(selection -> {
			// Nothing to do
		});
	}

	@OnVSCreate(name = "portDetails/selectedDomains")
	public void onSelectedDomainCreate(VSCreateEvent event) {
		// Attaches a selection listener that does nothing, as for the available domains table.
		VSTable table = (VSTable) event.getSource();
		table.addListener(selection -> {
			// Nothing to do
		});
	}

	/**
	 * Save server settings.
	 * 
	 * @param event
	 */
	@OnVSAction(name = "serverAction")
	public void onSave(VSActionEvent event) {
		((VSAction) event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings", true)).invokeExecute();
	}

	/**
	 * Leaves to the account page, handling pending changes first.
	 * 
	 * @param event
	 */
	@OnVSAction(name = "menu/account")
	public void onAccount(VSActionEvent event) {
		// The account action of the SignIn space is looked up at runtime; when it is missing or
		// not an action, the click does nothing.
		var gyro = event.getAppSessionGyro();
		var runtimePropFromReference = gyro.getRuntimePropFromReference("SignIn:/vs/signin/entry/account", true);

		if (runtimePropFromReference instanceof VSAction) {
			var p = (VSAction) runtimePropFromReference;
			// Pending changes are dealt with first; the callback then runs the account action for
			// the triggering client session.
			PendingChanges.of(gyro).leave(event, "saveLeaveAccountText",
					() -> gyro.getVirtualizedVSComponent(p).invokeExecute(event.getTriggerClientSessionGyro()));
		}
	}

	/**
	 * Return text.
	 *
	 * @param id    String text ID
	 * @param pairs Pairs of parameter name and value.
	 * @return Localized text.
	 */
	private String text(String id, Object... pairs) {
		// Pairs alternate name and value. Example: text("portBoundsText", "min", 1, "max", 65534).
		return AdminTexts.text(nsMain, id, pairs);
	}

	/**
	 * Saves the pending configuration changes.
	 */
	@OnVSAction(name = "menu/save")
	public void onSaveAll(VSActionEvent event) {
		// Save pending configuration changes...
		PendingChanges.of(event.getAppSessionGyro()).save(event);
	}
	
	/**
	 * Ports selected.
	 */
	private class PortListener implements IVSTableRowSelectionListener {
		/**
		 * Any row selection change in the port list recomputes which actions are enabled.
		 */
		@Override
		public void onRowSelection(VSTableRowSelection selection) {
			updatePortActionStates();
		}
	}
	
	/**
	 * Domains selected.
	 */
	private class DomainListener implements IVSTableRowSelectionListener {
		/**
		 * Domain selection has no side effects; the domain buttons stay enabled.
		 */
		@Override
		public void onRowSelection(VSTableRowSelection selection) {
			// Nothing to do
		}
	}
}
