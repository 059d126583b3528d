package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.user.EmailAddressForm;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Locale;

/** Changes of an account's e-mail address.
 *
 * <p>A requested change is kept as a pending marker in the user's
 * details (IZS-EmailChange: address and request time). Committing a
 * change writes the address to the IZS.USERS row, the IZS-Email detail
 * and a fresh IZS-EmailVerify detail (address, state {@code 3} when
 * verified or {@code 0} when not, timestamp), and clears the pending
 * marker.</p>
 */
public final class AccountEmailChange {

    /** Pending changes time out after this long. */
    public static final long VALIDITY_MS = 259200000L;

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private AccountEmailChange() {
    }

    // =====================================================================
    // Account kinds and the existing state
    // =====================================================================

    /** True when the account has no address, or its address is the verified
     *  one (verify state {@code 3}). False also when the details cannot be read. */
    public static boolean isVerified(BasicUserInfo userInfo) {
        // An account with no address has nothing to verify, so it counts as verified.
        if (userInfo.email == null || userInfo.email.isBlank()) {
            return true;
        }
        try {
            String value = userInfo.getDetails(true).get("IZS-EmailVerify");
            // The verify detail is "address,state,timestamp" as applyEmailChange writes it. The -1
            // limit keeps empty trailing fields, and a missing detail gives an empty array that
            // fails the length check.
            String[] parts = value != null ? value.split(",", -1) : new String[0];
            // The stored address must still match the account's current one, compared trimmed and
            // case-insensitively, so a verify detail left by an earlier address does not count.
            return parts.length >= 2
                    && parts[0].trim().equalsIgnoreCase(userInfo.email.trim())
                    && parts[1].trim().equals("3");
        } catch (SQLException ex) {
            // A failed read is treated as unverified, never as verified.
            ILog.SEVERE(AccountEmailChange.class,
                    "Failed reading the details of user \"" + userInfo.userName + "\"", ex);
            return false;
        }
    }

    /** True when the account's name is its own address. */
    public static boolean isNameTheAddress(BasicUserInfo userInfo) {
        // Lowercased with Locale.ENGLISH so the comparison does not depend on the default locale.
        return userInfo.email != null && userInfo.userNameLower.equals(userInfo.email.trim().toLowerCase(Locale.ENGLISH));
    }

    /** Accounts whose password hash marks them as externally authenticated. */
    public static boolean isExternal(BasicUserInfo userInfo) {
        return userInfo.getPasswordHash().startsWith("EXT:");
    }

    // =====================================================================
    // Screening a change request
    // =====================================================================

    /** Why a change must be refused up front. */
    public enum Refusal {
        /** The new address is not a well-formed e-mail address. */
        INVALID,
        /** The account is externally authenticated. */
        EXTERNAL,
        /** The account's name is its own address. */
        NAME_IS_EMAIL,
    }

    /** The static refusals, in the order a change request is screened; null when none applies. */
    public static Refusal refusal(Connection conn, BasicUserInfo userInfo, String newEmail) throws SQLException {
        // The order decides which refusal is reported: a malformed address is INVALID even for an
        // external account or one named by its address.
        if (!EmailAddressForm.isWellFormed(newEmail)) {
            return Refusal.INVALID;
        }
        if (isExternal(userInfo)) {
            return Refusal.EXTERNAL;
        }
        if (isNameTheAddress(userInfo)) {
            return Refusal.NAME_IS_EMAIL;
        }
        return null;
    }

    // =====================================================================
    // The pending marker
    // =====================================================================

    /** Address of the currently pending change, or null when there is none,
     *  it is malformed or it has timed out. */
    public static String pendingAddress(BasicUserInfo userInfo, boolean forceReload, long now) throws SQLException {
        // The marker is "address,millis" as writePending writes it. Passing forceReload as true
        // avoids an older cached value of the details.
        String value = userInfo.getDetails(forceReload).get("IZS-EmailChange");
        if (value == null) {
            return null;
        }
        // lastIndexOf makes the time the last field. A comma at 0 or no comma at all means there
        // is no address part.
        int comma = value.lastIndexOf(',');
        if (comma <= 0) {
            return null;
        }
        try {
            long time = Long.parseLong(value.substring(comma + 1).trim());
            // A change stays pending for 259200000 ms, which is 72 hours. Written at t, it is
            // still pending at t+259200000 and gone 1 ms later. A time after now is rejected too.
            if (now - time > VALIDITY_MS || now < time) {
                return null;
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        String address = value.substring(0, comma).trim();
        return address.isEmpty() ? null : address;
    }

    /**
     * Replaces any earlier pending change, so only the latest request can be completed.
     */
    public static void writePending(Connection conn, BasicUserInfo userInfo, String address, long now) throws SQLException {
        userInfo.setUserDetail(conn, "IZS-EmailChange", address + "," + now);
    }

    public static void clearPending(Connection conn, BasicUserInfo userInfo) throws SQLException {
        userInfo.setUserDetail(conn, "IZS-EmailChange", null);
    }

    // =====================================================================
    // Committing a changed address
    // =====================================================================

    /** Commits a changed address: the IZS.USERS row, and the user details that
     *  track the new state - the address and verify-state details and the
     *  pending-change marker. */
    static void applyEmailChange(Connection conn, BasicUserInfo userInfo, String newEmail, boolean verified, long now) throws SQLException, NotFoundException {
        // The row is updated first. When no row matches, NotFoundException is thrown before any
        // detail is written.
        try(PreparedStatement stmt = conn.prepareStatement("UPDATE IZS.USERS SET email=? WHERE uid=?")) {
            stmt.setString(1, newEmail);
            stmt.setLong(2, userInfo.id);
            if (stmt.executeUpdate() != 1) {
                throw new NotFoundException("User " + userInfo.userName + " not found");
            }
        }
        userInfo.setUserDetail(conn, "IZS-Email", newEmail);
        // The verify detail names the new address, so isVerified matches it from now on. The state
        // is 3 only when the caller says verified.
        userInfo.setUserDetail(conn, "IZS-EmailVerify", newEmail + "," + (verified ? 3 : 0) + "," + now);
        clearPending(conn, userInfo);
    }

    // =====================================================================
    // Shared tail
    // =====================================================================

    /** Reads the row back and refreshes the cached authenticated user; returns it. */
    public static AuthenticatedUser refreshed(Connection conn, long rowId) throws SQLException, NotFoundException {
        BasicUserInfo refreshed = BasicUserInfo.newBasicUserInfo(conn, rowId);
        AuthenticatedUser auser = UserAuthentication.getInstance().getUser(rowId);
        auser.updateBasicUserInfo(refreshed);
        return auser;
    }

    // =====================================================================
    // Pending-change completion
    // =====================================================================

    /** Completes the pending change when it is for {@code address}: the new
     *  address is committed as verified and the old address is notified.
     *  Returns the address it replaced (empty when there was none), or null
     *  when there is no matching pending change or the change failed. */
    public static String completePending(BasicUserInfo userInfo, String address, MailSender mailSender, IMailStep sendMail, long now) {
        // The old address is taken before the change, for the notice and the return value.
        String oldEmail = userInfo.email;
        String pending;
        try(Connection conn = DBUtilities.getPooledConnection()) {
            // Reloaded so that a marker cleared or replaced elsewhere is seen.
            pending = pendingAddress(userInfo, true, now);
            if (pending == null || !pending.equalsIgnoreCase(address)) {
                // No pending change, or one for another address
                return null;
            }
            // Committed as verified, because the user confirmed the link sent for this address.
            applyEmailChange(conn, userInfo, pending, true, now);
            // Committed before the refresh. A refresh failure after this still logs and returns
            // null, though the change is stored.
            conn.commit();
            refreshed(conn, userInfo.id);
        } catch (SQLException | NotFoundException ex) {
            ILog.SEVERE(AccountEmailChange.class, "Failed completing the pending e-mail address change of user \"" + userInfo.userName + "\"", ex);
            return null;
        }
        ILog.INFO(AccountEmailChange.class, "Changed the e-mail address of user \"" + userInfo.userName + "\" from " + EmailAddressForm.masked(oldEmail) + " to " + EmailAddressForm.masked(pending) + " on the user's confirmation link; the new address is verified");
        // With no previous address there is no one to notify.
        if (oldEmail != null && !oldEmail.isBlank()) {
            noticeFailure(mailSender, sendMail, userInfo, oldEmail, pending, AccountNotices.By.CONFIRMATION_LINK, AccountNotices.Context.NONE, now);
        }
        // An empty string means "no previous address", so callers can tell it from null, which
        // means no change.
        return oldEmail == null ? "" : oldEmail;
    }

    /** Notifies the old address of the change, turning the outcome into a
     *  one-line reason - null when the notice was sent, opted out of, or
     *  addressed to a placeholder address. */
    static String noticeFailure(MailSender mailSender, IMailStep sendMail, BasicUserInfo userInfo, String oldEmail, String newEmail, AccountNotices.By by, AccountNotices.Context reset, long when) {
        // no default arm - a new outcome must get its wording here
        return switch(AccountNotices.sendTo(oldEmail, AccountNotices.Kind.EMAIL_CHANGED, userInfo, by, reset, when, newEmail, mailSender, sendMail)) {
            // These outcomes count as no failure, so they give no reason.
            case SENT, OPTED_OUT, PLACEHOLDER_ADDRESS -> null;
            case NO_ADDRESS -> "the account had no address to notify";
            case NO_SENDER -> "no mail sender is configured, so the old address was not notified";
            case NOT_ACCEPTED -> "the notice to the old address was not accepted for delivery";
            case FAILED -> "the notice to the old address could not be mailed (see the log)";
        };
    }

    /** Mails a mail and reports whether the mail sender accepted it. */
    @FunctionalInterface
    public interface IMailStep {
        boolean deliver(Mail mail) throws MessagingException, IOException;
    }
}
