package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.prop.GProp;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.security.SecurityEventKind;
import com.galvedor.security.SecuritySeverity;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.user.AccountEmailChange;
import com.galvedor.server.user.AccountHold;
import com.galvedor.server.user.AccountNotices;
import com.galvedor.server.user.AdminAccountChanges;
import com.galvedor.server.user.AdministratorAccess;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.DeviceTokenStore;
import com.galvedor.server.user.FailedSignInRecorder;
import com.galvedor.server.user.FailedSignInStore;
import com.galvedor.server.user.MailLinkBase;
import com.galvedor.server.user.PasswordResetMail;
import com.galvedor.server.user.SecurityEventLog;
import com.galvedor.server.user.SecurityEventStore;
import com.galvedor.server.user.SignInRecorder;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.UserSessionEnder;
import com.galvedor.text.KString;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.SignInRecordInfo;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserInfoBase;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Backs the users page: the user list, the add and edit dialog, the inline re-confirmation dialog
 * and the sign-in security tab. Every handler shares the state kept in the fields below, most of
 * all editedUser, which is null while a new user is being added.
 */
@VS(ref="ServerAdmin:/vs/users")
public class UsersDesktop {

    private VSGroup userGroup = null;
    private VSAction editUserAction = null;
    private VSAction deleteUserAction = null;
    private VSTable userTable = null;
    VirtualSpace nsMain;
    private BasicUserInfo editedUser = null;

    /** The two actions on another account's devices. */
    private static final int SIGN_OUT_DEVICES = 1;
    private static final int RESET_METHODS = 2;

    /**
     * The property reference of the server's texts-en table.  All of this
     * class's own messages are looked up here by the text ID.
     */
    private static final String TEXTS = "ServerAdmin:/text/texts-en";

    /** SignIn's entry part and this page's own return action, for the
     *  "confirm in another way" option of the re-confirmation dialog. */
    private static final String SIGNIN_ENTRY = "SignIn:/vs/signin/entry/";
    /**
     * Set into SignIn's reauthReturn field by onConfirmOtherWay, so SignIn's outcome comes back to
     * onConfirmSignInReturn.
     */
    private static final String SIGNIN_RETURN = "ServerAdmin:/vs/users/confirm/signInReturn";

    /**
     * The inline re-confirmation dialog worked by this class.  Changes an
     * administrator makes to ANOTHER account -- setting its email, setting
     * or mailing its password, signing its devices out, resetting its
     * sign-in methods -- re-validate the administrator's password first.
     */
    private VSField confirmWhoField = null;
    private VSField confirmWhyField = null;
    private VSField confirmNoteField = null;
    private VSField confirmPromptField = null;
    private VSField confirmPasswordField = null;
    private VSField confirmMessageField = null;
    private VSAction confirmOtherWayAction = null;

    /** One no-break space, so an empty status line keeps its height. */
    private static final String BLANK = "\u00a0";

    /** The "edit user" dialog's area, focused again after the
     *  re-confirmation. */
    private VSGroup userDetailsGroup = null;

    /** The password-reset row's label. */
    private VSField reinitLabelField = null;

    /** The spacer beside the end-hold button, shown together with it. */
    private VSField endHoldSpacerField = null;

    /** The note below the action buttons when the administrator is editing
     *  their own account, which is managed in Sign-in & security instead. */
    private VSField ownNoteField = null;

    /** The "edit user" dialog's title, named after the edited account. */
    private VSField userTitleField = null;

    /** The dialog's pending work: what to run once the administrator
     *  confirms.  Cleared on cancel or once it has run. */
    private Runnable pendingConfirmed = null;

    /** What the pending work does, as shown in the dialog and passed to
     *  SignIn when the "another way" option is used. */
    private String pendingAction = null;

    /** The detail-page actions on another account's devices and sign-in
     *  methods; enabled only for an existing, other account. */
    private VSAction signOutDevicesAction = null;
    private VSAction resetMethodsAction = null;

    /** The "sign-in security" tab fields and actions, all about the user
     *  loaded into the detail page. */
    private VSField securityTitleField = null;
    private VSField securitySeverityField = null;
    private VSField securityAllUsersField = null;
    private VSField securityStatusField = null;
    private VSField securityDevicesCountField = null;
    private VSField securityFailedCountField = null;
    private VSField securityDevicesNoteField = null;
    private VSField securityFailedNoteField = null;
    private VSTable securityDevicesTable = null;
    private VSTable securityEventsTable = null;
    private VSAction securityAction = null;
    private VSAction signOutDeviceAction = null;
    private VSTable securityFailedTable = null;
    private VSAction clearFailedAction = null;
    /** The security tab's device rows in table order, for the device the
     *  "Sign out" button of the selected row signs out. */
    private List<SignInRecordInfo> securityDevices = new ArrayList<>();

    /** The newest events listed at most. */
    private static final int MAX_EVENTS = 500;

    private VSAction userSaveAction = null;
    private VSAction userAddGroupAction = null;
    private VSAction userDeleteGroupAction = null;
    private VSTable availableGroupTable = null;
    private VSTable selectedGroupTable = null;
    private VSField userNameField = null;
    private VSField emailField = null;
    private VSField pwField = null;
    private VSField pw2Field = null;
    private VSField pwResetField = null;
    private VSField mustChangeField = null;
    private VSField disabledReasonField = null;
    private VSField createdField = null;
    private VSField lastLoginField = null;
    private VSField failedLoginField = null;
    private VSField failedCountField = null;
    private VSField heldUntilField = null;
    private VSAction endHoldAction = null;

    @OnVSCreate(name = "")
    public void  onUsersCreate(VSCreateEvent e) throws ValueConversionException, NotFoundException, SQLException {
        // Every component is looked up once here and kept in the fields; the handlers below rely
        // on these lookups having run.
        this.nsMain = e.getVirtualSpace();
        editUserAction = nsMain.getAction("users/editUser");
        deleteUserAction = nsMain.getAction("users/deleteUser");
        userTable = nsMain.getTable("users/users");

        // Edit and delete stay off until the users table has a selection (see onUsersTableCreate).
        editUserAction.setEnabled(false);
        deleteUserAction.setEnabled(false);

        userNameField = nsMain.getField("userDetails/userName");
        emailField =  nsMain.getField("userDetails/email");
        pwField = nsMain.getField("userDetails/password1");
        pw2Field = nsMain.getField("userDetails/password2");
        pwResetField = nsMain.getField("userDetails/reinitPassword");
        mustChangeField = nsMain.getField("userDetails/mustChange");
        disabledReasonField = nsMain.getField("userDetails/disabledReason");
        createdField = nsMain.getField("userDetails/created");
        lastLoginField = nsMain.getField("userDetails/lastLogin");
        failedLoginField = nsMain.getField("userDetails/failedLogin");
        failedCountField = nsMain.getField("userDetails/failCount");
        heldUntilField = nsMain.getField("userDetails/heldUntil");
        endHoldAction = nsMain.getAction("userDetails/endHold");
        availableGroupTable = nsMain.getTable("userDetails/groups");
        selectedGroupTable = nsMain.getTable("userDetails/selectedGroups");
        userAddGroupAction = nsMain.getAction("userDetails/addGroup");
        userDeleteGroupAction = nsMain.getAction("userDetails/deleteGroup");
        userSaveAction = nsMain.getAction("userDetails/save");
        signOutDevicesAction = nsMain.getAction("userDetails/signOutDevices");
        resetMethodsAction = nsMain.getAction("userDetails/resetSignInMethods");
        securityAction = nsMain.getAction("userDetails/security");
        securityTitleField = nsMain.getField("userSecurity/title");
        securitySeverityField = nsMain.getField("userSecurity/severity");
        securityAllUsersField = nsMain.getField("userSecurity/allUsers");
        securityStatusField = nsMain.getField("userSecurity/status");
        securityDevicesCountField = nsMain.getField("userSecurity/devicesCount");
        securityFailedCountField = nsMain.getField("userSecurity/failedCount");
        securityDevicesNoteField = nsMain.getField("userSecurity/devicesNote");
        securityFailedNoteField = nsMain.getField("userSecurity/failedNote");
        securityDevicesTable = nsMain.getTable("userSecurity/devices");
        securityEventsTable = nsMain.getTable("userSecurity/events");
        signOutDeviceAction = nsMain.getAction("userSecurity/signOutDevice");
        securityFailedTable = nsMain.getTable("userSecurity/failed");
        clearFailedAction = nsMain.getAction("userSecurity/clearFailed");
        reinitLabelField = nsMain.getField("userDetails/reinitLabel");
        endHoldSpacerField = nsMain.getField("userDetails/endHoldSpacer");
        ownNoteField = nsMain.getField("userDetails/ownNote");
        userTitleField = nsMain.getField("userDetails/title");
        userDetailsGroup = nsMain.getGroup("userDetails");
        confirmWhoField = nsMain.getField("confirm/who");
        confirmWhyField = nsMain.getField("confirm/why");
        confirmNoteField = nsMain.getField("confirm/note");
        confirmPromptField = nsMain.getField("confirm/prompt");
        confirmPasswordField = nsMain.getField("confirm/password");
        confirmMessageField = nsMain.getField("confirm/message");
        confirmOtherWayAction = nsMain.getAction("confirm/otherWay");
        userGroup = nsMain.getGroup("users");

        userAddGroupAction.setEnabled(true);
        userDeleteGroupAction.setEnabled(true);

        // Fill the list at once, so the page never opens empty.
        onRefreshUsers(null);
    }

    @OnVSChanges({
        @OnVSChange(name = "userDetails/userName"),
        @OnVSChange(name = "userDetails/email"),
        @OnVSChange(name = "userDetails/password1"),
        @OnVSChange(name = "userDetails/password2"),
        @OnVSChange(name = "userDetails/disabledReason"),
        @OnVSChange(name = "userDetails/reinitPassword"),
        @OnVSChange(name = "userDetails/mustChange")
    })
    public void onUserValuesChanged(VSChangeEvent e) throws ValueConversionException, NotFoundException {
        String name = userNameField.get_String();
        String email = emailField.get_String();
        String pw1 = pwField.get_String();
        String pw2 = pw2Field.get_String();
        String dr = disabledReason(disabledReasonField.get_String());

        String disabledOld = (editedUser == null ? null : editedUser.getDisabledReasonText());

        Boolean reinit = pwResetField.get_Boolean();
        // For a new user reinitOld is the opposite of reinit, so the reset check always counts as
        // a change and the save rests on ok alone. For an existing user reinitOld is false, so
        // switching the reset on counts as a change.
        Boolean reinitOld = (editedUser == null ? !reinit : false);

        Boolean ok = false;
        boolean changed = false;

        userNameField.setMessage((String)null,-1);
        emailField.clearMessage();
        pwField.clearMessage();
        pw2Field.clearMessage();
        String err = null;

        if (editedUser == null)
        {
            // For a new user the save needs a non-null name and email and two equal passwords of
            // at least five characters. Example: "abcd" is refused and "abcde" is accepted.
            ok = (name != null) && (email != null) && (pw1 != null) && pw1.equals(pw2)  && (pw1.length() > 4);

            if ((name != null) && (name.length() >= 5))
                userNameField.clearMessage();
            else
                err = text("userMinLengthText");
            if (err != null)
                userNameField.setErrorMessage(err);
            err = null;

            if ((email != null) && (email.length() >= 5))
            {
                if (email.contains("@"))
                    emailField.clearMessage();
                else
                    err = text("userEmailAtText");
            }
            else
                err = text("userMinLengthText");
            if (err != null)
                emailField.setErrorMessage(err);
            err = null;

            if ((pw1 != null) && (pw1.length() >= 5))
                pwField.clearMessage();
            else
                err = text("userPasswordMinText");
            if (err != null)
                pwField.setErrorMessage(err);
            err = null;

            if ((pw2 != null) && (pw2.length() >= 5))
            {
                if (!pw2.equals(pw1))
                    err = text("userPasswordMismatchText");
                else
                    pw2Field.clearMessage();
            }
            else
                err = text("userPasswordMinText");
            if (err != null)
                pw2Field.setErrorMessage(err);
            err = null;

        }
        else
        {
            // changing an existing user
            userNameField.clearMessage();
            emailField.clearMessage();
            pwField.clearMessage();
            pw2Field.clearMessage();

            // emailOf trims the field and maps a blank one to null, so an address padded with
            // spaces equals the stored one, and a blank field differs from any stored address.
            String newEmail = emailOf(email);
            boolean emailChanged = !Objects.equals(newEmail, editedUser.email);

            // The reset check counts only for another account. On your own account the password
            // rows stay disabled even when the check is on.
            boolean resetOn = Boolean.TRUE.equals(reinit) && !isOwnAccount();
            enablePasswordRows(resetOn);

            boolean passwordTyped;

            // the password is set only when reinit is on: a typed but
            // inactive password (the reinit check was switched off again)
            // must neither be saved by mistake nor block the save
            if (!resetOn && (((pw1 != null) && !pw1.isEmpty()) || ((pw2 != null) && !pw2.isEmpty())))
            {
                pwField.set_String(null);
                pw2Field.set_String(null);
                pw1 = null;
                pw2 = null;
            }
            // Computed after the inactive rows were cleared, so only a password typed while the
            // reset is on counts.
            passwordTyped = (pw1 != null) && !pw1.isEmpty()
                    || (pw2 != null) && !pw2.isEmpty();

            ok = true;
            // This goes first: on your own account a changed email or a typed password blocks the
            // save, whatever the other checks would say.
            if (isOwnAccount() && (emailChanged || passwordTyped))
            {
                // your own email and password are changed in Sign-in &
                // security (the Account menu), where your current password
                // is asked -- the rows stay available for everything else
                (emailChanged ? emailField : pwField).setErrorMessage(
                        "Your own email address and password are changed in "
                        + "Sign-in & security (the menu Account), where your "
                        + "current password is asked. Groups and the other "
                        + "fields are saved here.");
                ok = false;
            }
            else
            {
                // Clearing another account's address is refused. The save stays disabled, so
                // changeEmail never sees a blank address from here.
                if (emailChanged && newEmail == null)
                {
                    emailField.setErrorMessage(text("userEmailRequiredText"));
                    ok = false;
                }
                else if (emailChanged && !EmailAddressForm.isWellFormed(newEmail))
                {
                    emailField.setErrorMessage(text("userEmailInvalidText"));
                    ok = false;
                }
                // On an existing account the five-character minimum is not checked here; only the
                // match of the two rows is. The password policy is applied later in setPassword.
                if (passwordTyped && !Objects.equals(pw1, pw2))
                {
                    pw2Field.setErrorMessage(text("userPasswordMismatchText"));
                    ok = false;
                }
            }

            changed = emailChanged || passwordTyped;
        }
        // The save needs valid values and at least one change: the email, a typed password, the
        // disabled reason or the reset check. disabledReason maps a blank reason to null, so a
        // reason of only spaces equals no reason.
        userSaveAction.setEnabled(ok && ( changed
                                          || !Objects.equals(disabledOld, dr)
                                          || !reinitOld.equals(reinit) ));
    }

    /**
     * Save the edited user -- after the administrator re-confirms his
     * password, when the save changes the email or the password of
     * ANOTHER account, or mails it a password reset.  Adding a user,
     * disabling or groups do not need it.
     */
    @OnVSAction(name = "userDetails/save")
    public void onSaveUser(VSActionEvent e) throws SQLException, NotFoundException, ValueConversionException, FocusException {
        // Read before the possible confirmation, so the check as it stood at the click decides
        // what the confirmed work does.
        boolean resetPW = Boolean.TRUE.equals(pwResetField.get_Boolean());
        if (changesAnotherAccountsCredentials(resetPW))
        {
            // Kept for the log. editedUser may point at another account by the time the confirmed
            // work runs.
            String name = editedUser.userName;
            BasicUserInfo user = editedUser;
            // The work runs at once when the session was authenticated recently. Otherwise it runs
            // later from onConfirmOk or onConfirmSignInReturn. It must catch everything itself,
            // because a Runnable cannot throw the checked exceptions of the save.
            askConfirmation(e, saveActionText(resetPW), () -> {
                try
                {
                    // only the account the confirmation was asked for is saved
                    if (editedUser != user)
                    {
                        ILog.WARNING(getClass(), "User '" + name
                                + "' was not saved: another account was loaded before the confirmation");
                        e.getAppSessionGyro().messageBox(null, 3,
                                text("userBoxTitleText", "user", name),
                                "Nothing was saved: another account was loaded before the confirmation.");
                        return;
                    }
                    saveOrAskReset(e, resetPW);
                }
                catch (Exception ex)
                {
                    ILog.WARNING(getClass(), "Failed saving user '" + name
                            + "' after the confirmation: " + ex.getMessage());
                }
            });
        }
        else
            saveOrAskReset(e, resetPW);
    }

    /** What is confirmed, as the dialog tells it. */
    private String saveActionText(boolean resetPW)
    {
        String email = emailOf(emailField.get_String());
        String password = pwField.get_String();
        // A blank field gives null and counts as no change here, just as in
        // changesAnotherAccountsCredentials.
        boolean emailChanges = (email != null) && !email.equals(editedUser.email);
        boolean typed = (password != null) && !password.isEmpty();
        String id;
        // A typed password goes first, because saveUser mails a reset only when no password was
        // typed.
        if (typed)
            id = ((emailChanges ? "confirmActionEmailPasswordText"
                                : "confirmActionPasswordText"));
        else if (resetPW)
            id = ((emailChanges ? "confirmActionEmailResetText"
                                : "confirmActionResetMailText"));
        else
            id = "confirmActionEmailText";
        return text(id, "user", editedUser.userName);
    }

    /** Whether saving will change another account's credentials: a new
     *  email, a typed password or a mailed password reset. */
    private boolean changesAnotherAccountsCredentials(boolean resetPW)
    {
        // Adding a user and editing your own account never ask for the re-confirmation.
        if ((editedUser == null) || isOwnAccount())
            return false;
        String email = emailOf(emailField.get_String());
        String password = pwField.get_String();
        // A mailed reset, a new non-blank address or any typed password each need the
        // re-confirmation.
        return resetPW
                || ((email != null) && !email.equals(editedUser.email))
                || ((password != null) && !password.isEmpty());
    }

    /** The triggering client session, else the first client session of
     *  the application session. */
    private static IClientSessionGyro clientOf(VSActionEvent e)
    {
        // Null when the application session has no client session at all.
        IClientSessionGyro c = e.getTriggerClientSessionGyro();
        if (c == null)
        {
            IClientSessionGyro[] all = e.getAppSessionGyro().getClientSessionGyros();
            if (all.length > 0)
                c = all[0];
        }
        return c;
    }

    /** Whether the administrator's client session was authenticated
     *  recently; without a client session it was not. */
    private static boolean isRecentlyAuthenticated(VSActionEvent e)
    {
        IClientSessionGyro c = clientOf(e);
        // Without a client session this is false, so the dialog is shown.
        return c != null
               && e.getAppSessionGyro().getUserAuthenticationUI()
                   .isRecentlyAuthenticated(c);
    }

    /**
     * Ask the administrator to re-confirm his password on the inline
     * dialog; the confirmed work runs only then (onConfirmOk).  When the
     * session was authenticated recently, the work runs at once.
     * Cancelling (onConfirmCancel) discards it.
     */
    private void askConfirmation(VSActionEvent e, String what, Runnable then)
    {
        // On this path the pending fields and the dialog are left as they are.
        if (isRecentlyAuthenticated(e))
        {
            // a recent sign-in is confirmation enough
            then.run();
            return;
        }
        IClientSessionGyro client = clientOf(e);
        String admin = adminName(e);
        // The "?" only fills the note when no user is loaded.
        String user = ((editedUser != null) ? editedUser.userName : "?");
        // Only one piece of work can be pending; a new ask replaces the earlier one. It is stored
        // before the dialog is filled, so a failed fill still leaves it for the OK button.
        pendingConfirmed = then;
        pendingAction = what;
        try
        {
            confirmWhoField.set_String(text("confirmWhoText", "admin", admin));
            confirmWhyField.set_String(text("confirmWhyText",
                    "action", what, "admin", admin));
            confirmNoteField.set_String(text("confirmNoteText",
                    "admin", admin, "user", user));
            confirmPromptField.set_String(text("confirmPromptText", "admin", admin));
            // Each ask starts with an empty password and an empty status line.
            confirmPasswordField.set_String("");
            confirmMessageField.set_String(BLANK);
        }
        catch (ValueConversionException ex)
        {
            ILog.WARNING(getClass(), "The confirmation dialog could not be filled: "
                                     + ex.getMessage());
        }
        // Worked out again on each ask, because the administrator's methods can change between
        // asks.
        confirmOtherWayAction.setVisible(
                canConfirmAnotherWay(e.getAppSessionGyro(), client));
        // The focus moves to the dialog's password field.
        confirmPasswordField.requestFocus();
    }

    /** The "another way" option is offered only when SignIn can re-confirm
     *  otherwise: a bound strong authentication, else a passkey usable on
     *  the page.  Any failure of the lookup keeps the option hidden. */
    private static boolean canConfirmAnotherWay(IAppSessionGyro gyro, IClientSessionGyro client)
    {
        if (client == null)
            return false;
        try
        {
            IUserAuthenticationUI ui = gyro.getUserAuthenticationUI();
            // A bound strong authentication is enough. Otherwise there must be a passkey usable on
            // the page and at least one passkey listed.
            if (ui.getStrongAuthState(client).bound())
                return true;
            return ui.isPasskeyUsableOnPage(client)
                   && !ui.listPasskeys(client).isEmpty();
        }
        catch (RuntimeException ex)
        {
            return false;
        }
    }

    /**
     * Check the entered password and run the pending work -- or report
     * why nothing runs yet: nothing is done before the password checks out.
     */
    @OnVSAction(name = "confirm/ok")
    public void onConfirmOk(VSActionEvent e) throws ValueConversionException
    {
        String password = confirmPasswordField.get_String();
        // The field is cleared before the check, so the typed password never stays in it, whatever
        // the outcome.
        confirmPasswordField.set_String("");
        String admin = adminName(e);
        // With an empty password reauthenticate is not called, and the work stays pending.
        if (password == null || password.isEmpty())
        {
            confirmMessageField.set_String(text("confirmEmptyText", "admin", admin));
            confirmPasswordField.requestFocus();
            return;
        }
        SigninResult rc;
        try
        {
            // clientOf may give null when the application session has no client session.
            rc = e.getAppSessionGyro().getUserAuthenticationUI()
                    .reauthenticate(clientOf(e), password);
        }
        catch (IllegalStateException ise)
        {
            // the administrator is not logged in anymore: the dialog can
            // no longer be confirmed, and nothing must run
            confirmMessageField.set_String(text("confirmNotSignedInText"));
            return;
        }
        // A wrong password, too many attempts and any other result each get their own text. The
        // work stays pending, so the administrator can try again.
        if (rc != SigninResult.SUCCESS)
        {
            confirmMessageField.set_String(
                    (rc == SigninResult.INVALID_PASSWORD
                            || rc == SigninResult.INVALID_USER_OR_PASSWORD)
                    ? text("confirmWrongText", "admin", admin)
                    : (rc == SigninResult.TOO_MANY_INVALID_LOGINS_RETRY_LATER)
                    ? text("confirmTooManyText")
                    : text("confirmNotCheckedText", "rc", rc.toString()));
            confirmPasswordField.requestFocus();
            return;
        }
        // Reached only on SUCCESS.
        runPending();
    }

    private void runPending()
    {
        // The work is taken and cleared before it runs, so it runs at most once; a second OK finds
        // nothing pending.
        Runnable then = pendingConfirmed;
        pendingConfirmed = null;
        pendingAction = null;
        try
        {
            // The focus goes back to Edit user before the work runs. A focus failure is only
            // logged, and the work still runs.
            userDetailsGroup.requestFocusEx();
        }
        catch (FocusException fe)
        {
            ILog.WARNING(getClass(), "The focus could not return to Edit user after the confirmation: "
                                     + fe.getMessage());
        }
        if (then != null)
            then.run();
    }

    @OnVSAction(name = "confirm/cancel")
    public void onConfirmCancel(VSActionEvent e) throws ValueConversionException
    {
        // The pending work is dropped without running.
        pendingConfirmed = null;
        pendingAction = null;
        confirmPasswordField.set_String("");
        confirmMessageField.set_String(BLANK);
    }

    /** Clear the message when the administrator types again. */
    @OnVSChange(name = "confirm/password")
    public void onConfirmPasswordChanged(VSChangeEvent e) throws ValueConversionException
    {
        confirmMessageField.set_String(BLANK);
    }

    /**
     * Confirm in another way: hand the pending action and this page's
     * return action to SignIn's entry part and invoke its reauth action.
     * The outcome comes back in onConfirmSignInReturn.
     */
    @OnVSAction(name = "confirm/otherWay")
    public void onConfirmOtherWay(VSActionEvent e)
    {
        IAppSessionGyro gyro = e.getAppSessionGyro();
        GProp prop;
        // Each lookup runs only when the one before it gave the expected type, so all three are
        // present when the block is entered.
        if ((prop = gyro.getRuntimePropFromReference(
                SIGNIN_ENTRY + "reauthFor", true)) instanceof VSField reauthFor
            && (prop = gyro.getRuntimePropFromReference(
                SIGNIN_ENTRY + "reauthReturn", true)) instanceof VSField reauthReturn
            && (prop = gyro.getRuntimePropFromReference(
                SIGNIN_ENTRY + "reauth", true)) instanceof VSAction reauth)
        {
            try
            {
                gyro.getVirtualizedVSComponent(reauthFor)
                        .set_String(pendingAction != null ? pendingAction : "");
                gyro.getVirtualizedVSComponent(reauthReturn)
                        .set_String(SIGNIN_RETURN);
                gyro.getVirtualizedVSComponent(reauth)
                        .invokeExecute(clientOf(e));
                // The pending work stays in place; onConfirmSignInReturn takes it when SignIn
                // comes back.
                return;
            }
            catch (Exception ex)
            {
                ILog.WARNING(getClass(), "SignIn's re-confirmation could not be asked: "
                                         + ex.getMessage());
            }
        }
        else
            ILog.WARNING(getClass(), "SignIn's re-confirmation is not available: the entry/reauth action is not found");
        // Reached on any failure above. The work stays pending, so the password can still be used.
        try
        {
            confirmMessageField.set_String(text("confirmNotConfirmedText"));
        }
        catch (ValueConversionException ex)
        {
        }
    }

    /**
     * SignIn's re-confirmation came back: run the pending work when the
     * session is now recently authenticated, else tell the administrator
     * nothing was changed, on Edit user after the Users page was shown.
     */
    @OnVSAction(name = "confirm/signInReturn")
    public void onConfirmSignInReturn(VSActionEvent e)
    {
        // Taken and cleared first, so a second return runs nothing.
        Runnable then = pendingConfirmed;
        pendingConfirmed = null;
        pendingAction = null;
        // The work was cancelled or has already run.
        if (then == null)
            return; // nothing was pending anymore
        // The return itself proves nothing; only a recent authentication runs the work.
        if (isRecentlyAuthenticated(e))
        {
            then.run();
            return;
        }
        IAppSessionGyro gyro = e.getAppSessionGyro();
        // Resolved before the post, while the virtual space is sure to be there.
        String title = text("confirmTitleText");
        String message = text("confirmNotConfirmedText");
        try
        {
            // show the Users page first
            userGroup.requestFocusEx();
        }
        catch (FocusException fe)
        {
            ILog.WARNING(getClass(), "The Users page could not be shown after SignIn's re-confirmation: "
                                     + fe.getMessage());
        }
        gyro.post(() -> {
            // Skipped when the session ended meanwhile, or when no user is loaded any more.
            if (gyro.isDisposed() || (editedUser == null))
                return;
            try
            {
                userDetailsGroup.requestFocusEx();
            }
            catch (FocusException fe)
            {
                ILog.WARNING(getClass(), "Edit user could not be shown again after SignIn's re-confirmation: "
                                         + fe.getMessage());
            }
            gyro.messageBox(null, 3, title, message);
        });
    }

    /**
     * The password rows are enabled only when a password can be set.
     */
    private void enablePasswordRows(boolean on)
    {
        // The must-change check goes with the password rows, since it only matters for a typed
        // password.
        pwField.setEnabled(on);
        pw2Field.setEnabled(on);
        mustChangeField.setEnabled(on);
    }

    /**
     * A client session for text resolution: the virtual space's own, else
     * the first client session of the application session.
     */
    private IClientSessionGyro textClient()
    {
        // Null when the application session has no client session; text then looks up without a
        // language code.
        IClientSessionGyro c = nsMain.getClientSessionGyro();
        if (c == null)
        {
            IClientSessionGyro[] all = nsMain.getAppSessionGyro().getClientSessionGyros();
            if (all.length > 0)
                c = all[0];
        }
        return c;
    }

    /**
     * The server's text for id, filled with the given pairs.  Every
     * user-facing message of this class is looked up here by its ID in
     * texts-en (see the TEXTS constant); the ID itself when not found.
     */
    private String text(String id, Object... pairs)
    {
        String s = id;
        // Looked up on each call. When the table is missing, the ID itself is filled and returned.
        GProp prop = nsMain.getAppSessionGyro().getRuntimePropFromReference(TEXTS, true);
        if (prop instanceof TextTable tt)
        {
            IClientSessionGyro client = textClient();
            KString ks = tt.getTextID(id,
                                      (client != null ? client.getLanguageCode() : null),
                                      null);
            if (ks != null)
                s = (ks.isPLAIN() ? ks.getRawString()
                                  : ks.getPLAINString(null));
        }
        return AdminTexts.fill(s, pairs);
    }

    /**
     * Save the user, but ask first when a password reset is to be mailed
     * without a typed password to an account whose address is not
     * verified: the reset mail is then sent only when the administrator
     * chooses it.
     */
    private void saveOrAskReset(VSActionEvent e, boolean resetPW)
            throws SQLException, NotFoundException, ValueConversionException, FocusException
    {
        String typed = pwField.get_String();
        // Asked only for a mailed reset without a typed password, and only when the account's
        // address is not verified.
        if (editedUser != null && resetPW
                && (typed == null || typed.isEmpty())
                && !AccountEmailChange.isVerified(editedUser))
        {
            String name = editedUser.userName;
            // Chooses between the text for a missing address and the text naming the unverified
            // one.
            boolean noAddress = (editedUser.email == null) || editedUser.email.isBlank();
            e.getAppSessionGyro().messageBox(
                (choice) ->
                {
                    // Only the first button saves. Cancel drops the whole save, including the
                    // group and disable changes, and nothing is mailed.
                    if (choice == 0)
                        try
                        {
                            // The choice to mail the reset was just made, so the reset stays on.
                            saveUser(e, true);
                        }
                        catch (Exception ex)
                        {
                            ILog.WARNING(getClass(), "Failed saving user '" + name + "': " + ex.getMessage());
                        }
                },
                3,
                text("userResetMailTitleText"),
                (noAddress
                    ? text("userResetNoAddressText", "user", name)
                    : text("userResetUnverifiedText",
                           "user", name,
                           "email", editedUser.email)),
                new String[] {
                        text("userResetMailButtonText"),
                        text("cancelText"),
                });
            return;
        }
        saveUser(e, resetPW);
    }

    /**
     * Save a new or edited user.  For an edited user, the group, disable,
     * email and password changes and the reset mail are reported together
     * in one message box, as a warning when any of them was refused.
     */
    private void saveUser(VSActionEvent e, boolean resetPW)
            throws SQLException, NotFoundException, ValueConversionException, FocusException
    {
        String userName = userNameField.get_String();
        String password = pwField.get_String();
        // The hash is made only for a new user. On an update it stays empty and is not used.
        String hash = "";
        if (editedUser == null)
            // Create password hash only for new user.
            hash = UserAuthentication.getInstance().createNewPasswordHash(userName, password);
        String email = emailField.get_String();
        String disabled = disabledReason(disabledReasonField.get_String());
        GroupInfo[] g;
        // The first column of the selected groups holds the group names, resolved by name below.
        VSField[] fs = selectedGroupTable.getColumnHeader(0).getCells();
        String[] groups = new String[fs.length];
        // Remembered now, so the same row position is selected again after the list is refreshed.
        int tableIndex = userTable.getSelectedIndex();
        for (int ii=0; ii<groups.length; ii++)
        {
            groups[ii] = fs[ii].get_String();
        }
        // Stays -1 unless sessions were ended; any value of 0 or more is their count and is
        // reported.
        int ended = -1;

        boolean ownDisable = false;
        try (Connection conn = DBUtilities.getPooledConnection())
        {
            if (editedUser == null)
            {
                // Add user
                g = new GroupInfo[groups.length];
                for (int ii=0; ii<groups.length; ii++)
                {
                    g[ii] = GroupInfo.getGroup(groups[ii], false);
                }
                BasicUserInfo user = BasicUserInfo.createNewUser(conn,
                                                                 userName,
                                                                 hash,
                                                                 resetPW,
                                                                 email,
                                                                 Locale.getDefault().getLanguage(),
                                                                 false,
                                                                 null,
                                                                 g);
                if (disabled != null)
                    user.setDisabledReason(conn, disabled);
                // The new user and its disabled reason are committed together.
                conn.commit();
            }
            else
            {
                // Update user
                try
                {
                    // Every group is removed, then the selected ones are added back. The account's
                    // groups end up equal to the table, and with an empty table it has none.
                    g = editedUser.getGroups(false);
                    editedUser.removeGroups(conn, g);
                    if (groups.length > 0)
                    {
                        g = new GroupInfo[groups.length];
                        for (int ii=0; ii<groups.length; ii++)
                        {
                            g[ii] = GroupInfo.getGroup(groups[ii], false);
                        }
                        editedUser.addGroups(conn, g);
                    }
                    String disabledOld = editedUser.getDisabledReasonText();
                    // a newly set disable of your own account is not saved
                    ownDisable = ((disabled != null)
                                  && (disabledOld == null)
                                  && isOwnAccount());
                    if (!ownDisable && !Objects.equals(disabled, disabledOld))
                        editedUser.setDisabledReason(conn, disabled);
                    conn.commit();

                    // Sessions are ended only after the commit, and only when the account goes
                    // from enabled to disabled.
                    if (!ownDisable
                        && (disabled != null)
                        && (disabledOld == null))
                    {
                        // newly disabled: end its sessions, after the commit
                        ended = UserSessionEnder.endAll(editedUser.id, editedUser.userName,
                                                        "the account was disabled by an administrator");
                    }
                }
                catch (SQLException ex)
                {
                    ILog.WARNING(getClass(), "Failed update user: " + ex.getMessage());
                    conn.rollback();
                    throw ex;
                }

                List<String> messages = new ArrayList<>();
                boolean refused = false;
                if (ended >= 0)
                    messages.add(text("userDisabledText",
                                      "user", editedUser.userName,
                                      "n", ended));
                if (ownDisable)
                {
                    // the disabled reason was not saved: say so
                    messages.add(text("userOwnNoDisableText"));
                    refused = true;
                }
                // The email goes first. On success changeEmail replaces editedUser with a re-read
                // copy, so the password and the reset below work on the account with its new
                // address.
                refused |= changeEmail(e, emailOf(email), messages);
                // a reset is mailed only when no password was typed
                boolean typed = (password != null) && !password.isEmpty();
                refused |= setPassword(e, password, messages);
                // A typed password wins over the reset mail; both are never done in one save.
                if (resetPW && !typed)
                {
                    String err = onResetPassword(editedUser);
                    if (err != null)
                    {
                        messages.add(err);
                        refused = true;
                    }
                    else
                        messages.add(text("userPasswordMailedText", "email", editedUser.email, "user", editedUser.userName));
                }
                // All outcomes go into one box, joined by blank lines.
                if (!messages.isEmpty())
                    e.getAppSessionGyro().messageBox(
                            null,
                            refused ? 3 : 1,
                            text("userBoxTitleText", "user", editedUser.userName),
                            String.join("\n\n", messages));
            }
        }
        catch (Exception ex)
        {
            ILog.WARNING(getClass(), "Failed create user: " + ex.getMessage());
            e.getAppSessionGyro().messageBox(null, 4,
                    text("userBoxTitleText", "user", userName),
                    "The user was not saved: " + ex.getMessage());
        }

        // The list is refreshed and the Users page shown, with the earlier row position selected
        // again.
        onRefreshUsers(null);
        userGroup.requestFocusEx();
        if (tableIndex >= 0)
            userTable.setSelection(tableIndex);
    }

    /**
     * Change the edited user's email when it differs.  Returns whether the
     * change was refused.
     */
    private boolean changeEmail(VSActionEvent e, String email, List<String> messages)
    {
        // A blank field (null) or an unchanged address is no change.
        if (email == null || email.equals(editedUser.email))
            return false;
        ServerShell server = ServerShell.getInstance();
        BasicUserInfo user = editedUser;
        // The base of the links in the mails comes from the triggering client session.
        String base = MailLinkBase.of(clientOf(e));
        AdminAccountChanges.Outcome outcome = AdminAccountChanges.setEmail(
                e.getAppSessionGyro().getAuthenticatedUser(), user, email,
                mailSender(), Mail::queue,
                (address) -> server.getEmailVerificationURL(user, address, base),
                AccountNotices.contextOf(clientOf(e)));
        boolean refused = report(text("userEmailWhatText"), outcome, messages,
                                 text("userEmailChangedText", "email", email));
        // Re-read only on success, so later steps see the changed address.
        if (outcome.isDone())
        {
            // re-read the changed user
            try
            {
                editedUser = UserAuthentication.getInstance().getUser(user.id).getBasicUserInfo();
            }
            catch (NotFoundException ex)
            {
                ILog.WARNING(getClass(), "Failed re-reading user '" + user.userName + "' after the email change: " + ex.getMessage());
            }
        }
        return refused;
    }

    /**
     * Set the typed password, if any.  Returns whether the change was
     * refused.
     */
    private boolean setPassword(VSActionEvent e, String password, List<String> messages)
            throws ValueConversionException
    {
        if (password == null || password.isEmpty())
            return false;
        // Sent along with the password, so the account can be made to change it at its next sign
        // in.
        boolean mustChange = Boolean.TRUE.equals(mustChangeField.get_Boolean());
        // The policy follows the server settings and the edited account.
        PasswordPolicy policy = AdministratorAccess.passwordPolicyFor(
                ServerShell.getInstance().getServerSettings(),
                editedUser);
        AdminAccountChanges.Outcome outcome = AdminAccountChanges.setPassword(
                e.getAppSessionGyro().getAuthenticatedUser(), editedUser, password,
                mustChange, policy, mailSender(), Mail::queue,
                AccountNotices.contextOf(clientOf(e)));
        return report(text("userPasswordWhatText"), outcome, messages,
                      (mustChange
                           ? text("userPasswordChangedMustText", "user", editedUser.userName)
                           : text("userPasswordChangedText")));
    }

    /** Return whether refused, writing whatever the change had to tell. */
    private boolean report(String what, AdminAccountChanges.Outcome outcome,
                           List<String> messages, String done)
    {
        // A refusal adds one line naming what was refused and why.
        if (!outcome.isDone())
        {
            messages.add(text("userNotChangedText", "what", what,
                                                    "why", outcome.refusal()));
            return true;
        }
        // A notice of the change, when there is one, follows the done text.
        messages.add((outcome.notice() != null) ? done + " " + outcome.notice() : done);
        return false;
    }

    /** The server's default mail sender, or null when it cannot be had. */
    private static MailSender mailSender()
    {
        // Any failure gives null, and callers pass the null on as it is.
        try
        {
            return ServerShell.getInstance().getDefaultMailSender();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Whether the edited account is the administrator's own -- the case
     * the credential and sign-in method fields are kept away from.
     */
    private boolean isOwnAccount()
    {
        // Always false while a new user is being added.
        return (editedUser != null)
               && AdminAccountChanges.isOwnAccount(
                       nsMain.getAppSessionGyro().getAuthenticatedUser(),
                       editedUser);
    }

    private static String emailOf(String field)
    {
        if (field == null)
            return null;
        String s = field.trim();
        return s.isEmpty() ? null : s;
    }

    @OnVSAction(name = "userDetails/addGroup")
    public void onUserAddGroup(VSActionEvent e)
    {
        int[] si = availableGroupTable.getSelectedIndicies();

        // Nothing happens unless exactly one row is selected.
        if (si.length != 1)
            return; // exactly one must be selected

        int selected = si[0];

        // The row moves from one table to the other, so a group is never in both.
        selectedGroupTable.addRow(availableGroupTable.getRowValues(selected));
        availableGroupTable.removeRow(selected);

        selectedGroupTable.setSelection(0);
        availableGroupTable.setSelection(-1);

        // The save is enabled here for an existing user, and for a new one only with valid values.
        userSaveAction.setEnabled(groupMoveSavable());
    }

    @OnVSAction(name = "userDetails/deleteGroup")
    public void onUserDeleteGroup(VSActionEvent e)
    {
        int[] si = selectedGroupTable.getSelectedIndicies();

        if (si.length != 1)
            return; // exactly one must be selected

        int selected = si[0];

        availableGroupTable.addRow(selectedGroupTable.getRowValues(selected));
        selectedGroupTable.removeRow(selected);

        availableGroupTable.setSelection(0);
        selectedGroupTable.setSelection(-1);

        userSaveAction.setEnabled(groupMoveSavable());
    }

    /** Whether a group move may enable the save: always for an existing
     *  user, for a new one only when its values can be saved. */
    private boolean groupMoveSavable()
    {
        if (editedUser != null)
            return true;
        String pw1 = pwField.get_String();
        return (userNameField.get_String() != null) && (emailField.get_String() != null)
               && (pw1 != null) && pw1.equals(pw2Field.get_String()) && (pw1.length() > 4);
    }

    /**
     * Reset the user's password and mail it.  Returns null when done,
     * else the explanation why not.
     */
    public String onResetPassword(BasicUserInfo user)
    {
        // Never thrown; the missing user comes back as the explanation.
        if (user == null)
            return text("userResetNoUserText");
        try (Connection conn = DBUtilities.getPooledConnection())
        {
            MailSender ms = ServerShell.getInstance().getDefaultMailSender();
            // The reset mail is sent with Mail::send, while the other notices of this class are
            // queued.
            String err = PasswordResetMail.resetAndMail(conn, user.userName, user.email,
                                                        ms,
                                                        (p) -> user.resetPassword(conn, p),
                                                        Mail::send);
            // Re-read only after a successful reset, so the caller sees the reset state.
            if (err == null)
                // re-read the user the reset changed
                user.refreshFromDB(conn);
            return err;
        }
        catch (NotFoundException ex)
        {
            return failedReset(user, ex);
        }
        catch (Exception ex)
        {
            return failedReset(user, ex);
        }
    }

    /**
     * Logs the failure with the exception's message and returns the text shown to the
     * administrator.
     */
    private String failedReset(BasicUserInfo user, Throwable ex)
    {
        String err = "Failed resetting the password of user '" + user.userName + "': " + ex.getMessage();
        ILog.WARNING(getClass(), err);
        return text("userResetFailedText", "user", user.userName,
                                           "why", ex.getMessage());
    }

    /** The disabled reason of the field; a blank field means not
     *  disabled. */
    private static String disabledReason(String field)
    {
        // Clearing the reason means the account is not disabled.
        return (field != null && !field.isBlank()) ? field : null;
    }

    @OnVSCreate(name = "userDetails/groups")
    public void onAvailableGroupsCreate(VSCreateEvent e)
    {

    }

    @OnVSCreate(name = "userDetails/selectedGroups")
    public void onSelectedGroupCreate(VSCreateEvent e)
    {

    }

    @OnVSAction(name = "users/refresh")
    public void onRefreshUsers(VSActionEvent e) throws ValueConversionException, NotFoundException, SQLException
    {
        try (Connection conn = DBUtilities.getPooledConnection())
        {
            UserAuthentication userAuth = UserAuthentication.getInstance();
            // The table is cleared first. If a user is not found, the refresh stops there with the
            // rows added so far.
            userTable.clear();
            for (long id : BasicUserInfo.getUserIDs(conn))
            {
                AuthenticatedUser au = userAuth.getUser(conn, id);
                if (au == null)
                    throw new NotFoundException("User id not found: " + id);
                BasicUserInfo user = au.getBasicUserInfo();

                // The language codes are shown joined by commas; without any the cell is empty.
                String langs = (user.langCodes != null) ? String.join(",", user.langCodes) : null;
                Value un = new Value(user.userName);
                Value email = new Value(user.email);
                Value l = new Value(langs);
                Value cr = Value.fromLocalDateTime(user.created);
                Value ll = Value.fromLocalDateTime(user.getLastLogin());
                // a last login before the creation reads as never
                if (ll.toLocalDateTime().isBefore(cr.toLocalDateTime()))
                    ll = new Value("-");
                Value[] values = { un, email, l, cr, ll };

                userTable.addRow(values);
            }
        }
    }

    private void loadUser(String name) throws SQLException, NotFoundException, ValueConversionException {
        UserAuthentication ua = UserAuthentication.getInstance();
        boolean isNew = (name == null);
        AuthenticatedUser au;

        // A name with no user loads as if nothing were being edited.
        if (isNew || ((au = ua.getUser(name)) == null))
            editedUser = null;
        else
            editedUser = au.getBasicUserInfo();
        isNew = (editedUser == null);

        userTitleField.set_String(isNew
            ? text("userTitleAddText")
            : text("userTitleEditText", "name", name));

        // On add clear. On update set
        userNameField.set_String((name == null) ? null : name);
        // The name can be typed only for a new user.
        userNameField.setEnabled(isNew);

        boolean own = (!isNew && isOwnAccount());
        emailField.set_String(isNew ? null : editedUser.email);
        // your own address is changed in Sign-in & security, where your
        // current password is asked
        emailField.setEnabled(!own);
        emailField.clearMessage();
        pwField.set_String(null);
        pw2Field.set_String(null);
        // Each load starts with the must-change check on and both password rows empty.
        mustChangeField.set_Boolean(true);
        // new users only: on an existing user, the rows are enabled by
        // the password-reset check
        enablePasswordRows(isNew);
        signOutDevicesAction.setEnabled(!isNew && !own);
        resetMethodsAction.setEnabled(!isNew && !own);
        securityAction.setEnabled(!isNew);
        // on for a new user, and hidden for it
        pwResetField.set_Boolean(isNew);
        // your own password is not reset here
        pwResetField.setEnabled(!own);
        pwResetField.setVisible(!isNew);
        reinitLabelField.set_String(text("reinitPasswordText") + ":");
        reinitLabelField.setVisible(!isNew);
        ownNoteField.set_String(text("ownAccountNoteText"));
        ownNoteField.setVisible(own);
        disabledReasonField.set_String(isNew ? null : editedUser.getDisabledReasonText());

        // A time of 0 shows as an empty field; the same holds for the dates below.
        long ms = isNew ? 0 : editedUser.created;
        LocalDateTime o = ((ms != 0) ? Value.fromLocalDateTime(ms).toLocalDateTime() : null);
        createdField.set_LocalDateTime(o);

        ms = isNew ? 0 : editedUser.getLastLogin();
        o = ((ms != 0) ? Value.fromLocalDateTime(ms).toLocalDateTime() : null);
        lastLoginField.set_LocalDateTime(o);

        ms = isNew ? 0 : editedUser.getLastFail();
        o = ((ms != 0) ? Value.fromLocalDateTime(ms).toLocalDateTime() : null);
        failedLoginField.set_LocalDateTime(o);
        failedCountField.set_Integer(isNew ? null : editedUser.getFailCount());

        // the hold as it stands now
        ms = isNew ? 0 : AccountHold.heldUntil(editedUser, System.currentTimeMillis());
        o = ((ms != 0) ? Value.fromLocalDateTime(ms).toLocalDateTime() : null);
        heldUntilField.set_LocalDateTime(o);
        endHoldAction.setEnabled(ms != 0);
        endHoldAction.setVisible(ms != 0);
        endHoldSpacerField.setVisible(ms != 0);

        GroupInfo[] allGroups = GroupInfo.getAllGroups(true);
        List<Long> assignedGroups = new ArrayList<>();
        if (!isNew)
        {
            for (GroupInfo gi : editedUser.getGroups(true))
                assignedGroups.add(gi.gid);
        }
        else
        {
            // assign a new user to the default group
            assignedGroups.add(GroupInfo.getGroup("default", false).gid);
        }
        availableGroupTable.clear();
        selectedGroupTable.clear();
        for (GroupInfo group : allGroups)
        {
            Value[] values = { new Value(group.getName()), new Value(group.getDescription()) };
            // Groups are matched by gid, so every group ends up in exactly one of the two tables.
            if (assignedGroups.contains(group.gid))
                // selected
                selectedGroupTable.addRow(values);
            else
                // available
                availableGroupTable.addRow(values);

        }
        // The save stays off until something changes.
        userSaveAction.setEnabled(false);
    }

    @OnVSCreate(name = "users/users")
    public void onUsersTableCreate(VSCreateEvent e)
    {
        VSTable t = (VSTable)e.getSource();
        // add listener to user table to enable/disable the edit user button
        t.addListener((selection) -> {
            int ti = userTable.getSelectedIndex();
            boolean on = (ti != -1);
            editUserAction.setEnabled(on);
            deleteUserAction.setEnabled(on);
        });
    }

    @OnVSAction(name = "users/addUser")
    public void onAddUser(VSActionEvent e) throws ValueConversionException, SQLException, NotFoundException {
        loadUser(null);
    }

    @OnVSAction(name = "users/editUser")
    public void onEditUser(VSActionEvent e) throws ValueConversionException, SQLException, NotFoundException, FocusException {
        VSRow vsr = userTable.getFirstSelectedRow();

        // This action should be disabled if there are no selected users
        if (vsr == null)
            return;

        // The first column of a user row is the user name.
        loadUser(vsr.getValue(0).toString());
    }

    @OnVSAction(name = "users/deleteUser")
    public void onDeleteUser(VSActionEvent e) throws SQLException, NotFoundException, ValueConversionException
    {
        VSRow vsr = userTable.getFirstSelectedRow();
        String name = "";

        // This action should be disabled if there are no selected users
        if (vsr == null)
            return;

        name = vsr.getValue(0).toString();
        IAuthenticatedUser me = e.getAppSessionGyro().getAuthenticatedUser();
        UserInfoBase mine = (me != null) ? me.getBasicUserInfo() : null;
        // Your own account is found by its name, ignoring case.
        if (mine != null && mine.userName.equalsIgnoreCase(name))
        {
            // your own account is not deleted here
            e.getAppSessionGyro().messageBox(
                null,
                3,
                text("userBoxTitleText", "user", name),
                text("userOwnNoDeleteText"));
            return;
        }

        // Nothing is deleted unless the first button (yes) is chosen.
        e.getAppSessionGyro().messageBox(
            (choice) -> {
                if (choice == 0) // yes
                {
                    try (Connection conn = DBUtilities.getPooledConnection()) {
                        // Read again from the same row when the answer comes.
                        String userName = vsr.getValue(0).toString();
                        AuthenticatedUser.Removal r = UserAuthentication.getInstance()
                                .getUser(conn, userName)
                                .remove(conn);
                        if (r.removed())
                            // report everything that was removed
                            e.getAppSessionGyro().messageBox(
                                null,
                                1,
                                text("userDeleteTitleText"),
                                text("userDeletedText",
                                     "user", userName,
                                     "devices", r.devices(),
                                     "subscriptions", r.subscriptions(),
                                     "app", (r.secondFactor() ? text("userAppDeletedText",
                                                                     "n", r.recoveryCodes())
                                                              : text("userAppNoneText")),
                                     "passkeys", r.passkeys(),
                                     "sessions", r.sessions()));
                        else
                            e.getAppSessionGyro().messageBox(
                                null,
                                3,
                                text("userDeleteTitleText"),
                                text("userNotFoundText", "user", userName));
                    } catch (Exception ex) {
                        ILog.WARNING(getClass(), "Failed delete user: " + ex.getMessage());
                        e.getAppSessionGyro().messageBox(
                            null,
                            4,
                            text("userDeleteFailedTitleText"),
                            text("userDeleteFailedText", "why", ex.getMessage()));
                    }
                    // Refreshed on both outcomes, so a user that is gone drops off the list either
                    // way.
                    try {
                        // refresh the list whether the delete succeeded or not
                        onRefreshUsers(null);
                    }
                    catch (Exception ex) {
                        ILog.WARNING(getClass(), "Failed refreshing the users after delete: " + ex.getMessage());
                    }
                }
            },
            2,
            text("userDeleteTitleText"),
            text("userDeleteQuestionText", "user", name),
            new String[] {
                    text("yesText"),
                    text("noText"),
            });
    }

    /**
     * The page's save action: invoke the dashboard's save settings action.
     */
    @OnVSAction(name = "serverAction")
    public void onSave(VSActionEvent e)
    {
        ((VSAction)e.getAppSessionGyro().getRuntimePropFromReference(
                "ServerAdmin:/vs/dashboard/saveSettings", true)).invokeExecute();
    }

    /**
     * The "Account" menu item: SignIn's account entry, where the
     * administrator's own account is managed.  Nothing happens when the
     * entry is not found; pending changes are handled first
     * (PendingChanges).
     */
    @OnVSAction(name = "menu/account")
    public void onAccount(VSActionEvent e)
    {
        IAppSessionGyro gyro = e.getAppSessionGyro();
        GProp prop;
        if ((prop = gyro.getRuntimePropFromReference(
                SIGNIN_ENTRY + "account", true)) instanceof VSAction account)
            // run on the triggering client
            PendingChanges.of(gyro)
                    .leave(e, "saveLeaveAccountText",
                           () -> gyro.getVirtualizedVSComponent(account).invokeExecute(e.getTriggerClientSessionGyro()));
    }

    /**
     * Sign out the edited account's devices and sessions everywhere, after
     * the administrator re-confirms (askConfirmation).  The administrator's
     * own account is refused here.
     */
    @OnVSAction(name = "userDetails/signOutDevices")
    public void onSignOutDevices(VSActionEvent e) throws ValueConversionException
    {
        startDevicesAction(e, SIGN_OUT_DEVICES);
    }

    /** Reset the edited user's sign-in methods and sign out its devices. */
    @OnVSAction(name = "userDetails/resetSignInMethods")
    public void onResetSignInMethods(VSActionEvent e) throws ValueConversionException
    {
        startDevicesAction(e, RESET_METHODS);
    }

    /**
     * End the edited account's hold, after one confirming question, and
     * report the outcome (AdminAccountChanges.endHold).
     */
    @OnVSAction(name = "userDetails/endHold")
    public void onEndHold(VSActionEvent e)
    {
        BasicUserInfo user = editedUser;
        if (user == null)
            return;
        String name = user.userName;

        e.getAppSessionGyro().messageBox(
            (choice) -> {
                // Any choice but the first one ends nothing.
                if (choice != 0) // no
                    return;
                AdminAccountChanges.HoldOutcome outcome = AdminAccountChanges.endHold(
                        e.getAppSessionGyro().getAuthenticatedUser(), user);
                String message;
                if (!outcome.isDone())
                {
                    // The leading words are dropped from the refusal so the text does not repeat
                    // them. Example: "The account was not unlocked: x" becomes "x".
                    String prefix = "The account was not unlocked: ";
                    String refusal = outcome.refusal();
                    message = text("userNotUnlockedText",
                                   "why", ((refusal != null) && refusal.startsWith(prefix)
                                               ? refusal.substring(prefix.length()) : refusal));
                }
                else if (outcome.held())
                    message = text("userUnlockedText", "user", name, "n", outcome.failures());
                else
                    message = text("userNotLockedText", "user", name, "n", outcome.failures());
                try
                {
                    // reload the dialog unless another account was loaded
                    // meanwhile
                    if (editedUser == user)
                        loadUser(name);
                }
                catch (Exception ex)
                {
                    ILog.WARNING(getClass(), "Failed reloading user \"" + name
                                             + "\" after unlocking it", ex);
                }
                e.getAppSessionGyro().messageBox(null,
                        (outcome.isDone() ? 1 : 3),
                        text("userBoxTitleText", "user", name),
                        message);
            },
            2,
            text("endHoldText"),
            text("userUnlockQuestionText",
                 "user", name,
                 "user", name),
            new String[] { text("endHoldText"), text("cancelText") });
    }

    /** The start shared by the two devices actions: nothing without an
     *  edited user, a refusal on the administrator's own account, else the
     *  re-confirmation. */
    private void startDevicesAction(VSActionEvent e, int kind) throws ValueConversionException
    {
        if (editedUser == null)
            return;
        if (isOwnAccount())
        {
            e.getAppSessionGyro().messageBox(null, 3,
                    text("userBoxTitleText", "user", editedUser.userName),
                    "Your own devices and sign-in methods are managed in "
                    + "Sign-in & security (the menu Account), where your "
                    + "current password is asked.");
            return;
        }
        // Two steps: the password re-confirmation first, then, in confirmDevicesAction, the final
        // question.
        askConfirmation(e, text((kind == RESET_METHODS
                                        ? "confirmActionResetMethodsText"
                                        : "confirmActionSignOutDevicesText"),
                                "user", editedUser.userName),
                        () -> confirmDevicesAction(e, kind));
    }

    /**
     * Ask the final question of the devices action, after the
     * re-confirmation.
     */
    private void confirmDevicesAction(VSActionEvent e, int kind)
    {
        // editedUser as it stands when the confirmed work runs.
        String name = editedUser.userName;
        String title, text, button;
        if (kind == RESET_METHODS)
        {
            title = text("resetSignInMethodsText");
            text = text("userResetMethodsQuestionText", "user", name, "user", name);
            button = text("userResetButtonText");
        }
        else
        {
            title = text("signOutDevicesText");
            text = text("userSignOutQuestionText", "user", name, "user", name);
            button = text("userSignOutButtonText");
        }
        e.getAppSessionGyro().messageBox(
            (choice) -> {
                // Only the first button runs the action.
                if (choice == 0)
                    runDevicesAction(e, kind);
            },
            2,
            title, text,
            new String[] { button, text("cancelText") });
    }

    /** Run the named action on the loaded user and report its outcome. */
    private void runDevicesAction(VSActionEvent e, int kind)
    {
        // Taken when the final answer comes; with no user loaded nothing runs.
        BasicUserInfo user = editedUser;
        if (user == null)
            return;
        // Ends every session of the account, with the given reason.
        AdminAccountChanges.ISessionEnder ender =
                (u, why) -> UserSessionEnder.endAll(u.id, u.userName, why);
        // the notices' context, from the triggering session
        AccountNotices.Context context = AccountNotices.contextOf(clientOf(e));
        AdminAccountChanges.DevicesOutcome outcome = (kind == RESET_METHODS
                ? AdminAccountChanges.resetSignInMethods(
                        e.getAppSessionGyro().getAuthenticatedUser(), user, ender,
                        mailSender(), Mail::queue, context)
                : AdminAccountChanges.signOutEverywhere(
                        e.getAppSessionGyro().getAuthenticatedUser(), user, ender,
                        mailSender(), Mail::queue, context));

        String message;
        if (!outcome.isDone())
            message = text((kind == RESET_METHODS
                                    ? "userMethodsNotResetText"
                                    : "userNotSignedOutText"),
                           "why", outcome.refusal());
        else
        {
            AdminAccountChanges.Done d = outcome.done();
            message = (kind == RESET_METHODS
                    ? text("userMethodsResetText",
                           "user", user.userName,
                           "app", (d.secondFactor() ? text("userAppDeletedText",
                                                           "n", d.recoveryCodes())
                                                    : text("userAppNoneText")),
                           "passkeys", d.passkeys(),
                           "devices", d.devices(),
                           "sessions", d.sessions())
                    : text("userSignedOutText",
                           "user", user.userName,
                           "devices", d.devices(),
                           "sessions", d.sessions()));
            if (outcome.notice() != null)
                message += " " + outcome.notice();
        }
        e.getAppSessionGyro().messageBox(null,
                (outcome.isDone() ? 1 : 3),
                text("userBoxTitleText", "user", user.userName),
                message);
    }

    /**
     * The "sign-in security" tab: the loaded user's devices (the first and
     * last sign in per device), the newest security events and the recent
     * failed sign-in attempts, with a manual refresh and a sign out per
     * device.
     */
    @OnVSAction(name = "userDetails/security")
    public void onUserSecurity(VSActionEvent e) throws ValueConversionException
    {
        if (editedUser == null)
            return;
        // the defaults: all severities, the loaded user's own events only
        securitySeverityField.set_String("All");
        securityAllUsersField.set_Boolean(false);
        refreshSecurity();
    }

    @OnVSAction(name = "userSecurity/refresh")
    public void onSecurityRefresh(VSActionEvent e) throws ValueConversionException
    {
        refreshSecurity();
    }

    /** Re-list the events when a filter changes. */
    @OnVSChanges({@OnVSChange(name = "userSecurity/severity"),
                  @OnVSChange(name = "userSecurity/allUsers")})
    public void onSecurityFilterChanged(VSChangeEvent e) throws ValueConversionException
    {
        if (editedUser != null)
            fillEvents();
    }

    private void refreshSecurity() throws ValueConversionException
    {
        BasicUserInfo user = editedUser;
        if (user == null)
            return;
        securityTitleField.set_String(text("userSecurityTitleForText", "u", user.userName));
        // the keep period of the sign-in record, in days
        String past = String.valueOf(ServerShell.getInstance().getServerSettings().getSignInRecordDays());
        securityDevicesNoteField.set_String(text("securityDevicesNoteText", "n", past));
        securityFailedNoteField.set_String(text("securityFailedNoteText", "n", past));

        securityDevicesTable.clear();
        // Kept in table order, so onSignOutDevice can find the selected row's device by its index.
        securityDevices = SignInRecorder.getInstance().firstAndLastPerDevice(user.id);
        for (SignInRecordInfo d : securityDevices)
        {
            Value[] values = {
                    new Value(blank(d.deviceName(), "-")),
                    new Value(d.appID()),
                    Value.fromLocalDateTime(d.firstTime()),
                    new Value(blank(d.firstPlace(), "-")),
                    new Value(blank(d.lastPlace(), "-")),
                    new Value(source(d.lastSource())),
                    new Value(blank(d.lastAddress(), "-")),
                    Value.fromLocalDateTime(d.lastTime()),
                    new Value(d.deviceID()),
            };
            securityDevicesTable.addRow(values);
        }
        securityDevicesCountField.set_String(String.valueOf(securityDevices.size()));
        // The per-device sign out is offered only when devices are listed.
        signOutDeviceAction.setEnabled(!securityDevices.isEmpty());
        int failed = fillFailed();
        int events = fillEvents();
        securityStatusField.set_String(securityDevices.isEmpty()
            ? text("securityStatusNoneText", "f", failed, "e", events)
            : text("securityStatusText",
                   "d", securityDevices.size(),
                   "f", failed,
                   "e", events));
    }

    /** The recorded failed attempts; returns their count. */
    private int fillFailed() throws ValueConversionException
    {
        BasicUserInfo user = editedUser;
        securityFailedTable.clear();
        // Cleared before any check, so with no user loaded the table and the count read empty.
        securityFailedCountField.set_String("0");
        if (user == null)
            return 0;

        List<FailedSignInStore.Attempt> list = FailedSignInRecorder.getInstance().list(user.id);
        for (FailedSignInStore.Attempt a : list)
        {
            Value[] values = {
                    Value.fromLocalDateTime(a.time()),
                    new Value(a.step().name()),
                    new Value(a.afterPassword() ? "YES" : "no"),
                    new Value(blank(a.appID(), "-")),
                    new Value(blank(a.deviceName(), "-")),
                    new Value(blank(a.address(), "-")),
                    new Value(blank(a.place(), "-")),
                    new Value(blank(a.mailKind(), "pending")),
            };
            securityFailedTable.addRow(values);
        }
        clearFailedAction.setEnabled(!list.isEmpty());
        securityFailedCountField.set_String(String.valueOf(list.size()));
        return list.size();
    }

    /** A missing, blank or NONE source reads as the text for none. */
    private String source(String source)
    {
        return ((source == null) || source.isBlank() || "NONE".equalsIgnoreCase(source.trim()))
                ? text("securitySourceNoneText") : source;
    }

    /**
     * Delete every failed sign in recorded for the loaded account and
     * report how many were deleted.
     */
    @OnVSAction(name = "userSecurity/clearFailed")
    public void onClearFailedSignIns(VSActionEvent e) throws ValueConversionException
    {
        BasicUserInfo user = editedUser;
        if (user == null)
            return;
        int n = FailedSignInRecorder.getInstance().clear(user.id);
        // A negative count means the clear failed; it is then not logged, and the status says it
        // was not cleared.
        if (n >= 0)
            ILog.INFO(getClass(), "Administrator \"" + adminName(e)
                                  + "\" cleared " + n + " failed sign-in(s) of user \"" + user.userName + "\"");
        fillFailed();
        securityStatusField.set_String(n >= 0
                ? text("securityFailedClearedText", "n", n)
                : text("securityFailedNotClearedText"));
    }

    /** The newest events of the filter, at most MAX_EVENTS; returns the
     *  count shown. */
    private int fillEvents() throws ValueConversionException
    {
        BasicUserInfo user = editedUser;
        securityEventsTable.clear();
        if (user == null)
            return 0;

        String level = securitySeverityField.get_String();
        // Blank or "All" means no severity filter. "Critical" and "Severe" pick their own level,
        // and any other value picks WARNING.
        SecuritySeverity atLeast = (level == null || level.isBlank() || "All".equalsIgnoreCase(level))
                ? null
                : "Critical".equalsIgnoreCase(level)
                        ? SecuritySeverity.CRITICAL
                        : "Severe".equalsIgnoreCase(level)
                                ? SecuritySeverity.SEVERE : SecuritySeverity.WARNING;
        Boolean all = securityAllUsersField.get_Boolean();
        // With "all users" checked, the events of every account are listed.
        Long uid = (all != null && all) ? null : Long.valueOf(user.id);

        List<SecurityEventStore.Event> list;
        try
        {
            // At most MAX_EVENTS events come back.
            list = SecurityEventLog.getInstance().getStore().list(uid, atLeast, MAX_EVENTS);
        }
        catch (SQLException ex)
        {
            // logged and listed as none
            ILog.WARNING(getClass(), "Failed listing the security events: " + ex.getMessage());
            list = new ArrayList<>();
        }
        for (SecurityEventStore.Event ev : list)
        {
            Value[] values = {
                    Value.fromLocalDateTime(ev.time()),
                    new Value(ev.severity().name()),
                    new Value(ev.kind().name()),
                    new Value(blank(ev.userName(), "-")),
                    new Value(blank(ev.appID(), "-")),
                    new Value(blank(ev.address(), "-")),
                    new Value(blank(ev.place(), "-")),
                    new Value(ev.text()),
            };
            securityEventsTable.addRow(values);
        }
        return list.size();
    }

    /** Sign out the device of the selected devices row, on the loaded
     *  user's account only, by revoking its device token. */
    @OnVSAction(name = "userSecurity/signOutDevice")
    public void onSignOutDevice(VSActionEvent e) throws ValueConversionException
    {
        BasicUserInfo user = editedUser;
        if (user == null)
            return;
        int n = securityDevicesTable.getSelectedIndex();
        // A missing selection, or an index beyond the kept device list, only sets a status
        // message.
        if (n < 0 || n >= securityDevices.size())
        {
            securityStatusField.set_String(text("securitySelectDeviceText"));
            return;
        }
        SignInRecordInfo d = securityDevices.get(n);

        boolean revoked;
        try
        {
            // False also when there was nothing to revoke; that case is reported as the device
            // being gone.
            revoked = UserAuthentication.getInstance().getDeviceTokenStore()
                      .revoke(user.id, d.appID(), d.deviceID());
        }
        catch (SQLException ex)
        {
            ILog.WARNING(getClass(), "Failed revoking the device " + d.deviceID()
                                     + " of user \"" + user.userName + "\": " + ex.getMessage());
            revoked = false;
        }
        if (revoked)
        {
            ILog.INFO(getClass(), "Administrator \"" + adminName(e)
                                  + "\" signed the device " + DeviceTokenStore.abbreviate(d.deviceID())
                                  + " of user \"" + user.userName + "\" out of application \"" + d.appID() + "\"");
            // Only an actual revoke is logged and recorded as a security event.
            SecurityEventLog.getInstance().log(
                    SecuritySeverity.WARNING, SecurityEventKind.SIGN_OUT,
                    "Device " + DeviceTokenStore.abbreviate(d.deviceID())
                    + " (" + blank(d.deviceName(), "-") + ") signed out of application \"" + d.appID()
                    + "\" by administrator \"" + adminName(e) + "\"",
                    SecurityEventLog.contextOf(user, d.appID()));
        }
        securityStatusField.set_String(revoked
                ? text("securityDeviceSignedOutText")
                : text("securityDeviceGoneText"));
        // Only the events are listed again; the device table keeps its rows until the next
        // refresh.
        fillEvents();
    }

    private static String adminName(VSActionEvent e)
    {
        IAuthenticatedUser me = e.getAppSessionGyro().getAuthenticatedUser();
        // "-" when no user is signed in.
        return ((me != null && me.getBasicUserInfo() != null)
                    ? me.getBasicUserInfo().userName : "-");
    }

    private static String blank(String s, String other)
    {
        // Returns other for null or whitespace.
        return ((s == null) || s.isBlank() ? other : s);
    }

    /** "Save all": saves the pending changes (PendingChanges). */
    @OnVSAction(name = "menu/save")
    public void onSaveAll(VSActionEvent e)
    {
        PendingChanges.of(e.getAppSessionGyro()).save(e);
    }

}
