package co.normelin.ip2location;

/**
 * Receives the service's log messages.
 *
 * <p>The level is 0 for information, 1 for a warning and 2 for an error.
 */
public interface IEventLogger {

    /**
     * Logs a message.
     *
     * @param source    the class that reports the event
     * @param level     0 = info, 1 = warning, 2 = error
     * @param message   the message
     * @param t         the cause, or null
     */
    void logEvent(Class<?> source, int level, String message, Throwable t);

    /**
     * Logs a message without a cause.
     */
    default void logEvent(Class<?> source, int level, String message) {
        logEvent(source, level, message, null);
    }

    /**
     * Returns a logger that discards every message.
     */
    static IEventLogger nullLogger() {
        return (source, level, message, t) -> {};
    }
}
