/*
 * Runs the groups admin screen. onGroupsCreate binds the group table, its edit and delete actions
 * and the detail fields, then fills the table through onRefreshGroups. Add and edit call
 * loadGroup, which sets editedGroup; a null editedGroup makes onGroupValuesChange and onSaveGroup
 * treat the form as a new group, otherwise as an update of that group. Save and delete write
 * through a pooled connection, commit and reload the table. Every handler reads the cached fields
 * and nsMain, so onGroupsCreate must run before any of them.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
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
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.GroupInfo;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Desktop Virtual Space code for the groups screen
 */
@VS(ref = "ServerAdmin:/vs/groups")
public class GroupsDesktop {

	/**
	 * Both start disabled and then follow the table selection through the listener set up in
	 * onGroupsCreate.
	 */
	private VSAction editGroupAction = null;
	private VSAction deleteGroupAction = null;
	private VSTable groupTable = null;
	
	/**
	 * Set in onGroupsCreate; text() and loadGroup resolve everything through it.
	 */
	VirtualSpace nsMain;
	
	/* 
	 * Group information while editing it
	 */
	private GroupInfo editedGroup = null;
	/**
	 * Save stays disabled until onGroupValuesChange finds the form saveable; loadGroup and
	 * onGroupDetailsFocus turn it off again.
	 */
	private VSAction groupSaveAction = null;
	private VSField groupNameField = null;
	private VSField groupDescriptionField = null;
	private VSField groupActiveField = null;
	private VSField groupApplicationField = null;

	/**
	 * This code runs upon creation of the VS, it is a constructor like method.
	 * @throws SQLException 
	 * @throws NotFoundException 
	 * @throws ValueConversionException 
	 */
	@OnVSCreate(name = "")
	public void onGroupsCreate(VSCreateEvent event) throws ValueConversionException, NotFoundException, SQLException {

		// Stored first because every lookup below and every later text() call goes through this
		// VS.
		nsMain = event.getVirtualSpace();

		groupTable = nsMain.getTable("groups/groups");

		this.editGroupAction = nsMain.getAction("groups/editGroup");
		this.deleteGroupAction = nsMain.getAction("groups/deleteGroup");

		this.groupNameField = nsMain.getField("groupDetails/groupName");
		this.groupDescriptionField = nsMain.getField("groupDetails/description");
		this.groupActiveField = nsMain.getField("groupDetails/active");
		this.groupApplicationField = nsMain.getField("groupDetails/applications");
		this.groupSaveAction = nsMain.getAction("groupDetails/save");

		// No row is selected yet, so edit and delete are off until the listener sees a selection.
		this.editGroupAction.setEnabled(false);
		this.deleteGroupAction.setEnabled(false);
		
		groupTable.addListener(selection -> {
			/*
			 * on selection of a table entry, enable and disabled some buttons
			 */
			boolean on = groupTable.getSelectedIndicies().length != 0;
			editGroupAction.setEnabled(on);
			deleteGroupAction.setEnabled(on);
		});

		// onRefreshGroups never reads its event, so passing null here is accepted.
		onRefreshGroups(null);
	}

	
	@OnVSChanges({
			@OnVSChange(name = "groupDetails/active"), 
			@OnVSChange(name = "groupDetails/applications"), 
			@OnVSChange(name = "groupDetails/groupName"),
			@OnVSChange(name = "groupDetails/description") 
	})
	public void onGroupValuesChange(VSChangeEvent event) throws SQLException, ValueConversionException, NotFoundException, FocusException {
		// Cleared on every change so that only errors found in this pass stay shown.
		groupNameField.clearMessage();
		groupDescriptionField.clearMessage();
		
		String name = groupNameField.get_String();
		String description = groupDescriptionField.get_String();
		Boolean active = groupActiveField.get_Boolean();
		Boolean application = groupApplicationField.get_Boolean();
		
		// A null editedGroup means the form holds a new group.
		if (editedGroup == null) {	/* adding */
			boolean valid = name != null && description != null;	
			int lenN = (name != null ? name.length() : 0);
			int lenD = (description != null ? description.length() : 0);
			// The name must be 3 to 80 characters and the description 1 to 160. A null counts as
			// length 0, so an empty form fails both; the name "ab" has length 2 and gets the
			// length error.
			boolean validN = lenN >= 3 && lenN <= 80;
			boolean validD = lenD >= 1 && lenD <= 160;
			if (!validN)
				groupNameField.setErrorMessage(text("groupNameLengthText"));
			if (!validD)
				groupDescriptionField.setErrorMessage(text("groupDescriptionLengthText"));
			if (validN) {
				// The name is looked up only after its length passes; a non-null result means the
				// name is taken, so save stays off.
				validN = GroupInfo.getGroup(name, false) == null;
				if (!validN) {
					groupNameField.setErrorMessage(text("nameNotAvailableText"));
				}
			}
			valid = validD && validN;
			groupSaveAction.setEnabled(valid);
		}
		else {
			String oldName = editedGroup.getName();
			String oldDescription = editedGroup.getDescription();
			// The group stores a disabled flag, so it is inverted to compare with the active
			// checkbox.
			Boolean oldActive = !editedGroup.isDisabled();
			Boolean oldApplication = editedGroup.areAllAppsAllowed();
			
			int lenN = (name != null ? name.length() : 0);
			int lenD = (description != null ? description.length() : 0);
			
			boolean validN = lenN >= 3 && lenN <= 80;
			boolean validD = lenD >= 1 && lenD <= 160;
			if (!validN)
				groupNameField.setErrorMessage(text("groupNameLengthText"));
			if (!validD)
				groupDescriptionField.setErrorMessage(text("groupDescriptionLengthText"));
			
			if (validN) {
				// When the name is kept, this lookup finds the group being edited, so validN turns
				// false; the "not available" message is shown only when the name was changed.
				validN = GroupInfo.getGroup(name, false) == null;
				if (!validN) {
					if (!oldName.equals(name)) {
						groupNameField.setErrorMessage(text("nameNotAvailableText"));
					}
				}
			}
			
			// With a changed name the text fields are saveable when the name is free and the
			// description is in range; with a kept name the description must be in range and
			// differ from the old one. Example: kept "Staff", description changed from "A" to "B",
			// gives valid true.
			boolean valid = !oldName.equals(name) ? validN && validD : validD && !oldDescription.equals(description);
			boolean valid2 = !oldApplication.equals(application) || !oldActive.equals(active);
			// A checkbox toggle alone enables save when both lengths are in range and a changed
			// name is free, even though validN is false for a kept name. Example: "Staff" kept,
			// active toggled gives valid false, valid2 true, length 5, so save is on.
			groupSaveAction.setEnabled(valid || valid2 && validD && (oldName.equals(name) ? (lenN >= 3 && lenN <= 80) : validN));
		}
	}
	
	
	/**
	 * Creates or updates the group, then reloads the table; a failure is logged and shown.
	 */
	@OnVSAction(name = "groupDetails/save")
	public void onSaveGroup(VSActionEvent event)  {
		try {			
			// The values are read again from the fields, so the save uses what the form shows now.
			String groupName = groupNameField.get_String();
			String description = groupDescriptionField.get_String();
			boolean active = groupActiveField.get_Boolean();
			boolean allApps = groupApplicationField.get_Boolean();
			
			// A new group is created and committed on its own connection; active is inverted
			// because createGroup takes a disabled flag.
			if (editedGroup == null) {
				try (Connection conn = DBUtilities.getPooledConnection()) {					
					GroupInfo.createGroup(conn, groupName, description, !active, allApps);
					conn.commit();
				}
			}
			else {
				// An update goes through the loaded GroupInfo itself with the same inversion of
				// active.
				editedGroup.setInformation(groupName, description, !active, allApps);
			}
			
			// Reached only after a successful write; any exception skips the reload and lands in
			// the catch below.
			onRefreshGroups(null);
		} catch (Exception exc) {
			// Every failure, conversion and SQL errors included, is logged as a warning and its
			// message shown to the user in a message box.
			ILog.WARNING(getClass(), "Failed adding/changing group: " + exc.getMessage());
			event.getAppSessionGyro().messageBox(null, 4, "Group save", "The group was not saved: " + exc.getMessage());
		}
	}

	
	@OnVSFocus(name = "groupDetails")
	public void onGroupDetailsFocus(VSFocusEvent event) throws SQLException, ValueConversionException {
		// A null name means a new group, which defaults to active with all apps allowed; otherwise
		// the group is looked up and its description and flags are written back into the form.
		String name = groupNameField.get_String();
		boolean isNew = name == null;
		editedGroup = isNew ? null : GroupInfo.getGroup(name, true);
		
		groupDescriptionField.set_String(!isNew ? editedGroup.getDescription() : null);
		groupActiveField.set_Boolean(!isNew ? !editedGroup.isDisabled() : true);
		groupApplicationField.set_Boolean(!isNew ? editedGroup.areAllAppsAllowed() : true);
		groupSaveAction.setEnabled(false);
	}
	
	/**
	 * Sets editedGroup and fills the whole detail form, including a title that has the group name
	 * put in. Save ends disabled, so a freshly loaded form cannot be saved until a change passes
	 * validation.
	 */
	public void loadGroup(String name) throws SQLException, NotFoundException, ValueConversionException {
		boolean isNew = name == null;
		editedGroup = isNew ? null : GroupInfo.getGroup(name, true);
		
		nsMain.getField("groupDetails/title").set_String(isNew ? text("groupTitleAddText") : text("groupTitleEditText", "name", name));
		nsMain.getField("groupDetails/groupName").set_String(name);
		nsMain.getField("groupDetails/description").set_String(!isNew ? editedGroup.getDescription() : null);
		nsMain.getField("groupDetails/active").set_Boolean(!isNew ? !editedGroup.isDisabled() : true);
		nsMain.getField("groupDetails/applications").set_Boolean(!isNew ? editedGroup.areAllAppsAllowed() : true);
		nsMain.getAction("groupDetails/save").setEnabled(false);
	}

	@OnVSAction(name = "groups/addGroup")
	public void onAddGroup(VSActionEvent event) throws ValueConversionException, SQLException, NotFoundException, FocusException {
		loadGroup(null);
	}
	
	@OnVSAction(name = "groups/editGroup")
	public void onEditGroup(VSActionEvent event) throws ValueConversionException, SQLException, NotFoundException, FocusException {
		// Only the first selected row counts; column 0 holds the group name, as onRefreshGroups
		// adds it.
		VSRow selectedRow = groupTable.getFirstSelectedRow();
		if (selectedRow == null)
			return;
	
		loadGroup(selectedRow.getValue(0).toString());
	}

	
	@OnVSAction(name = "groups/deleteGroup")
	public void onDeleteGroup(VSActionEvent event) {
		/*
		 * Get selected line
		 */
		final VSRow selectedRow = groupTable.getFirstSelectedRow();
		String groupName = "";
		if (selectedRow == null) return;
		
		groupName = selectedRow.getValue(0).toString();
		
		// The group named "Default", in any letter case, is refused with a message and no
		// confirmation is asked.
		if (groupName.equalsIgnoreCase("Default")) {
			event.getAppSessionGyro().messageBox(null, 4, text("groupDeleteImpossibleTitleText"), text("groupDefaultNoDeleteText"));
			return;
		}
		
		/*
		 * Confirm go ahead
		 */
		event.getAppSessionGyro().messageBox(choice -> {
			// Runs after the user answers; choice 0 is the first button, the yes text. The name is
			// read again from the captured row.
			if (choice == 0) {
				try {
					try (Connection conn = DBUtilities.getPooledConnection()) {
						String name = selectedRow.getValue(0).toString();
						// The group is looked up again by name, deleted on this connection and
						// committed, then the table is reloaded.
						GroupInfo.getGroup(name, false).deleteGroup(conn);
						conn.commit();
						onRefreshGroups(null);
					}
				} catch (ValueConversionException | NotFoundException | SQLException ex) {
					// Conversion, lookup and SQL failures are logged and reported to the user; the
					// table is then not reloaded.
					ILog.WARNING(getClass(), "Failed delete group.");
					event.getAppSessionGyro().messageBox(null, 4, text("userDeleteFailedTitleText"), text("groupDeleteFailedText"));
				}
			}
		}, 2, text("groupDeleteTitleText"), text("groupDeleteQuestionText", "group", groupName),
				new String[] { text("yesText"), text("noText") });
	}
	
	@OnVSAction(name = "groups/refresh")
	public void onRefreshGroups(VSActionEvent event) throws ValueConversionException, NotFoundException, SQLException {
		// The selected index is kept across the reload. If the table has shrunk below it, the last
		// row is selected instead. Example: index 4 with 3 rows left selects row 2.
		int index = groupTable.getSelectedIndex();
		groupTable.clear();
		
		for (GroupInfo group : GroupInfo.getAllGroups(true)) {
			Value name = new Value(group.getName());
			Value desc = new Value(group.getDescription());
			Value disabled = new Value(group.isDisabled());
			Value allApps = new Value(group.areAllAppsAllowed());
			// Column order is name, description, disabled, all apps; edit and delete read the name
			// from column 0.
			Value[] values = { name, desc, disabled, allApps };
			groupTable.addRow(values );
		}
		
		if (index < groupTable.getRowCount())
			groupTable.setSelection(index);
		else
			groupTable.setSelection(groupTable.getRowCount() - 1);
	}

	@OnVSFocus(name = "groups")
	public void onGroupFocus(VSFocusEvent event) throws ValueConversionException, NotFoundException, SQLException {
	}


	
	@OnVSAction(name = "serverAction")
	public void onSave(VSActionEvent event) {
		// The server action hands off to the dashboard's saveSettings action, found by its
		// reference and cast to VSAction.
		VSAction saveSettings = (VSAction) event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings", true);
		saveSettings.invokeExecute();
	}

	@OnVSAction(name = "menu/account")
	public void onAccount(VSActionEvent event) {
		IAppSessionGyro asg = event.getAppSessionGyro();
		// Only a reference that resolves to a VSAction is acted on. PendingChanges.leave gets the
		// text key and, as its callback, the step that runs the sign-in account action for the
		// client session that triggered the event.
		GProp ap = asg.getRuntimePropFromReference("SignIn:/vs/signin/entry/account", true);
		if (ap instanceof VSAction) {
			VSAction account = (VSAction) ap;
			PendingChanges.of(asg).leave(event, "saveLeaveAccountText", () -> {
				asg.getVirtualizedVSComponent(account).invokeExecute(event.getTriggerClientSessionGyro());
			});
		}
	}
	
	/**
	 * Looks up screen text through AdminTexts with nsMain; pairs are key and value substitutions,
	 * such as "name" and the group name.
	 */
	private String text(String id, Object... pairs) {
		return AdminTexts.text(nsMain, id, pairs);
	}

	@OnVSAction(name = "menu/save")
	public void onSaveAll(VSActionEvent event) {
		// Hands the save to the session's PendingChanges.
		PendingChanges.of(event.getAppSessionGyro()).save(event);
	}
}
