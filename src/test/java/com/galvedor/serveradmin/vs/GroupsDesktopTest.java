/*
 * Drives the groups page to add, edit and delete a user group stored in the test database. Opening
 * a new AdminSession page simulates a restart, so the group must come back from the database.
 * rowOf finds a group's row by name, since row order is not fixed. The second test checks that
 * renaming to an existing name keeps save disabled even after a checkbox changes.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.db.TestDatabase;

import org.junit.jupiter.api.Test;

class GroupsDesktopTest {

	/**
	 * Returns the index of the first row whose column 0 equals the name, or -1 when no row
	 * matches.
	 */
	static int rowOf(VSTable table, String name) {
		for(int i = 0; i < table.getRowCount(); i++)
			if(table.getRow(i).getValue(0).toString().equals(name))
				return i;
		return -1;
	}

	@Test
	void aGroupIsAddedEditedAndDeletedAndStaysAfterARestart() throws Exception {
		TestDatabase.open();
		VirtualSpace page = new AdminSession().open("groups");
		assertNull(page.getAction("groups/addGroup").invokeExecute(null));
		assertEquals("Group title add", page.getField("groupDetails/title").get_String());
		page.getField("groupDetails/groupName").set_String("Staff");
		// Save stays disabled while the description is empty.
		assertFalse(page.getAction("groupDetails/save").isEnabled(), "a description is needed");
		page.getField("groupDetails/description").set_String("The staff");
		assertTrue(page.getAction("groupDetails/save").isEnabled());
		assertNull(page.getAction("groupDetails/save").invokeExecute(null));

		// A new session after a restart reads the groups from the database again.
		page = new AdminSession().open("groups");
		final VSTable table = page.getTable("groups/groups");
		// The group is located by name because other groups in the shared database may sort before
		// it.
		table.setSelection(rowOf(table, "Staff"));
		assertTrue(page.getAction("groups/editGroup").isEnabled());
		assertNull(page.getAction("groups/editGroup").invokeExecute(null));
		assertEquals("The staff", page.getField("groupDetails/description").get_String());
		page.getField("groupDetails/active").set_Boolean(false);
		assertTrue(page.getAction("groupDetails/save").isEnabled());
		assertNull(page.getAction("groupDetails/save").invokeExecute(null));
		// Clearing active disables the group in the database, and column 2 of its row shows
		// "true".
		assertTrue(GroupInfo.getGroup("Staff", true).isDisabled());
		assertEquals("true", table.getRow(rowOf(table, "Staff")).getValue(2).toString());

		final AdminSession session = new AdminSession();
		page = session.open("groups");
		page.getTable("groups/groups").setSelection(rowOf(page.getTable("groups/groups"), "Staff"));
		// The delete asks for confirmation, which answer 0 gives.
		session.answer = 0;
		assertNull(page.getAction("groups/deleteGroup").invokeExecute(null));
		assertEquals(-1, rowOf(page.getTable("groups/groups"), "Staff"));
		assertNull(GroupInfo.getGroup("Staff", true));
	}

	@Test
	void aRenameToATakenNameStaysUnsavableWhenACheckboxIsToggled() throws Exception {
		TestDatabase.open();
		// A nanoTime suffix gives a name not already in the database from earlier runs.
		final String name = "Crew" + System.nanoTime();
		final VirtualSpace page = new AdminSession().open("groups");
		assertNull(page.getAction("groups/addGroup").invokeExecute(null));
		page.getField("groupDetails/groupName").set_String(name);
		page.getField("groupDetails/description").set_String("The crew");
		assertNull(page.getAction("groupDetails/save").invokeExecute(null));
		final VSTable table = page.getTable("groups/groups");
		table.setSelection(rowOf(table, name));
		assertNull(page.getAction("groups/editGroup").invokeExecute(null));
		// "default" is expected to exist already, so the rename collides with a taken name.
		page.getField("groupDetails/groupName").set_String("default");
		page.getField("groupDetails/active").set_Boolean(false);
		// Toggling the active checkbox must not re-enable save while the name still collides.
		assertFalse(page.getAction("groupDetails/save").isEnabled(), "the name is taken");
	}
}
