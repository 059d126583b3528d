package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSFocusEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.geo.ip2location.IP2LocationAdmin;
import com.galvedor.server.geo.ip2location.IP2LocationAdminConfig;
import com.galvedor.server.geo.ip2location.IPMode;
import com.galvedor.server.geo.ip2location.ValidationResult;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.text.KString;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@VS(ref = "ServerAdmin:/vs/settings", refOnly = true)
public final class IP2LocationDialog implements IP2LocationAdmin.Listener {
    /**
     * Log prefix.
     */
    private static final String LOG_PREFIX = "IP2Location dialog: ";

    /**
     * Text ID of the dashboard health indicator when the service is switched off.
     */
    private static final String INDICATOR_DISABLED = "ip2IndicatorDisabledText";

    /**
     * Text ID of the dashboard health indicator when the service is working.
     */
    private static final String INDICATOR_WORKING = "ip2IndicatorWorkingText";

    /**
     * Text ID of the dashboard health indicator when recovery is recommended.
     */
    private static final String INDICATOR_RECOVERY = "ip2IndicatorRecoveryText";

    /**
     * Text ID of the dashboard health indicator when the service runs.
     */
    private static final String INDICATOR_OK = "ip2IndicatorOKText";

    /**
     * Text ID of the notify-only recovery mode description.
     */
    private static final String DESC_NOTIFY = "ip2ModeNotifyDescText";

    /**
     * Text ID of the automatic recovery mode description.
     */
    private static final String DESC_AUTO = "ip2ModeAutoDescText";

    /**
     * Text ID of the switched off recovery mode description.
     */
    private static final String DESC_OFF = "ip2ModeOffDescText";

    /**
     * How many recent events the History shows.
     */
    private static final int HISTORY_EVENTS = 10;

    /**
     * Mark server settings that have unsaved changes.
     */
    static final String DIRTY_MARK = " *";

    /**
     * The server.
     */
    private final ServerShell server;

    /**
     * The admin facade of this server instance.
     */
    private final IP2LocationAdmin admin = IP2LocationAdmin.getInstance();

    /**
     * The Gyro session of this VirtualSpace.
     */
    private final IAppSessionGyro gyro;

    /**
     * UI field. The IP2Location Settings dialog group.
     */
    private final VSGroup dialog;

    /**
     * UI field. The recovery settings dialog of the IP2Location settings dialog.
     */
    private final VSGroup recovery;

    /**
     * UI field. Whether IP2Location is enabled.
     */
    private final VSField enabled;

    /**
     * UI field. The token typed by the admin (write-only, never holds a stored token).
     */
    private final VSField token;

    /**
     * UI field. Status of the token storage.
     */
    private final VSField tokenState;

    /**
     * UI field. The database folder.
     */
    private final VSField databasePath;

    /**
     * UI field. The chosen tier label.
     */
    private final VSField database;

    /**
     * UI field. The chosen IP protocol handling.
     */
    private final VSField ipMode;

    /**
     * UI field. Whether to memory map the database files.
     */
    private final VSField memoryMapped;

    /**
     * UI field. The message line.
     */
    private final VSField message;

    /**
     * UI: the VirtualSpace of this dialog.
     */
    private final VirtualSpace space;

    /**
     * UI: the Settings page of the server administration.
     */
    private final VSGroup page;

    /**
     * UI field. The {@link #DIRTY_MARK}.
     */
    private final VSField dirtyMark;

    /**
     * Whether the field values differ from the stored settings.
     */
    private boolean dirty;

    /**
     * UI field. The database tiers, for the chooser.
     */
    private final VSTable databases;

    /**
     * UI field. The service status.
     */
    private final VSField statusText;

    /**
     * UI field. The next scheduled update.
     */
    private final VSField nextUpdate;

    /**
     * UI field. The last installed month.
     */
    private final VSField lastUpdate;

    /**
     * UI field. The installed IPv4 database date.
     */
    private final VSField ipv4Date;

    /**
     * UI field. The installed IPv6 database date.
     */
    private final VSField ipv6Date;

    /**
     * UI field. The consecutive initialization failures.
     */
    private final VSField initFailures;

    /**
     * UI field. The consecutive interpreter lookup errors.
     */
    private final VSField lookupErrors;

    /**
     * UI field. The consecutive download failures.
     */
    private final VSField downloadFailures;

    /**
     * UI field. The dashboard health indicator text.
     */
    private final VSField indicator;

    /**
     * UI field. The state name of the indicator.
     */
    private final VSField indicatorState;

    /**
     * UI field. The recent health events.
     */
    private final VSField history;

    /**
     * UI field. Apply the settings and reconfigure.
     */
    private final VSAction reconfigure;

    /**
     * UI field. Download the current month now.
     */
    private final VSAction updateNow;

    /**
     * UI field. Trigger a recovery now.
     */
    private final VSAction triggerRecovery;

    /**
     * UI field. Clear the recovery recommendation.
     */
    private final VSAction clearAlert;

    /**
     * UI field. The recovery mode.
     */
    private final VSField mode;

    /**
     * UI field. The recovery mode description.
     */
    private final VSField modeDescription;

    /**
     * UI field. The initialization failure threshold.
     */
    private final VSField initFailureThreshold;

    /**
     * UI field. The interpreter lookup error threshold.
     */
    private final VSField lookupErrorThreshold;

    /**
     * UI field. The maximum automatic recovery attempts.
     */
    private final VSField maxAutoRecoveryAttempts;

    /**
     * UI field. The cooldown between automatic recoveries.
     */
    private final VSField recoveryCooldownMinutes;

    /**
     * UI field. Whether download failures count.
     */
    private final VSField recoverOnDownloadFailure;

    /**
     * UI field. Whether corrupted databases count.
     */
    private final VSField recoverOnCorruption;

    /**
     * UI field. The current initialization failure count.
     */
    private final VSField currentInit;

    /**
     * UI field. The current interpreter lookup error count.
     */
    private final VSField currentLookup;

    /**
     * UI field. The current recovery attempts, e.g. 1/3.
     */
    private final VSField currentAttempts;

    /**
     * UI field. The recovery settings validation message.
     */
    private final VSField recoveryMessage;

    /**
     * UI field. Confirm and SAVE the recovery settings.
     */
    private final VSAction recoveryOK;

    /**
     * Field. The database tiers.
     */
    private final List<IP2LocationAdminConfig.DatabaseInfo> tiers = IP2LocationAdminConfig.getDatabases();

    /**
     * Field. Whether the fields are loaded and a change must be ignored.
     */
    private boolean refreshing;

    /**
     * Field. Whether this dialog listens to the status changes.
     */
    private boolean listening;

    /**
     * Field. Whether a status refresh is already posted.
     */
    private final AtomicBoolean refreshPosted = new AtomicBoolean();

    IP2LocationDialog(VirtualSpace vs, IAppSessionGyro gyro, ServerShell server) throws PropException {
        this.gyro = gyro;
        this.server = server;
        this.dialog = vs.getGroup("settings/ip2location");
        this.recovery = vs.getGroup("settings/ip2location/recovery");
        this.enabled = vs.getField("settings/ip2location/enabled");
        this.token = vs.getField("settings/ip2location/token");
        this.tokenState = vs.getField("settings/ip2location/tokenState");
        this.databasePath = vs.getField("settings/ip2location/databasePath");
        this.databases = vs.getTable("settings/ip2location/databases");
        this.database = vs.getField("settings/ip2location/database");
        this.ipMode = vs.getField("settings/ip2location/ipMode");
        this.memoryMapped = vs.getField("settings/ip2location/memoryMapped");
        this.message = vs.getField("settings/ip2location/message");
        this.space = vs;
        this.page = vs.getGroup("settings");
        this.dirtyMark = vs.getField("settings/ip2location/dirtyMark");
        this.statusText = vs.getField("settings/ip2location/status/text");
        this.nextUpdate = vs.getField("settings/ip2location/status/nextUpdate");
        this.lastUpdate = vs.getField("settings/ip2location/status/lastUpdate");
        this.ipv4Date = vs.getField("settings/ip2location/status/ipv4Date");
        this.ipv6Date = vs.getField("settings/ip2location/status/ipv6Date");
        this.initFailures = vs.getField("settings/ip2location/status/initFailures");
        this.lookupErrors = vs.getField("settings/ip2location/status/lookupErrors");
        this.downloadFailures = vs.getField("settings/ip2location/status/downloadFailures");
        this.indicator = vs.getField("settings/ip2location/status/indicator");
        this.indicatorState = vs.getField("settings/ip2location/status/indicatorState");
        this.history = vs.getField("settings/ip2location/status/history");
        this.reconfigure = vs.getAction("settings/ip2location/reconfigure");
        this.updateNow = vs.getAction("settings/ip2location/updateNow");
        this.triggerRecovery = vs.getAction("settings/ip2location/triggerRecovery");
        this.clearAlert = vs.getAction("settings/ip2location/clearAlert");
        this.mode = vs.getField("settings/ip2location/recovery/mode");
        this.modeDescription = vs.getField("settings/ip2location/recovery/modeDescription");
        this.initFailureThreshold = vs.getField("settings/ip2location/recovery/initFailureThreshold");
        this.lookupErrorThreshold = vs.getField("settings/ip2location/recovery/lookupErrorThreshold");
        this.maxAutoRecoveryAttempts = vs.getField("settings/ip2location/recovery/maxAutoRecoveryAttempts");
        this.recoveryCooldownMinutes = vs.getField("settings/ip2location/recovery/recoveryCooldownMinutes");
        this.recoverOnDownloadFailure = vs.getField("settings/ip2location/recovery/recoverOnDownloadFailure");
        this.recoverOnCorruption = vs.getField("settings/ip2location/recovery/recoverOnCorruption");
        this.currentInit = vs.getField("settings/ip2location/recovery/currentInit");
        this.currentLookup = vs.getField("settings/ip2location/recovery/currentLookup");
        this.currentAttempts = vs.getField("settings/ip2location/recovery/currentAttempts");
        this.recoveryMessage = vs.getField("settings/ip2location/recovery/message");
        this.recoveryOK = vs.getAction("settings/ip2location/recovery/ok");
        // Rows are added in the order of tiers, so a table selection index is also an index into
        // tiers. read() and load() rely on this.
        databases.clear();
        for (IP2LocationAdminConfig.DatabaseInfo tier : tiers)
            databases.addRow(new Value[]{new Value(tier.getLabel()), new Value(tier.name())});
    }

    /**
     * Focus changed on the IP2Location Settings dialog. On gaining it, starts listening to the
     * status changes, loads the fields from the stored settings when entered from outside and
     * refreshes the status. On losing it to outside the dialog, stops listening.
     *
     * @param event The focus event.
     */
    void onFocus(VSFocusEvent event) throws PropException {
        if (event.isFocusGained()) {
            // The flag keeps the listener from being added twice while focus moves inside the
            // dialog.
            if (!listening) {
                listening = true;
                admin.addListener(this);
            }
            // Fields reload from the stored settings only when focus comes from outside the
            // dialog. Moving between its fields, or back from the Recovery Settings group (a child
            // path), keeps the admin's unsaved edits.
            if (!isInside(event.getOpposite(), dialog))
                load();
            refreshStatus();
        } else if (!isInside(event.getOpposite(), dialog)) {
            listening = false;
            admin.removeListener(this);
        }
    }

    /**
     * Tests whether a component is inside a group.
     *
     * @param comp  The component, possibly null.
     * @param group The group.
     * @return true, if the component is inside the group.
     */
    private static boolean isInside(IVSComponent comp, VSGroup group) {
        // A null opposite is focus coming from or going to something outside this VirtualSpace,
        // which counts as outside the dialog.
        if (comp == null)
            return false;

        String path = comp.getFullPropName();
        String prefix = group.getFullPropName();
        // Matching on prefix + "/" keeps a sibling such as "settings/ip2locationX" from counting
        // as inside. The group itself counts as inside.
        if (!path.equals(prefix) && !path.startsWith(prefix + "/"))
            return false;

        return true;
    }

    /**
     * Loads the fields from the stored settings. The token is never filled.
     */
    private void load() throws PropException {
        // While refreshing is set, onChange and onRecoveryChange ignore the change events fired by
        // the set_* calls below. The finally block clears it even when a set fails.
        refreshing = true;
        try {
            IP2LocationAdminConfig c = IP2LocationAdminConfig.fromSettings(settings());
            enabled.set_Boolean(c.isEnabled());
            token.set_String("");
            token.clearMessage();
            tokenState.set_String(c.getToken().isEmpty()
                    ? text("ip2TokenNoneText") : text("ip2TokenStoredText"));
            databasePath.set_String(c.getDatabasePath());
            databasePath.clearMessage();

            // A stored database name that matches no tier selects tier 0. If several tiers had the
            // same name, the last one would win.
            int sel = 0;
            for (int i = 0; i < tiers.size(); i++) {
                if (tiers.get(i).name().equals(c.getDatabase()))
                    sel = i;
            }
            databases.setSelection(sel);
            database.set_String(tiers.get(sel).getLabel());

            ipMode.set_String(c.getIPMode().name());
            memoryMapped.set_Boolean(c.isMemoryMapped());
            message.set_String("");
            loadRecovery(c);
        } finally {
            refreshing = false;
        }
        // The field events were suppressed during loading, so enablement, validation and the dirty
        // mark are updated here in one pass.
        onChange();
        fillHistory();
    }

    /**
     * Whether the field values differ from the stored settings. A typed token always counts.
     */
    private boolean isDirty() throws PropException {
        IP2LocationAdminConfig stored = IP2LocationAdminConfig.fromSettings(settings());
        String typed = this.token.get_String();
        // The stored token is never shown, so any non-blank typed token counts as a change even if
        // it equals the stored one.
        if (typed != null && !typed.trim().isEmpty())
            return true;

        IP2LocationAdminConfig now = read();
        String path = now.getDatabasePath();
        String was = stored.getDatabasePath();
        // A null database path and an empty one are treated as equal.
        return now.isEnabled() != stored.isEnabled()
                || !(path != null ? path : "").equals(was != null ? was : "")
                || !now.getDatabase().equals(stored.getDatabase())
                || now.getIPMode() != stored.getIPMode()
                || now.isMemoryMapped() != stored.isMemoryMapped();
    }

    /**
     * Refreshes the {@link #DIRTY_MARK}.
     */
    private void setDirty(boolean on) throws PropException {
        this.dirty = on;
        String mark = on ? DIRTY_MARK : "";
        // The field is written only when the mark actually changes.
        if (!mark.equals(dirtyMark.get_String()))
            dirtyMark.set_String(mark);
    }

    /**
     * Returns a text from the table of text IDs and language, with its arguments substituted.
     */
    private String text(String id, Object... pairs) {
        // pairs alternate a name and its value, for example "n", 10.
        return AdminTexts.fill(text(id), pairs);
    }

    /**
     * Returns a text from the table of text IDs and language.
     */
    private String text(String id) {
        // The text table is looked up on every call. If the table or the ID is missing, the ID
        // itself is returned.
        GProp<?> prop = gyro.getRuntimePropFromReference("ServerAdmin:/text/texts-en", true);
        IClientSessionGyro client = AdminTexts.client(space);
        if (prop instanceof TextTable tt) {
            // A null language code is passed when no client session is found.
            KString ks = tt.getTextID(id, client != null ? client.getLanguageCode() : null, null);
            if (ks != null)
                return ks.isPLAIN() ? ks.getRawString() : ks.getPLAINString(null);
        }

        return id;
    }

    /**
     * The dialog Close button. When a field value differs from the stored settings, the admin
     * decides whether to discard them.
     */
    void onClose() throws PropException {
        if (!dirty) {
            close();
            return;
        }

        gyro.messageBox(reply -> {
            // Any reply but 0 keeps the dialog open with its edits.
            if (reply != 0)
                return;

            try {
                // Reloading restores the stored values and clears the dirty mark, so the next
                // visit starts from the saved settings.
                load();
                close();
            } catch (PropException e) {
                ILog.WARNING(getClass(), LOG_PREFIX + "the dialog could not be closed: " + e.getMessage());
            }
        }, 2, text("ip2DiscardTitleText"),
                text("ip2DiscardText"), new String[]{text("ip2DiscardYesText"), text("ip2DiscardNoText")});
    }

    /**
     * Closes the IP2Location Settings dialog and gives the keyboard focus back to the Settings
     * page.
     */
    private void close() {
        // A null reason means the focus moved. Focus on the Settings page, outside the dialog, is
        // what stops the listening in onFocus.
        String why = page.requestFocus();
        if (why != null)
            ILog.WARNING(getClass(), LOG_PREFIX + "the Settings page did not get focus back: " + why);
    }

    /**
     * Loads the recovery fields.
     */
    private void loadRecovery(IP2LocationAdminConfig c) throws PropException {
        // Does not set refreshing itself. Callers outside load() get the change events these sets
        // may fire.
        this.mode.set_String(c.getRecoveryMode().name());
        this.modeDescription.set_String(text(describe(c.getRecoveryMode())));
        this.initFailureThreshold.set_Integer(c.getInitFailureThreshold());
        this.lookupErrorThreshold.set_Integer(c.getLookupErrorThreshold());
        this.maxAutoRecoveryAttempts.set_Integer(c.getMaxAutoRecoveryAttempts());
        this.recoveryCooldownMinutes.set_Integer(c.getRecoveryCooldownMinutes());
        this.recoverOnDownloadFailure.set_Boolean(c.isRecoverOnDownloadFailure());
        this.recoverOnCorruption.set_Boolean(c.isRecoverOnCorruption());
        this.recoveryMessage.set_String("");
        for (VSField f : new VSField[]{initFailureThreshold, lookupErrorThreshold,
                maxAutoRecoveryAttempts, recoveryCooldownMinutes})
            f.clearMessage();
    }

    /**
     * The server settings.
     */
    private ServerSettings settings() {
        return server.getServerSettings();
    }

    /**
     * Reads the fields into a configuration. An empty token field keeps the stored token.
     */
    private IP2LocationAdminConfig read() throws PropException {
        IP2LocationAdminConfig stored = IP2LocationAdminConfig.fromSettings(settings());
        String typed = this.token.get_String();
        int sel = databases.getSelectedIndex();
        return stored.toBuilder()
                .enabled(Boolean.TRUE.equals(enabled.get_Boolean()))
                .token(typed != null && !typed.trim().isEmpty() ? typed : stored.getToken())
                .databasePath(databasePath.get_String())
                .database(sel >= 0 && sel < tiers.size() ? tiers.get(sel).name()
                        : IP2LocationAdminConfig.DEFAULT_DATABASE)
                .ipMode(IPMode.fromName(ipMode.get_String()))
                .memoryMapped(Boolean.TRUE.equals(memoryMapped.get_Boolean()))
                .build();
    }

    /**
     * Reads the recovery fields over a configuration.
     */
    private IP2LocationAdminConfig readRecovery(IP2LocationAdminConfig base) throws PropException {
        return base.toBuilder()
                .recoveryMode(IP2LocationAdminConfig.RecoveryMode.fromName(mode.get_String()))
                .initFailureThreshold(integer(initFailureThreshold))
                .lookupErrorThreshold(integer(lookupErrorThreshold))
                .maxAutoRecoveryAttempts(integer(maxAutoRecoveryAttempts))
                .recoveryCooldownMinutes(integer(recoveryCooldownMinutes))
                .recoverOnDownloadFailure(Boolean.TRUE.equals(recoverOnDownloadFailure.get_Boolean()))
                .recoverOnCorruption(Boolean.TRUE.equals(recoverOnCorruption.get_Boolean()))
                .build();
    }

    /**
     * A numeric field. An empty or unreadable field is {@code -1}, kept distinct from a typed
     * {@code 0}.
     */
    private static int integer(VSField f) {
        try {
            Value raw = f.getRawValue();
            // An empty field becomes -1, so validation can tell "nothing typed" from a typed 0. A
            // read failure also gives -1.
            if (raw.isNull() || raw.toString().trim().isEmpty())
                return -1;

            return f.get_Integer();
        } catch (PropException e) {
            return -1;
        }
    }

    /**
     * A field changed. Enables or disables the controls and validates the fields.
     */
    void onChange() throws PropException {
        if (refreshing)
            return;

        boolean on = Boolean.TRUE.equals(enabled.get_Boolean());
        // These controls follow the enabled switch only. refreshStatus further limits updateNow by
        // the service state.
        for (IVSComponent c : new IVSComponent[]{token, databasePath, database, ipMode, memoryMapped, updateNow})
            c.setEnabled(on);

        IP2LocationAdminConfig c = read();
        ValidationResult v = c.validate();
        token.setErrorMessage(v.getError("token"));
        databasePath.setErrorMessage(v.getError("databasePath"));
        database.setErrorMessage(v.getError("database"));
        reconfigure.setEnabled(v.isValid());

        // When the result is invalid, this relies on getErrors() holding at least one message.
        // Only the first error is shown.
        message.set_String(v.isValid() ? "" : v.getErrors().get(0).message());
        updateIndicator(admin.getStatus(settings()), on);
        setDirty(isDirty());
    }

    /**
     * The admin confirms the chosen settings: validates them, saves them to the server settings
     * file and reconfigures this server instance.
     */
    void onReconfigure() throws PropException {
        IP2LocationAdminConfig c = read();
        ValidationResult v = c.validate();
        if (!v.isValid()) {
            message.set_String(v.getErrors().get(0).message());
            return;
        }

        // The outcome says whether and how the token was kept. It only picks the message shown to
        // the admin.
        IP2LocationAdminConfig.TokenOutcome outcome = c.applyTo(settings());
        String saved;
        switch (outcome) {
            case STORED_SECRET -> saved = text("ip2SavedSecretText");
            case NOT_STORED_NO_SECRETS_CONTEXT -> saved = text("ip2SavedNoContextText");
            default -> saved = text("ip2SavedText");
        }

        // The whole of ServerSettings is flushed.
        String said = saved;
        // If the save fails, the success text is replaced, but the running instance is still
        // reconfigured below from the in-memory settings.
        if (!flush())
            said = text("ip2SaveFailedText");

        if (!admin.apply(settings()))
            said += " " + text("ip2NotReconfiguredText");
        else
            said += " " + text("ip2ReconfiguringText");

        // The typed token is cleared once applied, so a later read() falls back to the stored
        // token and isDirty() no longer reports it.
        token.set_String("");
        tokenState.set_String(IP2LocationAdminConfig.fromSettings(settings()).getToken().isEmpty()
                ? text("ip2TokenNoneText") : text("ip2TokenStoredText"));

        message.set_String(said);
        ILog.INFO(getClass(), LOG_PREFIX + "reconfigured: " + c + ", token " + outcome);
        setDirty(false);
        refreshStatus();
    }

    /**
     * Saves the whole ServerSettings to the server settings file. An I/O failure is logged with
     * the server settings file path.
     */
    private boolean flush() {
        try {
            // This writes the whole ServerSettings, including any other unsaved server settings
            // changes, not just the IP2Location part.
            server.saveServerConfig();
            ILog.INFO(getClass(), "Server configuration saved from ServerAdmin: "
                    + server.getServerConfigFile().getAbsolutePath());
            return true;
        } catch (IOException e) {
            ILog.SEVERE(getClass(), "Cannot save server configuration: "
                    + server.getServerConfigFile().getAbsolutePath(), e);
            return false;
        }
    }

    /**
     * Refreshes the status, the indicator, the history and the Recovery Settings dialog.
     */
    void refreshStatus() throws PropException {
        IP2LocationAdmin.Status s = admin.getStatus(settings());
        statusText.set_String(s.description());
        nextUpdate.set_String(instant(s.nextUpdate(), text("ip2NotScheduledText")));
        lastUpdate.set_String(s.lastUpdateMonth() != null
                ? s.lastUpdateMonth().toString() : text("ip2NeverText"));
        ipv4Date.set_String(date(s.ipv4Date()));
        ipv6Date.set_String(date(s.ipv6Date()));
        initFailures.set_Integer(s.initFailures());
        lookupErrors.set_Integer(s.lookupErrors());
        downloadFailures.set_Integer(s.downloadFailures());
        currentInit.set_String(String.valueOf(s.initFailures()));
        currentLookup.set_String(String.valueOf(s.lookupErrors()));
        // For example, 1 attempt out of 3 shows "1/3".
        currentAttempts.set_String(s.recoveryAttempts() + "/" + s.maxRecoveryAttempts());

        // Update now needs the service switched on, configured and not shut down.
        updateNow.setEnabled(Boolean.TRUE.equals(enabled.get_Boolean()) && s.configured() && !s.shutdown());

        // A recovery needs a configured, running service with no recovery in progress.
        triggerRecovery.setEnabled(s.configured() && !s.shutdown() && !s.recoveryInProgress());
        // Clear alert is enabled only while a recommendation is pending.
        clearAlert.setEnabled(s.recoveryRecommended());

        updateIndicator(s, Boolean.TRUE.equals(enabled.get_Boolean()));
        fillHistory();
    }

    /**
     * Shows the health indicator. The state name is written as well, so the indicator can be
     * coloured by state.
     */
    private void updateIndicator(IP2LocationAdmin.Status s, boolean switchOn) throws PropException {
        IP2LocationAdmin.Status.Indicator ind = s.getIndicator(switchOn);
        String label;
        switch (ind) {
            case DISABLED -> label = text(INDICATOR_DISABLED);
            case WORKING -> label = text(INDICATOR_WORKING);
            case RECOVERY_RECOMMENDED -> label = text(INDICATOR_RECOVERY);
            // A download failure shows the error itself.
            case DOWNLOAD_FAILED -> label = s.getDownloadErrorSummary();
            // Covers OK and any indicator not listed above.
            default -> label = text(INDICATOR_OK);
        }

        indicator.set_String(label);
        // The state name is written even when the label is unchanged, because the colour depends
        // on it.
        indicatorState.set_String(ind.name());
    }

    private static String date(LocalDate d) {
        // A database that is not installed shows "n/a".
        return d != null ? d.toString() : "n/a";
    }

    private static String instant(Instant i, String none) {
        if (i == null)
            return none;

        // Times are shown in the server's default zone with US formatting, whatever the client's
        // language is.
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(Locale.US)
                .format(i.atZone(ZoneId.systemDefault()));
    }

    /**
     * Update now. Starts a download of the database.
     */
    void onUpdateNow() throws PropException {
        // The Update now button may have been enabled from an older status, so availability is
        // checked again here.
        if (!admin.canUpdateNow()) {
            gyro.messageBox(null, 3,
                    text("ip2UpdateNotAvailableTitleText"), text("ip2UpdateNotAvailableText"));
            return;
        }

        admin.updateNow();
        message.set_String(text("ip2UpdateStartedText"));
        refreshStatus();
    }

    /**
     * Opens the Recovery Settings dialog and gives it the keyboard focus.
     */
    void onRecoverySettings() throws PropException {
        // The recovery fields are loaded from the stored settings every time this dialog opens,
        // dropping earlier unsaved edits there.
        loadRecovery(IP2LocationAdminConfig.fromSettings(settings()));
        refreshStatus();
        // Sets the enablement and validation state for the loaded mode.
        onRecoveryModeChange();
        String why = recovery.requestFocus();
        if (why != null)
            ILog.WARNING(getClass(), LOG_PREFIX + "the Recovery Settings dialog did not get focus: " + why);
    }

    /**
     * Trigger recovery now. The admin chose to do that manually.
     */
    void onTriggerRecovery() {
        gyro.messageBox(reply -> {
            if (reply != 0)
                return;

            try {
                // Availability is checked after the confirmation because the service state may
                // change while the message box is open.
                if (admin.canTriggerRecovery()) {
                    admin.triggerRecovery();
                    message.set_String(text("ip2RecoveryStartedText"));
                } else {
                    gyro.messageBox(null, 3,
                            text("ip2RecoveryNotAvailableTitleText"), text("ip2RecoveryNotAvailableText"));
                }

                refreshStatus();
            } catch (PropException e) {
                ILog.WARNING(getClass(), LOG_PREFIX + "recovery: " + e.getMessage());
            }
        }, 2, text("ip2TriggerRecoveryText"),
                text("ip2TriggerRecoveryQuestionText"), new String[]{text("yesText"), text("noText")});
    }

    /**
     * The administrator confirms awareness of the recommendation.
     */
    void onClearAlert() throws PropException {
        admin.clearRecoveryRecommendation();
        message.set_String(text("ip2AlertClearedText"));
        refreshStatus();
    }

    /**
     * Shows the recent health events.
     */
    void onShowHistory() throws PropException {
        fillHistory();
    }

    private void fillHistory() throws PropException {
        IP2LocationAdmin.Status s = admin.getStatus(settings());
        StringBuilder sb = new StringBuilder()
                .append(text("ip2HistoryCountersText", "init", s.initFailures(), "lookup",
                        s.lookupErrors(), "download", s.downloadFailures(), "recovery",
                        s.recoveryAttempts())).append('\n');

        if (s.recoveryRecommended())
            sb.append(text("ip2HistoryRecommendedText", "reason", s.recoveryReason())).append('\n');

        // At most HISTORY_EVENTS entries are shown, for example 10.
        List<String> events = admin.getRecentEvents(HISTORY_EVENTS);
        if (!events.isEmpty()) {
            sb.append(text("ip2HistoryRecentText", "n", events.size()));
            for (String e : events)
                sb.append('\n').append(e);
        } else {
            sb.append(text("ip2HistoryNoEventsText"));
        }

        history.set_String(sb.toString());
    }

    /**
     * Clear health. Resets the error counters.
     */
    void onClearErrors() throws PropException {
        admin.clearErrorCounters();
        message.set_String(text("ip2ErrorsResetText"));
        refreshStatus();
    }

    /**
     * The recovery mode changed. Shows the explanation and enables the limits of the automatic
     * recovery only in the automatic mode.
     */
    void onRecoveryModeChange() throws PropException {
        // The mode text is parsed with fromName, the same way readRecovery does, so the
        // description matches what would be saved.
        IP2LocationAdminConfig.RecoveryMode m = IP2LocationAdminConfig.RecoveryMode.fromName(mode.get_String());
        modeDescription.set_String(text(describe(m)));
        boolean auto = m == IP2LocationAdminConfig.RecoveryMode.AUTOMATIC;
        // These limits apply only to automatic recovery. They stay validated in onRecoveryChange
        // even while disabled.
        for (IVSComponent c : new IVSComponent[]{maxAutoRecoveryAttempts, recoveryCooldownMinutes,
                recoverOnDownloadFailure, recoverOnCorruption})
            c.setEnabled(auto);
        onRecoveryChange();
    }

    /**
     * A recovery threshold or limit changed. Marks the field that cannot be saved as it is typed.
     */
    void onRecoveryChange() throws PropException {
        if (refreshing)
            return;

        // Validates the recovery fields over the stored configuration, so invalid unsaved
        // main-dialog fields do not block OK.
        ValidationResult v = readRecovery(IP2LocationAdminConfig.fromSettings(settings())).validate();
        initFailureThreshold.setErrorMessage(v.getError("initFailureThreshold"));
        lookupErrorThreshold.setErrorMessage(v.getError("lookupErrorThreshold"));
        maxAutoRecoveryAttempts.setErrorMessage(v.getError("maxAutoRecoveryAttempts"));
        recoveryCooldownMinutes.setErrorMessage(v.getError("recoveryCooldownMinutes"));

        boolean ok = true;
        String first = null;
        for (ValidationResult.Message e : v.getErrors()) {
            // Only the four numeric fields on this dialog decide whether OK is enabled. Errors on
            // other fields are ignored.
            if (e.field().equals("initFailureThreshold") || e.field().equals("lookupErrorThreshold")
                    || e.field().equals("maxAutoRecoveryAttempts") || e.field().equals("recoveryCooldownMinutes")) {
                ok = false;
                if (first == null)
                    first = e.message();
            }
        }

        recoveryOK.setEnabled(ok);
        recoveryMessage.set_String(ok ? "" : first);
    }

    /**
     * The administrator confirms the recovery settings: the configuration is saved to the
     * server settings file and the IP2Location Settings dialog is then focused again.
     */
    void onRecoveryOK() throws PropException {
        // The base is the stored configuration, not the main dialog's fields. Unsaved edits in the
        // IP2Location dialog are not saved here.
        IP2LocationAdminConfig c = readRecovery(IP2LocationAdminConfig.fromSettings(settings()));
        ValidationResult v = c.validate();
        boolean ok = true;
        for (ValidationResult.Message e : v.getErrors()) {
            // Errors on the main dialog's fields are ignored because this dialog cannot edit them.
            // With several recovery errors, the message left showing is the last one.
            if (!e.field().equals("token") && !e.field().equals("databasePath")
                    && !e.field().equals("database")) {
                ok = false;
                recoveryMessage.set_String(e.message());
            }
        }

        if (!ok)
            return;

        c.applyTo(settings());
        // A failed save is logged by flush() and shown to the admin.
        boolean saved = flush();
        // Pick up the new thresholds and limits at once.
        admin.apply(settings());
        ILog.INFO(getClass(), LOG_PREFIX + "recovery settings saved: " + c);
        this.message.set_String(saved ? text("ip2RecoverySavedText") : text("ip2SaveFailedText"));
        refreshStatus();

        // Back to the IP2Location Settings dialog.
        String why = dialog.requestFocus();
        if (why != null)
            ILog.WARNING(getClass(), LOG_PREFIX + "the IP2Location dialog did not get focus back: " + why);
    }

    /**
     * Returns the text ID of a recovery mode description.
     */
    private static String describe(IP2LocationAdminConfig.RecoveryMode m) {
        switch (m) {
            case AUTOMATIC:
                return DESC_AUTO;
            case DISABLE_SERVICE:
                return DESC_OFF;
            default:
                // Any mode that is not AUTOMATIC or DISABLE_SERVICE is described as notify-only.
                return DESC_NOTIFY;
        }
    }

    /**
     * A health change was posted. Refreshes the panel.
     */
    @Override
    public void onStatusChanged() {
        // Only while the panel is focused, and only one refresh posted at a time.
        if (!listening || !refreshPosted.compareAndSet(false, true))
            return;

        // refreshPosted is cleared before the refresh runs, so a status change that arrives during
        // refreshStatus posts one more refresh instead of being lost. listening is checked again
        // because focus may have left the dialog between posting and running.
        gyro.post(() -> {
            refreshPosted.set(false);
            if (!listening)
                return;

            try {
                refreshStatus();
            } catch (PropException e) {
                ILog.WARNING(getClass(), LOG_PREFIX + "the status could not be refreshed: " + e.getMessage());
            }
        });
    }

    /**
     * A threshold was exceeded. Opens a message box to the admin who focused the panel.
     * Suppressed when automatic recovery was triggered.
     */
    @Override
    public void onRecoveryRecommended(String reason, boolean autoRecoveryTriggered) {
        // Only an admin at the panel gets the message box.
        if (!listening)
            return;

        gyro.post(() -> {
            // The status refresh below still runs when automatic recovery was triggered. Only the
            // message box is skipped.
            if (listening && !autoRecoveryTriggered)
                gyro.messageBox(null, 3,
                        AdminTexts.text(space, "ip2RecommendedTitleText"),
                        AdminTexts.text(space, "ip2RecommendedText", "reason", reason));
        });
        // Also refreshes the status, with the same one-at-a-time rule.
        onStatusChanged();
    }

    /**
     * A recovery finished. States the outcome to the admin who focused the panel.
     */
    @Override
    public void onRecoveryCompleted(boolean success, String error) {
        // Only informs an admin who is currently at the panel.
        if (!listening)
            return;

        gyro.post(() -> {
            // Focus may have left the panel between the recovery completing and this task running.
            if (!listening)
                return;

            if (success) {
                gyro.messageBox(null, 1,
                        AdminTexts.text(space, "ip2RecoveryCompleteTitleText"),
                        AdminTexts.text(space, "ip2RecoveryCompleteText"));
            } else {
                gyro.messageBox(null, 4,
                        AdminTexts.text(space, "ip2RecoveryFailedTitleText"),
                        error != null ? AdminTexts.text(space, "ip2RecoveryFailedWhyText", "error", error)
                                : AdminTexts.text(space, "ip2RecoveryFailedText"));
            }
        });
        onStatusChanged();
    }
}
