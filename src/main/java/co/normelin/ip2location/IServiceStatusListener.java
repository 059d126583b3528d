package co.normelin.ip2location;

import java.time.LocalDate;

/**
 * Interface for receiving IP2Location service status callbacks.
 * Implementations can use these methods to react to service events
 * such as initialization, download progress, database updates,
 * and error conditions.
 * All methods have default no-op implementations, allowing
 * implementers to override only the events they care about.
 */
public interface IServiceStatusListener {

    /**
     * Error types that can be reported by the service.
     */
    enum ErrorType {
        // Download errors
        DOWNLOAD_NETWORK_ERROR,
        /**
         * Each error type sits in at most one of the groups tested by isRecoverable,
         * requiresUserAction and isTransient.
         */
        DOWNLOAD_HTTP_ERROR,
        DOWNLOAD_TOKEN_ERROR,
        DOWNLOAD_PROXY_ERROR,
        DOWNLOAD_EXTRACTION_ERROR,

        // Filesystem errors
        FILESYSTEM_WRITE_ERROR,
        FILESYSTEM_READ_ERROR,
        FILESYSTEM_DIRECTORY_ERROR,
        FILESYSTEM_STATE_ERROR,

        // Database errors
        DATABASE_CORRUPT,
        DATABASE_MISSING,
        DATABASE_MEMORY_ERROR,
        DATABASE_LOOKUP_ERROR,

        // Service errors
        SERVICE_INIT_ERROR,
        SERVICE_RECONFIG_ERROR,

        // Recovery errors
        RECOVERY_FAILED,

        // Unknown
        UNKNOWN;

        /**
         * Returns true if this error type indicates a recoverable state.
         */
        public boolean isRecoverable() {
            // SERVICE_RECONFIG_ERROR, RECOVERY_FAILED and UNKNOWN fall in none of the three
            // groups, so all three methods return false for them.
            switch (this) {
                case FILESYSTEM_STATE_ERROR:
                case DATABASE_CORRUPT:
                case DATABASE_MISSING:
                case DATABASE_LOOKUP_ERROR:
                case SERVICE_INIT_ERROR:
                case DOWNLOAD_EXTRACTION_ERROR:
                    return true;
                // A newly added constant returns false here, and in the two methods below, until
                // it is listed.
                default:
                    return false;
            }
        }

        /**
         * Returns true if the user needs to take action to resolve this error.
         */
        public boolean requiresUserAction() {
            // DOWNLOAD_TOKEN_ERROR counts as needing user action, not as transient, so retrying
            // alone is not expected to clear it.
            switch (this) {
                case DATABASE_MEMORY_ERROR:
                case FILESYSTEM_READ_ERROR:
                case FILESYSTEM_WRITE_ERROR:
                case FILESYSTEM_DIRECTORY_ERROR:
                case DOWNLOAD_TOKEN_ERROR:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Returns true if this error is transient (may resolve on retry).
         */
        public boolean isTransient() {
            // Only the network, HTTP and proxy download errors count as transient.
            // DOWNLOAD_EXTRACTION_ERROR counts as recoverable instead.
            switch (this) {
                case DOWNLOAD_NETWORK_ERROR:
                case DOWNLOAD_HTTP_ERROR:
                case DOWNLOAD_PROXY_ERROR:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Called when the service initialization completes.
     *
     * @param success   {@code true} if initialization was successful,
     *                  {@code false} otherwise
     * @param failure   the cause of the failure (may be null)
     */
    default void onInitialized(boolean success, Throwable failure) {
    }

    /**
     * Called when the service is disposed (shutdown).
     */
    default void onServiceDisposed() {
    }

    /**
     * Called when a database download operation starts.
     */
    default void onDownloadStarted() {
    }

    /**
     * Called when a database download operation completes.
     *
     * @param success {@code true} if the download was successful,
     *                {@code false} otherwise
     */
    default void onDownloadCompleted(boolean success) {
    }

    /**
     * Called when the database has been updated to a new version.
     *
     * @param success {@code true} if the update was successful,
     *                {@code false} otherwise
     * @param updated {@code true} if the database was actually updated,
     *                {@code false} if no update was needed
     */
    default void onDatabaseUpdated(boolean success, boolean updated) {
    }

    /**
     * Called when the database file is loaded into memory for lookups.
     *
     * @param databaseDate the date of the database that was loaded
     * @param fromFilesystem true if loaded from the filesystem cache,
     *                       false if freshly extracted from downloaded archive
     */
    default void onDatabaseLoaded(LocalDate databaseDate, boolean fromFilesystem) {
    }

    /**
     * Called when a check for database updates completes.
     *
     * @param updateAvailable {@code true} if a newer database is available
     */
    default void onUpdateCheckPerformed(boolean updateAvailable) {
    }

    /**
     * Called when service reconfiguration starts.
     */
    default void onReconfigurationStarted() {
    }

    /**
     * Called when service reconfiguration completes.
     *
     * @param success {@code true} if reconfiguration was successful
     */
    default void onReconfigurationCompleted(boolean success, Throwable error) {
    }

    /**
     * Generic status update for any service operation.
     * Can be used for custom status messages or phase information.
     *
     * @param status a human-readable status message
     */
    default void onStatusChanged(String status) {
    }

    /**
     * Called when an error occurs during service operations.
     *
     * @param type the category of error that occurred
     * @param message a human-readable error message
     * @param error the underlying exception (may be null)
     */
    default void onError(ErrorType type, String message, Throwable error) {
    }

    /**
     * Called when a recovery method is recommended based on errors.
     *
     * @param reason the reason recovery is recommended
     * @param automatic true if automatic recovery will be attempted, false if manual intervention is needed
     */
    default void onRecoveryRecommended(String reason, boolean automatic) {
    }

    /**
     * Called when a recovery operation completes.
     *
     * @param success true if recovery was successful
     * @param error the error if recovery failed (may be null)
     */
    default void onRecoveryCompleted(boolean success, Throwable error) {
    }
}
