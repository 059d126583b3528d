/*
 * Drives the user administration virtual space: the root create handler stores the space in
 * nsUsers, and every other handler reads fields, tables and actions through it, so they rely on
 * that handler having run first. Field changes switch the save action on or off, the add and
 * delete actions move single rows between the available and selected group tables, and saving asks
 * for confirmation before hashing the password and creating the user with the selected groups.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSDestroy;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSDestroyEvent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.user.UserAuthentication;

import java.sql.SQLException;
import java.util.Locale;

@VS(ref="ServerAdmin:/vs/users apps")
public class Users {

	private VirtualSpace nsUsers;

	public Users() {
	}

	@OnVSCreate(name="")
	public void onVSCreate(VSCreateEvent event) {
		this.nsUsers=event.getVirtualSpace();
	}

	@OnVSDestroy(name="")
	public void onVSDestroy(VSDestroyEvent event) {
	}

	@OnVSCreate(name="userDetails/groups")
	public void onAvailableGroupsCreate(VSCreateEvent event) {
		((VSTable)event.getSource()).addListener(s->{
			// A negative index, which the table reports when no row is selected, disables adding a
			// group.
			int sel=s.getSelectedIndex();
			boolean enable=sel>=0;
			nsUsers.getAction("userDetails/addGroup").setEnabled(enable);
		});
	}

	@OnVSChanges(value = {
		@OnVSChange(name = "userDetails/userName"),
		@OnVSChange(name = "userDetails/email"),
		@OnVSChange(name = "userDetails/password1"),
		@OnVSChange(name = "userDetails/password2"),
		@OnVSChange(name = "userDetails/active") })
		public void onUserValuesChanged(VSChangeEvent event) {

			String userName=nsUsers.getField("userDetails/userName").get_String();
			String email=nsUsers.getField("userDetails/email").get_String();
			String password=nsUsers.getField("userDetails/password1").get_String();
			String password2=nsUsers.getField("userDetails/password2").get_String();

			// Save is enabled only when name, email and both passwords are set, the passwords
			// match and the password is longer than four characters, so "abcd" keeps it disabled
			// and "abcde" enables it.
			nsUsers.getAction("userDetails/save")
				.setEnabled(userName!=null &&
						email!=null &&
						password!=null &&
						password.equals(password2) &&
						password.length()>4);
		}

	@OnVSAction(name="userDetails/addGroup")
	public void onAddGroup(VSActionEvent event) {
		VSTable avail=nsUsers.getTable("userDetails/groups");

		int[] sels=avail.getSelectedIndicies();
		// No selection or several selected rows leave both tables unchanged.
		if(sels.length!=1) return;

		VSTable selected=nsUsers.getTable("userDetails/selectedGroups");
		int sel=sels[0];
		// The row's values are copied before the row is removed, because removal would lose or
		// shift that index.
		selected.addRow(avail.getRowValues(sel));
		avail.removeRow(sel);
	}

	@OnVSAction(name="userDetails/deleteGroup")
	public void onDeleteGroup(VSActionEvent event) {
		VSTable selected=nsUsers.getTable("userDetails/selectedGroups");

		int[] sels=selected.getSelectedIndicies();
		// As with adding, only a single selected row is moved back.
		if(sels.length!=1) return;

		VSTable avail=nsUsers.getTable("userDetails/groups");
		int sel=sels[0];
		avail.addRow(selected.getRowValues(sel));
		selected.removeRow(sel);
	}

	@OnVSAction(name="userDetails/save")
	public void onSaveUser(VSActionEvent event) throws SQLException, NotFoundException {
		event.getAppSessionGyro().messageBox((idx)->{
			// Index 0 is the first button, the yes answer; any other answer does nothing.
			if(idx==0) {
				String userName=nsUsers.getField("userDetails/userName").get_String();

				String pass=nsUsers.getField("userDetails/password1").get_String();
				String passwordCrypt=UserAuthentication.getInstance().createNewPasswordHash(userName, pass);

				String email=nsUsers.getField("userDetails/email").get_String();

				VSTable selectedGroups=nsUsers.getTable("userDetails/selectedGroups");
				// The group names come from the first column, one cell per selected row.
				VSField[] rows=selectedGroups.getColumnHeader(0).getCells();
				String[] groups=new String[rows.length];
				for(int i=0; i<groups.length; i++) {
					groups[i]=rows[i].get_String();
				}

				try {
					// The language is the server's default locale. A failure is logged and shown
					// to the administrator, and focus moves only on success.
					BasicUserInfo.createNewUser(userName, passwordCrypt, false, email, Locale.getDefault().getLanguage(), false, null, groups);
					nsUsers.requestFocusEx();
				} catch(Exception e) {
					ILog.WARNING(getClass(), "Failed adding user: "+e.getMessage());
					event.getAppSessionGyro().messageBox(null, 4, AdminTexts.text(nsUsers, "userSaveTitleText"), "The user was not saved: "+e.getMessage());
				}
			}
		}, 2,
			AdminTexts.text(nsUsers, "userSaveTitleText"),
			AdminTexts.text(nsUsers, "userSaveQuestionText"),
			new String[] {
				AdminTexts.text(nsUsers, "yesText"),
				AdminTexts.text(nsUsers, "noText")
			});
	}
}
