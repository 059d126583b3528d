package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.user.UserLocaleString;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Composes the password reset mails: the one carrying a new password set by an administrator, and the
 * one carrying a link to the password reset page, valid for {@value #LINK_MINUTES} minutes.
 */
public final class PasswordResetMail {

    private PasswordResetMail() {
    }

    /**
     * Composes the mail without text, from the default sender to the recipient.
     *
     * @param sender
     *        the mail sender
     * @param recipient
     *        the recipient's address
     * @return the mail
     * @throws MessagingException
     *         when the sender has no default sender address or the mail cannot be addressed
     */
    public static Mail compose(MailSender sender, String recipient) throws MessagingException {
        // Checked before a mail is created, so a sender without a default address fails with a
        // message of its own.
        InternetAddress from = sender.getDefaultSender();
        if (from == null) {
            throw new MessagingException("the mail sender has no default sender address");
        }
        Mail mail = sender.createMail();
        mail.setFrom(from);
        mail.addDestination(recipient);
        mail.setSubject(SUBJECT);
        return mail;
    }

    /**
     * The body of the mail carrying the new password.
     *
     * @param userName
     *        the user's name
     * @param password
     *        the new password
     * @return the body
     */
    public static String body(String userName, String password) {
        return "Dear " + userName + ",\n"
                + "\n"
                + "Your password has been reset by an administrator.\n"
                + "Your new password is: " + password + "\n"
                + "\n"
                + "You must change it when you next sign in.\n"
                + "\n"
                + "Best regards";
    }

    /**
     * The body of the mail carrying the link of the password reset page.
     *
     * @param userName
     *        the user's name
     * @param link
     *        the link of the password reset page
     * @return the body
     */
    public static String linkBody(String userName, String link) {
        return "Dear " + userName + ",\n"
                + "\n"
                + "A password reset was requested for your account. To choose a new password, open this link:\n"
                + "\n"
                + link + "\n"
                + "\n"
                + "The link is valid for " + LINK_MINUTES + " minutes and for one reset."
                + " If you did not request it, ignore this mail: your password is unchanged.\n"
                + "\n"
                + "Best regards";
    }

    /**
     * Composes the mail carrying the link of the password reset page (see {@link #linkBody(String, String)}).
     *
     * @param sender
     *        the mail sender
     * @param recipient
     *        the recipient's address
     * @param userName
     *        the user's name
     * @param link
     *        the link of the password reset page
     * @return the mail
     * @throws MessagingException
     *         when the mail cannot be composed
     */
    public static Mail composeLink(MailSender sender, String recipient, String userName, String link) throws MessagingException {
        Mail mail = compose(sender, recipient);
        mail.setText(linkBody(userName, link));
        return mail;
    }

    /**
     * Resets the user's password and mails the new one to the recipient. The mail is addressed before the
     * reset; when it cannot be sent after the reset, the new password stays in place and the message says so.
     *
     * @return the message of the failure; {@code null} when all has gone well
     * @throws SQLException
     *         from the database
     * @throws NotFoundException
     *         when there is no user
     */
    public static String resetAndMail(String userName, String recipient, MailSender sender, IResetStep resetter, ISendStep sender1) throws SQLException, NotFoundException {
        if (recipient == null || recipient.isBlank()) {
            return "User '" + userName + "' has no e-mail address; the password was not reset.";
        }
        Mail mail;
        // Addressed before the reset, so an address that cannot be used leaves the password
        // unchanged.
        try {
            mail = compose(sender, recipient);
        }
        catch (MessagingException me) {
            return "The password of user '" + userName + "' was not reset: the mail cannot be addressed (" + me.getMessage() + ").";
        }
        StringBuilder password = new StringBuilder();
        // The step writes the new password into the builder and returns null on success, or the
        // error otherwise.
        UserLocaleString error = resetter.reset(password);
        if (error != null) {
            return "The password of user '" + userName + "' was not reset: " + error.english;
        }
        mail.setText(body(userName, password.toString()));
        // Cleared as soon as the text holds the password; the mail keeps its own copy in the text.
        password.setLength(0);
        try {
            // There is no transaction here: once reset, the password stays new even when the mail
            // fails, and the message says so.
            if (sender1.send(mail)) {
                return null;
            }
            return resetButMailFailedMessage(userName, recipient, "the mail was not accepted for sending");
        }
        catch (MessagingException me) {
            return resetButMailFailedMessage(userName, recipient, me.getMessage());
        }
    }

    /**
     * Resets the user's password and mails the new one to the recipient, within one transaction of the
     * connection: when the reset fails or the mail cannot be sent, the reset is rolled back and the old
     * password still works. After the commit, the initial administrator password file of the user is
     * deleted and the end of a lock of the account is told.
     *
     * @return the message of the failure; {@code null} when all has gone well
     * @throws SQLException
     *         from the database
     * @throws NotFoundException
     *         when there is no user
     */
    public static String resetAndMail(Connection connection, String userName, String recipient, MailSender sender, IResetStep resetter, ISendStep sender1) throws SQLException, NotFoundException {
        if (recipient == null || recipient.isBlank()) {
            return "User '" + userName + "' has no e-mail address; the password was not reset.";
        }
        Mail mail;
        try {
            mail = compose(sender, recipient);
        }
        catch (MessagingException me) {
            return "The password of user '" + userName + "' was not reset: the mail cannot be addressed (" + me.getMessage() + ").";
        }
        // Auto-commit is switched off only when it was on, and only then switched back. A
        // connection already off is still committed or rolled back here.
        boolean autoCommitWasOn = connection.getAutoCommit();
        if (autoCommitWasOn) {
            connection.setAutoCommit(false);
        }
        boolean committed = false;
        try {
            // Read before the reset, so the hold state and fail count passed on at the end are
            // those from before the reset.
            BasicUserInfo basic = findUser(connection, userName);
            boolean wasHeld = basic != null && AccountHold.isHeld(basic, System.currentTimeMillis());
            StringBuilder password = new StringBuilder();
            UserLocaleString error = resetter.reset(password);
            if (error != null) {
                connection.rollback();
                // committed means the transaction ended, whether by commit or by rollback;
                // restoreAutoCommit relies on this.
                committed = true;
                return "The password of user '" + userName + "' was not reset: " + error.english;
            }
            mail.setText(body(userName, password.toString()));
            password.setLength(0);
            String sent;
            try {
                // The mail goes out inside the transaction: the reset is committed only once the
                // mail was accepted, and rolled back otherwise.
                sent = sender1.send(mail) ? null : "the mail was not accepted for sending";
            }
            catch (MessagingException me) {
                sent = me.getMessage();
            }
            if (sent != null) {
                connection.rollback();
                committed = true;
                return sendFailureMessage(userName, recipient, sent);
            }
            connection.commit();
            committed = true;
            // Done only after the commit, so that the file deletion and the lock event never
            // follow a reset that was rolled back.
            InitialAdminPassword.passwordChanged(userName);
            if (basic != null) {
                // basic.getFailCount() is the count read before the reset; zero makes
                // endByAdministratorReset tell nothing.
                LockEvents.endByAdministratorReset(basic, wasHeld, basic.getFailCount());
            }
            return null;
        }
        catch (Throwable t) {
            try {
                connection.rollback();
                committed = true;
            }
            catch (SQLException sqle) {
                t.addSuppressed(sqle);
            }
            // Precise rethrow: t is effectively final, so only the checked types the try block can
            // throw need declaring.
            throw t;
        }
        finally {
            if (autoCommitWasOn) {
                restoreAutoCommit(connection, userName, committed);
            }
        }
    }

    /**
     * Called only when auto-commit was on before the reset.
     */
    private static void restoreAutoCommit(Connection connection, String userName, boolean committed) {
        if (!committed) {
            // Neither committed nor rolled back: auto-commit stays off, so that nothing of it gets committed.
            ILog.WARNING(PasswordResetMail.class, "The password reset of user \"" + userName + "\" could not be rolled back: its connection stays in auto-commit \"off\", so that nothing of it is committed before the connection is closed");
            return;
        }
        try {
            connection.setAutoCommit(true);
        }
        catch (SQLException sqle) {
            ILog.WARNING(PasswordResetMail.class, "The connection of the password reset of user \"" + userName + "\" could not be put back into auto-commit mode", ILog.developmentStack(sqle));
        }
    }

    /**
     * For a reset that was rolled back: the old password still works.
     */
    private static String sendFailureMessage(String userName, String recipient, String reason) {
        return "The password of user '" + userName + "' was NOT reset: the mail to " + recipient
                + " could not be sent (" + reason + "). The old password still works;"
                + " reset the password again once mail is working.";
    }

    /**
     * For a reset that stayed in place: the old password no longer works.
     */
    private static String resetButMailFailedMessage(String userName, String recipient, String reason) {
        return "The password of user '" + userName + "' WAS reset, but the mail to " + recipient
                + " could not be sent: " + reason + ". The old password no longer works;"
                + " reset the password again once mail is working.";
    }

    private static BasicUserInfo findUser(Connection connection, String userName) throws SQLException {
        try {
            return BasicUserInfo.newBasicUserInfo(connection, userName, false);
        }
        catch (NotFoundException nfe) {
            return null;
        }
    }

    /**
     * passwordOut receives the new password. A non-null result is the error and means there was no
     * reset.
     */
    @FunctionalInterface
    public static interface IResetStep {
        UserLocaleString reset(StringBuilder passwordOut) throws SQLException, NotFoundException;
    }

    @FunctionalInterface
    public static interface ISendStep {
        /**
         * Returns false when the mail was not accepted for sending.
         */
        boolean send(Mail mail) throws MessagingException;
    }

    /** Mail's subject. */
    public static final String SUBJECT = "Password reset";

    /** How many minutes the reset link is valid. */
    public static final int LINK_MINUTES = 30;
}
