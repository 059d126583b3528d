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
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.MailProps;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.vs.IVSTableRowSelectionListener;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableRowSelection;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.text.KString;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.user.IAuthenticatedUser;

import jakarta.mail.MessagingException;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The <b>Mail</b> page (VirtualSpace <code>mail</code>) of the ServerAdmin
 * desktop: all mail senders (<code>MailProps</code>) of the server with their
 * host, default sender, mail queue directory and how many mails wait in them.
 * A sender can be added, renamed, removed and made the default sender, its
 * connection settings can be edited and a test mail can be sent.
 * <p>
 * The mail queue directories are handled, too:
 * <ul><li>When a mail sender is renamed, the mails that wait in its queue
 * directory are moved to the directory with the new name — but only while the
 * queue directory was the default <code>MailQueue-&lt;name&gt;</code>.</li>
 * <li>When a mail sender with waiting mails is removed, its mails are either
 * moved to the default sender's queue directory or deleted — after a
 * confirmation.</li>
 * <li>Directories in the server's current directory that look like mail queue
 * directories but belong to no sender are listed in a dialog, where their
 * mails can be moved to the default sender or deleted.</li></ul>
 * Every move and delete is logged ({@link ILog}) and reported in the status
 * line.
 * <p>
 * Edits of the sender settings are remembered per sender and applied by the
 * save button ({@link PendingChanges}). Adding, renaming, removing, making the
 * default sender, moving and deleting mails are immediate actions and save
 * the server configuration right away.
 *
 * @see ServerShell#getMailSender(String)
 * @see MailProps
 * @see PendingChanges
 */
@VS(ref = "ServerAdmin:/vs/mail")
public class MailDesktop implements IVSTableRowSelectionListener, PendingChanges.Page {

    /**
     * The prefix of the default mail queue directory of a mail sender in the
     * server's current directory: e.g. the sender "Support" has the queue
     * directory <code>MailQueue-Support</code>.
     */
    static final String QUEUE_PREFIX = "MailQueue-";

    /**
     * The subject of test mails sent from the Mail page.
     */
    static final String TEST_SUBJECT = "iiziServer test mail";

    /**
     * The server shell.
     */
    private final ServerShell server;

    /**
     * The app gyro of the current session.
     */
    private IAppSessionGyro appGyro;

    /**
     * The page's group.
     */
    private VSGroup mailGroup;

    /**
     * The list of mail senders (see {@link #names}).
     */
    private VSTable senders;

    /**
     * The list of mail queue directories that belong to no sender.
     */
    private VSTable orphans;

    /**
     * The rename action of the selected mail sender.
     */
    private VSAction rename;

    /**
     * The make-default action of the selected mail sender.
     */
    private VSAction makeDefault;

    /**
     * The remove action of the selected mail sender.
     */
    private VSAction remove;

    /**
     * The send test mail action.
     */
    private VSAction testMail;

    /**
     * The save action of the name dialog.
     */
    private VSAction nameSave;

    /**
     * The move-to-default action of the orphan queue directory dialog.
     */
    private VSAction orphanMoveTo;

    /**
     * The delete action of the orphan queue directory dialog.
     */
    private VSAction orphanDelete;

    /**
     * The orphan warning field and the action that shows the orphans:
     * {@link #refreshOrphans(MailProps[])} fills the warning and hides both
     * when no orphan queue directory exists.
     */
    private VSField orphansWarning;

    private VSAction showOrphans;

    /**
     * The virtual space of the page.
     */
    private VirtualSpace space;

    /**
     * The current status.
     */
    private VSField status;

    /**
     * The name of the sender selected in the editor.
     */
    private VSField editName;

    /**
     * The host of the sender selected in the editor.
     */
    private VSField host;

    /**
     * The port of the sender selected in the editor.
     */
    private VSField port;

    /**
     * The STARTTLS checkbox of the sender selected in the editor.
     */
    private VSField startTLS;

    /**
     * The "Check server identity" checkbox of the sender selected in the editor.
     */
    private VSField serverIDCheck;

    /**
     * The default sender of the sender selected in the editor.
     */
    private VSField defaultSender;

    /**
     * The default reply-to of the sender selected in the editor.
     */
    private VSField defaultReplyTo;

    /**
     * The default BCC addresses of the sender selected in the editor.
     */
    private VSField defaultBCCs;

    /**
     * The mail queue directory of the sender selected in the editor.
     */
    private VSField directory;

    /**
     * The user name for the sender's host of the sender selected in the editor.
     */
    private VSField userName;

    /**
     * The password for the sender's host of the sender selected in the editor
     * (empty keeps the current one).
     */
    private VSField password;

    /**
     * The test mail address field.
     */
    private VSField testTo;

    /**
     * The test mail status field.
     */
    private VSField testStatus;

    /**
     * The title of the name dialog.
     */
    private VSField nameTitle;

    /**
     * The name of the new or renamed mail sender.
     */
    private VSField nameField;

    /**
     * The name dialog's error message field.
     */
    private VSField nameError;

    /**
     * The displayed mail sender names, in the order of {@link #senders}'
     * rows.
     */
    private final List<String> names = new ArrayList<>();

    /**
     * The queue directories shown in {@link #orphans}, in the order of its
     * rows.
     */
    private final List<File> orphanDirs = new ArrayList<>();

    /**
     * The sender selected in the table.
     */
    private String selected;

    /**
     * The sender currently renamed in the name dialog.
     */
    private String renaming;

    /**
     * Whether field changes stem from the refresh and must save nothing.
     */
    private boolean refreshing;

    /**
     * Creates the Mail desktop page of the ServerAdmin desktop.
     */
    public MailDesktop() {
        super();
        this.server = ServerShell.getInstance();
    }

    /**
     * Called once when the Mail page is created on the ServerAdmin desktop.
     * This looks up all elements of the VirtualSpace and fills the values.
     *
     * @param event triggered VirtualSpace event.
     * @throws PropException in case elements are not available.
     */
    @OnVSCreate(name = "mail")
    public void onMailCreate(VSCreateEvent event) throws PropException {
        final VirtualSpace vs = event.getVirtualSpace();
        this.appGyro = event.getAppSessionGyro();
        this.space = vs;

        this.mailGroup = vs.getGroup("mail");

        this.senders = vs.getTable("mail/senders");
        this.orphans = vs.getTable("mail/orphansDialog/orphans");
        this.orphansWarning = vs.getField("mail/orphansWarning");
        this.showOrphans = vs.getAction("mail/showOrphans");
        this.rename = vs.getAction("mail/rename");
        this.makeDefault = vs.getAction("mail/makeDefault");
        this.remove = vs.getAction("mail/remove");

        this.status = vs.getField("mail/status");

        this.editName = vs.getField("mail/edit/name");
        this.host = vs.getField("mail/edit/host");
        this.port = vs.getField("mail/edit/port");
        this.startTLS = vs.getField("mail/edit/startTLS");
        this.serverIDCheck = vs.getField("mail/edit/serverIDCheck");
        this.defaultSender = vs.getField("mail/edit/defaultSender");
        this.defaultReplyTo = vs.getField("mail/edit/defaultReplyTo");
        this.defaultBCCs = vs.getField("mail/edit/defaultBCCs");
        this.directory = vs.getField("mail/edit/directory");
        this.userName = vs.getField("mail/edit/userName");
        this.password = vs.getField("mail/edit/password");

        this.testTo = vs.getField("mail/edit/testTo");
        this.testStatus = vs.getField("mail/edit/testStatus");
        this.testMail = vs.getAction("mail/edit/testMail");

        this.nameTitle = vs.getField("mail/nameDialog/title");
        this.nameField = vs.getField("mail/nameDialog/name");
        this.nameError = vs.getField("mail/nameDialog/errorMessage");
        this.nameSave = vs.getAction("mail/nameDialog/save");
        this.orphanMoveTo = vs.getAction("mail/orphansDialog/orphanMoveTo");
        this.orphanDelete = vs.getAction("mail/orphansDialog/orphanDelete");

        // One listener serves both tables; onRowSelection tells them apart by the event's table.
        this.senders.addListener(this);
        this.orphans.addListener(this);

        // The page registers under "mail", so its drafts take part in the shared save and leave
        // questions.
        this.pending = PendingChanges.of(this.appGyro);
        this.pending.register("mail", this);

        refreshSenders();
    }

    /**
     * Called when the user selects a row in either of the Mail page's tables.
     * A sender selection opens the sender in the editor; an orphan selection
     * only updates the two orphan actions.
     *
     * @param selection the selection event.
     */
    @Override
    public void onRowSelection(VSTableRowSelection selection) {
        // Selections set by the page itself (setSelection in refreshSenders) arrive while
        // refreshing is set and must not reload the editor.
        if(this.refreshing) {
            return;
        }
        try {
            if(selection.getTable() == this.senders) {
                final int inx = this.senders.getSelectedIndex();
                this.selected = inx >= 0 && inx < this.names.size() ? this.names.get(inx) : null;
                // refreshEdit writes every editor field. With refreshing set, their change events
                // record no draft.
                this.refreshing = true;
                try {
                    refreshEdit();
                }
                finally {
                    this.refreshing = false;
                }
            }
            else {
                updateOrphanActions();
            }
        }
        catch(PropException e) {
            ILog.WARNING(this.getClass(), "The Mail page could not show the selected sender: " + e.getMessage());
        }
    }

    /**
     * Re-reads the server's mail senders, fills the table and keeps the
     * selection (or selects the default sender). The queue directories that
     * belong to no sender are scanned, too (see
     * {@link #refreshOrphans(MailProps[])}).
     *
     * @throws PropException in case a field is not available.
     */
    private void refreshSenders() throws PropException {
        // While refreshing is set, the selection and field changes made here reach onRowSelection
        // and onEditChange, which ignore them. The finally block sets it to false, not back to its
        // earlier value.
        this.refreshing = true;
        try {
            final ServerSettings settings = this.server.getServerSettings();
            final MailProps[] all = settings.getProps(MailProps.class);
            final MailProps def = MailProps.findDefaultSender(all);
            this.names.clear();
            this.senders.clear();
            for(final MailProps mp : all) {
                final String name = mp.getPropName();
                this.names.add(name);
                final String h = mp.getString("host");
                final IntProp p = mp.getProp("port", IntProp.class);
                // "-" when no host is set. Otherwise host and port, with 25 when no port is
                // stored: host "mailhost" without a port shows "mailhost:25".
                final String hostPort = h == null || h.isEmpty() ? "-" : h + ':'
                        + (p != null ? p.getInt() : 25);
                // The cells in column order: name, default flag, host:port, default sender,
                // directory, waiting (failed) count and state.
                this.senders.addRow(new Value(name), new Value(mp == def ? "yes" : "-"),
                        new Value(hostPort), new Value(orDash(mp.getString("defaultSender"))),
                        new Value(orDash(mp.getString("directory"))),
                        new Value(waitingAndFailed(queueDirectory(mp))), new Value(stateOf(name, mp)));
            }
            // The selection is kept by name, not by row, because rows can shift after an add,
            // rename or remove. A vanished name falls back to the default sender, and with none of
            // them -1 clears the selection.
            int inx = this.selected != null ? this.names.indexOf(this.selected) : -1;
            if(inx < 0 && def != null) {
                inx = this.names.indexOf(def.getPropName());
            }
            this.selected = inx >= 0 ? this.names.get(inx) : null;
            this.senders.setSelection(inx);
            // The editor is filled only after selected names a row of the rebuilt table.
            refreshEdit();
            // The orphan scan uses the same array as the table, so a directory is never both
            // listed and orphaned.
            refreshOrphans(all);
        }
        finally {
            this.refreshing = false;
        }
    }

    /**
     * The state text of a sender for the state column: whether its mail
     * sender is ready or disposed, or why it could not be obtained.
     *
     * @param name the sender's name.
     * @param mp the sender's properties.
     * @return the state text.
     */
    private String stateOf(final String name, final MailProps mp) {
        try {
            // The props may hold no sender instance yet; then the server is asked for one. Any
            // exception, including a missing sender, becomes the "failed: " text instead of
            // breaking the table refresh.
            MailSender ms = mp.getMailSender();
            if(ms == null) {
                ms = this.server.getMailSender(name);
            }
            return ms.isDisposed() ? "disposed" : "ready";
        }
        catch(Exception e) {
            return "failed: " + e.getMessage();
        }
    }

    /**
     * Shows the selected sender in the editor and adjusts the actions. Rename,
     * remove and make-default are disabled for the default sender; all editor
     * fields and actions are disabled while no sender is selected. The test
     * mail recipient is kept and defaults to the signed-in user's e-mail
     * address only when it is empty.
     *
     * @throws PropException in case a field is not available.
     */
    private void refreshEdit() throws PropException {
        final MailProps mp = this.selected != null ? sender(this.selected) : null;
        final boolean has = mp != null;
        final MailProps def = MailProps.findDefaultSender(this.server.getServerSettings().getProps(MailProps.class));
        // Compared by identity. Both objects come from the same server settings, and isDefault and
        // refreshSenders compare the same way.
        final boolean isDefault = has && mp == def;
        final IntProp p = has ? mp.getProp("port", IntProp.class) : null;

        this.editName.set_String(has ? this.selected : null);
        this.host.set_String(has ? mp.getString("host") : null);
        this.port.set_Integer(p != null ? Integer.valueOf(p.getInt()) : null);
        this.startTLS.set_Boolean(has && mp.getBool("STARTTLS"));
        this.serverIDCheck.set_Boolean(has && mp.getBool("serverIDCheck"));
        this.defaultSender.set_String(has ? mp.getString("defaultSender") : null);
        this.defaultReplyTo.set_String(has ? mp.getString("defaultReplyTo") : null);
        this.defaultBCCs.set_String(has ? mp.getString("defaultBCCs") : null);
        this.directory.set_String(has ? mp.getString("directory") : null);
        this.userName.set_String(has ? mp.getString("userName") : null);
        // The stored password is never shown. An empty password field means "keep the stored
        // password".
        this.password.set_String(null);
        this.testStatus.set_String(null);
        // The test recipient survives selection changes. Only an empty field gets the signed-in
        // user's address, and it stays empty when that address is not a real one.
        if(trimmed(this.testTo) == null) {
            this.testTo.set_String(adminEmail());
        }
        for(final VSField f : new VSField[] {this.host, this.port, this.startTLS, this.serverIDCheck, this.defaultSender,
                this.defaultReplyTo, this.defaultBCCs, this.directory, this.userName, this.password, this.testTo}) {
            f.setEnabled(has);
        }
        this.testMail.setEnabled(has);
        // The default sender can be neither renamed, removed nor made default again. The action
        // handlers check this once more.
        this.rename.setEnabled(has && !isDefault);
        this.remove.setEnabled(has && !isDefault);
        this.makeDefault.setEnabled(has && !isDefault);
        // reflect an unsaved draft of this sender
        if(has && this.edits.get(this.selected) != null) {
            this.edits.get(this.selected).show();
        }
    }

    /**
     * Finds the queue directories that belong to no sender: the
     * sub-directories of the server's current directory that match none of
     * the senders' mail queue directories and look like mail queue
     * directories ({@link #looksLikeQueue(File)}). They are filled into the
     * orphan table, and the warning with its action is shown when there are
     * any.
     *
     * @param all all mail senders of the server.
     * @throws PropException in case a field is not available.
     */
    private void refreshOrphans(final MailProps[] all) throws PropException {
        // Canonical paths make relative, absolute and "./" forms of one directory compare equal.
        final Set<String> named = new HashSet<String>();
        for(final MailProps mp : all) {
            final File d = queueDirectory(mp);
            if(d != null) {
                named.add(canonical(d));
            }
        }
        this.orphanDirs.clear();
        this.orphans.clear();
        // listFiles gives null when the current directory cannot be read; then no orphans are
        // shown.
        final File[] dirs = this.server.getCurrentDirectory().listFiles();
        if(dirs != null) {
            for(final File d : dirs) {
                if(d.isDirectory() && !named.contains(canonical(d)) && looksLikeQueue(d)) {
                    this.orphanDirs.add(d);
                    this.orphans.addRow(new Value(d.getName()), new Value(countMails(d)));
                }
            }
        }
        // The rows were rebuilt, so an old selected index would point at another directory.
        this.orphans.setSelection(-1);
        updateOrphanActions();
        final boolean any = !this.orphanDirs.isEmpty();
        this.orphansWarning
                .set_String(any ? text("mailOrphansWarningText").replace("{n}", String.valueOf(this.orphanDirs.size())) : "");
        this.orphansWarning.setVisible(any);
        this.showOrphans.setVisible(any);
    }

    /**
     * The translated text with the given id, filled with the placeholder
     * pairs.
     *
     * @param id the text id.
     * @param pairs the {@code name/value} placeholder pairs (see
     *        {@link AdminTexts#fill(String, Object...)}).
     * @return the translated, filled text.
     */
    private String text(final String id, final Object... pairs) {
        return AdminTexts.fill(text(id), pairs);
    }

    /**
     * The translated text with the given id in the current user's language.
     *
     * @param id the text id.
     * @return the translated text (the id itself when no text exists).
     */
    private String text(final String id) {
        // The texts come from the English text table reference. The client's language code picks
        // the translation, and a missing text shows its id.
        GProp<?> prop = this.appGyro.getRuntimePropFromReference("ServerAdmin:/text/texts-en", true);
        final IClientSessionGyro client = AdminTexts.client(this.space);
        if(prop instanceof TextTable) {
            final TextTable tt = (TextTable) prop;
            final KString ks = tt.getTextID(id, client != null ? client.getLanguageCode() : null, null);
            if(ks != null) {
                return ks.isPLAIN() ? ks.getRawString() : ks.getPLAINString(null);
            }
        }
        return id;
    }

    /**
     * Adjusts the orphan actions: both need a selected orphan, moving
     * additionally needs a default sender to move the mails to.
     */
    private void updateOrphanActions() {
        final int inx = this.orphans.getSelectedIndex();
        final boolean has = inx >= 0 && inx < this.orphanDirs.size();
        // Moving needs a default sender as the target. Deleting needs only a selected orphan.
        this.orphanMoveTo.setEnabled(has
                && MailProps.findDefaultSender(this.server.getServerSettings().getProps(MailProps.class)) != null);
        this.orphanDelete.setEnabled(has);
    }

    /**
     * The refresh action: re-reads the server's mail senders and logs the
     * waiting and failed mails of every sender's queue directory.
     *
     * @param event the triggered VirtualSpace event.
     * @throws PropException in case a field is not available.
     */
    @OnVSAction(name = "mail/refreshList")
    public void onRefresh(VSActionEvent event) throws PropException {
        refreshSenders();
        final StringBuilder sb = new StringBuilder("Mail page refreshed from ServerAdmin:");
        for(final MailProps mp : this.server.getServerSettings().getProps(MailProps.class)) {
            final File dir = queueDirectory(mp);
            sb.append(" \"").append(mp.getPropName()).append("\" waiting=").append(countMails(dir)).append(" failed=")
                    .append(countFailed(dir)).append(" in ").append(dir != null ? dir.getPath() : "-").append(';');
        }
        ILog.INFO(this.getClass(), sb.toString());
    }

    /**
     * An editor field of the selected sender changed: input is checked and
     * remembered for this sender — nothing is written to the server
     * configuration before the save button applies it. Input errors are
     * indicated in the field and refuse saving until they are corrected.
     *
     * @param event the field changed event.
     * @throws PropException in case a field is not available.
     */
    @OnVSChanges({@OnVSChange(name = "mail/edit/host"), @OnVSChange(name = "mail/edit/port"),
            @OnVSChange(name = "mail/edit/startTLS"), @OnVSChange(name = "mail/edit/serverIDCheck"),
            @OnVSChange(name = "mail/edit/defaultSender"), @OnVSChange(name = "mail/edit/defaultReplyTo"),
            @OnVSChange(name = "mail/edit/defaultBCCs"), @OnVSChange(name = "mail/edit/directory"),
            @OnVSChange(name = "mail/edit/userName"), @OnVSChange(name = "mail/edit/password")})
    public void onEditChange(VSChangeEvent event) throws PropException {
        // Without a selected sender there is nothing to remember the input for.
        if(this.refreshing || this.selected == null) {
            return;
        }
        // An empty port is allowed. A filled one must lie in 1..65534.
        boolean valid = checkRange(this.port, 1, 65534,
                text("portRangeErrorText"));
        // &= does not short-circuit, so every invalid field gets its error at once, not only the
        // first one.
        valid &= checkAddresses(this.defaultSender, false);
        valid &= checkAddresses(this.defaultReplyTo, false);
        valid &= checkAddresses(this.defaultBCCs, true);
        // An empty directory is refused, although the draft treats an empty directory as
        // "unchanged".
        if(trimmed(this.directory) == null) {
            this.directory.setErrorMessage(text("mailDirectoryRequiredText"));
            valid = false;
        }
        else {
            this.directory.setErrorMessage(null);
        }
        // A sender that vanished meanwhile gets no draft; the field errors set above stay visible.
        final MailProps mp = sender(this.selected);
        if(mp == null) {
            return;
        }
        // the previous draft keeps an entered password
        final Edit edit = new Edit(this.edits.get(this.selected));
        // A refused draft is kept even without changes, so that the save is refused. A valid draft
        // equal to the stored values is dropped.
        edit.refused = !valid;
        if(!valid || !edit.changes(mp).isEmpty()) {
            this.edits.put(this.selected, edit);
        }
        else {
            this.edits.remove(this.selected);
        }
        this.pending.update();
    }

    /**
     * Applies one sender's edits to the server configuration — called by the
     * save button (see {@link #applyChanges(PendingChanges.SaveRun)}). A
     * changed directory moves the sender's waiting mails to the new queue
     * directory (see {@link #moveQueue(File, File, String)}). A password is
     * only stored as a secret when the server settings have a secrets
     * context; otherwise it is not stored and not reported as applied.
     *
     * @param mp the sender's property object.
     * @param edit the sender's edits.
     * @param applied receives the keys of the applied changes.
     * @return a status text, or null.
     * @throws PropException in case a field is not available.
     */
    private String applyEdit(final MailProps mp, final Edit edit, final List<String> applied) throws PropException {
        String said = null;
        // The keys follow the order of EDITED, so the directory is applied after all other
        // properties.
        final List<String> keys = edit.changes(mp);
        // Every changed key is reported as applied up front. The password key is taken out again
        // when it cannot be stored.
        applied.addAll(keys);
        for(final String key : keys) {
            switch(key) {
            case "host":
                setOrRemove(mp, key, edit.host);
                break;
            case "port":
                if(edit.port != null) {
                    mp.setInt(key, edit.port.intValue());
                }
                else {
                    mp.removeProp(key);
                }
                break;
            case "STARTTLS":
                mp.setBool(key, edit.startTLS);
                break;
            case "serverIDCheck":
                mp.setBool(key, edit.serverIDCheck);
                break;
            case "defaultSender":
                setOrRemove(mp, key, edit.defaultSender);
                break;
            case "defaultReplyTo":
                setOrRemove(mp, key, edit.defaultReplyTo);
                break;
            case "defaultBCCs":
                setOrRemove(mp, key, edit.defaultBCCs);
                break;
            case "directory":
                // The old directory is read before the new one is stored. With none set, from is
                // null and moveQueue moves nothing.
                final String oldDir = mp.getString("directory");
                // The sender's instance is reset before its mails move out of the queue directory.
                mp.resetInstance();
                final File from = oldDir != null && !oldDir.isEmpty() ? resolve(oldDir) : null;
                // edit.directory is never null here: changes lists "directory" only for a filled
                // value.
                final String moved = moveQueue(from, resolve(edit.directory),
                        "the queue directory of \"" + mp.getPropName() + "\" changed");
                // The new directory is stored whatever moveQueue reports. Mails it could not move
                // stay in the old directory, and the status text says so.
                mp.setString("directory", edit.directory);
                said = join(said, moved);
                break;
            case "userName":
                setOrRemove(mp, key, edit.userName);
                break;
            case "password":
                if(this.server.getServerSettings().getSecretsContext() == null) {
                    // without a secrets context the password is not stored
                    said = join(said, text("mailPasswordNotStoredText"));
                    applied.remove(key);
                    break;
                }
                // A sender without a password property gets a new one.
                var pp = mp.getProp("password", PasswordProp.class);
                if(pp == null) {
                    pp = new PasswordProp(Atom.get("password"));
                    mp.addProp(pp);
                }
                pp.setPropValue(edit.password);
                // The password is stored only as a secret property.
                pp.setPropSecret(true);
                said = join(said, text("mailPasswordStoredText", "sender", mp.getPropName()));
                break;
            }
        }
        return said;
    }

    /**
     * Joins two status texts with a space (either may be absent).
     *
     * @param a the first text (may be null).
     * @param b the second text (may be null).
     * @return the joined text, or null.
     */
    private static String join(final String a, final String b) {
        // E.g. join(null, "a") is "a", and join("a", "b") is "a b".
        return a == null ? b : b == null ? a : a + ' ' + b;
    }

    /**
     * The add action of the Mail page: opens the name dialog for a new sender.
     *
     * @param event the triggered VirtualSpace event.
     * @throws PropException in case a field is not available.
     */
    @OnVSAction(name = "mail/add")
    public void onAdd(VSActionEvent event) throws PropException {
        // A null renaming puts the name dialog, nameRefusal and onNameSave into add mode.
        this.renaming = null;
        openNameDialog(text("mailNameDialogAddText"), "");
    }

    /**
     * The rename action of the Mail page: opens the name dialog prefilled
     * with the selected sender's name. The default sender cannot be renamed.
     *
     * @param event the triggered VirtualSpace event.
     * @throws PropException in case a field is not available.
     */
    @OnVSAction(name = "mail/rename")
    public void onRename(VSActionEvent event) throws PropException {
        final MailProps mp = this.selected != null ? sender(this.selected) : null;
        if(mp == null) {
            return;
        }
        if(isDefault(mp)) {
            this.status.set_String(text("mailDefaultNoRenameText",
                    "sender", this.selected));
            return;
        }
        this.renaming = this.selected;
        openNameDialog(text("mailNameDialogRenameText", "sender", this.selected),
                this.selected);
    }

    /**
     * Prepares the name dialog with the given title and name. Save stays
     * disabled until an acceptable name is entered (see
     * {@link #onNameChange(VSChangeEvent)}).
     *
     * @param title the dialog title.
     * @param name the prefilled name.
     * @throws PropException in case a field is not available.
     */
    private void openNameDialog(final String title, final String name) throws PropException {
        this.nameTitle.set_String(title);
        this.nameField.set_String(name);
        this.nameField.clearMessage();
        this.nameError.set_String("");
        // Save stays off until onNameChange accepts a name. On a rename, the prefilled unchanged
        // name can never be saved.
        this.nameSave.setEnabled(false);
        this.nameField.requestFocus();
    }

    /**
     * The name dialog's input changed: the name is validated (see
     * {@link #nameRefusal(String)}), a refused name shows its reason and
     * disables Save.
     *
     * @param event the field changed event.
     * @throws PropException in case a field is not available.
     */
    @OnVSChange(name = "mail/nameDialog/name")
    public void onNameChange(VSChangeEvent event) throws PropException {
        final String refusal = nameRefusal(trimmedOrEmpty(this.nameField));
        this.nameError.set_String(refusal != null ? refusal : "");
        this.nameSave.setEnabled(refusal == null);
    }

    /**
     * Why the given name cannot be used for the name dialog's mail sender:
     * empty, not a valid Atom name, unchanged on a rename or not unique in
     * the server settings.
     *
     * @param name the entered name (already trimmed).
     * @return the refusal message or null when the name is usable.
     */
    private String nameRefusal(final String name) {
        // Refusals are checked in this order: empty, invalid Atom name, unchanged on a rename,
        // then not unique.
        if(name.isEmpty()) {
            return text("mailNameEmptyText");
        }
        final String err = Atom.validateName(name, false);
        if(err != null) {
            return text("mailNameInvalidText", "why", err);
        }
        // renaming to the same name is refused
        if(name.equals(this.renaming)) {
            return text("mailNameUnchangedText");
        }
        // On a rename, the sender itself is excluded from the uniqueness check. The result is the
        // refusal text, or null when the name is usable.
        return this.server.getServerSettings().checkUniqueName(name,
                this.renaming != null ? sender(this.renaming) : null);
    }

    /**
     * The name dialog's save action: adds the new sender or renames the
     * selected one (see {@link #addSender(String)}, {@link #renameSender(
     * String, String)}), selects it and refreshes the table.
     *
     * @param event the triggered VirtualSpace event.
     * @throws PropException in case a field is not available.
     */
    @OnVSAction(name = "mail/nameDialog/save")
    public void onNameSave(VSActionEvent event) throws PropException {
        final String name = trimmedOrEmpty(this.nameField);
        // The name is checked again on save, because another sender may have taken it since Save
        // was enabled.
        final String refusal = nameRefusal(name);
        if(refusal != null) {
            this.nameError.set_String(refusal);
            return;
        }
        final String said;
        if(this.renaming == null) {
            said = addSender(name);
        }
        else {
            said = renameSender(this.renaming, name);
        }
        // selected is set before the refresh so the new or renamed row is selected afterwards.
        this.selected = name;
        this.mailGroup.requestFocusEx();
        refreshSenders();
        this.status.set_String(said);
    }

    /**
     * Adds a new mail sender with the default queue directory
     * <code>MailQueue-&lt;name&gt;</code>. When other senders exist already,
     * the new one is not made the default sender. The server configuration
     * is saved.
     *
     * @param name the new sender's name (already validated).
     * @return the status text.
     * @throws PropException in case the configuration cannot be changed.
     */
    private String addSender(final String name) throws PropException {
        final ServerSettings settings = this.server.getServerSettings();
        final MailProps mp = new MailProps(Atom.get(name));
        // E.g. the sender "Support" gets the directory "MailQueue-Support".
        mp.setString("directory", QUEUE_PREFIX + name);
        final MailProps[] existing = settings.getProps(MailProps.class);
        // Only the first sender keeps the default flag a new MailProps has. Every later one starts
        // as a non-default sender.
        if(existing.length > 0) {
            mp.setDefaultSender(false);
        }
        settings.addProp(mp);
        // A failed save is only logged and shown; the add itself still counts as done.
        flush();
        ILog.INFO(this.getClass(), "Mail sender \"" + name + "\" added from ServerAdmin"
                + ", queue directory " + QUEUE_PREFIX + name);
        return text("mailAddedText", "sender", name);
    }

    /**
     * Renames a mail sender; the default sender cannot be renamed. The mails
     * that wait in the queue directory move to the directory with the new
     * name (see {@link #moveQueue(File, File, String)}) — but only when the
     * queue directory was the default <code>MailQueue-&lt;old&gt;</code>. A
     * draft of the old name moves to the new one (see {@link #edits}). The
     * server configuration is saved.
     *
     * @param oldName the current name.
     * @param newName the new name (already validated).
     * @return the status text.
     * @throws PropException in case the configuration cannot be changed.
     */
    private String renameSender(final String oldName, final String newName) throws PropException {
        final MailProps mp = sender(oldName);
        if(mp == null) {
            return text("mailGoneText", "sender", oldName);
        }
        if(isDefault(mp)) {
            return text("mailDefaultNoRenameText",
                    "sender", oldName);
        }
        // The instance is reset before the property takes the new name.
        mp.resetInstance();
        mp.renameProp(Atom.get(newName));
        // pending edits of the old name belong to the new one
        final Edit waits = this.edits.remove(oldName);
        if(waits != null) {
            this.edits.put(newName, waits);
        }
        this.pending.update();

        String said = text("mailRenamedText", "old", oldName, "new", newName);
        // move the waiting mails only when the directory was the default one
        // of the old name
        final String dir = mp.getString("directory");
        if((QUEUE_PREFIX + oldName).equals(dir)) {
            said = said + ' ' + moveQueue(resolve(dir), resolve(QUEUE_PREFIX + newName),
                    "the mail sender was renamed");
            mp.setString("directory", QUEUE_PREFIX + newName);
        }
        flush();
        ILog.INFO(this.getClass(), "Mail sender \"" + oldName + "\" renamed to \"" + newName + "\" from ServerAdmin");
        return said;
    }

    /**
     * The make-default action: sets the default sender flag of the selected
     * sender and clears it for all others, resets the old and new default
     * sender's instances, saves the server configuration and refreshes the
     * page.
     *
     * @param event the triggered VirtualSpace event.
     * @throws PropException in case a property cannot be changed.
     */
    @OnVSAction(name = "mail/makeDefault")
    public void onMakeDefault(VSActionEvent event) throws PropException {
        final MailProps mp = this.selected != null ? sender(this.selected) : null;
        if(mp == null) {
            return;
        }
        final ServerSettings settings = this.server.getServerSettings();
        final MailProps[] all = settings.getProps(MailProps.class);
        final MailProps was = MailProps.findDefaultSender(all);
        if(was == mp) {
            this.status.set_String(text("mailDefaultAlreadyText", "sender", this.selected));
            return;
        }
        // Afterwards exactly one sender carries the default flag.
        for(final MailProps other : all) {
            other.setDefaultSender(other == mp);
        }
        // The old and the new default sender's instances are both reset.
        if(was != null) {
            was.resetInstance();
        }
        mp.resetInstance();
        flush();
        ILog.INFO(this.getClass(), "Mail sender \"" + this.selected + "\" is the default mail sender now"
                + " (from ServerAdmin)" + (was != null ? ", was \"" + was.getPropName() + "\"" : ""));
        refreshSenders();
        this.status.set_String(text("mailDefaultNowText", "sender", this.selected));
    }

    /**
     * The remove action: removes the selected sender after a confirmation;
     * the default sender cannot be removed. When the sender's queue directory
     * holds mails, the dialog offers to move them to the default sender's
     * queue directory or to delete them; without a default sender queue
     * directory they can only be deleted.
     *
     * @param event the triggered VirtualSpace event.
     * @throws PropException in case the configuration cannot be changed.
     */
    @OnVSAction(name = "mail/remove")
    public void onRemove(VSActionEvent event) throws PropException {
        final MailProps mp = this.selected != null ? sender(this.selected) : null;
        if(mp == null) {
            return;
        }
        final String name = this.selected;
        if(isDefault(mp)) {
            this.status.set_String(text("mailDefaultNoRemoveText",
                    "sender", name));
            return;
        }
        final File dir = queueDirectory(mp);
        // Only .eml files directly in the queue count. A queue holding only failed mails gets the
        // plain question, and removeSender then keeps its non-empty directory.
        final int waiting = countMails(dir);
        final IAppSessionGyro gyro = event.getAppSessionGyro();
        if(waiting > 0) {
            final MailProps def = MailProps.findDefaultSender(this.server.getServerSettings().getProps(MailProps.class));
            final String defName = def != null ? def.getPropName() : null;
            final File defDir = def != null ? queueDirectory(def) : null;
            if(defDir == null) {
                // no queue directory to move the mails to
                gyro.messageBox(e -> {
                    if(e == 0) {
                        mp.resetInstance();
                        removeSender(name, deleteQueue(dir, "the mail sender \"" + name + "\" was removed"));
                    }
                }, 2, text("mailRemoveTitleText"),
                        text("mailRemoveNoDefaultText",
                                "sender", name, "n", waiting, "dir", dir.getPath(),
                                "n", waiting), new String[] {text("mailDeleteMailText"),
                                text("cancelText")});
            }
            else {
                // Button 0 moves the mails to the default sender, button 1 deletes them, and
                // button 2 cancels.
                gyro.messageBox(e -> {
                    if(e == 0) {
                        mp.resetInstance();
                        final String said = moveQueue(dir, defDir, "the mail sender \"" + name + "\" was removed");
                        // The default sender's instance is reset after mails arrived in its queue
                        // directory.
                        def.resetInstance();
                        removeSender(name, said);
                    }
                    else if(e == 1) {
                        mp.resetInstance();
                        removeSender(name, deleteQueue(dir, "the mail sender \"" + name + "\" was removed"));
                    }
                }, 2, text("mailRemoveTitleText"),
                        text("mailRemoveMoveText",
                                "sender", name, "n", waiting, "dir", dir.getPath(),
                                "default", defName, "defaultDir", defDir.getPath()),
                        new String[] {text("mailMoveToText", "sender", defName),
                                text("mailDeleteMailText"), text("cancelText")});
            }
        }
        else {
            // Only button 0 ("yes") removes the sender.
            gyro.messageBox(e -> {
                if(e == 0) {
                    removeSender(name, null);
                }
            }, 2, text("mailRemoveTitleText"),
                    text("mailRemoveQuestionText",
                            "sender", name), new String[] {text("yesText"), text("noText")});
        }
    }

    /**
     * The actual removal after the confirmation: removes an empty queue
     * directory, removes the sender's property and its draft, saves the
     * server configuration and refreshes the page.
     *
     * @param name the removed sender's name.
     * @param said a status text of a mail move/delete (appended to ours,
     *        may be null).
     */
    private void removeSender(final String name, String said) {
        try {
            // This runs after the confirmation, so the sender is looked up again and may be gone.
            final MailProps mp = sender(name);
            if(mp == null) {
                return;
            }
            mp.resetInstance();
            final File dir = queueDirectory(mp);
            // Only an empty queue directory is removed. Leftovers keep it on disk.
            final String[] left = dir != null && dir.isDirectory() ? dir.list() : null;
            if(left != null && left.length == 0 && dir.delete()) {
                ILog.INFO(this.getClass(), "Removed the empty queue directory " + dir.getPath()
                        + " of the mail sender \"" + name + "\"");
            }
            this.server.getServerSettings().removeProp2(mp);
            // The sender's draft goes with it. The pending state is updated only when there was
            // one.
            if(this.edits.remove(name) != null) {
                this.pending.update();
            }
            flush();
            ILog.INFO(this.getClass(), "Mail sender \"" + name + "\" removed from ServerAdmin");
            // Clearing the selection lets the refresh fall back to the default sender.
            if(name.equals(this.selected)) {
                this.selected = null;
            }
            refreshSenders();
            this.status.set_String(text("mailRemovedText", "sender", name)
                    + (said != null ? ' ' + said : ""));
        }
        catch(PropException e) {
            ILog.WARNING(this.getClass(), "Remove mail sender \"" + name + "\" failed: " + e.getMessage());
        }
    }

    /**
     * The send test mail action: sends a test mail through the server's mail
     * sender of the selected sender to the test address. A sender with
     * unsaved edits must be saved first.
     *
     * @param event the triggered VirtualSpace event.
     * @throws PropException in case the configuration cannot be read.
     */
    @OnVSAction(name = "mail/edit/testMail")
    public void sendTestMail(VSActionEvent event) throws PropException {
        if(this.selected == null) {
            return;
        }
        // The test mail goes through the stored settings, so a sender with a draft must be saved
        // first.
        if(this.edits.containsKey(this.selected)) {
            this.testStatus.set_String(text("mailTestSaveFirstText"));
            return;
        }
        final String to = trimmed(this.testTo);
        if(to == null || !EmailAddressForm.isWellFormed(to)) {
            this.testTo.setErrorMessage(text("mailAddressErrorText",
                    "address", to != null ? to : ""));
            this.testStatus.set_String(text("mailTestNoRecipientText"));
            return;
        }
        this.testTo.setErrorMessage(null);
        try {
            final MailSender ms = this.server.getMailSender(this.selected);
            final Mail mail = ms.createMailWithDefaults();
            mail.addDestination(to);
            mail.setSubject(TEST_SUBJECT);
            mail.setText("This test mail was sent from the Mail page of ServerAdmin"
                    + " through the mail sender \"" + this.selected + "\""
                    + " of the server \"" + this.server.getServerSettings().getDescription() + "\".");
            mail.send();
            this.testStatus.set_String(text("mailTestSentText",
                    "to", to, "sender", this.selected));
            ILog.INFO(this.getClass(), "Test mail sent from ServerAdmin through the mail sender \"" + this.selected
                    + "\" to " + EmailAddressForm.masked(to));
        }
        catch(NotFoundException | MessagingException | IOException e) {
            this.testStatus.set_String(text("mailTestFailedText", "why", e.getMessage()));
            ILog.WARNING(this.getClass(), "Test mail from ServerAdmin through the mail sender \"" + this.selected
                    + "\" to " + EmailAddressForm.masked(to) + " failed: " + e.getMessage());
        }
    }

    /**
     * The move-to-default action of the orphan dialog: moves the mails of the
     * selected orphan queue directory to the default sender's queue directory
     * (see {@link #moveQueue(File, File, String)}).
     *
     * @param event the triggered VirtualSpace event.
     * @throws PropException in case the status field cannot be set.
     */
    @OnVSAction(name = "mail/orphansDialog/orphanMoveTo")
    public void onOrphanMoveTo(VSActionEvent event) throws PropException {
        final File dir = selectedOrphan();
        final MailProps def = MailProps
                .findDefaultSender(this.server.getServerSettings().getProps(MailProps.class));
        if(dir == null || def == null) {
            return;
        }
        // The default sender's instance is reset before mails are added to its queue.
        def.resetInstance();
        final String said = moveQueue(dir, queueDirectory(def),
                "the directory " + dir.getName() + " belongs to no mail sender");
        refreshSenders();
        this.status.set_String(said);
    }

    /**
     * The delete action of the orphan dialog: deletes the mails of the
     * selected orphan queue directory after a confirmation (see
     * {@link #deleteQueue(File, String)}).
     *
     * @param event the triggered VirtualSpace event.
     * @throws PropException in case a field is not available.
     */
    @OnVSAction(name = "mail/orphansDialog/orphanDelete")
    public void onOrphanDelete(VSActionEvent event) throws PropException {
        final File dir = selectedOrphan();
        if(dir == null) {
            return;
        }
        // The count is taken when the question opens; the delete itself works on whatever is in
        // the directory at confirmation.
        final int waiting = countMails(dir);
        // Only button 0 ("yes") deletes.
        event.getAppSessionGyro().messageBox(e -> {
            if(e == 0) {
                try {
                    final String said = deleteQueue(dir, "the directory belongs to no mail sender");
                    refreshSenders();
                    this.status.set_String(said);
                }
                catch(PropException ex) {
                    ILog.WARNING(this.getClass(), "Delete queue directory " + dir.getPath() + " failed: " + ex.getMessage());
                }
            }
        }, 2, text("mailOrphanDeleteTitleText"), text("mailOrphanDeleteQuestionText",
                "dir", dir.getPath(), "n", waiting), new String[] {text("yesText"), text("noText")});
    }

    /**
     * The orphan queue directory selected in the orphan table.
     *
     * @return the directory, or null.
     */
    private File selectedOrphan() {
        final int inx = this.orphans.getSelectedIndex();
        // A selection outside the rebuilt list counts as no selection.
        return inx >= 0 && inx < this.orphanDirs.size() ? this.orphanDirs.get(inx) : null;
    }

    /**
     * Resolves a queue directory name against the server's current directory
     * (absolute paths stay as they are).
     *
     * @param dir the directory name or path.
     * @return the file.
     */
    private File resolve(final String dir) {
        try {
            // Path.resolve keeps an absolute path. E.g. "MailQueue-A" becomes
            // <current>/MailQueue-A, while an absolute path stays unchanged.
            return this.server.getCurrentDirectory().toPath().resolve(dir).toFile();
        }
        catch(InvalidPathException e) {
            // A name that Path rejects is still turned into a File under the current directory.
            return new File(this.server.getCurrentDirectory(), dir);
        }
    }

    /**
     * The queue directory of a sender, relative to the server's current
     * directory (see {@link MailProps#getMailQueueDirectory(File)}).
     *
     * @param mp the sender's properties.
     * @return the queue directory, or null.
     */
    private File queueDirectory(final MailProps mp) {
        return mp.getMailQueueDirectory(this.server.getCurrentDirectory());
    }

    /**
     * The canonical path of a directory, or its absolute path when the
     * canonical one cannot be determined.
     *
     * @param d the directory.
     * @return the path.
     */
    private static String canonical(final File d) {
        try {
            return d.getCanonicalPath();
        }
        catch(IOException e) {
            return d.getAbsolutePath();
        }
    }

    /**
     * Whether a directory looks like a mail queue directory: it holds a
     * <code>.eml</code> file, an <code>attachments-</code> entry or a
     * <code>failed</code> entry.
     *
     * @param d the directory.
     * @return whether it looks like a mail queue directory.
     */
    private static boolean looksLikeQueue(final File d) {
        // An unreadable directory is never taken for a queue. A directory holding only unrelated
        // files is not an orphan.
        final String[] names = d.list();
        if(names == null) {
            return false;
        }
        for(final String n : names) {
            if(isMailFile(n) || n.startsWith("attachments-")
                    || n.equals("failed")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a directory entry is a queued mail — a <code>.eml</code> file.
     *
     * @param name the entry's name.
     * @return whether it is a queued mail.
     */
    private static boolean isMailFile(final String name) {
        // d > 0 excludes a bare ".eml". E.g. "7.eml" and "7.EML" are mails; ".eml" and "7.emlx"
        // are not.
        final int d = name.lastIndexOf('.');
        return d > 0 && name.substring(d + 1).equalsIgnoreCase("eml");
    }

    /**
     * The number of <code>.eml</code> files directly in a queue directory.
     *
     * @param dir the mail queue directory (may be null).
     * @return the mail count.
     */
    static int countMails(final File dir) {
        int n = 0;
        // A null or non-directory argument counts 0. Attachments directories are not counted.
        final String[] names = dir != null && dir.isDirectory() ? dir.list() : null;
        if(names != null) {
            for(final String s : names) {
                if(isMailFile(s)) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * The number of mails in the <code>failed</code> sub directory of a queue
     * directory.
     *
     * @param dir the mail queue directory (may be null).
     * @return the count of failed mails.
     */
    static int countFailed(final File dir) {
        // E.g. two .eml files in <dir>/failed give 2.
        return dir != null ? countMails(new File(dir, "failed")) : 0;
    }

    /**
     * The waiting count, extended by the failed mails
     * ({@link #countFailed(File)}) when there are any.
     *
     * @param dir the mail queue directory.
     * @return e.g. <code>"3"</code> or <code>"2 (1 failed)"</code>.
     */
    static String waitingAndFailed(final File dir) {
        final int failed = countFailed(dir);
        // E.g. 2 waiting and 1 failed give "2 (1 failed)". Without failed mails only "2" shows.
        return countMails(dir) + (failed > 0 ? " (" + failed + " failed)" : "");
    }

    /**
     * The biggest numeric <code>.eml</code>/attachments suffix in a queue
     * directory (0 when there is none, or no directory).
     *
     * @param dir the queue directory.
     * @return the biggest suffix.
     */
    private static long maxIndex(final File dir) {
        // E.g. "3.eml", "attachments-12", "draft.eml" and "failed" give 12. Names without a number
        // are ignored.
        long max = 0;
        final String[] names = dir != null && dir.isDirectory() ? dir.list() : null;
        if(names != null) {
            for(final String s : names) {
                String base;
                if(isMailFile(s)) {
                    base = s.substring(0, s.lastIndexOf('.'));
                }
                else if(s.startsWith("attachments-")) {
                    base = s.substring("attachments-".length());
                }
                else {
                    continue;
                }
                try {
                    max = Math.max(max, Long.parseLong(base));
                }
                catch(NumberFormatException e) {
                    // not a numeric suffix
                }
            }
        }
        return max;
    }

    /**
     * Moves one entry, atomically when the file system supports it.
     *
     * @param from the source path.
     * @param to the target path.
     * @throws IOException when the move failed.
     */
    private static void move(final File from, final File to) throws IOException {
        try {
            // An atomic move when the file system supports it, otherwise a plain one. Neither
            // replaces an existing target; both then throw an IOException.
            if(Files.exists(to.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                throw new FileAlreadyExistsException(to.getPath());
            }
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
        catch(AtomicMoveNotSupportedException e) {
            Files.move(from.toPath(), to.toPath());
        }
    }

    /**
     * Moves all queued mails of one queue directory — the <code>.eml</code>
     * files with their <code>attachments-&lt;n&gt;</code> directories and the
     * <code>failed</code> sub directory — to another queue directory, then
     * removes the source directory when it is empty. A missing source or a
     * source that equals the target moves nothing and yields an empty text.
     * <p>
     * A mail whose number already exists in the target directory is
     * renumbered above the target's biggest number instead of overwriting.
     * If the target directory cannot be created nothing moves. Every action
     * is logged.
     *
     * @param from the source queue directory.
     * @param to the target queue directory.
     * @param why why the mails move (logged).
     * @return the status text.
     */
    private String moveQueue(final File from, final File to, final String why) {
        // Nothing moves when there is no source, or when source and target are the same directory
        // by canonical path. E.g. "MailQueue-A" and "./MailQueue-A" are the same. The caller then
        // gets an empty status text.
        if(from == null || !from.isDirectory() || canonical(from).equals(canonical(to))) {
            return "";
        }
        int moved = 0;
        int failed = 0;
        try {
            // The target is created before anything moves. If that fails, every mail stays in the
            // source.
            Files.createDirectories(to.toPath());
        }
        catch(IOException | InvalidPathException e) {
            ILog.WARNING(this.getClass(), "Cannot create the queue directory " + to.getPath()
                    + " (" + why + "): " + e.getMessage() + "; the mail stays in " + from.getPath());
            return text("mailMoveNoDirText",
                    "dir", to.getPath(), "why", e.getMessage(), "from", from.getPath());
        }
        // The target's biggest number is read only once, after the target exists. From here on,
        // numbers are tracked in max.
        long max = maxIndex(to);
        final String[] names = from.list();
        if(names != null) {
            for(final String s : names) {
                if(!isMailFile(s)) {
                    continue;
                }
                // isMailFile guarantees a dot after position 0, so this cut is safe: "12.eml"
                // gives "12", and so does "12.EML".
                final String base = s.substring(0, s.lastIndexOf('.'));
                long index;
                try {
                    // An .eml file without a numeric name, e.g. "draft.eml", is skipped and stays
                    // in the source.
                    index = Long.parseLong(base);
                }
                catch(NumberFormatException e) {
                    // not a numbered queue file
                    continue;
                }
                // keep the pair of .eml and attachments together and avoid
                // overwriting queued mails of the target directory
                long target = index;
                // A number that is taken in the target, by an .eml file or an attachments
                // directory, is replaced by the next number above the target's biggest one. A free
                // number is kept. E.g. the target holds 5.eml and the source holds 3.eml and
                // 5.eml: max starts at 5, 3.eml keeps 3 and 5.eml becomes 6.eml.
                if(new File(to, index + ".eml").exists() || new File(to, "attachments-" + index).exists()) {
                    target = ++max;
                }
                else {
                    // Kept numbers raise max too, so a later renumbered mail never lands on a
                    // number moved in earlier in this loop. E.g. the target holds 5.eml and the
                    // source lists 6.eml, then 5.eml: 6 is kept and max becomes 6, so 5.eml
                    // becomes 7.eml. Without this step it would become 6.eml and clash.
                    max = Math.max(max, index);
                }
                final File attachments = new File(from, "attachments-" + index);
                try {
                    // The attachments directory moves before its .eml file. When the attachments
                    // cannot move, the .eml file stays in the source as well and the mail counts
                    // as failed.
                    if(attachments.isDirectory()) {
                        move(attachments, new File(to, "attachments-" + target));
                    }
                    move(new File(from, s), new File(to, target + ".eml"));
                    moved++;
                }
                catch(IOException | InvalidPathException e) {
                    // one failing mail must not stop the others
                    failed++;
                    ILog.WARNING(this.getClass(), "Mail " + s + " could not be moved from " + from.getPath() + " to "
                            + to.getPath() + " (" + why + "): " + e.getMessage() + "; it stays where it is");
                }
            }
        }
        // the failed mails keep their sub directory in the target directory
        final File aside = new File(from, "failed");
        if(aside.isDirectory()) {
            final File target = new File(to, "failed");
            final String[] asideNames = aside.list();
            if(asideNames != null && asideNames.length > 0) {
                try {
                    Files.createDirectories(target.toPath());
                    // Failed mails keep their names and are never renumbered. Files.move without
                    // REPLACE_EXISTING fails on a name that already exists in the target. The
                    // first failing entry ends this loop: the remaining failed mails stay, and the
                    // whole sub directory counts as one failure.
                    for(final String s : asideNames) {
                        move(new File(aside, s), new File(target, s));
                    }
                }
                catch(IOException | InvalidPathException e) {
                    failed++;
                    ILog.WARNING(this.getClass(), "The mails moved aside in " + aside.getPath()
                            + " could not be moved to " + target.getPath()
                            + ": " + e.getMessage() + "; they stay where they are");
                }
            }
            // The failed sub directory is removed only once it is empty. Only then can the source
            // directory become empty and be removed below.
            final String[] rest = aside.list();
            if(rest != null && rest.length == 0) {
                aside.delete();
            }
        }
        // remove the source directory when it is empty
        final String[] left = from.list();
        // delete() is only tried on an empty listing. A non-numbered .eml file, any foreign file
        // or a mail that did not move keeps the source directory.
        final boolean removed = left != null && left.length == 0 && from.delete();
        final String said = moved + " mail(s) moved from " + from.getPath() + " to " + to.getPath() + "."
                + (failed > 0 ? " " + failed + " could not be moved"
                        + " and stay in " + from.getPath() + "." : "")
                + (!removed && from.exists() ? " The old directory is kept: it is not empty." : "");
        ILog.INFO(this.getClass(), "Mail queue move (" + why + "): " + said);
        return text("mailMovedText",
                "n", moved, "from", from.getPath(), "to", to.getPath())
                + (failed > 0 ? ' ' + text("mailMoveFailedText",
                        "n", failed, "from", from.getPath()) : "")
                + (!removed && from.exists() ? ' ' + text("mailOldDirKeptText") : "");
    }

    /**
     * Deletes the queued mails, their attachments directories and the
     * <code>failed</code> sub directory of a queue directory, then removes
     * the directory when it is empty (other entries stay). Every action is
     * logged.
     *
     * @param dir the queue directory.
     * @param why why the mails are deleted (logged).
     * @return the status text.
     */
    private String deleteQueue(final File dir, final String why) {
        if(dir == null || !dir.isDirectory()) {
            return "";
        }
        int deleted = 0;
        int failed = 0;
        final String[] names = dir.list();
        if(names != null) {
            for(final String s : names) {
                final File f = new File(dir, s);
                final boolean mail = isMailFile(s);
                // only mail leftovers are deleted, anything else stays
                if(!(mail || s.startsWith("attachments-") || s.equals("failed"))) {
                    continue;
                }
                if(deleteTree(f)) {
                    // Only .eml files count as deleted mails. Attachments and failed entries add
                    // to the failure count only when they cannot be deleted.
                    if(mail) {
                        deleted++;
                    }
                }
                else {
                    failed++;
                }
            }
        }
        final String[] left = dir.list();
        // The directory is removed only when nothing is left in it.
        final boolean removed = left != null && left.length == 0 && dir.delete();
        final String said = deleted + " mail(s) deleted from " + dir.getPath() + "."
                + (failed > 0 ? " " + failed + " file(s) could not be deleted." : "")
                + (!removed && dir.exists() ? " The directory is kept: it is not empty." : " The directory is removed.");
        ILog.INFO(this.getClass(), "Mail queue delete (" + why + "): " + said);
        // The "removed" text is used both when the directory was removed and when it no longer
        // exists.
        return text("mailDeletedText", "n", deleted, "dir", dir.getPath())
                + (failed > 0 ? ' ' + text("mailDeleteFailedText", "n", failed) : "") + ' '
                + text(!removed && dir.exists() ? "mailDirKeptText" : "mailDirRemovedText");
    }

    /**
     * Deletes a file or a directory with its content.
     *
     * @param f the file or directory.
     * @return whether everything was removed.
     */
    private static boolean deleteTree(final File f) {
        boolean ok = true;
        // A plain file has no children. An unreadable directory gives null and is only tried as a
        // whole.
        final File[] children = f.isDirectory() ? f.listFiles() : null;
        if(children != null) {
            for(final File c : children) {
                // &= does not short-circuit, so every child is tried even after one failed.
                ok &= deleteTree(c);
            }
        }
        // f.delete() is evaluated before ok, so the entry itself is always tried, even after a
        // child failed. A directory with a remaining child then fails too and false results.
        return f.delete() && ok;
    }

    /**
     * The server's mail sender with the given name.
     *
     * @param name the sender's name.
     * @return the sender's properties, or null.
     */
    private MailProps sender(final String name) {
        return name != null ? this.server.getServerSettings().getProp(name, MailProps.class) : null;
    }

    /**
     * Whether the sender is the default sender of the server (see
     * {@link MailProps#findDefaultSender(MailProps[])}).
     *
     * @param mp the sender's properties.
     * @return whether the sender is the default sender.
     */
    private boolean isDefault(final MailProps mp) {
        return MailProps.findDefaultSender(this.server.getServerSettings().getProps(MailProps.class)) == mp;
    }

    /**
     * The signed-in user's e-mail address as test recipient default — only
     * a real address (see {@link EmailAddressForm#isRealEmail(String)}).
     *
     * @return the address, or null.
     */
    private String adminEmail() {
        // Only an AuthenticatedUser with basic user info supplies an address, and isRealEmail must
        // accept it.
        final IAuthenticatedUser au = this.appGyro != null ? this.appGyro.getAuthenticatedUser() : null;
        final AuthenticatedUser u = au instanceof AuthenticatedUser ? (AuthenticatedUser) au : null;
        final String email = u != null && u.getBasicUserInfo() != null ? u.getBasicUserInfo().email : null;
        return EmailAddressForm.isRealEmail(email) ? email : null;
    }

    /**
     * The dash placeholder for empty table cells.
     *
     * @param s the cell text.
     * @return the text, or "-".
     */
    private static String orDash(final String s) {
        return s != null && !s.isEmpty() ? s : "-";
    }

    /**
     * The trimmed text of a text field.
     *
     * @param field the text field.
     * @return the trimmed text, or null when it is empty.
     * @throws PropException in case the value cannot be read.
     */
    private static String trimmed(final VSField field) throws PropException {
        String s = field.get_String();
        if(s != null) {
            s = s.trim();
        }
        return s != null && !s.isEmpty() ? s : null;
    }

    /**
     * The trimmed text of a text field ("" when empty).
     *
     * @param field the text field.
     * @return the trimmed text, or "".
     * @throws PropException in case the value cannot be read.
     */
    private static String trimmedOrEmpty(final VSField field) throws PropException {
        final String s = trimmed(field);
        return s != null ? s : "";
    }

    /**
     * Stores an optional text as property or removes the property when the
     * text is null.
     *
     * @param mp the property object.
     * @param name the property's name.
     * @param value the text (null removes the property).
     * @throws PropException in case the property cannot be changed.
     */
    private static void setOrRemove(final MailProps mp, final String name, final String value) throws PropException {
        if(value != null) {
            mp.setString(name, value);
        }
        else {
            mp.removeProp(name);
        }
    }

    /**
     * Checks an optional integer field against a value range.
     *
     * @param field the integer field (empty is allowed).
     * @param min the lowest allowed value.
     * @param max the highest allowed value.
     * @param message the range error message.
     * @return whether the value is acceptable.
     * @throws PropException in case the field's value cannot be read.
     */
    private static boolean checkRange(final VSField field, final int min, final int max, final String message) throws PropException {
        Value raw;
        // An empty or null value is allowed and clears the error.
        if(!(raw = field.getRawValue()).isNull() && !raw.toString().isEmpty()) {
            final int tmpInt = field.get_Integer();
            if(tmpInt < min || tmpInt > max) {
                field.setErrorMessage(message);
                return false;
            }
        }
        field.setErrorMessage(null);
        return true;
    }

    /**
     * Checks an optional mail address field ({@link EmailAddressForm#isWellFormed(String)}).
     *
     * @param field the address field (empty is allowed).
     * @param several whether a comma separated address list is allowed.
     * @return whether the value is acceptable.
     * @throws PropException in case the field's value cannot be read.
     */
    private boolean checkAddresses(final VSField field, final boolean several) throws PropException {
        final String s = field.get_String();
        if(s == null || s.trim().isEmpty()) {
            field.setErrorMessage(null);
            return true;
        }
        for(final String a : several ? s.split(",") : new String[] {s}) {
            if(!EmailAddressForm.isWellFormed(a.trim())) {
                field.setErrorMessage(text("mailAddressErrorText", "address", a.trim()));
                return false;
            }
        }
        field.setErrorMessage(null);
        return true;
    }

    /**
     * Saves the server configuration; a failure is logged and shown in a
     * message box.
     */
    private void flush() {
        try {
            this.server.saveServerConfig();
            ILog.INFO(this.getClass(),
                    "Server configuration saved from ServerAdmin: " + this.server.getServerConfigFile().getAbsolutePath());
        }
        catch(IOException e) {
            ILog.SEVERE(this.getClass(),
                    "Cannot save server configuration: " + this.server.getServerConfigFile().getAbsolutePath(), e);
            // Without an app gyro the failure is only logged. Callers are never told the save
            // failed.
            if(this.appGyro != null) {
                this.appGyro.messageBox(null, 2, text("saveConfigTitleText"),
                        text("saveConfigFailedText", "why", e.getMessage()), new String[] {text("okText")});
            }
        }
    }

    /**
     * The account menu entry: leaves for the account page, asking about
     * pending changes first.
     *
     * @param event the triggered VirtualSpace event.
     */
    @OnVSAction(name = "menu/account")
    public void onAccount(VSActionEvent event) {
        final IAppSessionGyro gyro = event.getAppSessionGyro();
        final GProp<?> prop = gyro.getRuntimePropFromReference("SignIn:/vs/signin/entry/account", true);
        if(prop instanceof VSAction) {
            final VSAction account = (VSAction) prop;
            // leave asks about pending changes first. The account action then runs through this
            // session's virtualized copy of the SignIn action.
            PendingChanges.of(gyro).leave(event, "saveLeaveAccountText",
                    () -> gyro.getVirtualizedVSComponent(account)
                            .invokeExecute(event.getTriggerClientSessionGyro()));
        }
    }

    // ===== Save state, keyed by mail sender name =====

    /**
     * The editable sender properties with the text ids of their labels.
     */
    private static final String[][] EDITED = {{"host", "mailHostText"},
            {"port", "mailPortText"}, {"STARTTLS", "mailStartTLSText"},
            {"serverIDCheck", "mailServerIDCheckText"}, {"defaultSender", "mailSenderText"},
            {"defaultReplyTo", "mailReplyToText"}, {"defaultBCCs", "mailBCCText"},
            {"userName", "mailUserNameText"}, {"password", "mailPasswordText"},
            {"directory", "mailDirectoryText"}};

    /**
     * One sender's remembered edit draft — the normalized editor fields (see
     * {@link #EDITED}), applied by {@link #applyChanges(PendingChanges.SaveRun)}.
     */
    private final class Edit {

        final String host;

        final String defaultSender;

        final String defaultReplyTo;

        final String defaultBCCs;

        final String directory;

        final String userName;

        final String password;

        /**
         * null when the port field is empty or cannot be read.
         */
        final Integer port;

        final boolean startTLS;

        final boolean serverIDCheck;

        /**
         * Set while an editor field holds refused input; hasRefusedValue then refuses the save.
         */
        boolean refused;

        /**
         * Takes the editor fields of the sender selected in the editor.
         *
         * @param before the sender's previous draft — its password is kept
         *        when the password field is empty.
         * @throws PropException in case a field cannot be read.
         */
        Edit(final Edit before) throws PropException {
            this.host = trimmed(MailDesktop.this.host);
            this.defaultSender = trimmed(MailDesktop.this.defaultSender);
            this.defaultReplyTo = trimmed(MailDesktop.this.defaultReplyTo);
            this.defaultBCCs = trimmed(MailDesktop.this.defaultBCCs);
            this.directory = trimmed(MailDesktop.this.directory);
            this.userName = trimmed(MailDesktop.this.userName);
            final String pw = MailDesktop.this.password.get_String();
            // The password is not trimmed. An empty field keeps the previous draft's password, so
            // later edits of other fields don't lose an entered password.
            this.password = pw != null && !pw.isEmpty() ? pw : before != null ? before.password : null;
            Integer p = null;
            try {
                p = MailDesktop.this.port.isNull() ? null : Integer.valueOf(MailDesktop.this.port.get_Integer());
            }
            catch(PropException e) {
                // unreadable input counts as no port
                p = null;
            }
            this.port = p;
            // An unset checkbox counts as false.
            this.startTLS = Boolean.TRUE.equals(MailDesktop.this.startTLS.get_Boolean());
            this.serverIDCheck = Boolean.TRUE.equals(MailDesktop.this.serverIDCheck.get_Boolean());
        }

        /**
         * The edits that differ from the sender's current properties, as
         * property names.
         *
         * @param mp the sender's properties.
         * @return the changed fields.
         */
        List<String> changes(final MailProps mp) {
            final List<String> keys = new ArrayList<>();
            final IntProp p = mp.getProp("port", IntProp.class);
            for(final String[] e : EDITED) {
                final boolean differs;
                switch(e[0]) {
                case "host":
                    // held trims the stored value, so " x " and "x" are no change.
                    differs = !Objects.equals(this.host, held(mp, e[0]));
                    break;
                case "defaultSender":
                    differs = !Objects.equals(this.defaultSender, held(mp, e[0]));
                    break;
                case "defaultReplyTo":
                    differs = !Objects.equals(this.defaultReplyTo, held(mp, e[0]));
                    break;
                case "defaultBCCs":
                    differs = !Objects.equals(this.defaultBCCs, held(mp, e[0]));
                    break;
                case "userName":
                    differs = !Objects.equals(this.userName, held(mp, e[0]));
                    break;
                case "password":
                    // empty keeps the stored password, so every filled one is
                    // a change
                    differs = this.password != null;
                    break;
                case "directory":
                    // empty keeps the directory
                    differs = this.directory != null && !this.directory.equals(mp.getString(e[0]));
                    break;
                case "port":
                    differs = !Objects.equals(this.port, p != null ? Integer.valueOf(p.getInt()) : null);
                    break;
                case "STARTTLS":
                    // XOR: a change only when the checkbox and the stored flag differ.
                    differs = this.startTLS ^ mp.getBool(e[0]);
                    break;
                case "serverIDCheck":
                    differs = this.serverIDCheck ^ mp.getBool(e[0]);
                    break;
                default:
                    differs = false;
                }
                if(differs) {
                    keys.add(e[0]);
                }
            }
            return keys;
        }

        /**
         * Shows the draft in the editor.
         *
         * @throws PropException in case a field is not available.
         */
        void show() throws PropException {
            // The password is never written back; it stays in the draft only.
            MailDesktop.this.host.set_String(this.host);
            MailDesktop.this.port.set_Integer(this.port);
            MailDesktop.this.startTLS.set_Boolean(this.startTLS);
            MailDesktop.this.serverIDCheck.set_Boolean(this.serverIDCheck);
            MailDesktop.this.defaultSender.set_String(this.defaultSender);
            MailDesktop.this.defaultReplyTo.set_String(this.defaultReplyTo);
            MailDesktop.this.defaultBCCs.set_String(this.defaultBCCs);
            MailDesktop.this.directory.set_String(this.directory);
            MailDesktop.this.userName.set_String(this.userName);
        }
    }

    /**
     * The held value of one sender property, trimmed, or null when it is
     * absent or empty.
     *
     * @param mp the sender's properties.
     * @param name the property's name ({@link #EDITED}).
     * @return the value, or null.
     */
    private static String held(final MailProps mp, final String name) {
        String s = mp.getString(name);
        if(s != null) {
            s = s.trim();
        }
        return s != null && !s.isEmpty() ? s : null;
    }

    /**
     * The pending-change registry the page is registered with in
     * {@link #onMailCreate(VSCreateEvent)}.
     */
    private PendingChanges pending;

    /**
     * The sender edit drafts, one per mail sender name (in edit order).
     * Nothing is written to the server configuration before the save button
     * applies them; a refused draft refuses the save.
     */
    private final Map<String, Edit> edits = new LinkedHashMap<String, Edit>();

    // ===== PendingChanges.Page =====

    @Override
    public String getPageTitle() {
        return text("savePageMailText");
    }

    /**
     * One change per changed property of every draft. E.g. the label is "Support - " followed by
     * the host label text, and the id is "mail \"Support\" host", the same id applyChanges reports
     * as applied.
     */
    @Override
    public List<PendingChanges.Change> getChanges() {
        final List<PendingChanges.Change> changes = new ArrayList<>();
        for(Map.Entry<String, Edit> entry : this.edits.entrySet()) {
            // A draft of a sender that no longer exists lists nothing.
            final MailProps mp = sender(entry.getKey());
            if(mp == null) {
                continue;
            }
            for(final String key : entry.getValue().changes(mp)) {
                for(final String[] e : EDITED) {
                    if(e[0].equals(key)) {
                        changes.add(new PendingChanges.Change(entry.getKey() + " - " + text(e[1]),
                                "mail \"" + entry.getKey() + "\" " + key));
                    }
                }
            }
        }
        return changes;
    }

    /**
     * A single refused draft refuses the save of the whole page.
     */
    @Override
    public boolean hasRefusedValue() {
        for(final Edit edit : this.edits.values()) {
            if(edit.refused) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void applyChanges(PendingChanges.SaveRun run) throws PropException {
        String said = null;
        // The entries are copied because drafts are removed inside the loop.
        for(Map.Entry<String, Edit> entry : new ArrayList<>(this.edits.entrySet())) {
            final MailProps mp = sender(entry.getKey());
            if(mp != null) {
                final List<String> keys = new ArrayList<>();
                said = join(said, applyEdit(mp, entry.getValue(), keys));
                // the sender is rebuilt from the changed settings
                mp.resetInstance();
                for(final String key : keys) {
                    run.applied("mail \"" + entry.getKey() + "\" " + key);
                }
            }
            // The draft is dropped even when its sender no longer exists.
            this.edits.remove(entry.getKey());
        }
        // The refresh rebuilds the editor from the saved values now that no draft is left.
        refreshSenders();
        if(said != null) {
            this.status.set_String(said);
        }
        // run.next() is called once, after all drafts of this page are applied.
        run.next();
    }

    @Override
    public void discardChanges() {
        // All drafts go, refused ones included, before the stored settings are shown again.
        this.edits.clear();
        try {
            // clear the field errors, then re-read the server's settings
            for(VSField field : new VSField[] {this.port, this.defaultSender, this.defaultReplyTo,
                    this.defaultBCCs, this.directory}) {
                field.setErrorMessage(null);
            }
            refreshSenders();
        }
        catch(PropException e) {
            ILog.SEVERE(this.getClass(), "The Mail page could not show the server's settings again after a discard", e);
        }
    }

    /**
     * The save menu entry: saves all pending changes (see
     * {@link #applyChanges(PendingChanges.SaveRun)}).
     *
     * @param event the triggered VirtualSpace event.
     */
    @OnVSAction(name = "menu/save")
    public void onSaveAll(VSActionEvent event) {
        PendingChanges.of(event.getAppSessionGyro()).save(event);
    }

}
