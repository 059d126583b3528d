package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.comm.PortConfig;

/**
 * Detects the front-end secured ports bound to all interfaces: such a port is reachable without the front-end proxy, and a connection
 * that bypasses the proxy can forge the Host header and is believed secure although it is plain HTTP.
 */
public final class FrontEndBindingCheck {

    private FrontEndBindingCheck() {
    }

    /**
     * @param ports The declared port configurations, or null.
     * @return The description of the front-end secured ports bound to all interfaces, or null when there is none.
     */
    public static String describeOpenBinding(PortConfig[] ports) {
        var sb = new StringBuilder();
        if (ports != null) {
            for (var c : ports) {
                // Null entries are skipped. Only front-end secured ports are reported.
                if (c != null && c.isFrontEndSecured && isAllInterfaces(c.bind)) {
                    // Several ports are joined with commas. For example, 8443 and 9443 give "The
                    // port 8443, 9443 is ...".
                    sb.append(sb.length() == 0 ? "" : ", ").append(c.port);
                }
            }
        }
        if (sb.length() == 0) {
            return null;
        }
        return "The port " + sb + " is front-end secured and bound to all interfaces: " +
               "it is reachable without the front-end proxy, and a connection that bypasses the proxy can forge the Host header " +
               "(the base of the links the server mails) and is believed secure although it is plain HTTP. Bind the port to the address " +
               "the proxy connects to (bindAddress), or keep it closed to everything but the proxy.";
    }

    /**
     * @param bind The bind address of the port, possibly null or empty.
     * @return Whether the port is bound to all interfaces: null, empty, or a wildcard address.
     */
    private static boolean isAllInterfaces(String bind) {
        // These are exact string matches: any other spelling of a wildcard address is not
        // reported. A missing bind address counts as all interfaces.
        return bind == null || bind.isEmpty() || bind.equals("0.0.0.0") || bind.equals("::") || bind.equals("[::]");
    }

    /**
     * Logs a warning when a front-end secured port is bound to all interfaces.
     *
     * @param ports The declared port configurations, or null.
     * @return Whether a warning was logged.
     */
    public static boolean warnOpenBinding(PortConfig[] ports) {
        var warning = describeOpenBinding(ports);
        if (warning == null) {
            return false;
        }
        ILog.WARNING(FrontEndBindingCheck.class, warning);
        return true;
    }
}
