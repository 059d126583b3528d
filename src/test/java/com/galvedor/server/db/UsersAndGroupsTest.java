/*
 * Creates, reads, changes and deletes groups and users in the shared in-process database from
 * TestDatabase. Each name carries a System.nanoTime suffix so tests sharing that database in one
 * JVM never meet an existing name. The steps depend on one another: the group is made first, then
 * a user in it, then memberships, passwords and deletion change that user.
 */
package com.galvedor.server.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.NotFoundException;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.user.UserLocaleString;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class UsersAndGroupsTest {

	@Test
	void usersAndGroupsAreCreatedReadChangedAndDeleted() throws Exception {
		TestDatabase.open();
		String groupName = "Team" + System.nanoTime();
		GroupInfo group = GroupInfo.createGroup(groupName, "first", false, false);
		// True means the change was stored. refreshFromDB then reads the row back, so the
		// assertions below check the database and not only the object.
		assertTrue(group.setInformation(null, "second", true, null));
		group.refreshFromDB();
		assertEquals("second", group.getDescription());
		assertTrue(group.isDisabled());
		// Another group may not take the name in either case.
		GroupInfo other = GroupInfo.createGroup("Other" + System.nanoTime(), "", false, true);
		assertFalse(other.setInformation(groupName.toUpperCase(), null, null, null));

		String name = "user" + System.nanoTime();
		UserAuthentication ua = UserAuthentication.getInstance();
		// The group is given twice, once in its own case and once in lower case. gids below finds
		// a single membership, so the two names collapse to one group.
		BasicUserInfo user = BasicUserInfo.createNewUser(name, ua.createNewPasswordHash(name, "First-Pass-1"), false,
				name + "@example.com", "en", false, null, groupName, groupName.toLowerCase());
		BasicUserInfo read;
		try (Connection con = DBUtilities.getPooledConnection()) {
			// Looking the user up by the upper-cased name still finds the same id, so name lookup
			// ignores case.
			read = BasicUserInfo.newBasicUserInfo(con, name.toUpperCase(), false);
			assertEquals(user.id, read.id);
			assertEquals(name + "@example.com", read.getDetails(con, false).get("IZS-Email"));
			assertArrayEquals(new long[] { group.gid }, gids(read));
			// The user already belongs to group, so only other is added and the count is 1.
			assertEquals(1, read.addGroups(con, other, group));
			assertEquals(1, read.removeGroups(con, group));
			// Without the commit the next pooled connection would not see the membership changes.
			con.commit();
		}
		try (Connection con = DBUtilities.getPooledConnection()) {
			assertArrayEquals(new long[] { other.gid }, gids(BasicUserInfo.newBasicUserInfo(con, user.id)));
		}

		// With a history of 3, a wrong current password gives HashedPasswordMismatch and a right
		// one gives null. The replaced password is then in the history, so switching back to it
		// gives PasswordReused.
		assertEquals(UserLocaleString.HashedPasswordMismatch, read.changePassword("Wrong-Pass-1", "Second-Pass-2", 3));
		assertNull(read.changePassword("First-Pass-1", "Second-Pass-2", 3));
		assertTrue(read.isPasswordInHistory("First-Pass-1", 3));
		assertEquals(UserLocaleString.PasswordReused, read.changePassword("Second-Pass-2", "First-Pass-1", 3));

		try (Connection con = DBUtilities.getPooledConnection()) {
			// After removal the name lookup on the same connection throws NotFoundException
			// instead of returning a user.
			assertTrue(new AuthenticatedUser(read).remove(con).removed());
			assertThrows(NotFoundException.class, () -> BasicUserInfo.newBasicUserInfo(con, name, false));
		}
		assertTrue(other.deleteGroup());
		assertThrows(NotFoundException.class, () -> GroupInfo.getGroups(new String[] { other.getName() }, true));
	}

	@Test
	void aGroupNamedTwiceFillsBothSlots() throws Exception {
		TestDatabase.open();
		String name = "Twice" + System.nanoTime();
		GroupInfo group = GroupInfo.createGroup(name, "", false, true);
		// Both names resolve to the instance createGroup returned, so one group named twice fills
		// both slots with the same object.
		GroupInfo[] found = GroupInfo.getGroups(new String[] { name, name.toLowerCase() }, false);
		assertSame(group, found[0]);
		assertSame(group, found[1]);
	}

	/**
	 * The ids are sorted so assertArrayEquals does not depend on the order getGroups returns.
	 */
	private static long[] gids(BasicUserInfo user) throws Exception {
		GroupInfo[] groups = user.getGroups(true);
		long[] gids = new long[groups.length];
		for (int i = 0; i < groups.length; i++) {
			gids[i] = groups[i].gid;
		}
		Arrays.sort(gids);
		return gids;
	}
}
