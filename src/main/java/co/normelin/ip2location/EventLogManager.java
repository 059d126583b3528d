package co.normelin.ip2location;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/// Singleton manager for IP2Location event logging.
///
/// This class provides centralized event logging functionality with:
/// - File-based persistence as pipe-separated lines
/// - Automatic log rotation (max 1000 entries)
/// - Thread-safe operations
/// - Severity filtering
///
/// ## Usage Example
/// ```java
/// // Log events
/// eventLogManager.logInfo(EventType.SERVICE_STARTED, "Service started successfully");
/// eventLogManager.logError(EventType.DOWNLOAD_FAILED, "Download failed", exception);
///
/// // Retrieve events
/// List<EventEntry> recent = eventLogManager.getRecentEvents(50);
/// List<EventEntry> errors = eventLogManager.getErrorsOnly(20);
/// ```
public final class EventLogManager {

    /// Maximum number of log entries to retain.
    public static final int MAX_LOG_ENTRIES = 1000;

    /// Default log file name.
    public static final String DEFAULT_LOG_FILE = "ip2location-events.log";

    /**
     * volatile is required for the double-checked locking in getInstance. Without it, another
     * thread could see a non-null reference to a partly constructed manager.
     */
    private static volatile EventLogManager instance;

    /**
     * This pattern has no zone, so it is used only with the system default zone for display.
     * Stored lines use isoFormatter in UTC.
     */
    private static final DateTimeFormatter dateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /// Event log severity levels.
    public enum Level {
        INFO,
        WARNING,
        ERROR
    }

    /// Event types for categorizing log entries.
    public enum EventType {
        // Service lifecycle
        SERVICE_STARTED("Service started"),
        SERVICE_STOPPED("Service stopped"),
        SERVICE_CONFIGURED("Service configured"),
        SERVICE_RECONFIGURED("Service reconfigured"),

        // Download events
        DOWNLOAD_STARTED("Download started"),
        DOWNLOAD_COMPLETED("Download completed"),
        DOWNLOAD_FAILED("Download failed"),

        // Database events
        DATABASE_LOADED("Database loaded"),
        DATABASE_UPDATED("Database updated"),
        DATABASE_CORRUPT("Database corruption detected"),
        DATABASE_LOOKUP_ERROR("Database lookup error"),

        // Recovery events
        RECOVERY_RECOMMENDED("Recovery recommended"),
        RECOVERY_STARTED("Recovery started"),
        RECOVERY_COMPLETED("Recovery completed"),
        RECOVERY_FAILED("Recovery failed"),
        RECOVERY_CLEARED("Recovery cleared"),

        // Initialization events
        INIT_FAILURE("Initialization failure"),

        // Error categories
        NETWORK_ERROR("Network error"),
        TOKEN_ERROR("Token error"),
        FILE_ERROR("File system error"),

        // Generic
        INFO("Information"),
        WARNING("Warning"),
        ERROR("Error");

        private final String description;

        EventType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Replaced only under the write lock in setLogFilePath.
     */
    private Path logFile;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Read without the lock in log(), so disabling only affects calls that have not yet passed
     * that check. Entries logged while disabled are dropped, not buffered.
     */
    private volatile boolean enabled = true;
    private volatile boolean initialized = false;

    /// Gets the singleton instance of the event log manager.
    ///
    /// @return the singleton instance
    public static EventLogManager getInstance() {
        // Reading the volatile field once into a local saves a second volatile read on the common
        // path, where the instance already exists.
        EventLogManager result = instance;
        if (result == null) {
            synchronized (EventLogManager.class) {
                result = instance;
                if (result == null) {
                    instance = result = new EventLogManager();
                }
            }
        }
        return result;
    }

    private EventLogManager() {
        this.logFile = Paths.get(DEFAULT_LOG_FILE);
    }

    /// Sets the log file path.
    ///
    /// @param logFilePath the path to the log file
    public void setLogFilePath(Path logFilePath) {
        lock.writeLock().lock();
        try {
            this.logFile = logFilePath;
            // Reset so the next append runs initialize again and creates the new path's parent
            // directories and file.
            this.initialized = false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /// Sets the log file path using a string.
    ///
    /// @param logFilePath the path to the log file
    public void setLogFilePath(String logFilePath) {
        setLogFilePath(Paths.get(logFilePath));
    }

    /// Returns the current log file path.
    ///
    /// @return the log file path
    public Path getLogFilePath() {
        return logFile;
    }

    /// Enables or disables event logging.
    ///
    /// @param enabled true to enable logging, false to disable
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /// Returns whether event logging is enabled.
    ///
    /// @return true if enabled
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * ISO_INSTANT always writes UTC with a trailing Z, e.g. "2024-01-15T10:30:00Z", plus
     * fractional seconds when they are non-zero. parseLine reads it back with Instant.parse, so
     * any change here must stay parseable by that call.
     */
    private static final DateTimeFormatter isoFormatter =
            DateTimeFormatter.ISO_INSTANT;

    /// Initializes the event log file, creating it if necessary.
    ///
    /// @return true if successful
    public boolean initialize() {
        lock.writeLock().lock();
        try {
            // After one success, further calls return true without touching the file system until
            // setLogFilePath resets the flag.
            if (initialized) {
                return true;
            }

            // Create parent directories if needed
            Path parentDir = logFile.getParent();
            if (parentDir != null && !Files.exists(parentDir)) {
                Files.createDirectories(parentDir);
            }

            // Create log file if it doesn't exist
            if (!Files.exists(logFile)) {
                // The write lock only excludes threads using this manager. If another process
                // creates the file between the check and this call, createFile throws and
                // initialize returns false.
                Files.createFile(logFile);
            }

            initialized = true;
            return true;

        } catch (IOException e) {
            // On failure initialized stays false, so every later append retries initialize.
            System.err.println("Failed to initialize event log: " + e.getMessage());
            return false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    // =========================================================================
    // Logging Methods
    // =========================================================================

    /// Logs an informational event.
    ///
    /// @param eventType the event type
    /// @param message additional context message
    public void logInfo(EventType eventType, String message) {
        log(Level.INFO, eventType, message);
    }

    /// Logs a warning event.
    ///
    /// @param eventType the event type
    /// @param message warning description
    public void logWarning(EventType eventType, String message) {
        log(Level.WARNING, eventType, message);
    }

    /// Logs an error event.
    ///
    /// @param eventType the event type
    /// @param message error description
    public void logError(EventType eventType, String message) {
        log(Level.ERROR, eventType, message);
    }

    /// Logs an error event with an exception.
    ///
    /// The exception's class name and message are appended to the provided message.
    ///
    /// @param eventType the event type
    /// @param message error description
    /// @param cause the exception that caused the error
    public void logError(EventType eventType, String message, Throwable cause) {
        String fullMessage = message;
        if (cause != null) {
            // A cause with no message yields text such as "Download failed - IOException: null".
            fullMessage += " - " + cause.getClass().getSimpleName() + ": " + cause.getMessage();
        }
        log(Level.ERROR, eventType, fullMessage);
    }

    /// Logs an event with the specified level.
    ///
    /// @param level the severity level
    /// @param eventType the event type
    /// @param message event description
    public void log(Level level, EventType eventType, String message) {
        // Only the enabled flag is checked here. A null level or type later fails in toLogLine
        // with NullPointerException, which propagates to the caller.
        if (!enabled) {
            return;
        }

        EventEntry entry = new EventEntry(level, eventType, message);
        appendEntry(entry);
    }

    /// Logs an event from an ErrorType.
    ///
    /// Automatically maps the error type to an appropriate event type
    /// and severity level.
    ///
    /// @param errorType the error type
    /// @param message error description
    /// @param cause the exception (may be null)
    public void logFromErrorType(IServiceStatusListener.ErrorType errorType, String message, Throwable cause) {
        // A null errorType throws NullPointerException in mapErrorType.
        EventType eventType = mapErrorType(errorType);
        // Transient error types map to WARNING. This level is used only on the path without a
        // cause, since logError always records ERROR.
        Level level = errorType.isTransient() ? Level.WARNING : Level.ERROR;

        if (cause != null) {
            logError(eventType, message, cause);
        } else {
            log(level, eventType, message);
        }
    }

    /// Maps an ErrorType to an EventType.
    private EventType mapErrorType(IServiceStatusListener.ErrorType errorType) {
        return switch (errorType) {
            case DOWNLOAD_NETWORK_ERROR, DOWNLOAD_PROXY_ERROR -> EventType.NETWORK_ERROR;
            case DOWNLOAD_HTTP_ERROR, DOWNLOAD_TOKEN_ERROR -> EventType.TOKEN_ERROR;
            case DOWNLOAD_EXTRACTION_ERROR -> EventType.DOWNLOAD_FAILED;
            case FILESYSTEM_WRITE_ERROR, FILESYSTEM_READ_ERROR,
                 FILESYSTEM_DIRECTORY_ERROR, FILESYSTEM_STATE_ERROR -> EventType.FILE_ERROR;
            case DATABASE_CORRUPT -> EventType.DATABASE_CORRUPT;
            case DATABASE_MISSING, DATABASE_MEMORY_ERROR, DATABASE_LOOKUP_ERROR -> EventType.DATABASE_LOOKUP_ERROR;
            case SERVICE_INIT_ERROR -> EventType.INIT_FAILURE;
            case SERVICE_RECONFIG_ERROR -> EventType.SERVICE_RECONFIGURED;
            case RECOVERY_FAILED -> EventType.RECOVERY_FAILED;
            // Every ErrorType not listed above, including ones added later, is logged as the
            // generic ERROR type.
            default -> EventType.ERROR;
        };
    }

    // =========================================================================
    // Log File Operations
    // =========================================================================

    /// Appends an entry to the log file.
    ///
    /// Example line: `2024-01-15T10:30:00Z|INFO|SERVICE_STARTED|Service started successfully`
    private void appendEntry(EventEntry entry) {
        // The write lock spans both the append and the trim, so readers holding the read lock
        // never see the file mid-rewrite by trimLog.
        lock.writeLock().lock();
        try {
            // The write lock is reentrant, so calling initialize while holding it does not
            // deadlock. Its result is ignored: if it failed, the CREATE option below still creates
            // the file but not missing parent directories; in that case the write throws and is
            // reported below.
            if (!initialized) {
                initialize();
            }

            // Append to log file in simple pipe-separated format
            try (BufferedWriter writer = Files.newBufferedWriter(
                    logFile,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND)) {

                // toLogLine escapes pipes and line breaks, so each entry occupies exactly one
                // line. trimLog and the readers depend on one line per entry.
                writer.write(entry.toLogLine());
                writer.newLine();
            }

            // Trim log if it exceeds maximum entries
            trimLog();

        } catch (IOException e) {
            System.err.println("Failed to write to event log: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /// Trims the log file to maintain the maximum number of entries.
    /// Keeps the most recent entries.
    private void trimLog() {
        try {
            // The whole file is read on every append. Because trimming follows each write, it
            // holds at most MAX_LOG_ENTRIES + 1 lines in steady state. Example: 1001 lines gives
            // subList(1, 1001), keeping the newest 1000. Lines are counted raw, so blank or
            // unparseable lines also use up slots. If trimming fails, the error is dropped and the
            // file can grow until a later trim succeeds.
            List<String> lines = Files.readAllLines(logFile, StandardCharsets.UTF_8);
            if (lines.size() > MAX_LOG_ENTRIES) {
                // Keep only the most recent entries
                List<String> recentLines = lines.subList(lines.size() - MAX_LOG_ENTRIES, lines.size());
                // Files.write with no options truncates and overwrites the existing file.
                Files.write(logFile, recentLines, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Ignore trimming errors
        }
    }

    // =========================================================================
    // Log Retrieval Methods
    // =========================================================================

    /// Returns all events from the log, ordered from newest to oldest.
    ///
    /// @return list of event entries
    public List<EventEntry> getAllEvents() {
        // With Integer.MAX_VALUE, totalEntries - count is negative without overflowing, and
        // Math.max clamps the start to 0.
        return getRecentEvents(Integer.MAX_VALUE);
    }

    /// Returns the most recent events up to the specified count.
    ///
    /// @param count maximum number of events to return
    /// @return list of event entries (newest first)
    public List<EventEntry> getRecentEvents(int count) {
        lock.readLock().lock();
        try {
            // A missing file reads as an empty, mutable list, not as an error.
            if (!Files.exists(logFile)) {
                return new ArrayList<>();
            }

            List<EventEntry> entries = new ArrayList<>();
            try (BufferedReader reader = Files.newBufferedReader(logFile, StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines that fail to parse are skipped silently, so the result can be shorter
                    // than getEventCount().
                    EventEntry entry = EventEntry.parseLine(line);
                    if (entry != null) {
                        entries.add(entry);
                    }
                }
            }

            // Return most recent first, limited to count
            int totalEntries = entries.size();
            // count must not be negative: with 10 entries and count -1 the start is 11, and
            // subList throws IndexOutOfBoundsException. Example: 1000 entries and count 50 give
            // entries 950 to 999, reversed so the newest comes first. A count of 0 gives an empty
            // list.
            int startIndex = Math.max(0, totalEntries - count);
            // The subList view is copied first, so reversing does not touch the backing list.
            List<EventEntry> result = new ArrayList<>(entries.subList(startIndex, totalEntries));
            Collections.reverse(result);
            return result;

        } catch (IOException e) {
            System.err.println("Failed to read event log: " + e.getMessage());
            return new ArrayList<>();
        } finally {
            lock.readLock().unlock();
        }
    }

    /// Returns events filtered by error level only.
    ///
    /// @param count maximum number of events to return
    /// @return list of error event entries (newest first)
    public List<EventEntry> getErrorsOnly(int count) {
        return getEventsByLevel(Level.ERROR, count);
    }

    /// Returns events filtered by warning level only.
    ///
    /// @param count maximum number of events to return
    /// @return list of warning event entries (newest first)
    public List<EventEntry> getWarningsOnly(int count) {
        return getEventsByLevel(Level.WARNING, count);
    }

    /// Returns events filtered by severity level.
    ///
    /// @param level the severity level to filter by
    /// @param count maximum number of events to return
    /// @return list of event entries (newest first)
    public List<EventEntry> getEventsByLevel(Level level, int count) {
        // The log is capped at MAX_LOG_ENTRIES, so this reads every entry. The size check runs
        // after adding, so a count of 0 or less still returns the first match.
        List<EventEntry> allEvents = getRecentEvents(MAX_LOG_ENTRIES);
        List<EventEntry> result = new ArrayList<>();

        for (EventEntry entry : allEvents) {
            if (entry.getLevel() == level) {
                result.add(entry);
                if (result.size() >= count) {
                    break;
                }
            }
        }

        return result;
    }

    /// Returns events filtered by event type.
    ///
    /// @param eventType the event type to filter by
    /// @param count maximum number of events to return
    /// @return list of event entries (newest first)
    public List<EventEntry> getEventsByType(EventType eventType, int count) {
        List<EventEntry> allEvents = getRecentEvents(MAX_LOG_ENTRIES);
        List<EventEntry> result = new ArrayList<>();

        for (EventEntry entry : allEvents) {
            if (entry.getType() == eventType) {
                result.add(entry);
                if (result.size() >= count) {
                    break;
                }
            }
        }

        return result;
    }

    /// Returns the total number of entries in the log.
    ///
    /// @return entry count
    public int getEventCount() {
        // This counts raw lines, including blank and unparseable ones, so it can exceed
        // getAllEvents().size().
        lock.readLock().lock();
        try {
            if (!Files.exists(logFile)) {
                return 0;
            }
            int count = 0;
            try (BufferedReader reader = Files.newBufferedReader(logFile, StandardCharsets.UTF_8)) {
                while (reader.readLine() != null) {
                    count++;
                }
            }
            return count;
        } catch (IOException e) {
            // Read failures return 0 silently, the same as an empty log.
            return 0;
        } finally {
            lock.readLock().unlock();
        }
    }

    /// Returns statistics about the event log.
    ///
    /// @return log statistics
    public LogStatistics getStatistics() {
        // Oldest and newest are found by comparison rather than by list position, so entries out
        // of time order (for example after a clock change) still give the true range. For an empty
        // log both stay null.
        List<EventEntry> allEvents = getAllEvents();

        int total = allEvents.size();
        int infoCount = 0;
        int warningCount = 0;
        int errorCount = 0;
        Instant oldestEntry = null;
        Instant newestEntry = null;

        for (EventEntry entry : allEvents) {
            switch (entry.getLevel()) {
                case INFO -> infoCount++;
                case WARNING -> warningCount++;
                case ERROR -> errorCount++;
            }

            Instant timestamp = entry.getTimestamp();
            if (oldestEntry == null || timestamp.isBefore(oldestEntry)) {
                oldestEntry = timestamp;
            }
            if (newestEntry == null || timestamp.isAfter(newestEntry)) {
                newestEntry = timestamp;
            }
        }

        return new LogStatistics(total, infoCount, warningCount, errorCount, oldestEntry, newestEntry);
    }

    /// Clears all entries from the log.
    ///
    /// @return true if successful
    public boolean clearLog() {
        lock.writeLock().lock();
        try {
            // Delete and create both run under the write lock, so no reader in this manager sees
            // the gap between them. The parent directory is not created; if it is missing,
            // createFile fails and false is returned.
            if (Files.exists(logFile)) {
                Files.delete(logFile);
            }
            Files.createFile(logFile);
            return true;
        } catch (IOException e) {
            System.err.println("Failed to clear event log: " + e.getMessage());
            return false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /// Returns whether the log file exists.
    ///
    /// @return true if log file exists
    public boolean logFileExists() {
        return Files.exists(logFile);
    }

    /// Statistics about the event log.
    public static final class LogStatistics {
        private final int totalCount;
        private final int infoCount;
        private final int warningCount;
        private final int errorCount;
        /**
         * Null when the log had no parseable entries; newestEntry likewise.
         */
        private final Instant oldestEntry;
        private final Instant newestEntry;

        LogStatistics(int totalCount, int infoCount, int warningCount, int errorCount,
                      Instant oldestEntry, Instant newestEntry) {
            this.totalCount = totalCount;
            this.infoCount = infoCount;
            this.warningCount = warningCount;
            this.errorCount = errorCount;
            this.oldestEntry = oldestEntry;
            this.newestEntry = newestEntry;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public int getInfoCount() {
            return infoCount;
        }

        public int getWarningCount() {
            return warningCount;
        }

        public int getErrorCount() {
            return errorCount;
        }

        public Instant getOldestEntry() {
            return oldestEntry;
        }

        public Instant getNewestEntry() {
            return newestEntry;
        }

        @Override
        public String toString() {
            // The oldest and newest timestamps are left out.
            return "LogStatistics{" +
                    "total=" + totalCount +
                    ", info=" + infoCount +
                    ", warning=" + warningCount +
                    ", error=" + errorCount +
                    '}';
        }
    }

    /// An event log entry.
    ///
    /// This class represents a single event in the log file, containing
    /// the timestamp, severity level, event type, and message.
    public static final class EventEntry {

        private final Instant timestamp;
        private final Level level;
        private final EventType type;
        private final String message;

        public EventEntry(Instant timestamp, Level level, EventType type, String message) {
            this.timestamp = timestamp;
            this.level = level;
            this.type = type;
            // A null message is stored as the empty string, so toLogLine never sees null here.
            this.message = message != null ? message : "";
        }

        public EventEntry(Level level, EventType type, String message) {
            // The timestamp is taken when the entry is created, before it is written under the
            // lock.
            this(Instant.now(), level, type, message);
        }

        public Instant getTimestamp() {
            return timestamp;
        }

        public Level getLevel() {
            return level;
        }

        public EventType getType() {
            return type;
        }

        public String getMessage() {
            return message;
        }

        /// Returns the timestamp formatted for display.
        ///
        /// @return formatted timestamp string
        public String getFormattedTimestamp() {
            // The instant is converted to the system default zone, so the same stored UTC time
            // shows different clock times on machines in different zones.
            return dateTimeFormatter.format(
                    timestamp.atZone(ZoneId.systemDefault()));
        }

        /// Returns a display-friendly string representation.
        ///
        /// @return formatted string for UI display
        public String toDisplayString() {
            return getFormattedTimestamp() + " [" + level + "] " +
                    type.getDescription() + ": " + message;
        }

        /// Converts the entry to a single-line format for file storage.
        ///
        /// Format: `2024-01-15T10:30:00Z|INFO|SERVICE_STARTED|Service started successfully`
        ///
        /// @return pipe-separated line for file storage
        public String toLogLine() {
            // Escape backslashes, pipe characters and line breaks in the message
            String escapedMessage = message
                    .replace("\\", "\\\\")
                    .replace("|", "\\|")
                    .replace("\n", "\\n")
                    .replace("\r", "");

            // Example: message "a|b", then a newline, then "c" is stored as "a\|b\nc". A carriage
            // return is dropped, so CRLF comes back as a plain newline. The first three fields
            // never contain a pipe, which lets parseLine split on the first three.
            return isoFormatter.format(timestamp) + "|" +
                    level.name() + "|" +
                    type.name() + "|" +
                    escapedMessage;
        }

        /// Parses a log line into an EventEntry.
        ///
        /// @param line the log line to parse
        /// @return parsed entry, or null if invalid
        static EventEntry parseLine(String line) {
            // Blank lines yield null and are skipped by readers.
            if (line == null || line.isEmpty()) {
                return null;
            }

            // The limit of 4 keeps everything after the third pipe in the message, including
            // escaped pipes. Without it, "\|" would still split, because the regex matches every
            // pipe character.
            String[] parts = line.split("\\|", 4);
            if (parts.length < 4) {
                return null;
            }

            try {
                // Any parse failure, such as a level or type name that no longer exists in the
                // enums, returns null, and readers skip that line.
                Instant timestamp = Instant.parse(parts[0]);
                Level level = Level.valueOf(parts[1]);
                EventType type = EventType.valueOf(parts[2]);
                // This reverses toLogLine's escaping; carriage returns removed on write are not
                // restored.
                String message = unescapeMessage(parts[3]);

                return new EventEntry(timestamp, level, type, message);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return toDisplayString();
        }

        /// Decodes an escaped message in a single pass; unknown escapes are kept as they are.
        private static String unescapeMessage(String s) {
            StringBuilder sb = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\' && i + 1 < s.length()) {
                    char next = s.charAt(i + 1);
                    if (next == 'n') {
                        sb.append('\n');
                        i++;
                        continue;
                    }
                    if (next == '|' || next == '\\') {
                        sb.append(next);
                        i++;
                        continue;
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }
    }
}
