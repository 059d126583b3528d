package com.galvedor.server.db;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.server.ServerShell;
import com.galvedor.server.user.InitialAdminPassword;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.user.IBasicUserInfoDetailNames;
import com.galvedor.user.UserInfoBase;
import com.galvedor.user.UserLocaleString;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Basic user info loaded from the database.
 * <p>
 * This class is to be created with the createNewUser or newBasicUserInfo methods.
 */
public class BasicUserInfo extends UserInfoBase implements IBasicUserInfoDetailNames {

  /**
   * Returns all user ids as a long array.
   */
  public static long[] getUserIDs(Connection connection) throws SQLException {
    ArrayList<Long> list = new ArrayList<>();
    try (PreparedStatement pstmt = connection.prepareStatement("SELECT uid FROM IZS.USERS"); ResultSet result = pstmt.executeQuery()) {
      while (result.next()) {
        list.add(result.getLong(1));
      }
    }
    long[] array = new long[list.size()];
    // Fills the array in reverse, but each index keeps its position, so the array follows the
    // query's row order.
    for (int i=array.length; --i>=0;) {
      array[i] = list.get(i);
    }
    return array;
  }
  
  /**
   * Create a new user.
   * 
   * @param mustChangePassword true if password must be changed at next login.
   * @param languageCodes String, may be null or empty
   * @param lastLoginNow true to set the last login to the creation time
   * @param detailMap user details, may be null
   * @param groups names of the groups to add the user to
   * @throws SQLException
   * @throws NullPointerException if username is null
   * @throws NotFoundException if a group not found to add the user to
   */
  public static BasicUserInfo createNewUser(String username, String passwordHash, boolean mustChangePassword, String email, String languageCodes, boolean lastLoginNow, Map<String, String> detailMap, String...groups) throws SQLException, NotFoundException {
    // Keyed by gid, so a group named twice is inserted once, in first-seen order. All names are
    // resolved before a connection is taken, so an unknown group fails before anything is written.
    LinkedHashMap<Long, GroupInfo> groupMap = new LinkedHashMap<>();
    for (String gname : groups) {
      GroupInfo group = GroupInfo.getGroup(gname, true);
      if (group == null) {
        throw new NotFoundException("Group \"" + gname + "\" is not found");
      }
      groupMap.put(group.gid, group);
    }
    Connection connection = DBUtilities.getPooledConnection();
    try {
      // The overload does not commit; commit and rollback belong to this method.
      BasicUserInfo result = createNewUser(connection, username, passwordHash, mustChangePassword, email, languageCodes, lastLoginNow, detailMap, groupMap.values().toArray(new GroupInfo[groupMap.size()]));
      connection.commit();
      return result;
    } catch (SQLException sqle) {
      try {
        connection.rollback();
      } catch (SQLException sqle2) {
        ILog.SEVERE(BasicUserInfo.class, "Failed rolling back createNewUser", sqle2);
      }
      throw sqle;
    } finally {
      connection.close();
    }
  }
  
  /**
   * @see #createNewUser(String, String, boolean, String, String, boolean, Map, String...)
   */
  public static BasicUserInfo createNewUser(Connection connection, String username, String passwordHash, boolean mustChangePassword, String email, String languageCodes, boolean lastLoginNow, Map<String, String> detailMap, GroupInfo...groups) throws SQLException, NotFoundException {
    // The hash is validated before any write, so an invalid hash inserts nothing.
    UserAuthentication.validateHashPW(passwordHash);
    
    String username2 = username.trim();
    // Locale.ENGLISH keeps lowercasing independent of the default locale; a Turkish default, for
    // instance, would map "I" to a dotless i.
    String username2Lower = username2.toLowerCase(Locale.ENGLISH);
    long created = System.currentTimeMillis();
    long lastLogin = lastLoginNow ? created : 0;
    
    // An email adds an IZS-Email detail only when the caller did not supply one, and the caller's
    // map is copied rather than changed. IZS-EmailVerify starts as "email,0,created", that is 0
    // attempts, so the address counts as unverified. A verify entry already in the caller's map is
    // kept.
    if (email != null && !email.isBlank() && (detailMap == null || !detailMap.containsKey("IZS-Email"))) {
      Map<String, String> detailMap2 = new LinkedHashMap<>();
      if (detailMap != null) {
        detailMap2.putAll(detailMap);
      }
      detailMap2.put("IZS-Email", email);
      detailMap2.putIfAbsent("IZS-EmailVerify", email + ",0," + created);
      detailMap = detailMap2;
    }
    
    long uid;
    try (PreparedStatement pstmt = connection.prepareStatement("INSERT INTO IZS.USERS (user_name,user_name_lower,hash_pw,change_pw,email,lang_codes,created,last_login) VALUES (?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
      pstmt.setString(1, username2);
      pstmt.setString(2, username2Lower);
      pstmt.setString(3, passwordHash);
      pstmt.setBoolean(4, mustChangePassword);
      pstmt.setString(5, email);
      pstmt.setString(6, languageCodes);
      pstmt.setLong(7, created);
      pstmt.setLong(8, lastLogin);
      if (pstmt.executeUpdate() == 0) {
        throw new SQLException("Failed adding user: no row affected for " + username2);
      }
      // The uid is read from the first generated key column. Without it, no details or groups
      // could be linked.
      try (ResultSet result = pstmt.getGeneratedKeys()) {
        if (result.next()) {
          uid = result.getLong(1);
        } else {
          throw new SQLException("Failed adding user: no row affected for " + username2);
        }
      }
      // Entries with a null value are skipped. Values over 3000 characters are truncated to the
      // length the constructor keeps.
      if (detailMap != null && !detailMap.isEmpty()) {
        for (Map.Entry<String, String> entry : detailMap.entrySet()) {
          try (PreparedStatement pstmt2 = connection.prepareStatement("INSERT INTO IZS.USER_DETAILS (uid,detail,value) VALUES (?,?,?)")) {
            String value = entry.getValue();
            if (value != null) {
              if (value.length() > 3000) {
                value = value.substring(0, 3000);
              }
              pstmt2.setLong(1, uid);
              pstmt2.setString(2, entry.getKey());
              pstmt2.setString(3, value);
              pstmt2.executeUpdate();
            }
          }
        }
      }
    }
    
    int len = groups.length;
    ArrayList<Long> groups2 = new ArrayList<>(len);
    if (len > 0) {
      // All memberships go into one multi-row INSERT with only numeric ids concatenated. With no
      // groups, no statement runs.
      String sql = "INSERT INTO IZS.USER_GROUPS (uid,gid) VALUES ";
      for (GroupInfo group : groups) {
        long gid = group.gid;
        if (!groups2.isEmpty()) {
          sql += ",";
        }
        sql += "(" + uid + "," + gid + ")";
        groups2.add(gid);
      }
      try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
        pstmt.executeUpdate();
      }
    }
    // Nothing here commits, so the caller must commit for the returned user to persist.
    return new BasicUserInfo(uid, username2, username2Lower, passwordHash, mustChangePassword, email, languageCodes, created, lastLogin, detailMap, groups2);
  }
  
  /**
   * groupIds is kept as given, not copied, and later serves as the lock for group changes.
   */
  private BasicUserInfo(long id, String username, String usernameLower, String passwordHash, boolean mustChangePassword, String email, String languageCodes, long created, long lastLogin, Map<String, String> details, ArrayList<Long> groupIds) {
    super(id, username, usernameLower, email, languageCodes, created);
    this.passwordHash = passwordHash;
    this.mustChangePw = mustChangePassword;
    this.lastLogin = lastLogin;
    this.lastFail = 0;
    this.failCount = 0;
    this.disabledReason = null;
    if (details != null) {
      // ConcurrentHashMap rejects null values, so null detail values are dropped here. Values over
      // 3000 characters are cut to 3000, the same limit createNewUser writes.
      Map<String, String> map = new ConcurrentHashMap<>();
      for (Map.Entry<String, String> entry : details.entrySet()) {
        String value = entry.getValue();
        if (value != null) {
          if (value.length() > 3000) {
            value = value.substring(0, 3000);
          }
          map.put(entry.getKey(), value);
        }
      }
      this.details = map;
    } else {
      this.details = null;
    }
    this.groupIds = groupIds;
  }
  
  /**
   * Query DB for a new BasicUserInfo instance for this class with user.
   * 
   * @param forUpdate true if lock needed for update
   * @throws SQLException
   * @throws NullPointerException if username is null
   * @throws NotFoundException if username not found.
   */
  public static BasicUserInfo newBasicUserInfo(Connection con, String username, boolean forUpdate) throws SQLException, NotFoundException {
    String username2 = username.trim();
    String username2Lower = username2.toLowerCase(Locale.ENGLISH);
    
    // Matches either the lowercase column or the exact trimmed name, and only the first row is
    // used. With forUpdate, the row stays locked until the caller's transaction ends.
    String sql = "SELECT uid,user_name,user_name_lower,hash_pw,change_pw,email,lang_codes,created,last_login,last_fail,fail_count,disabled FROM IZS.USERS where user_name_lower=? OR user_name=?";
    if (forUpdate) {
      sql += " FOR UPDATE";
    }
    try (PreparedStatement pstmt = con.prepareStatement(sql)) {
      pstmt.setString(1, username2Lower);
      pstmt.setString(2, username2);
      try (ResultSet result = pstmt.executeQuery()) {
        if (result.next()) {
          long id = result.getLong(1);
          String un = result.getString(2);
          String unl = result.getString(3);
          String hashPW = result.getString(4);
          boolean changePW = result.getBoolean(5);
          String email = result.getString(6);
          String languages = result.getString(7);
          long created = result.getLong(8);
          long lastLogin = result.getLong(9);
          long lastFail = result.getLong(10);
          int failCount = result.getInt(11);
          String disabled = result.getString(12);
          // Groups and details are loaded on the same connection, inside the caller's transaction.
          ArrayList<Long> groups = loadGroupIds(con, id);
          Map<String, String> details = loadDetails(con, id, null, true);
          BasicUserInfo info = new BasicUserInfo(id, un, unl, hashPW, changePW, email, languages, created, lastLogin, details, groups);
          info.lastFail = lastFail;
          info.failCount = failCount;
          info.disabledReason = disabled;
          return info;
        } else {
          throw new NotFoundException("User name \"" + username2 + "\" not found");
        }
      }
    }
  }

  /**
   * @see #newBasicUserInfo(Connection, String, boolean)
   * 
   * @throws SQLException
   * @throws NotFoundException if uid not found.
   */
  public static BasicUserInfo newBasicUserInfo(Connection con, long uid) throws SQLException, NotFoundException {
    try (PreparedStatement pstmt = con.prepareStatement("SELECT user_name,user_name_lower,hash_pw,change_pw,email,lang_codes,created,last_login,last_fail,fail_count,disabled FROM IZS.USERS where uid=?")) {
      pstmt.setLong(1, uid);
      try (ResultSet result = pstmt.executeQuery()) {
        if (result.next()) {
          String un = result.getString(1);
          String unl = result.getString(2);
          String hashPW = result.getString(3);
          boolean changePW = result.getBoolean(4);
          String email = result.getString(5);
          String languages = result.getString(6);
          long created = result.getLong(7);
          long lastLogin = result.getLong(8);
          long lastFail = result.getLong(9);
          int failCount = result.getInt(10);
          String disabled = result.getString(11);
          ArrayList<Long> groups = loadGroupIds(con, uid);
          Map<String, String> details = loadDetails(con, uid, null, true);
          BasicUserInfo info = new BasicUserInfo(uid, un, unl, hashPW, changePW, email, languages, created, lastLogin, details, groups);
          info.lastFail = lastFail;
          info.failCount = failCount;
          info.disabledReason = disabled;
          return info;
        } else {
          throw new NotFoundException("User with Unique ID \"" + uid + "\" not found");
        }
      }
    }
  }

  /**
   * Count users from email
   * @see #newBasicUserInfo(Connection, String, boolean)
   * @throws SQLException
   */
  public static int countUsersFromEmail(Connection con, String email) throws SQLException {
    // The address is compared as given, without trimming or lowercasing.
    try (PreparedStatement pstmt = con.prepareStatement("SELECT COUNT(*) FROM IZS.USERS where email=?")) {
      pstmt.setString(1, email);
      try (ResultSet result = pstmt.executeQuery()) {
        return (result.next()) ? result.getInt(1) : 0;
      }
    }
  }

  /**
   * The first user with this email.
   * @see #newBasicUserInfo(Connection, String, boolean)
   * @throws SQLException
   * @throws NotFoundException if no user has this email.
   */
  public static BasicUserInfo newBasicUserInfoFromEmail(Connection con, String email) throws SQLException, NotFoundException {
    List<BasicUserInfo> list = newBasicUserInfosFromEmail(con, email);
    if (list.isEmpty()) {
      throw new NotFoundException("User with email address \"" + email + "\" not found");
    }
    // The query has no ORDER BY, so which user comes first depends on the database's row order.
    return list.get(0);
  }

  /**
   * All users sharing this email.
   * @see #newBasicUserInfo(Connection, String, boolean)
   * @throws SQLException
   */
  public static List<BasicUserInfo> newBasicUserInfosFromEmail(Connection con, String email) throws SQLException {
    List<BasicUserInfo> result = new ArrayList<>();
    try (PreparedStatement pstmt = con.prepareStatement("SELECT uid,user_name,user_name_lower,hash_pw,change_pw,email,lang_codes,created,last_login,last_fail,fail_count,disabled FROM IZS.USERS where email=?")) {
      pstmt.setString(1, email);
      try (ResultSet resultSet = pstmt.executeQuery()) {
        while (resultSet.next()) {
          long id = resultSet.getLong(1);
          String un = resultSet.getString(2);
          String unl = resultSet.getString(3);
          String hashPW = resultSet.getString(4);
          boolean changePW = resultSet.getBoolean(5);
          String em = resultSet.getString(6);
          String languages = resultSet.getString(7);
          long created = resultSet.getLong(8);
          long lastLogin = resultSet.getLong(9);
          long lastFail = resultSet.getLong(10);
          int failCount = resultSet.getInt(11);
          String disabled = resultSet.getString(12);
          ArrayList<Long> groups = loadGroupIds(con, id);
          Map<String, String> details = loadDetails(con, id, null, true);
          BasicUserInfo info = new BasicUserInfo(id, un, unl, hashPW, changePW, em, languages, created, lastLogin, details, groups);
          info.lastFail = lastFail;
          info.failCount = failCount;
          info.disabledReason = disabled;
          result.add(info);
        }
      }
    }
    return result;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(this.getClass().getName())
        .append("[id=").append(id)
        .append(",userLower=").append(userNameLower)
        .append(",user=").append(userName);
    if (email != null) {
      sb.append(",email=").append(email);
    }
    if (langCodes != null && !langCodes.isEmpty()) {
      sb.append(",langCodes=").append(String.join(",", langCodes));
    }
    // refreshTime and created are always printed; zero login and fail times are left out.
    sb.append(",refreshTime=").append(Utilities.formatDate(refreshTime))
        .append(",created=").append(Utilities.formatDate(created));
    if (lastLogin != 0) {
      sb.append(",lastLogin=").append(Utilities.formatDate(lastLogin));
    }
    if (lastFail != 0) {
      sb.append(",lastFail=").append(Utilities.formatDate(lastFail));
    }
    if (mustChangePw) {
      sb.append(",changePW");
    }
    if (disabledReason != null) {
      sb.append(",disabledReason=").append(disabledReason);
    }
    sb.append(']');
    return sb.toString();
  }

  public String getPasswordHash() {
    return passwordHash;
  }
  
  @Override
  public boolean mustChangePassword() {
    return mustChangePw;
  } 

  @Override
  public UserLocaleString canChangePassword() {
    // A pending forced change always permits the change, even with a fixed password. An
    // IZS-FixedPassword value that is empty or "false" permits it, "true" gives the standard
    // message, and any other text is returned as the refusal message itself.
    if (mustChangePw) {
      return null;
    }
    String fixed = null;
    Map<String, String> map = details;
    if (map != null) {
      fixed = map.get("IZS-FixedPassword");
    }
    if (fixed == null) {
      return null;
    }
    fixed = fixed.trim();
    if (fixed.isEmpty() || fixed.equalsIgnoreCase("false")) {
      return null;
    } else if (fixed.equalsIgnoreCase("true")) {
      return UserLocaleString.FixedPassword;
    } else {
      return UserLocaleString.fromNonNull(fixed);
    }
  }
  
  @Override
  public long getLastLogin() {
    return lastLogin;
  }

  @Override
  public long getLastFail() {
    return lastFail;
  }
  
  @Override
  public int getFailCount() {
    return failCount;
  }
  
  /**
   * Disabled reason, or null if the user is not disabled.
   */
  @Override
  public UserLocaleString getDisabledReason() {
    String reason = disabledReason;
    return (reason != null) ? UserLocaleString.fromNonNull(reason) : null;
  }

  /**
   * @return Disabled reason text or null.
   */
  public String getDisabledReasonText() {
    return disabledReason;
  }  
  
  /**
   * UUID based on user info.
   */
  public synchronized String getUUID() {
    String result = uuid;
    if (result == null) {
      // A name-based UUID (MD5, version 3) over id, user name and email, so equal values give the
      // same UUID in every instance. A null email contributes the text "null". The value is
      // computed once and cached.
      result = UUID.nameUUIDFromBytes(Utilities.getBytes("iizi\t" + id + "\t" + userName + "\t" + email)).toString();
      uuid = result;
    }
    return result;
  }
  
  /**
   * Returns true if this is not a user that must change password at next login,
   * and the user has more than 3 failed logins, is disabled, or last logged in
   * more than a week ago.
   */
  public boolean needsNewHashedPassword() {
    // 604800000 ms is 7 × 24 × 3600 × 1000, one week. failCount > 3 means four or more failures. A
    // lastLogin of 0 always exceeds the week, so such a user gets true unless a password change is
    // pending.
    return (!mustChangePw && (
          (failCount > 3) || (disabledReason != null) || ((System.currentTimeMillis() - lastLogin) > 604800000L)));
  }
  
  /**
   * Update the user info when password has been verified:
   * updates hash_pw for the user if a new password hash is given,
   * sets last_login to current time, resets the fail count and clears
   * the disabled reason.
   */
  public void updateSuccessfulLogin(Connection con, String newPasswordHash) throws SQLException {
    updateSuccessfulLogin(con, newPasswordHash, false);
  }
  
  /**
   * @see #updateSuccessfulLogin(Connection, String)
   * @param newPasswordHash new password hash or null to keep the current one
   * @param intraServerCall true to also clear the change password flag when a new password hash is given
   * @throws SQLException
   */
  public void updateSuccessfulLogin(Connection con, String newPasswordHash, boolean intraServerCall) throws SQLException {
    PreparedStatement pstmt;
    long now = System.currentTimeMillis();
    if (newPasswordHash != null) {
      // intraServerCall clears change_pw only together with a new hash. The other branch leaves
      // change_pw as stored.
      pstmt = con.prepareStatement("UPDATE IZS.USERS SET hash_pw=?,last_login=" + now + (intraServerCall ? ",change_pw=false" : "") + ",last_fail=0,fail_count=0,disabled=NULL WHERE uid=" + id);
      pstmt.setString(1, newPasswordHash);
    } else {
      pstmt = con.prepareStatement("UPDATE IZS.USERS SET last_login=" + now + ",last_fail=0,fail_count=0,disabled=NULL WHERE uid=" + id);
    }
    try {
      pstmt.executeUpdate();
      if (newPasswordHash != null) {
        passwordHash = newPasswordHash;
        if (intraServerCall) {
          mustChangePw = false;
        }
      }
    } finally {
      pstmt.close();
    }
    
    // Loads details only when they were never loaded; with refresh false, an existing cache is
    // left untouched.
    getDetails(con, false);
    // The cached login fields change only after the statements ran without exception, so an
    // SQLException leaves them as before.
    lastFail = 0;
    failCount = 0;
    disabledReason = null;
    lastLogin = now;
  }

  /**
   * Update the user info when password has NOT been verified:
   * last_fail and fail count for the user, and the disabled reason
   * if disabledIfMostFailCount is not null.<br>
   * <br>
   * This method should be called when e.g. user login fails.
   * @throws NotFoundException if user disappeared from database between fetching
   *                           and updating this user object.
   */
  public void updateFailedLogin(Connection con, String disabledIfMostFailCount) throws SQLException, NotFoundException {
    long now = System.currentTimeMillis();
    final PreparedStatement pstmt;
    if (disabledIfMostFailCount != null) {
      // fail_count is incremented in the database relative to the stored value, so concurrent
      // failures are all counted even when this cached failCount is stale. The cached and stored
      // counts can therefore differ.
      pstmt = con.prepareStatement("UPDATE IZS.USERS SET last_fail=?,fail_count=fail_count+1,disabled=? WHERE uid=" + id);
      pstmt.setLong(1, now);
      pstmt.setString(2, disabledIfMostFailCount);
    } else {
      pstmt = con.prepareStatement("UPDATE IZS.USERS SET last_fail=?,fail_count=fail_count+1 WHERE uid=" + id);
      pstmt.setLong(1, now);
    }
    try {
      // Exactly one row must match uid; zero means the user was removed since it was loaded.
      if (pstmt.executeUpdate() != 1) {
        throw new NotFoundException("User not found");
      }
    } finally {
      pstmt.close();
    }
    lastFail = now;
    failCount++;
    if (disabledIfMostFailCount != null) {
      disabledReason = disabledIfMostFailCount;
    }
  }
  
  /**
   * Set or clear the disabled reason of the user. Disabling revokes all device tokens.
   * @param disabledIfMostFailCount disabled reason, or null to enable the user
   * @throws SQLException
   * @throws NotFoundException if user disappeared from database between fetching
   *                           and updating this user object.
   */
  public void setDisabledReason(Connection con, String disabledIfMostFailCount) throws SQLException, NotFoundException {
    // Enabling also resets the fail counters, so an enabled user starts with no failed logins.
    final PreparedStatement pstmt = (disabledIfMostFailCount != null) ?
        con.prepareStatement("UPDATE IZS.USERS SET disabled=? WHERE uid=" + id) :
        con.prepareStatement("UPDATE IZS.USERS SET disabled=NULL,last_fail=0,fail_count=0 WHERE uid=" + id);
    try {
      if (disabledIfMostFailCount != null) {
        pstmt.setString(1, disabledIfMostFailCount);
      }
      if (pstmt.executeUpdate() != 1) {
        throw new NotFoundException("User not found");
      }
    } finally {
      pstmt.close();
    }
    disabledReason = disabledIfMostFailCount;
    
    if (disabledIfMostFailCount == null) {
      lastFail = 0;
      failCount = 0;
      ILog.INFO(this.getClass(), "Enabled user \"" + userName + "\"");
    } else {
      // Token revocation uses the same connection as the disabled update, so both fall under the
      // caller's transaction.
      int revokedCount = UserAuthentication.getInstance().getDeviceTokenStore().revokeAll(con, id);
      ILog.INFO(this.getClass(), "Disabled user \"" + userName + "\": " + disabledIfMostFailCount + "; device tokens revoked: " + revokedCount);
    }
  }
  
  /**
   * Set fail count and last fail to zero.
   * @return Fail count prior to clearing
   * @throws SQLException
   * @throws NotFoundException if user disappeared from database between fetching
   *                           and updating this user object.
   */
  public int clearFailedLogins(Connection con) throws SQLException, NotFoundException {
    // Returns the cached count, which can lag behind the stored one when failures were recorded
    // through another instance.
    int previousFailCount = failCount;
    try (PreparedStatement pstmt = con.prepareStatement("UPDATE IZS.USERS SET last_fail=0,fail_count=0 WHERE uid=" + id)) {
      if (pstmt.executeUpdate() != 1) {
        throw new NotFoundException("User not found");
      }
    }
    lastFail = 0;
    failCount = 0;
    return previousFailCount;
  }
  
  /**
   * Replace user's hashed password.  This must be called for a user who can be thought to know the old password.
   * 
   * The hash_pw and change_pw is updated in the DB and <code>change_password</code> is set to false.
   * 
   * @throws SQLException
   * @throws NullPointerException if any parameter is null
   * @throws NotFoundException if user not found in database
   * @return null for success, otherwise a localized error message
   */
  public UserLocaleString changePassword(String oldPassword, String newPassword) throws SQLException, NotFoundException {
    return changePassword(oldPassword, newPassword, 0);
  }
  
  /**
   * Replace user's hashed password.  This must be called for a user who can be thought to know the old password.
   * 
   * The hash_pw and change_pw is updated in the DB and <code>change_password</code> is set to false.
   * 
   * @param pwMemory the number of previous passwords to check and keep in the history, or 0 for none
   * @throws SQLException
   * @throws NullPointerException if any parameter is null
   * @throws NotFoundException if user not found in database
   * @return null for success, otherwise a localized error message
   */
  public UserLocaleString changePassword(String oldPassword, String newPassword, int pwMemory) throws SQLException, NotFoundException {
    if (oldPassword == null) {
      throw new NullPointerException("oldPassword is null");
    }
    if (newPassword == null) {
      throw new NullPointerException("password is null");
    }
    
    // Any returned message stops the change before the old password is verified.
    UserLocaleString msg = getDisabledReason();
    if (msg != null) {
      return msg;
    }
    
    msg = canChangePassword();
    if (msg != null) {
      return msg;
    }
    
    UserAuthentication ua = UserAuthentication.getInstance();
    if (!ua.isOldPasswordMatching(this, oldPassword)) {
      return UserLocaleString.HashedPasswordMismatch;
    }
    
    // Store the new passwordHash
    try (Connection con = DBUtilities.getPooledConnection()) {
      msg = applyNewPassword(con, newPassword, pwMemory, true);
      // A returned message means nothing may persist, so the transaction is rolled back.
      if (msg != null) {
        con.rollback();
        return msg;
      }
      con.commit();
    }
    // Runs only after a successful commit.
    InitialAdminPassword.passwordChanged(userName);
    return null;
  }
  
  /**
   * Sets a new password without verifying the old one.  Refused for disabled users,
   * external Sign In Provider accounts and users with a fixed password.
   * 
   * The hash_pw and change_pw is updated in the DB and <code>change_password</code> is set to false.
   * @param pwMemory the number of previous passwords to check and keep in the history, or 0 for none
   * @return a localized error message, or null for success
   * @throws SQLException
   * @throws NullPointerException if password is null
   * @throws NotFoundException if user not found in database
   */
  public UserLocaleString resetPasswordTo(String newPassword, int pwMemory) throws SQLException, NotFoundException {
    if (newPassword == null) {
      throw new NullPointerException("password is null");
    }
    
    UserLocaleString msg = getDisabledReason();
    if (msg != null) {
      return msg;
    }
    
    msg = checkResetAllowed("resetPasswordTo");
    if (msg != null) {
      return msg;
    }
    
    msg = canChangePassword();
    if (msg != null) {
      return msg;
    }
    
    // Store the new passwordHash
    try (Connection con = DBUtilities.getPooledConnection()) {
      msg = applyNewPassword(con, newPassword, pwMemory, false);
      if (msg != null) {
        con.rollback();
        return msg;
      }
      con.commit();
    }
    InitialAdminPassword.passwordChanged(userName);
    return null;
  }
  
  /**
   * Writes a password set by an administrator without committing, optionally forcing
   * a password change at next login.
   *
   * @throws SQLException
   * @throws NullPointerException if password is null
   * @throws NotFoundException if user is not found in database
   * @return error message or null if password was written
   */
  public UserLocaleString writePasswordSetByAdministrator(Connection con, String password, boolean changePasswordAtNextLogin, int pwMemory) throws SQLException, NotFoundException {
    if (password == null) {
      throw new NullPointerException("password is null");
    }

    // Only external accounts are refused here. Unlike resetPasswordTo, neither a disabled reason
    // nor a fixed password blocks an administrator.
    UserLocaleString msg = checkResetAllowed("writePasswordSetByAdministrator");
    if (msg != null) {
      return msg;
    }

    msg = applyNewPassword(con, password, pwMemory, false);
    if (msg != null) {
      return msg;
    }

    // Must follow applyNewPassword, which writes change_pw=FALSE; in the reverse order the forced
    // change would be lost. Nothing here commits; the caller owns the transaction.
    if (changePasswordAtNextLogin) {
      try (PreparedStatement pstmt = con.prepareStatement("UPDATE IZS.USERS SET change_pw=TRUE WHERE uid=" + id)) {
        if (pstmt.executeUpdate() != 1) {
          throw new NotFoundException("User " + userName + " not found");
        }
      }
      mustChangePw = true;
    }
    return null;
  }

  /**
   * Checks whether the supplied candidate password matches the current 
   * password hash or any of the latest pwMemory passwords in the user's password history.
   * <br><br>
   * If the user's current password is an external (EXT:) reference, its hash is not matched;
   * in that case only a match against the password history is reported.
   * 
   * @param candidate the new password under consideration
   * @return true if the password is the same as the current one or one in the history
   * @throws SQLException if a database error occurs reading the history
   */
  public boolean isPasswordInHistory(String candidate, int pwMemory) throws SQLException {
      try (Connection con = DBUtilities.getPooledConnection()) {
          return isPasswordInHistory(con, candidate, pwMemory);
      }
  }

  /**
   * Checks whether the supplied candidate password matches the current 
   * password hash or any of the latest pwMemory passwords in the user's password history.
   * <br><br>
   * If the user's current password is an external (EXT:) reference, its hash is not matched;
   * only a match against the password history is reported in that case.
   *
   * @param con the database connection from which to load the history
   * @param candidate the new password under consideration
   * @return true if the password is the same as the current one or one in the history
   * @throws SQLException if a database error occurs reading the history
   */
  public boolean isPasswordInHistory(Connection con, String candidate, int pwMemory) throws SQLException {
      UserAuthentication ua = UserAuthentication.getInstance();

      // The current stored hash, unless it is an external reference.
      if (!passwordHash.startsWith("EXT:") && ua.isPasswordMatching(userName, candidate, passwordHash)) {
          return true;
      }

      // With pwMemory of 0 or less, only the current hash is compared.
      if (pwMemory <= 0) {
          return false;
      }
      // Older password hashes, newest first.
      try (PreparedStatement ps = con.prepareStatement(
              "SELECT hash_pw FROM IZS.USER_PASSWORDS WHERE uid=? ORDER BY created DESC")) {
          ps.setLong(1, id);
          try (ResultSet rs = ps.executeQuery()) {
              // Reads at most pwMemory rows, newest first, and stops at the first match.
              for (int i = 0; i < pwMemory && rs.next(); i++) {
                  if (ua.isPasswordMatching(userName, candidate, rs.getString(1))) {
                      return true;
                  }
              }
          }
      }
      return false;
  }
  
  /**
   * Writes a new password hash into the database and updates the members, stores the
   * previous password hash in the password history if pwMemory is positive, and
   * revokes all device tokens of the user.
   *
   * @param newPasswordAtNextLogin true to write the hash as a successful login, false to only reset the password fields
   * @return UserLocaleString.PasswordReused if the password is in the history, otherwise null
   */
  private UserLocaleString applyNewPassword(Connection con, String newPassword, int pwMemory, boolean newPasswordAtNextLogin) throws SQLException,
          NotFoundException {
      // The history check also covers the current hash, so with pwMemory above zero, reusing the
      // current password is refused too. With pwMemory 0, no check runs at all.
      if (pwMemory > 0 && isPasswordInHistory(con, newPassword, pwMemory)) {
          return UserLocaleString.PasswordReused;
      }

      // Captured first because updateSuccessfulLogin or the branch below overwrites passwordHash,
      // and the history must receive the replaced hash, not the new one.
      String oldPasswordHash = passwordHash;
      UserAuthentication ua = UserAuthentication.getInstance();
      // Stores the new passwordHash
      String newPasswordHash = ua.createNewPasswordHash(userName, newPassword);
      // true writes the change as a successful login, which also sets last_login and clears
      // change_pw and the disabled reason. false keeps last_login and the disabled reason as
      // stored.
      if (newPasswordAtNextLogin) {
          updateSuccessfulLogin(con, newPasswordHash, true);
      } else {
          try (PreparedStatement pstmt = con.prepareStatement("UPDATE IZS.USERS SET hash_pw=?,change_pw=FALSE,last_fail=0,fail_count=0 WHERE uid=" + id)) {
              pstmt.setString(1, newPasswordHash);
              if (pstmt.executeUpdate() != 1) {
                  throw new NotFoundException("User " + userName + " not found");
              }
          }
          passwordHash = newPasswordHash;
          mustChangePw = false;
          lastFail = 0;
          failCount = 0;
      }
      // Runs after the new hash is written, on the same connection, so a rollback by the caller
      // undoes both.
      if (pwMemory > 0) {
          recordPasswordHistory(con, oldPasswordHash, pwMemory);
      }
      // Every password change through here revokes all device tokens of the user, using the same
      // connection as the hash update.
      ua.getDeviceTokenStore().revokeAll(con, id);
      return null; // OK, the user is permitted to change password to newPassword
  }

  /**
   * Record oldPasswordHash, which is this user's just-replaced hash, in the password
   * history and prune that history to pwMemory entries.
   */
  private void recordPasswordHistory(Connection con, String oldPasswordHash, int pwMemory) throws SQLException {
      if (oldPasswordHash.startsWith("EXT:")) {
          return; // Never store an external reference.
      }
      // Insert the old password, using a strictly increasing timestamp to keep ordering deterministic.
      long timestamp = System.currentTimeMillis();
      try (PreparedStatement ps = con.prepareStatement(
              "SELECT MAX(created) FROM IZS.USER_PASSWORDS WHERE uid=?")) {
          ps.setLong(1, id);
          try (ResultSet rs = ps.executeQuery()) {
              if (rs.next()) {
                  long latest = rs.getLong(1);
                  // If the newest stored entry is at or after now, the new row goes one
                  // millisecond past it; for example, latest 1700 and now 1695 give 1701. This
                  // keeps created strictly increasing per user, which the newest-first history
                  // check and the prune both rely on. An empty history makes MAX return SQL NULL,
                  // which wasNull catches.
                  if (!rs.wasNull() && latest >= timestamp) {
                      timestamp = latest + 1;
                  }
              }
          }
      }
      try (PreparedStatement ps = con.prepareStatement(
              "INSERT INTO IZS.USER_PASSWORDS (uid,created,hash_pw) VALUES (?,?,?)")) {
          ps.setLong(1, id);
          ps.setLong(2, timestamp);
          ps.setString(3, oldPasswordHash);
          ps.executeUpdate();
      }

      // Prune the eldest entries of this user, so that only pwMemory remain.
      long oldestToKeep = Long.MIN_VALUE;
      // Walks this user's history newest first. The first row at position pwMemory marks the cut.
      // For example, with pwMemory 3 and created values 50, 40, 30, 20, 10, the row at index 3
      // holds 20, so rows 20 and 10 are deleted and 50, 40, 30 remain.
      try (PreparedStatement ps = con.prepareStatement(
              "SELECT created FROM IZS.USER_PASSWORDS WHERE uid=? ORDER BY created DESC")) {
          ps.setLong(1, id);
          try (ResultSet rs = ps.executeQuery()) {
              int index = 0;
              while (rs.next()) {
                  if (index >= pwMemory) {
                      oldestToKeep = rs.getLong(1); // first row beyond the retained set; delete it and everything older.
                      break;
                  }
                  index++;
              }
          }
      }
      // Stays Long.MIN_VALUE when the history holds pwMemory rows or fewer, so nothing is deleted.
      // Deleting by created<=cut removes only the surplus rows because created values are unique
      // per user, which the timestamp bump above keeps.
      if (oldestToKeep != Long.MIN_VALUE) {
          try (PreparedStatement ps = con.prepareStatement(
                  "DELETE FROM IZS.USER_PASSWORDS WHERE uid=? AND created<=?")) {
              ps.setLong(1, id);
              ps.setLong(2, oldestToKeep);
              ps.executeUpdate();
          }
      }
  }
  
  /**
   * Password hash change with new password.
   * 
   * The hash_pw and change_pw is updated in the DB and <code>change_password</code> is set to true.
   * 
   * @param builder A container to contain the new password.
   * @throws SQLException
   * @throws NotFoundException if user disappeared
   * @return a localized error message, or null for success
   */
  public UserLocaleString resetPassword(final StringBuilder builder) throws SQLException, NotFoundException {
    UserLocaleString msg = getDisabledReason();
    if (msg != null) {
      return msg;
    }
    
    msg = checkResetAllowed("resetPassword");
    if (msg != null) {
      return msg;
    }
    
    // Store the new passwordHash
    try (Connection con = DBUtilities.getPooledConnection()) {
      // The cached fields are updated only after the commit succeeds, so a failed write leaves
      // this instance unchanged.
      String newPasswordHash = generateAndWritePassword(con, builder);
      con.commit();
      mustChangePw = true;
      passwordHash = newPasswordHash;
      lastFail = 0;
      failCount = 0;
      InitialAdminPassword.passwordChanged(userName);
      return null;
    }
  }

  /**
   * Password hash-reset without commit.
   *
   * @param builder A container to contain the new password.
   * @throws SQLException
   * @throws NotFoundException if user disappeared.
   * @return a localized error message, or null for success
   */
  public UserLocaleString resetPassword(final Connection con, final StringBuilder builder) throws SQLException, NotFoundException {
    UserLocaleString msg = getDisabledReason();
    if (msg != null) {
      return msg;
    }

    msg = checkResetAllowed("resetPassword");
    if (msg != null) {
      return msg;
    }

    // Store the new passwordHash
    generateAndWritePassword(con, builder);
    return null;
  }
  
  /**
   * Refuses a password reset when the user's current password is an external (EXT:) reference.
   * 
   * @param methodName for the log
   * @return A localized error message, or null for success
   */
  private UserLocaleString checkResetAllowed(String methodName) {
    // An EXT: prefix marks an account of an external Sign In Provider; resets for it are refused
    // with the fixed-password message.
    if (!passwordHash.startsWith("EXT:")) {
      return null;
    }
    ILog.WARNING(this.getClass(), "Refused the password reset of an external Sign In Provider account: user = \"" + userName +
        "\", path = " + this.getClass().getName() + "." + methodName);
    return UserLocaleString.FixedPassword;
  }
  
  /**
   * Generates strong password, writes its hash into the hash_pw field of this user,
   * stores it in builder, and returns its hash.
   *
   * @param builder to receive the new password
   * @return newPasswordHash
   */
  private String generateAndWritePassword(Connection con, StringBuilder builder) throws SQLException, NotFoundException {
    String newPassword = PasswordPolicy.generateStrongPassword();
    String newPasswordHash = writeGeneratedPassword(con, newPassword);
    // builder is cleared first, so it ends up holding exactly the new password.
    builder.setLength(0);
    builder.append(newPassword);
    return newPasswordHash;
  }
  
  /**
   * Creates the hashed password, writes it into this user's entry with change_pw set,
   * and revokes all device tokens of the user.
   * 
   * @return newPasswordHash
   */
  public String writeGeneratedPassword(Connection con, String newPassword) throws SQLException, NotFoundException {
    UserAuthentication ua = UserAuthentication.getInstance();
    String newPasswordHash = ua.createNewPasswordHash(userName, newPassword);
    // change_pw is set so the generated password must be replaced at next login. The cached fields
    // of this instance are not changed here.
    try (PreparedStatement pstmt = con.prepareStatement("UPDATE IZS.USERS SET change_pw=TRUE, hash_pw='" + newPasswordHash + "',last_fail=0,fail_count=0 WHERE uid=" + id)) {
      if (pstmt.executeUpdate() != 1) {
        throw new NotFoundException("User " + userName + " not found");
      }
    }
    ua.getDeviceTokenStore().revokeAll(con, id);
    return newPasswordHash;
  }

  /**
   * Refresh the password related info from the database:
   * hash_pw -> passwordHash
   * change_pw -> mustChangePw
   * last_login -> lastLogin
   * last_fail -> lastFail
   * fail_count -> failCount
   * disabled -> disabledReason
   * 
   * @throws SQLException
   * @throws NotFoundException if the user has been removed from the database.
   */
  public void refreshFromDB(Connection con) throws SQLException, NotFoundException {
    // Only the password and login fields are refreshed; details and group ids keep their cached
    // values.
    try (PreparedStatement pstmt = con.prepareStatement("SELECT hash_pw,change_pw,last_login,last_fail,fail_count,disabled FROM IZS.USERS WHERE uid=" + id)) {
      try (ResultSet result = pstmt.executeQuery()) {
        if (result.next()) {
          passwordHash = result.getString(1);
          mustChangePw = result.getBoolean(2);
          lastLogin = result.getLong(3);
          lastFail = result.getLong(4);
          failCount = result.getInt(5);
          disabledReason = result.getString(6);
        } else {
          throw new NotFoundException("User " + userName + " not found");
        }
      }
    }
  }

  private static ArrayList<Long> loadGroupIds(Connection connection, long uid) throws SQLException {
    ArrayList<Long> groups = new ArrayList<>();
    try (PreparedStatement pstmt = connection.prepareStatement("SELECT gid FROM IZS.USER_GROUPS WHERE uid=" + uid)) {
      try (ResultSet resultSet = pstmt.executeQuery()) {
        while (resultSet.next()) {
          groups.add(resultSet.getLong(1));
        }
      }
    }
    return groups;
  }
  
  public GroupInfo[] getGroups(boolean details) throws NotFoundException, SQLException {
    GroupInfo[] result;
    // The ids are copied and the groups fetched under the lock, so a concurrent addGroups or
    // removeGroups cannot change the list mid-copy.
    synchronized(groupIds) {
      int len = groupIds.size();
      if (len == 0) {
        return GroupInfo.EMPTY;
      }
      long[] ids = new long[len];
      int i = 0;
      for (Long gid : groupIds) {
        ids[i++] = gid;
      }
      result = GroupInfo.getGroups(ids, details);
    }
    return result;
  }
  
  /**
   * Adds this user into the array of groups if not already a member.
   */
  public int addGroups(Connection connection, GroupInfo... groups) throws SQLException {
    int result = 0;
    synchronized(groupIds) {
      for (GroupInfo group : groups) {
        long gid = group.gid;
        // Membership is judged from the cached ids, not the database. group.addUser runs before
        // the id is cached, so an SQLException from it leaves that group out of the list and stops
        // the loop; groups earlier in the array stay added.
        if (!groupIds.contains(gid)) {
          group.addUser(connection, this);
          groupIds.add(gid);
          ++result;
        }
      }
    }
    return result;
  }
  
  /**
   * Removes this user from the array of groups if currently a member.
   */
  public int removeGroups(Connection connection, GroupInfo... groups) throws SQLException {
    int result = 0;
    synchronized(groupIds) {
      for (GroupInfo group : groups) {
        long gid = group.gid;
        // gid is a primitive long, so it is boxed and remove(Object) is chosen; an int here would
        // select remove(int index) instead. The membership row is removed only when the cached
        // list held the id.
        if (groupIds.remove(gid)) {
          group.removeUser(connection, this);
          ++result;
        }
      }
    }
    return result;
  }
  
  @Override
  public Map<String, String> getDetails() {
    Map<String, String> d = details;
    if (d == null || d.isEmpty()) {
      return Collections.emptyMap();
    }
    // Returns a copy, so callers never see later changes and cannot modify the cache. Unloaded or
    // empty details give an empty map.
    return Collections.unmodifiableMap(new HashMap<>(d));
  }

  @Override
  public Map<String, String> getDetails(boolean refresh) throws SQLException {
    if (!refresh) {
      return getDetails();
    }
    Connection con = DBUtilities.getPooledConnection();
    try {
      Map<String, String> result = getDetails(con, true);
      con.commit();
      return result;
    } catch (SQLException sqle) {
      try {
        con.rollback();
      } catch (SQLException sqle2) {
        ILog.SEVERE(BasicUserInfo.class, "Failed rolling back getDetails", sqle2);
      }
      throw sqle;
    } finally {
      con.close();
    }
  }

  @Override
  public synchronized Map<String, String> getDetails(Connection con, boolean refresh) throws SQLException {
    // synchronized keeps two refreshes from racing on the details field.
    Map<String, String> old = details;
    Map<String, String> d = loadDetails(con, id, old, refresh);
    if (d != old) {
      details = d;
    }
    if (d == null || d.isEmpty()) {
      return Collections.emptyMap();
    }
    return Collections.unmodifiableMap(new HashMap<>(d));
  }

  private static Map<String, String> loadDetails(Connection con, long uid, Map<String, String> details, boolean forceRefresh) throws SQLException {
    // Returns the given map unchanged when there is no connection, or when it is already loaded
    // and no refresh is forced. Otherwise a new map replaces it, so readers holding the old map
    // keep a consistent snapshot.
    if (con == null || !(forceRefresh || details == null)) {
      return details;
    }
    
    Map<String, String> result = new ConcurrentHashMap<>();
    
    PreparedStatement pstmt1 = con.prepareStatement("SELECT detail,value FROM IZS.USER_DETAILS where uid=?");
    pstmt1.setLong(1, uid);
    try (ResultSet result2 = pstmt1.executeQuery()) {
      while (result2.next()) {
        result.put(result2.getString(1), result2.getString(2));
      }
    } finally {
      pstmt1.close();
    }
    
    return result;
  }

  /**
   * Replaces or adds the values from <code>updatedMap</code> into the user details.
   * This method does commit, or rolls back on failure.
   * 
   * @param updatedMap new details, must not be null and must not have null keys, while values can be null,
   *              in which case the previous old value is removed
   * @throws SQLException
   */
  public void updateUserDetails(Map<String, String> updatedMap) throws SQLException {
    Connection connection = DBUtilities.getPooledConnection();
    
    try {
      // All updates share one connection and one commit, so either every detail changes or none
      // does.
      for (Map.Entry<String, String> entry : updatedMap.entrySet()) {
        setUserDetail(connection, entry.getKey(), entry.getValue());
      }
      connection.commit();
    } catch (SQLException sqle) {
      connection.rollback();
      throw sqle;
    } finally {
      connection.close();
    }
  }
  
  /**
   * Sets, replaces or adds the given <code>key</code>=<code>value</code> user detail.
   * Values longer than 3000 characters are truncated.
   * 
   * If a <code>null</code> value is given, then the detail is removed.
   * 
   * @return the previous cached value, or null
   * @throws SQLException
   */
  public String setUserDetail(Connection con, String detailName, String detailValue) throws SQLException {
    if (detailName == null) {
      throw new NullPointerException("detail is null");
    }
    String old = null;
    Map<String, String> dmap = details;
    if (detailValue == null) {
      try (PreparedStatement pstmt = con.prepareStatement("DELETE FROM IZS.USER_DETAILS WHERE uid=? AND detail=?")) {
        pstmt.setLong(1, id);
        pstmt.setString(2, detailName);
        pstmt.executeUpdate();
      }
      // When details were never loaded, the cache stays unloaded. The returned value is the
      // previous cached value, not the stored one.
      if (dmap != null) {
        old = dmap.remove(detailName);
      }
    } else {
      if (detailValue.length() > 3000) {
        detailValue = detailValue.substring(0, 3000);
      }
      try {
        int updated = 0;
        try (PreparedStatement pstmt = con.prepareStatement("UPDATE IZS.USER_DETAILS SET value=? where uid=? AND detail=?")) {
          pstmt.setString(1, detailValue);
          pstmt.setLong(2, id);
          pstmt.setString(3, detailName);
          updated = pstmt.executeUpdate();
        }
        // Updates first and inserts only when no row existed, so each detail keeps a single row.
        if (updated == 0) {
            try (PreparedStatement pstmt = con.prepareStatement("INSERT INTO IZS.USER_DETAILS (uid,detail,value) VALUES (?,?,?)")) {
              pstmt.setLong(1, id);
              pstmt.setString(2, detailName);
              pstmt.setString(3, detailValue);
              pstmt.executeUpdate();
            }
        }
      } catch (SQLException sqle1) {
        // The rollback covers the whole transaction of con, including work the caller did before
        // this call.
        try {
          con.rollback();
        } catch (SQLException sqle2) {
          sqle1.addSuppressed(sqle2);
        }
        throw sqle1;
      }
      if (dmap != null) {
        old = dmap.put(detailName, detailValue);
      }
    }
    return old;
  }

  /**
   * Marks the given email address as verified: every matching email verification detail
   * with fewer than 3 attempts is changed to 3 attempts with the current time.
   * This method does commit.
   * 
   * @return 1 if the address is known and was verified now, 0 if the address is known but
   *         nothing was verified, -1 if the address is unknown or on error
   */
  public int setEmailVerified(String email) {
    Connection con = null;
    try {
      con = DBUtilities.getPooledConnection();
      int result = setEmailVerified(con, email);
      con.commit();
      return result;
    } catch (SQLException sqle) {
      if (con != null) {
        try {
          con.rollback();
        } catch (SQLException sqle2) {
          ILog.SEVERE(BasicUserInfo.class, "Failed rolling back setEmailVerified", sqle2);
        }
      }
      ILog.SEVERE(BasicUserInfo.class, "Failed setEmailVerified(" + email + ")", sqle);
      return -1;
    } finally {
      if (con != null) {
        try {
          con.close();
        } catch (SQLException sqle2) {
          ILog.SEVERE(BasicUserInfo.class, "Failed closing connection at setEmailVerified", sqle2);
        }
      }
    }
  }
  
  /**
   * @see #setEmailVerified(String)
   * @return 1 if the address is known and was verified now, 0 if the address is known but
   *         nothing was verified, -1 if the address is unknown
   * @throws SQLException if failing to write the verification detail or if failing to get details.
   */
  public int setEmailVerified(Connection con, String verifiedEmail) throws SQLException {
    Map<String, String> map = getDetails(con, true);
    String verified = verifiedEmail.toLowerCase(Locale.ENGLISH);
    
    int verifiedInfo = 0;
    
    boolean addressKnown = false;
    
    String emailEntry = map.get("IZS-Email");
    if (emailEntry != null) {
      String email = emailEntry.toLowerCase(Locale.ENGLISH);
      if (email.equals(verified)) {
        addressKnown = true;
      }
    }
    
    if (!addressKnown) {
      for (Map.Entry<String, String> entry : map.entrySet()) {
        String key = entry.getKey();
        // Prefix match, so any detail name starting with IZS-AdditionalEmail counts.
        if (key.startsWith("IZS-AdditionalEmail")) {
          String email = entry.getValue().toLowerCase(Locale.ENGLISH);
          if (email.equals(verified)) {
            addressKnown = true;
            break;
          }
        }
      }
    }
    
    // map is a copy returned by getDetails, so setUserDetail can change the cached details while
    // this loop runs. A verify value has the form "address,attempts,time": attempts below 3 means
    // unverified, and writing 3 marks it verified. An unparsable attempts field counts as -1 and
    // is treated as unverified.
    for (Map.Entry<String, String> entry : map.entrySet()) {
      String key = entry.getKey();
      if (key.startsWith("IZS-EmailVerify")) {
        String value = entry.getValue();
        int commaIndex1 = value.indexOf(',');
        int commaIndex2 = value.indexOf(',', commaIndex1 + 1);
        // commaIndex1 > 0 requires a non-empty address before the first comma. Values with fewer
        // than two commas are skipped.
        if (commaIndex1 > 0 && commaIndex2 > 0) {
          String email = value.substring(0, commaIndex1).toLowerCase(Locale.ENGLISH);
          if (email.equals(verified)) {
            int attempts = -1;
            try {
              attempts = Integer.parseInt(value.substring(commaIndex1 + 1, commaIndex2));
            } catch (Exception e) {}
            
            if (attempts < 3) {
              ++verifiedInfo;
              // The address is written back lowercased, whatever case the stored value had.
              setUserDetail(con, key, verified + "," + 3 + "," + System.currentTimeMillis());
            }
          }
        }
      }
    }
    
    // Returns 1 when the address is registered and at least one verify entry was updated, 0 when
    // it is registered but none needed it, and -1 when it is neither IZS-Email nor an additional
    // email. Verify entries for an unregistered address are still updated even though -1 is
    // returned.
    return (addressKnown && verifiedInfo != 0) ? 1 : addressKnown ? 0 : -1;
  }
  
  /**
   * All the registered EMAIL and ADDITIONAL_EMAIL, that have not been verified.
   * 
   * @return sorted list of non-verified emails
   */
  public List<String> getMailsToVerify() {
    HashSet<String> knownEmails = new HashSet<>();
    HashSet<String> notMailsToVerify = new HashSet<>();
    
    // Uses the cached details only, so nothing is returned until the details have been loaded.
    Map<String, String> info = getDetails();
    String singleEmail = info.get("IZS-Email");
    if (singleEmail != null) {
      singleEmail = singleEmail.trim();
      if (!singleEmail.isEmpty()) {
        knownEmails.add(singleEmail.toLowerCase(Locale.ENGLISH));
      }
    }
    
    for (Map.Entry<String, String> entry : info.entrySet()) {
      String key = entry.getKey();
      if (key.startsWith("IZS-AdditionalEmail")) {
        String email = entry.getValue().trim();
        if (!email.isEmpty()) {
          knownEmails.add(email.toLowerCase(Locale.ENGLISH));
        }
      } else if (key.startsWith("IZS-EmailVerify")) {
        String value = entry.getValue();
        int commaIndex1 = value.indexOf(',');
        int commaIndex2 = value.indexOf(',', commaIndex1 + 1);
        if (commaIndex1 > 0 && commaIndex2 > 0) {
          int attempts = -1;
          try {
            attempts = Integer.parseInt(value.substring(commaIndex1 + 1, commaIndex2));
          } catch (Exception e) {}
          if (attempts < 3) {
            String email = value.substring(0, commaIndex1).trim().toLowerCase(Locale.ENGLISH);
            notMailsToVerify.add(email);
          }
        }
      }
    }
    // Despite its name, the set holds addresses whose verify entries have fewer than 3 attempts;
    // retainAll drops those that are no longer registered. For example, IZS-Email a@x with verify
    // entries "a@x,0,t" and "b@x,1,t", where b@x is not registered, yields [a@x]. A registered
    // address with no verify entry is never returned.
    notMailsToVerify.retainAll(knownEmails);
    if (notMailsToVerify.isEmpty()) {
      return Collections.emptyList();
    }
    List<String> list = new ArrayList<>(notMailsToVerify);
    // A Collator for Locale.ENGLISH gives the same order regardless of the default locale.
    list.sort(Collator.getInstance(Locale.ENGLISH));
    return list;
  }
  
  /**
   * Send verification emails to all unverified mail addresses or only a given list of mail addresses.
   * 
   * <p>
   * Note!  The server must have been started for this method to be able to be called.
   * 
   * @param unverifiedMailAddresses lowercase or null
   * @param mailSender or null to use the default mail sender
   * @param bcc BCC address or null
   * @param baseUrl or null to use external web server base URL
   * @return the number of mails
   * @throws MessagingException 
   * @throws IllegalStateException if server is not started
   * @throws IOException
   * @throws NotFoundException if failing to get external web server base URL or if no default mail sender
   */
  public int sendMailsToUnverifiedMailAddresses(List<String> unverifiedMailAddresses, MailSender mailSender, String subjectTemplate, String from, String bcc, String mailTextTemplate, String baseUrl) throws NotFoundException, IOException, IllegalStateException, MessagingException {
    if (unverifiedMailAddresses == null) {
      unverifiedMailAddresses = getMailsToVerify();
    }
    if (unverifiedMailAddresses.isEmpty()) {
      return 0;
    }
    
    ServerShell server = ServerShell.getInstance();
    if (server == null) {
      throw new IllegalStateException("Server is not started");
    }

    // Get URI base.
    if (baseUrl == null) {
      baseUrl = server.getExternalWebServerBaseURL();
      if (baseUrl == null) {
        throw new NotFoundException("Failed getting external web server base URL");
      }
    }
    
    MailSender sender = mailSender != null ? mailSender : server.getDefaultMailSender();
    if (sender == null) {
      throw new NotFoundException("Failed getting default mail sender, server is not configured for one");
    }

    for (String email : unverifiedMailAddresses) {
      String url = server.getEmailVerificationURL(this, email, baseUrl);
      String subject = subjectTemplate.replace("${email}", email);
      String mailText = mailTextTemplate.replace("${email}", email).replace("${url}", url);

      Mail mail = sender.createMail();
      mail.setSubject(subject);
      mail.setFrom(from);
      mail.addDestination(email);
      if (bcc != null) {
        mail.addBCC(bcc);
      }
      mail.setText(mailText);
      mail.queue();
    }
    
    return unverifiedMailAddresses.size();
  }
  
  /**
   * Replace EMAIL detail and any ADDITIONAL_EMAILs or VERIFY_EMAILs in the given map.
   * @param generatedResult to merge details into
   * @return number of changed, added or removed details
   */
  public int transferEmailDetails(Map<String, Object> generatedResult) {
    // Collects IZS-Email and every IZS-AdditionalEmail or IZS-EmailVerify detail, then makes
    // generatedResult match them for those keys.
    Map<String, String> details = new LinkedHashMap<>();
    
    Map<String,String> myDetails = this.details;
    int result = 0;
    if (myDetails != null) {
      synchronized(myDetails) {
        String email = this.details.get("IZS-Email");
        if (email != null) {
          details.put("IZS-Email", email);
        }
        for (Map.Entry<String, String> entry : myDetails.entrySet()) {
          String key = entry.getKey();
          if (key.startsWith("IZS-AdditionalEmail") || key.startsWith("IZS-EmailVerify")) {
            details.put(key, entry.getValue());
          }
        }
      }
      for (Map.Entry<String, String> entry : details.entrySet()) {
        String newValue = entry.getValue();
        Object old = generatedResult.put(entry.getKey(), newValue);
        // Counts each key whose value was added or changed. For example, if generatedResult holds
        // IZS-Email old@x and IZS-AdditionalEmail2 c@x while the details hold only IZS-Email
        // new@x, the email is replaced (1) and AdditionalEmail2 is removed below (1), giving 2.
        if (!newValue.equals(old)) {
          ++result;
        }
      }
    }
    // Without an IZS-Email detail, an IZS-Email in generatedResult is removed and counted.
    if (!details.containsKey("IZS-Email")) {
      if (generatedResult.remove("IZS-Email") != null) {
        ++result;
      }
    }
    for(Iterator<Map.Entry<String, Object>> iter = generatedResult.entrySet().iterator(); iter.hasNext();){
      String key = iter.next().getKey();
      if ((key.startsWith("IZS-AdditionalEmail") || key.startsWith("IZS-EmailVerify")) && !details.containsKey(key)) {
        iter.remove();
        ++result;
      }
    }
    return result;
  }
  
  /**
   * Hashed password of the user.
   */
  private String passwordHash;
  
  /**
   * Whether this user must change the password at next login.
   */
  private boolean mustChangePw;
  
  /**
   * The last time that a password was successfully entered for this user.
   */
  private long lastLogin;
  
  /**
   * The last time that a password was unsuccessfully entered for this user.
   * 
   * Zeroed when the fail count is reset.
   */
  private long lastFail;
  
  /**
   * How many times a password was unsuccessfully entered for this user.
   * 
   * Zeroed after logging on with correct password.
   */
  private int failCount;
  
  /**
   * The reason the user is disabled, or null.
   */
  private String disabledReason;
  
  /**
   * Creation time of this instance.
   */
  public final long refreshTime = System.currentTimeMillis();
  
  /**
   * The user details, or null if not loaded.
   */
  private Map<String, String> details;
  
  /**
   * Computed UUID for this user.
   */
  private String uuid;
 
  /**
   * Group IDs this user is a member of.
   */
  private final ArrayList<Long> groupIds;
}
