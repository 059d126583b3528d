package co.normelin.ip2location;

/**
 * Called when a service has finished initializing, or a download has finished.
 */
@FunctionalInterface
public interface IInitializationCallback {

    /**
     * @param service   the service that reports
     * @param success   true if the database is loaded
     * @param error     the failure, or null
     */
    void onInitialized(IP2LocationService service, boolean success, Throwable error);
}
