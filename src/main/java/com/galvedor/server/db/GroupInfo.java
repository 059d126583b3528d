/*
 * Keeps an in-memory cache of IZS.GROUPS rows keyed by gid and offers lookups by name, by gid or
 * for all groups, plus create, update, delete and membership edits. Lookups try the shared
 * GROUPS_BY_ID map first and, on a miss or when reload is asked for, call loadGroups, which
 * replaces the whole map with a fresh read of the table. A name matches a group when its
 * English-lowercased form equals name_lower or it equals the stored name exactly, and "*" stands
 * for every group. Methods that take a pooled connection commit or roll back and close it
 * themselves, while methods handed a Connection leave commit to the caller, except that loadGroups
 * commits the connection it is given. Every read and write of the map synchronizes on
 * GROUPS_BY_ID.
 */
package com.galvedor.server.db;

import com.galvedor.NotFoundException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

public class GroupInfo {

	/**
	 * Shared result for an empty names or gids array, returned before any cache or database
	 * access.
	 */
	static GroupInfo[] EMPTY = new GroupInfo[0];

	public static final String DEFAULT_GROUP_NAME = "Default";
	public static final String ADMIN_GROUP_NAME = "Administrators";
	/**
	 * Passing this array lets getAllGroups reuse the all-groups branch of getGroups(String[],
	 * boolean).
	 */
	private static final String[] WILDCARD_NAMES = { "*" };

	/**
	 * Cache keyed by gid and also the lock for every access to it; loadGroups swaps its entire
	 * contents at once.
	 */
	private static final HashMap<Long, GroupInfo> GROUPS_BY_ID = new HashMap<>();

	public final long gid;
	/**
	 * The mutable fields are volatile so readers see values written by setInformation or
	 * refreshFromDB without locking, while those writers group their stores under
	 * synchronized(this).
	 */
	private volatile String name;
	private volatile String nameLower;
	private volatile boolean disabled;
	private volatile boolean allAppsAllowed;
	private volatile String description;

	/**
	 * Reads every row into a local map first, so a failing query leaves the cache as it was; only
	 * after the commit is the shared map cleared and refilled. Returns the new contents when
	 * getGroups is true, otherwise null, which callers use to fall through to their own cache
	 * lookups.
	 */
	public static GroupInfo[] loadGroups(Connection connection, boolean getGroups) throws SQLException {
		synchronized (GROUPS_BY_ID) {
			HashMap<Long, GroupInfo> groups = new HashMap<>();
			String query = "SELECT gid,name_lower,name,descr,disabled,all_apps FROM IZS.GROUPS";
			try (PreparedStatement stmt = connection.prepareStatement(query); ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					long gid = rs.getLong(1);
					GroupInfo groupInfo = new GroupInfo(gid, rs.getString(2), rs.getString(3), rs.getString(4),
							rs.getBoolean(5), rs.getBoolean(6));
					groups.put(gid, groupInfo);
				}
			}
			connection.commit();
			GROUPS_BY_ID.clear();
			GROUPS_BY_ID.putAll(groups);
			return getGroups ? GROUPS_BY_ID.values().toArray(new GroupInfo[GROUPS_BY_ID.size()]) : null;
		}
	}

	/**
	 * Queries the one group matching either name form, puts it into the cache alone without
	 * reloading the others, and throws NotFoundException when no row matches; if several rows
	 * match, the first returned by the query wins.
	 */
	public static GroupInfo getGroup(Connection connection, String groupName) throws SQLException {
		// "*" is rejected because it denotes all groups, never a single one.
		if (groupName.equals("*")) {
			throw new NotFoundException("Wildcard group \"*\" not found");
		}
		String nameLower = groupName.toLowerCase(Locale.ENGLISH);
		synchronized (GROUPS_BY_ID) {
			String query = "SELECT gid,name_lower,name,descr,disabled,all_apps FROM IZS.GROUPS where name_lower=? OR name=?";
			try (PreparedStatement stmt = connection.prepareStatement(query)) {
				stmt.setString(1, nameLower);
				stmt.setString(2, groupName);
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						long gid = rs.getLong(1);
						GroupInfo groupInfo = new GroupInfo(gid, rs.getString(2), rs.getString(3), rs.getString(4),
								rs.getBoolean(5), rs.getBoolean(6));
						synchronized (GROUPS_BY_ID) {
							GROUPS_BY_ID.put(gid, groupInfo);
						}
						return groupInfo;
					}
				}
			}
		}
		throw new NotFoundException("Group not found: " + groupName);
	}

	/**
	 * Looks in the cache unless reload is set, then reloads the whole cache through a pooled
	 * connection and looks again; if the name is still absent this returns null instead of
	 * throwing.
	 */
	public static GroupInfo getGroup(String groupName, boolean reload) throws SQLException {
		if (groupName.equals("*")) {
			throw new NotFoundException("Wildcard group \"*\" not found");
		}
		String nameLower = groupName.toLowerCase(Locale.ENGLISH);
		if (!reload) {
			GroupInfo groupInfo = findCached(groupName, nameLower);
			if (groupInfo != null) {
				return groupInfo;
			}
		}
		// Reloading cache
		Connection connection = DBUtilities.getPooledConnection();
		try {
			loadGroups(connection, false);
		} catch (SQLException e) {
			try {
				// The original SQLException is rethrown; a failing rollback is swallowed so it
				// cannot hide it.
				connection.rollback();
			} catch (SQLException e1) {
				// Ignored
			}
			throw e;
		} finally {
			connection.close();
		}
		return findCached(groupName, nameLower);
	}

	public static GroupInfo[] getAllGroups(boolean reload) throws SQLException {
		return getGroups(WILDCARD_NAMES, reload);
	}

	public static GroupInfo[] getAllGroups(Connection connection) throws SQLException {
		return loadGroups(connection, true);
	}

	/**
	 * Any "*" among the names makes the result every group, whatever the other names are. Without
	 * reload, a wildcard counts as satisfied by a non-empty cache, and named lookups by
	 * fillFromCache; a miss forces a reload. Example: names {"Default","x"} with x in neither
	 * cache nor table: fillFromCache fails, the table is reloaded, the second fill leaves slot 1
	 * null, and "Group x not found" is thrown.
	 */
	public static GroupInfo[] getGroups(String[] names, boolean reload) throws NotFoundException, SQLException {
		int len = names.length;
		if (len == 0) {
			return EMPTY;
		}
		GroupInfo[] groupArr = new GroupInfo[len];
		if (len > 0) {
			boolean getAllGroups = false;
			for (String name : names) {
				if (name.equals("*")) {
					getAllGroups = true;
					break;
				}
			}
			String[] lowerCaseNames = new String[len];
			for (int i = len; --i >= 0;) {
				lowerCaseNames[i] = names[i].toLowerCase(Locale.ENGLISH);
			}
			boolean allFilled = false;
			if (!reload) {
				allFilled = getAllGroups ? !isCacheEmpty() : fillFromCache(names, lowerCaseNames, groupArr);
				if (!allFilled) {
					reload = true;
				}
			}
			if (reload) {
				Connection connection = DBUtilities.getPooledConnection();
				try {
					// With a wildcard this returns the freshly loaded array directly; without one
					// loadGroups returns null and the code below fills from the refreshed cache.
					GroupInfo[] groups = loadGroups(connection, getAllGroups);
					if (groups != null) {
						return groups;
					}
				} catch (SQLException e) {
					try {
						connection.rollback();
					} catch (SQLException e2) {
						// Ignored
					}
					throw e;
				} finally {
					connection.close();
				}
			}
			// Reached with a wildcard only when the cache was non-empty and no reload happened, so
			// the current cache contents are returned.
			if (getAllGroups) {
				synchronized (GROUPS_BY_ID) {
					return GROUPS_BY_ID.values().toArray(new GroupInfo[GROUPS_BY_ID.size()]);
				}
			}
			// When the first fill succeeded, groupArr is already complete and refilling is
			// skipped.
			if (!allFilled) {
				fillFromCache(names, lowerCaseNames, groupArr);
			}
			for (int i = 0; i < len; i++) {
				if (groupArr[i] == null) {
					throw new NotFoundException("Group " + names[i] + " not found");
				}
			}
		}
		return groupArr;
	}

	/**
	 * Same matching as the reload variant but on the caller's connection, reloading only when a
	 * wildcard meets an empty cache or some name is missing; each reload commits that connection
	 * inside loadGroups.
	 */
	public static GroupInfo[] getGroups(Connection c, String[] names) throws NotFoundException, SQLException {
		int len = names.length;
		if (len == 0) {
			return EMPTY;
		}
		GroupInfo[] groupArr = new GroupInfo[len];
		if (len > 0) {
			for (String s : names) {
				if (s.equals("*")) {
					// Get all groups
					if (isCacheEmpty()) {
						loadGroups(c, false);
					}
					synchronized (GROUPS_BY_ID) {
						return GROUPS_BY_ID.values().toArray(new GroupInfo[GROUPS_BY_ID.size()]);
					}
				}
			}
			String[] nameLwr = new String[len];
			for (int i = len; --i >= 0;) {
				nameLwr[i] = names[i].toLowerCase(Locale.ENGLISH);
			}
			if (!fillFromCache(names, nameLwr, groupArr)) {
				loadGroups(c, false);
				fillFromCache(names, nameLwr, groupArr);
			}
			for (int i = 0; i < len; i++) {
				if (groupArr[i] == null) {
					throw new NotFoundException("Group " + names[i] + " not found");
				}
			}
		}
		return groupArr;
	}

	/**
	 * Resolves gids by direct map lookups. A first pass fills the array and flags a reload on any
	 * miss; after reloading, a second pass refills every slot and throws on the first gid still
	 * absent. Example: gids {1,99} with 99 in neither cache nor table throws "Group ID 99 not
	 * found". When reload is passed as true, the first pass is skipped and allFilled stays false,
	 * so the second pass always runs.
	 */
	public static GroupInfo[] getGroups(long[] gids, boolean reload) throws NotFoundException, SQLException {
		int len = gids.length;
		if (len == 0) {
			return EMPTY;
		}
		GroupInfo[] groupArr = new GroupInfo[len];
		if (len > 0) {
			boolean allFilled = false;
			if (!reload) {
				allFilled = true;
				synchronized (GROUPS_BY_ID) {
					for (int i = 0; i < len; i++) {
						if ((groupArr[i] = GROUPS_BY_ID.get(gids[i])) == null) {
							allFilled = false;
							reload = true;
						}
					}
				}
			}
			if (reload) {
				Connection connection = DBUtilities.getPooledConnection();
				try {
					loadGroups(connection, false);
				} catch (SQLException e) {
					try {
						connection.rollback();
					} catch (SQLException e1) {
						// Ignored
					}
					throw e;
				} finally {
					connection.close();
				}
			}
			if (!allFilled) {
				synchronized (GROUPS_BY_ID) {
					for (int i = 0; i < len; i++) {
						long gid = gids[i];
						if ((groupArr[i] = GROUPS_BY_ID.get(gid)) == null) {
							throw new NotFoundException("Group ID " + gid + " not found");
						}
					}
				}
			}
		}
		return groupArr;
	}

	/**
	 * Linear scan returning the first match in HashMap iteration order, which is unspecified, so
	 * when one group matches by lowercase name and another by exact name, either may be returned.
	 */
	private static GroupInfo findCached(String groupName, String groupNameLower) {
		synchronized (GROUPS_BY_ID) {
			Collection<GroupInfo> groups = GROUPS_BY_ID.values();
			for (GroupInfo groupInfo : groups) {
				if (groupInfo.nameLower.equals(groupNameLower) || groupInfo.name.equals(groupName)) {
					return groupInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Clears the output first so entries from an earlier pass never count as found. Each cached
	 * group is tested against every requested name, so duplicate names each get filled, and a
	 * later group in iteration order overwrites an earlier match for the same slot. Returns true
	 * only when every slot is non-null.
	 */
	private static boolean fillFromCache(String[] names, String[] lowerCaseNames, GroupInfo[] outGroups) {
		Arrays.fill(outGroups, null);
		synchronized (GROUPS_BY_ID) {
			Collection<GroupInfo> setOfGroups = GROUPS_BY_ID.values();
			for (GroupInfo groupInfo : setOfGroups) {
				for (int i = names.length; --i >= 0;) {
					if (groupInfo.nameLower.equals(lowerCaseNames[i]) || groupInfo.name.equals(names[i])) {
						outGroups[i] = groupInfo;
					}
				}
			}
		}
		for (GroupInfo groupInfo : outGroups) {
			if (groupInfo == null) {
				return false;
			}
		}
		return true;
	}

	private static boolean isCacheEmpty() {
		synchronized (GROUPS_BY_ID) {
			return GROUPS_BY_ID.isEmpty();
		}
	}

	/**
	 * Inserts through the connection overload, commits, and only then caches the group so later
	 * lookups find it without a reload. On SQLException the insert is rolled back; the finally
	 * block closes the connection on every exit, including a validation failure.
	 */
	public static GroupInfo createGroup(String name, String descr, boolean isDisabled, boolean areAllAppsAllowed)
			throws SQLException {
		// Editing DB
		Connection connection = DBUtilities.getPooledConnection();
		try {
			GroupInfo groupInfo = createGroup(connection, name, descr, isDisabled, areAllAppsAllowed);
			connection.commit();
			synchronized (GROUPS_BY_ID) {
				GROUPS_BY_ID.put(groupInfo.gid, groupInfo);
			}
			return groupInfo;
		} catch (SQLException e) {
			try {
				connection.rollback();
			} catch (SQLException e1) {
				// Ignored
			}
			throw e;
		} finally {
			connection.close();
		}
	}

	/**
	 * The name must be 3 to 80 characters and descr at most 160, with a null descr failing on
	 * length(). The caller commits, and the group enters the cache on a later reload.
	 */
	public static GroupInfo createGroup(Connection connection, String name, String descr, boolean isDisabled,
			boolean areAllAppsAllowed) throws SQLException {
		int len = name.length();
		if (len < 3 || len > 80) {
			throw new IllegalArgumentException("Invalid name length (3-80): " + len);
		}
		len = descr.length();
		if (len > 160) {
			throw new IllegalArgumentException("Invalid descr length (0-160): " + len);
		}
		String nameLwr = name.toLowerCase(Locale.ENGLISH);
		long gid;
		String query = "INSERT INTO IZS.GROUPS (name_lower,name,descr,disabled,all_apps) VALUES (?,?,?,"
				+ isDisabled + "," + areAllAppsAllowed + ")";
		// RETURN_GENERATED_KEYS makes the gid assigned by the database readable afterwards.
		try (PreparedStatement stmt = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			stmt.setString(1, nameLwr);
			stmt.setString(2, name);
			stmt.setString(3, descr);
			// len is reused to hold the affected-row count.
			len = stmt.executeUpdate();
			if (len == 0) {
				throw new SQLException("Failed adding group: no row affected for " + name);
			}
			try (ResultSet rs = stmt.getGeneratedKeys()) {
				if (rs.next()) {
					gid = rs.getLong(1);
				} else {
					throw new SQLException("Failed adding group: no row affected for " + name);
				}
			}
		}
		return new GroupInfo(gid, nameLwr, name, descr, isDisabled, areAllAppsAllowed);
	}

	/**
	 * Private, so instances come only from table rows or a fresh insert.
	 */
	private GroupInfo(long gid, String nameLwr, String name, String descr, boolean isDisabled,
			boolean areAllAppsAllowed) {
		this.gid = gid;
		this.nameLower = nameLwr;
		this.name = name;
		this.description = descr;
		this.disabled = isDisabled;
		this.allAppsAllowed = areAllAppsAllowed;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public boolean areAllAppsAllowed() {
		return allAppsAllowed;
	}

	@Override
	public String toString() {
		return this.getClass().getName() + "[gid=" + gid + ",nameLower=" + nameLower + ",name=" + name + ",descr="
				+ description + ",isDisabled=" + disabled + ",areAllAppsAllowed=" + allAppsAllowed + ",description="
				+ description + "]";
	}

	/**
	 * Rereads this group's row by gid and overwrites all five fields together under this object's
	 * lock. If the row no longer exists, the gid is evicted from the cache and NotFoundException
	 * is thrown.
	 */
	public void refreshFromDB() throws SQLException {
		Connection connection = DBUtilities.getPooledConnection();
		try {
			String query = "SELECT name_lower,name,descr,disabled,all_apps FROM IZS.GROUPS WHERE gid=" + gid;
			try (PreparedStatement stmt = connection.prepareStatement(query); ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					synchronized (this) {
						nameLower = rs.getString(1);
						name = rs.getString(2);
						description = rs.getString(3);
						disabled = rs.getBoolean(4);
						allAppsAllowed = rs.getBoolean(5);
					}
				} else {
					synchronized (GROUPS_BY_ID) {
						GROUPS_BY_ID.remove(gid);
					}
					throw new NotFoundException("Group " + gid + " is not found: " + name);
				}
			}
			connection.commit();
		} catch (SQLException e) {
			try {
				connection.rollback();
			} catch (SQLException e1) {
				// Ignored
			}
			throw e;
		} finally {
			connection.close();
		}
	}

	/**
	 * Only non-null arguments enter the SET clause; a null leaves that column unchanged, and with
	 * all four null this returns true without touching the database. A new name is first checked
	 * against every other gid in both name forms and false is returned if taken. Example: name
	 * "Ops", isDisabled true, others null gives "name_lower=?,name=?,disabled=TRUE".
	 */
	public boolean setInformation(String name, String description, Boolean isDisabled, Boolean areAllAppsAllowed)
			throws NotFoundException, SQLException {
		// Edit template
		String editStr = "";
		String nameLwr = null;
		if (name != null) {
			int len = name.length();
			if (len < 3 || len > 80) {
				throw new IllegalArgumentException("Invalid name length (3-80): " + len);
			}
			editStr += "name_lower=?,name=?";
			nameLwr = name.toLowerCase(Locale.ENGLISH);
		}
		if (description != null) {
			editStr += ",descr=?";
		}
		if (isDisabled != null) {
			// Boolean.toString yields "true" or "false", uppercased here into the literals TRUE
			// and FALSE.
			editStr += ",disabled=" + isDisabled.toString().toUpperCase();
		}
		if (areAllAppsAllowed != null) {
			editStr += ",all_apps=" + areAllAppsAllowed.toString().toUpperCase();
		}
		if (editStr.isEmpty()) {
			return true;
		}

		PreparedStatement preparedSelectStatement = null;
		PreparedStatement preparedUpdateStatement = null;
		Connection connection = DBUtilities.getPooledConnection();
		try {
			if (name != null) {
				int count;
				count = 0;
				String query = "SELECT COUNT(gid) AS count FROM IZS.GROUPS WHERE gid<>" + gid
						+ " AND (name_lower=? OR name=?)";
				preparedSelectStatement = connection.prepareStatement(query);
				preparedSelectStatement.setString(1, nameLwr);
				preparedSelectStatement.setString(2, name);
				try (ResultSet rs = preparedSelectStatement.executeQuery()) {
					if (rs.next()) {
						count = rs.getInt(1);
					}
				}
				// Commits the read-only transaction before reporting the name as taken.
				if (count > 0) {
					connection.commit();
					return false;
				}
			}
			// Without a name, the clause starts with the comma of the first later column, e.g.
			// ",descr=?", which is stripped here.
			if (editStr.charAt(0) == ',') {
				editStr = editStr.substring(1);
			}
			String query = "UPDATE IZS.GROUPS SET " + editStr + " WHERE gid=" + gid;
			preparedUpdateStatement = connection.prepareStatement(query);
			// Placeholders are bound in the order they were appended: name_lower, name, then
			// descr; nameLwr is non-null exactly when name is.
			int counter = 0;
			if (nameLwr != null) {
				preparedUpdateStatement.setString(++counter, nameLwr);
			}
			if (name != null) {
				preparedUpdateStatement.setString(++counter, name);
			}
			if (description != null) {
				preparedUpdateStatement.setString(++counter, description);
			}
			int updated = preparedUpdateStatement.executeUpdate();
			// Any count other than one means the row is gone, so the gid is evicted and the update
			// is rejected.
			if (updated != 1) {
				synchronized (GROUPS_BY_ID) {
					GROUPS_BY_ID.remove(gid);
				}
				throw new NotFoundException("Group " + gid + " is not found: " + name);
			}
			// Statements and the connection are closed and nulled here so the finally block skips
			// them after a successful commit.
			if (preparedSelectStatement != null) {
				preparedSelectStatement.close();
				preparedSelectStatement = null;
			}
			preparedUpdateStatement.close();
			preparedUpdateStatement = null;
			connection.commit();
			connection.close();
			connection = null;
			// In-memory fields change only after the commit, so a failed update leaves this object
			// as it was.
			synchronized (this) {
				if (name != null) {
					this.name = name;
					this.nameLower = nameLwr;
				}
				if (description != null) {
					this.description = description;
				}
				if (isDisabled != null) {
					this.disabled = isDisabled;
				}
				if (areAllAppsAllowed != null) {
					this.allAppsAllowed = areAllAppsAllowed;
				}
			}
			return true;
		} finally {
			if (preparedSelectStatement != null) {
				try {
					preparedSelectStatement.close();
				} catch (SQLException e) {
					// Ignored
				}
			}
			if (preparedUpdateStatement != null) {
				try {
					preparedUpdateStatement.close();
				} catch (SQLException e) {
					// Ignored
				}
			}
			// A non-null connection means an exit before the successful commit, including the
			// name-taken return; rollback discards anything uncommitted before closing.
			if (connection != null) {
				try {
					connection.rollback();
				} catch (SQLException e) {
					// Ignored
				}
				connection.close();
			}
		}
	}

	/**
	 * Inserts a membership row on the caller's connection without committing; no cache is touched.
	 */
	void addUser(Connection connection, BasicUserInfo userInfo) throws SQLException {
		String query = "INSERT INTO IZS.USER_GROUPS (uid,gid) VALUES (" + (userInfo.id) + "," + gid + ")";
		try (PreparedStatement stmt = connection.prepareStatement(query)) {
			stmt.executeUpdate();
		}
	}

	/**
	 * Deletes the membership row on the caller's connection without committing.
	 */
	void removeUser(Connection connection, BasicUserInfo userInfo) throws SQLException {
		String query = "DELETE FROM IZS.USER_GROUPS WHERE uid=" + userInfo.id + " AND gid=" + gid;
		try (PreparedStatement stmt = connection.prepareStatement(query)) {
			stmt.executeUpdate();
		}
	}

	/**
	 * Returns whether a row was deleted. The gid leaves the cache at once, before the caller
	 * commits, so a later rollback leaves the row in the table but absent from the cache until a
	 * reload.
	 */
	public boolean deleteGroup(Connection connection) throws SQLException {
		final boolean exists;
		String query = "DELETE FROM IZS.GROUPS WHERE gid=" + gid;
		try (PreparedStatement stmt = connection.prepareStatement(query)) {
			exists = stmt.executeUpdate() > 0;
		}
		synchronized (GROUPS_BY_ID) {
			GROUPS_BY_ID.remove(gid);
		}
		return exists;
	}

	/**
	 * Wraps the connection overload on a pooled connection, committing on success and rolling back
	 * on SQLException.
	 */
	public boolean deleteGroup() throws SQLException {
		Connection connection = DBUtilities.getPooledConnection();
		try {
			boolean success = deleteGroup(connection);
			connection.commit();
			return success;
		} catch (SQLException e) {
			try {
				connection.rollback();
			} catch (SQLException e1) {
				// Ignored
			}
			throw e;
		} finally {
			connection.close();
		}
	}

}
