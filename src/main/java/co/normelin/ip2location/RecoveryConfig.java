package co.normelin.ip2location;

/**
 * Configuration for automatic recovery from database corruption/initialization failures.
 * 
 * <p>This configuration controls how the GeoIP service responds to failures:</p>
 * <ul>
 *   <li>Which action to take when a failure is detected</li>
 *   <li>Thresholds for triggering recovery actions</li>
 *   <li>Notification behavior</li>
 * </ul>
 * 
 * <h3>Usage:</h3>
 * <pre>{@code
 * // Fully automatic recovery
 * RecoveryConfig config = RecoveryConfig.automatic();
 * 
 * // Notify only (default)
 * RecoveryConfig config = RecoveryConfig.defaults();
 * 
 * // Custom configuration
 * RecoveryConfig config = RecoveryConfig.builder()
 *     .recoveryAction(RecoveryAction.AUTOMATIC)
 *     .initFailureThreshold(2)
 *     .lookupErrorThreshold(10)
 *     .build();
 * }</pre>
 * 
 */
public final class RecoveryConfig {
    
    /**
     * Action to take when database corruption/failure is detected.
     */
    public enum RecoveryAction {
        /**
         * Automatically recover the database
         */
        AUTOMATIC,
        
        /**
         * Log error and notify listeners but take no action (default)
         */
        NOTIFY_ONLY,
        
        /**
         * Disable the service entirely
         */
        DISABLE_SERVICE
    }
    
    // Default thresholds
    public static final int DEFAULT_INIT_FAILURE_THRESHOLD = 2;
    /**
     * These constants seed the builder, so changing one changes defaults() and every preset that
     * does not override it.
     */
    public static final int DEFAULT_LOOKUP_ERROR_THRESHOLD = 10;
    public static final int DEFAULT_MAX_AUTO_RECOVERY_ATTEMPTS = 3;
    /**
     * The unit is minutes, matching autoRecoveryCooldownMinutes.
     */
    public static final int DEFAULT_AUTO_RECOVERY_COOLDOWN_MINUTES = 60;
    
    private final RecoveryAction recoveryAction;
    private final int initFailureThreshold;
    private final int lookupErrorThreshold;
    private final boolean recoverOnDownloadFailure;
    private final boolean recoverOnCorruption;
    private final int maxAutoRecoveryAttempts;
    private final int autoRecoveryCooldownMinutes;
    private final boolean notifyOnTransientErrors;
    
    /**
     * All fields are copied and final, so a built config is immutable. Later changes to the same
     * builder do not affect it.
     */
    private RecoveryConfig(Builder builder) {
        this.recoveryAction = builder.recoveryAction;
        this.initFailureThreshold = builder.initFailureThreshold;
        this.lookupErrorThreshold = builder.lookupErrorThreshold;
        this.recoverOnDownloadFailure = builder.recoverOnDownloadFailure;
        this.recoverOnCorruption = builder.recoverOnCorruption;
        this.maxAutoRecoveryAttempts = builder.maxAutoRecoveryAttempts;
        this.autoRecoveryCooldownMinutes = builder.autoRecoveryCooldownMinutes;
        this.notifyOnTransientErrors = builder.notifyOnTransientErrors;
    }
    
    /**
     * Creates a new builder for customizing recovery configuration.
     */
    public static Builder builder() {
        // Each call returns a fresh builder holding the defaults.
        return new Builder();
    }
    
    /**
     * Default configuration: notify only, no automatic recovery.
     * Thresholds:
     * - initFailureThreshold: 2 consecutive failures
     * - lookupErrorThreshold: 10 consecutive errors
     * - Max auto recovery attempts: 3
     * - Cooldown: 60 minutes between recovery attempts
     */
    public static RecoveryConfig defaults() {
        // Gives NOTIFY_ONLY, with recoverOnCorruption true and recoverOnDownloadFailure false.
        return builder().build();
    }
    
    /**
     * Automatic recovery enabled.
     * Thresholds:
     * - initFailureThreshold: 2 consecutive failures
     * - lookupErrorThreshold: 10 consecutive errors
     * - Max auto recovery attempts: 3
     * - Cooldown: 60 minutes between recovery attempts
     * - recoverOnDownloadFailure: true
     * - recoverOnCorruption: true
     */
    public static RecoveryConfig automatic() {
        // Thresholds stay at their defaults of 2 init failures and 10 lookup errors.
        return builder()
                .recoveryAction(RecoveryAction.AUTOMATIC)
                .recoverOnDownloadFailure(true)
                .recoverOnCorruption(true)
                .build();
    }
    
    /**
     * Strict configuration: lower thresholds, disables the service on failure.
     * Thresholds:
     * - initFailureThreshold: 1 failure (immediate)
     * - lookupErrorThreshold: 5 consecutive errors
     * - recoverAction: DISABLE_SERVICE
     */
    public static RecoveryConfig strict() {
        // Everything not set here keeps builder defaults: 3 attempts, 60-minute cooldown,
        // recoverOnCorruption true, recoverOnDownloadFailure false.
        return builder()
                .recoveryAction(RecoveryAction.DISABLE_SERVICE)
                .initFailureThreshold(1)
                .lookupErrorThreshold(5)
                .build();
    }
    
    /**
     * Gets the action to take when corruption is detected.
     */
    public RecoveryAction getRecoveryAction() {
        return recoveryAction;
    }
    
    /**
     * Gets the number of consecutive init failures before triggering recovery.
     */
    public int getInitFailureThreshold() {
        return initFailureThreshold;
    }
    
    /**
     * Gets the number of consecutive lookup errors before triggering recovery.
     */
    public int getLookupErrorThreshold() {
        return lookupErrorThreshold;
    }
    
    /**
     * Gets whether to trigger recovery on download failure.
     */
    public boolean isRecoverOnDownloadFailure() {
        return recoverOnDownloadFailure;
    }
    
    /**
     * Gets whether to trigger recovery on detected database corruption.
     */
    public boolean isRecoverOnCorruption() {
        return recoverOnCorruption;
    }
    
    /**
     * Gets the maximum number of automatic recovery attempts before giving up.
     */
    public int getMaxAutoRecoveryAttempts() {
        return maxAutoRecoveryAttempts;
    }
    
    /**
     * Gets the cooldown period in minutes between automatic recovery attempts.
     */
    public int getAutoRecoveryCooldownMinutes() {
        return autoRecoveryCooldownMinutes;
    }
    
    /**
     * Gets whether to notify listeners on transient errors (below threshold).
     */
    public boolean isNotifyOnTransientErrors() {
        return notifyOnTransientErrors;
    }
    
    /**
     * Checks if this config enables automatic recovery.
     */
    public boolean isAutoRecoveryEnabled() {
        // Only AUTOMATIC counts; NOTIFY_ONLY and DISABLE_SERVICE both return false.
        return recoveryAction == RecoveryAction.AUTOMATIC;
    }
    
    @Override
    public String toString() {
        return "RecoveryConfig{" +
                "action=" + recoveryAction +
                ", initThreshold=" + initFailureThreshold +
                ", lookupThreshold=" + lookupErrorThreshold +
                ", onDownloadFailure=" + recoverOnDownloadFailure +
                ", onCorruption=" + recoverOnCorruption +
                ", maxAttempts=" + maxAutoRecoveryAttempts +
                ", cooldownMins=" + autoRecoveryCooldownMinutes +
                '}';
    }
    
    /**
     * Builder for {@link RecoveryConfig}.
     */
    public static final class Builder {
        private RecoveryAction recoveryAction = RecoveryAction.NOTIFY_ONLY;
        private int initFailureThreshold = DEFAULT_INIT_FAILURE_THRESHOLD;
        private int lookupErrorThreshold = DEFAULT_LOOKUP_ERROR_THRESHOLD;
        /**
         * Among the presets, only automatic() turns this on.
         */
        private boolean recoverOnDownloadFailure = false;
        /**
         * Defaults to true, so defaults() and strict() also report true here, not only
         * automatic().
         */
        private boolean recoverOnCorruption = true;
        private int maxAutoRecoveryAttempts = DEFAULT_MAX_AUTO_RECOVERY_ATTEMPTS;
        private int autoRecoveryCooldownMinutes = DEFAULT_AUTO_RECOVERY_COOLDOWN_MINUTES;
        private boolean notifyOnTransientErrors = false;
        
        /**
         * Sets the action to take when corruption is detected.
         * Default: {@link RecoveryAction#NOTIFY_ONLY}
         */
        public Builder recoveryAction(RecoveryAction action) {
            // null falls back to NOTIFY_ONLY, so getRecoveryAction never returns null and
            // isAutoRecoveryEnabled always has a definite answer.
            this.recoveryAction = action != null ? action : RecoveryAction.NOTIFY_ONLY;
            return this;
        }
        
        /**
         * Sets the number of consecutive init failures before triggering recovery.
         * Default: 2
         */
        public Builder initFailureThreshold(int threshold) {
            // Clamped to at least 1. Passing 0 or -5 stores 1, meaning the first init failure
            // reaches the threshold.
            this.initFailureThreshold = Math.max(1, threshold);
            return this;
        }
        
        /**
         * Sets the number of consecutive lookup errors before triggering recovery.
         * Default: 10
         */
        public Builder lookupErrorThreshold(int threshold) {
            // Clamped to at least 1, so 0 or negative values mean a single lookup error reaches
            // the threshold.
            this.lookupErrorThreshold = Math.max(1, threshold);
            return this;
        }
        
        /**
         * Sets whether to trigger recovery on download failure.
         * Default: false
         */
        public Builder recoverOnDownloadFailure(boolean recover) {
            this.recoverOnDownloadFailure = recover;
            return this;
        }
        
        /**
         * Sets whether to trigger recovery on detected database corruption.
         * Default: true
         */
        public Builder recoverOnCorruption(boolean recover) {
            this.recoverOnCorruption = recover;
            return this;
        }
        
        /**
         * Sets the maximum number of automatic recovery attempts.
         * Default: 3
         */
        public Builder maxAutoRecoveryAttempts(int max) {
            // Clamped to at least 1; a config can never allow zero attempts.
            this.maxAutoRecoveryAttempts = Math.max(1, max);
            return this;
        }
        
        /**
         * Sets the cooldown period between automatic recovery attempts in minutes.
         * Default: 60
         */
        public Builder autoRecoveryCooldownMinutes(int minutes) {
            // Clamped to at least one minute, so there is no zero or negative cooldown between
            // attempts.
            this.autoRecoveryCooldownMinutes = Math.max(1, minutes);
            return this;
        }
        
        /**
         * Sets whether to notify listeners on transient errors (below threshold).
         * Default: false
         */
        public Builder notifyOnTransientErrors(boolean notify) {
            this.notifyOnTransientErrors = notify;
            return this;
        }
        
        /**
         * Builds a new {@link RecoveryConfig} with the configured settings.
         */
        public RecoveryConfig build() {
            return new RecoveryConfig(this);
        }
    }
}
