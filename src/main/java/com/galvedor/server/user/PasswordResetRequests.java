package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.mail.MailSender;
import com.galvedor.server.db.BasicUserInfo;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Handles the requests for a forgotten password: the accounts named by the request each get a mail with
 * a password reset link.
 */
public final class PasswordResetRequests {

    private PasswordResetRequests() {
    }

    /**
     * The accounts of the request: the user of that name, failing which, when the request is an e-mail
     * address, the users having that address.
     *
     * @param requested
     *        the user name or e-mail address of the request
     * @return the accounts it names; empty when none
     * @throws NotFoundException
     *         from the lookup by e-mail address
     */
    public static List<BasicUserInfo> accountsOf(String requested) throws NotFoundException {
        List<BasicUserInfo> accounts = new ArrayList<>();
        // A null or blank request names no account and triggers no lookup.
        if (requested == null || requested.isBlank()) {
            return accounts;
        }
        try {
            AuthenticatedUser user = UserAuthentication.getInstance().getUser(requested);
            // An exact user name match wins, and no e-mail lookup is then made.
            if (user != null && !user.isUndefined() && user.getBasicUserInfo() != null) {
                accounts.add(user.getBasicUserInfo());
                return accounts;
            }
        }
        catch (NotFoundException nfe) {
            // Not a user name: it may still be an e-mail address.
        }
        // At least one character must come before '@', so "@host" is not taken for an address.
        if (requested.indexOf('@') > 0) {
            // Every account with that address is returned, and each gets its own link.
            for (AuthenticatedUser user : UserAuthentication.getInstance().getUsersFromEmail(requested)) {
                if (user.getBasicUserInfo() != null) {
                    accounts.add(user.getBasicUserInfo());
                }
            }
        }
        return accounts;
    }

    /**
     * Why the password of the account cannot be reset by mail.
     *
     * @return the reason, or {@code null} when the account may get a reset link
     */
    public static String refusal(BasicUserInfo info) {
        // Only the first matching reason is reported, so a disabled user is reported as such
        // before any other reason.
        if (info.getDisabledReason() != null) {
            return "the user is disabled";
        }
        // A hash starting with "EXT:" is refused as the account of an external Sign In Provider.
        if (info.getPasswordHash().startsWith("EXT:")) {
            return "the account is an external Sign In Provider's";
        }
        // Any non-null result of canChangePassword refuses the reset.
        if (info.canChangePassword() != null) {
            return "the password is fixed";
        }
        if (info.email == null || info.email.isBlank()) {
            return "the user has no e-mail address";
        }
        return null;
    }

    /**
     * Mails the reset links of the accounts that are not refused and not mailed too recently.
     *
     * @param accounts
     *        the accounts
     * @param notRecentlyMailed
     *        whether no reset mail went to the account within the throttle window
     * @param throttleWindowMillis
     *        the throttle window, for the log
     * @param linkFor
     *        the reset link of an account, or {@code null} when it cannot be built
     * @param mailSender
     *        the mail sender
     * @param mailTransmitter
     *        delivers the composed mail
     * @param requestSource
     *        where the request came from, for the log
     * @return the number of mails accepted for sending
     */
    public static int mailLinks(List<BasicUserInfo> accounts, Predicate<BasicUserInfo> notRecentlyMailed, long throttleWindowMillis, Function<BasicUserInfo, String> linkFor, MailSender mailSender, AccountEmailChange.IMailStep mailTransmitter, String requestSource) {
        int sent = 0;
        for (BasicUserInfo info : accounts) {
            String problem = refusal(info);
            // The throttle is consulted only for accounts that are not refused for another reason.
            if (problem == null && !notRecentlyMailed.test(info)) {
                // Minutes come from integer division: a window of 90000 ms reads "1 minutes".
                problem = "a reset mail went to the user less than " + (throttleWindowMillis / 60000L) + " minutes ago";
            }
            if (problem != null) {
                ILog.INFO(PasswordResetRequests.class, "Dropped a password reset request for user \"" + info.userName + "\" from " + requestSource + ": " + problem);
                continue;
            }
            try {
                String link = linkFor.apply(info);
                // An account without a link is skipped and not counted.
                if (link == null) {
                    ILog.SEVERE(PasswordResetRequests.class, "No password reset link could be built for user \"" + info.userName + "\"");
                    continue;
                }
                if (mailTransmitter.deliver(PasswordResetMail.composeLink(mailSender, info.email, info.userName, link))) {
                    ++sent;
                    ILog.INFO(PasswordResetRequests.class, "The password reset link of user \"" + info.userName + "\" goes to the registered address" + (accounts.size() > 1 ? " (the address is held by " + accounts.size() + " accounts: one link each)" : ""));
                    continue;
                }
                ILog.WARNING(PasswordResetRequests.class, "The password reset mail of user \"" + info.userName + "\" was not accepted for sending");
            }
            catch (MessagingException | IOException | RuntimeException e) {
                ILog.SEVERE(PasswordResetRequests.class, "Failed composing the password reset mail of user \"" + info.userName + "\"", e);
            }
        }
        // Counts only the mails accepted for sending.
        return sent;
    }

}
