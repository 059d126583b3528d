package co.normelin.ip2location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Event log for IP2Location service status tracking.
 * Maintains a log of service events including initialization,
 * updates, and errors, persisted as JSON lines once a log file is set.
 */
public class IP2LocationEventLog {

    /**
     * Created lazily by getInstance. The class-level lock on that method guards creation.
     */
    private static IP2LocationEventLog instance;
    public static final String DEFAULT_LOG_FILE = "ip2location-events.jsonl";

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized IP2LocationEventLog getInstance() {
        if (instance == null) {
            instance = new IP2LocationEventLog();
        }
        return instance;
    }

    private IP2LocationEventLog() {
        // Loaded from file when log file is set
    }

    /** Sets the log file and loads existing entries from it. */
    public void setLogFile(Path logFile) {
        // The write lock covers both the assignment and the reload, so readers never see entries
        // from the previous file mixed with the new one.
        lock.writeLock().lock();
        try {
            this.logFile = logFile;
            // Replaces the in-memory list with the file contents. Entries logged before a file was
            // set are dropped from memory.
            loadFromFile();
            initialized = true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Sets the log directory, using the default log file name inside it. */
    public void setLogDirectory(Path directory) {
        // For example, a directory /var/app gives /var/app/ip2location-events.jsonl.
        setLogFile(directory.resolve(DEFAULT_LOG_FILE));
    }

    /** Returns true if the event log has been initialized with a file. */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Caps the in-memory list and what is kept after loading from disk. The file itself is bounded
     * separately by size-based rotation.
     */
    private static final int MAX_LOG_ENTRIES = 500;
    private static final DateTimeFormatter isoInstantFormatter = DateTimeFormatter.ISO_INSTANT;
    private static final DateTimeFormatter timestampFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public enum EventType {
        INFO,
        WARNING,
        ERROR
    }

    public enum EventCategory {
        INIT_STARTED,
        INIT_COMPLETED,
        INIT_FAILURE,
        DOWNLOAD_STARTED,
        DOWNLOAD_COMPLETED,
        DOWNLOAD_FAILURE,
        DATABASE_CORRUPTION,
        DATABASE_UPDATED,
        LOOKUP_FAILURE,
        LOOKUP_THRESHOLD_EXCEEDED,
        RECOVERY_RECOMMENDED,
        RECOVERY_STARTED,
        RECOVERY_COMPLETED,
        RECOVERY_FAILED,
        RECOVERY_CLEARED,
        CONFIG_CHANGED,
        SERVICE_RECONFIGURED,
        SERVICE_ENABLED,
        SERVICE_DISABLED,
        OTHER
    }

    /**
     * Single log entry with timestamp, severity, and message.
     */
    public static class LogEntry {
        private final Instant timestamp;
        private final EventType type;
        private final EventCategory category;
        private final String message;
        private final String detail; // Optional detailed information

        public LogEntry(Instant timestamp, EventType type, EventCategory category, String message, String detail) {
            this.timestamp = timestamp;
            this.type = type;
            this.category = category;
            this.message = message;
            this.detail = detail;
        }

        public Instant getTimestamp() {
            return timestamp;
        }

        public EventType getType() {
            return type;
        }

        public EventCategory getCategory() {
            return category;
        }

        public String getMessage() {
            return message;
        }

        public String getDetail() {
            return detail;
        }

        /**
         * Returns formatted timestamp for display (yyyy-MM-dd HH:mm:ss, system time zone).
         */
        public String getFormattedTimestamp() {
            return timestampFormatter.format(timestamp.atZone(java.time.ZoneId.systemDefault()));
        }

        /**
         * Returns display text for the event.
         */
        public String getSummary() {
            return String.format("[%s] %s: %s", getFormattedTimestamp(), type.name(), message);
        }

        /** Serializes to JSON for file storage. */
        public String toJson() {
            StringBuilder sb = new StringBuilder();
            // Written as an ISO-8601 UTC instant with a trailing Z, which Instant.parse in
            // fromJson reads back unchanged.
            sb.append("{\"ts\":\"").append(isoInstantFormatter.format(timestamp.atZone(java.time.ZoneId.of("UTC")))).append("\"");
            sb.append(",\"type\":\"").append(type.name()).append("\"");
            sb.append(",\"cat\":\"").append(category.name()).append("\"");
            sb.append(",\"msg\":\"").append(escapeJson(message)).append("\"");
            // A null or empty detail is left out entirely, so fromJson reads it back as null, not
            // as an empty string.
            if (detail != null && !detail.isEmpty()) {
                sb.append(",\"detail\":\"").append(escapeJson(detail)).append("\"");
            }
            sb.append("}");
            return sb.toString();
        }

        /** Deserializes from JSON. */
        public static LogEntry fromJson(String json) {
            // A missing ts, type or cat, a bad timestamp or an unknown enum name makes this return
            // null rather than throw. A missing msg or detail only yields a null field.
            try {
                String ts = extractJsonField(json, "ts");
                String type = extractJsonField(json, "type");
                String cat = extractJsonField(json, "cat");
                String msg = extractJsonField(json, "msg");
                String detail = extractJsonField(json, "detail");

                Instant timestamp = Instant.parse(ts);
                EventType eventType = EventType.valueOf(type);
                EventCategory category = EventCategory.valueOf(cat);

                return new LogEntry(timestamp, eventType, category, unescapeJson(msg), unescapeJson(detail));
            } catch (Exception e) {
                return null;
            }
        }
    }

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final List<LogEntry> entries = new ArrayList<>();
    private Path logFile;
    private boolean initialized = false;

    // Counters for specific error types
    private volatile int initFailures = 0;
    private volatile int lookupErrors = 0;
    private volatile int downloadFailures = 0;
    private volatile int recoveryAttempts = 0;

    /**
     * Logs an information event.
     */
    public void logInfo(EventCategory category, String message) {
        log(EventType.INFO, category, message, null);
    }

    /**
     * Logs a warning event.
     */
    public void logWarning(EventCategory category, String message) {
        log(EventType.WARNING, category, message, null);
    }

    /**
     * Logs an error event.
     */
    public void logError(EventCategory category, String message) {
        log(EventType.ERROR, category, message, null);
        // Only error-level calls feed the counters. Logging the same category through logInfo or
        // logWarning leaves them unchanged.
        updateCounters(category);
    }

    /**
     * Logs an error event with exception details.
     */
    public void logError(EventCategory category, String message, Throwable error) {
        // The detail holds the stack trace, cut to 2000 characters by formatStackTrace.
        String detail = error != null ? formatStackTrace(error) : null;
        log(EventType.ERROR, category, message, detail);
        updateCounters(category);
    }

    /**
     * Logs an event with all details.
     */
    public void log(EventType type, EventCategory category, String message, String detail) {
        // The timestamp is taken before the lock, so under contention list order can differ
        // slightly from timestamp order.
        LogEntry entry = new LogEntry(Instant.now(), type, category, message, detail);

        lock.writeLock().lock();
        try {
            entries.add(entry);
            // Trim old entries if we exceed the maximum
            while (entries.size() > MAX_LOG_ENTRIES) {
                // The list stays in insertion order, so index 0 is always the oldest entry.
                entries.remove(0);
            }
            // Written while the write lock is still held, so file line order matches list order. A
            // slow disk also blocks readers meanwhile.
            appendToFile(entry);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Categories not listed leave every counter untouched. A successful recovery or a clear resets
     * three counters but never recoveryAttempts.
     */
    private synchronized void updateCounters(EventCategory category) {
        switch (category) {
            case INIT_FAILURE:
                initFailures++;
                break;
            case LOOKUP_FAILURE:
            case LOOKUP_THRESHOLD_EXCEEDED:
                lookupErrors++;
                break;
            case DOWNLOAD_FAILURE:
                downloadFailures++;
                break;
            case RECOVERY_STARTED:
                recoveryAttempts++;
                break;
            case RECOVERY_COMPLETED:
            case RECOVERY_CLEARED:
                // Reset error counters after successful recovery
                initFailures = 0;
                lookupErrors = 0;
                downloadFailures = 0;
                break;
        }
    }

    /**
     * Returns the count of initialization failures.
     */
    public int getInitFailureCount() {
        return initFailures;
    }

    /**
     * Returns the count of lookup errors.
     */
    public int getLookupErrorCount() {
        return lookupErrors;
    }

    /**
     * Returns the count of download failures.
     */
    public int getDownloadFailureCount() {
        return downloadFailures;
    }

    /**
     * Returns the count of recovery attempts.
     */
    public int getRecoveryAttemptCount() {
        return recoveryAttempts;
    }

    /**
     * Returns the total error count.
     */
    public int getTotalErrorCount() {
        // Excludes recoveryAttempts.
        return initFailures + lookupErrors + downloadFailures;
    }

    /**
     * Manually resets all error counters.
     */
    public void resetErrorCounters() {
        this.initFailures = 0;
        this.lookupErrors = 0;
        this.downloadFailures = 0;
        // Logged at INFO level, so it does not pass through updateCounters. The counters are
        // already zeroed above, and recoveryAttempts is kept.
        logInfo(EventCategory.RECOVERY_CLEARED, "Error counters reset manually");
    }

    /**
     * Manually resets init failure counter.
     */
    public void resetInitFailureCount() {
        this.initFailures = 0;
        logInfo(EventCategory.RECOVERY_CLEARED, "Init failure counter reset");
    }

    /**
     * Manually resets lookup error counter.
     */
    public void resetLookupErrorCount() {
        this.lookupErrors = 0;
        logInfo(EventCategory.RECOVERY_CLEARED, "Lookup error counter reset");
    }

    /**
     * Manually resets download failure counter.
     */
    public void resetDownloadFailureCount() {
        this.downloadFailures = 0;
        logInfo(EventCategory.RECOVERY_CLEARED, "Download failure counter reset");
    }

    /** Returns a copy of all log entries. */
    public List<LogEntry> getEntries() {
        lock.readLock().lock();
        try {
            // The copy is taken under the read lock, so callers can iterate without holding it.
            // The LogEntry objects are shared, but they have only final fields.
            return Collections.unmodifiableList(new ArrayList<>(entries));
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the most recent log entries.
     *
     * @param maxEntries the maximum number of entries to return
     * @return unmodifiable list of log entries (most recent last)
     */
    public List<LogEntry> getEntries(int maxEntries) {
        lock.readLock().lock();
        try {
            int size = entries.size();
            // A maxEntries of 0 yields an empty list, and a negative value makes subList throw.
            // Example: size 500 with maxEntries 20 returns indices 480 to 499.
            if (size <= maxEntries) {
                return Collections.unmodifiableList(new ArrayList<>(entries));
            }
            return Collections.unmodifiableList(
                    new ArrayList<>(entries.subList(size - maxEntries, size))
            );
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns log entries filtered by type.
     *
     * @param type the event type to filter by
     * @return list of matching log entries
     */
    public List<LogEntry> getEntriesByType(EventType type) {
        lock.readLock().lock();
        try {
            List<LogEntry> filtered = new ArrayList<>();
            for (LogEntry entry : entries) {
                if (entry.getType() == type) {
                    filtered.add(entry);
                }
            }
            // Returns a fresh, mutable list, unlike getEntries.
            return filtered;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns only error entries.
     */
    public List<LogEntry> getErrors() {
        return getEntriesByType(EventType.ERROR);
    }

    /**
     * Returns the total number of entries in the log.
     */
    public int getEntryCount() {
        lock.readLock().lock();
        try {
            return entries.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Reloads entries from the log file. */
    public void refresh() {
        lock.writeLock().lock();
        try {
            // Only the current file is read back. Entries moved to the .old archive, or never
            // written, are gone from memory afterwards.
            loadFromFile();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Clears all log entries, resets error counters and deletes the log file.
     */
    public void clear() {
        lock.writeLock().lock();
        try {
            // recoveryAttempts and the .old archive are left as they are.
            entries.clear();
            initFailures = 0;
            lookupErrors = 0;
            downloadFailures = 0;
            // Delete the log file
            if (logFile != null) {
                try {
                    Files.deleteIfExists(logFile);
                } catch (IOException e) {
                    // Ignore deletion errors
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Loads entries from the log file. */
    private void loadFromFile() {
        entries.clear();
        // With no file set, or a missing file, the list stays empty.
        if (logFile == null || !Files.exists(logFile)) {
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(logFile, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines are skipped, and lines fromJson cannot parse are dropped without
                // notice.
                if (line.isEmpty()) continue;
                LogEntry entry = LogEntry.fromJson(line);
                if (entry != null) {
                    entries.add(entry);
                }
            }
            // Trim to max entries
            while (entries.size() > MAX_LOG_ENTRIES) {
                entries.remove(0);
            }
        } catch (IOException e) {
            // A read error partway through discards everything read so far, leaving an empty log
            // rather than a partial one.
            entries.clear();
        }
    }

    /** Appends entry to file, rotating if needed. */
    private void appendToFile(LogEntry entry) {
        if (logFile == null) return;
        try {
            // Check if rotation is needed (> 1MB)
            if (Files.exists(logFile) && Files.size(logFile) > 1024 * 1024) {
                rotateLogFile();
            }

            Path parentDir = logFile.getParent();
            if (parentDir != null) {
                // Creates missing parent directories so the first write into a new directory
                // succeeds.
                Files.createDirectories(parentDir);
            }

            // One JSON object per line. escapeJson keeps newlines in messages from splitting a
            // record, and readLine plus trim accept both \n and \r\n endings.
            String line = entry.toJson() + System.lineSeparator();
            Files.write(logFile, line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Silent failure on write error
        }
    }

    /** Rotates log file by renaming to .old (keeps only 1 archive). */
    private void rotateLogFile() {
        try {
            // For example, ip2location-events.jsonl becomes ip2location-events.jsonl.old.
            Path oldFile = logFile.resolveSibling(logFile.getFileName() + ".old");
            Files.deleteIfExists(oldFile);
            Files.move(logFile, oldFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // If rotation fails, just delete the file
            try {
                // If the move fails, the current file is removed instead, so its contents are lost
                // and the append starts a new file.
                Files.deleteIfExists(logFile);
            } catch (IOException ignored) {}
        }
    }

    /** Escapes special characters for JSON. */
    private static String escapeJson(String value) {
        if (value == null) return "";
        // Backslashes must be replaced first. Otherwise the backslashes added by the later
        // replacements would be doubled. Other control characters pass through unescaped.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /** Unescapes JSON special characters. */
    private static String unescapeJson(String value) {
        if (value == null) return null;
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(i + 1);
                switch (next) {
                    case '"': result.append('"'); i++; break;
                    case '\\': result.append('\\'); i++; break;
                    case 'n': result.append('\n'); i++; break;
                    case 'r': result.append('\r'); i++; break;
                    case 't': result.append('\t'); i++; break;
                    default: result.append(c); break;
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /** Extracts field value from JSON string. */
    private static String extractJsonField(String json, String field) {
        // Only matches the exact layout toJson writes, with no whitespace around the colon. The
        // first occurrence in the line is the one used.
        String pattern = "\"" + field + "\":\"";
        int start = json.indexOf(pattern);
        if (start < 0) return null;
        start += pattern.length();
        int end = start;
        while (end < json.length()) {
            char c = json.charAt(end);
            if (c == '"') break;
            // Skips the character after a backslash, so an escaped quote does not end the value.
            // The result is still escaped. With no closing quote, the value runs to the end of the
            // line.
            if (c == '\\' && end + 1 < json.length()) end++;
            end++;
        }
        return json.substring(start, end);
    }

    private static String formatStackTrace(Throwable error) {
        java.io.StringWriter sw = new java.io.StringWriter();
        error.printStackTrace(new java.io.PrintWriter(sw));
        String stack = sw.toString();
        // The result is at most 2003 characters: 2000 plus the "...".
        if (stack.length() > 2000) {
            stack = stack.substring(0, 2000) + "...";
        }
        return stack;
    }
}
