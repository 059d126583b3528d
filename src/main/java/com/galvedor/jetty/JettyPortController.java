package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.comm.IPortController;
import com.galvedor.comm.PortConfig;
import com.galvedor.prop.IWebServerPortConfig;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Adapter exposing a {@link ServerConnector} through the generic contract
 * {@link IPortController}.
 */
class JettyPortController implements IPortController {

    private final Server server;
    final IWebServerPortConfig config;
    /** The connector under control: {@code null} until it is installed, and after
     * {@link #dispose}. */
    volatile ServerConnector connector;
    /** Restarts this connector; {@code null} when restarting is not supported. */
    Runnable restartAction;
    /** The configuration returned by {@link #getConfiguration}. */
    PortConfig portConfig;

    /** Description of the port, read once from the configuration. */
    private final String description;

    /**
     * The description is read once; later changes to the configuration are not reflected in
     * messages.
     */
    JettyPortController(Server server, IWebServerPortConfig config) {
        this.server = server;
        this.config = config;
        this.description = config.getPortDescription();
    }

    /** {@inheritDoc} */
    @Override
    public PortConfig getConfiguration() {
        return portConfig;
    }

    /** {@inheritDoc} */
    @Override
    public State getState() {
        // One read of the volatile field, so every test below uses the same connector even if
        // dispose clears it meanwhile.
        ServerConnector connector0 = connector;
        if (connector0 == null) {
            return State.UNINITIALIZED;
        } else if (connector0.isFailed()) {
            return State.FAILED;
        } else if (connector0.isOpen()) {
            return State.OPEN;
        } else if (connector0.isStarting()) {
            return State.STARTING;
        } else if (connector0.isStopping()) {
            return State.STOPPING;
        } else if (connector0.isStopped()) {
            return State.STOPPED;
        } else if (connector0.isStarted()) {
            return State.STARTED;
        }
        // Reached for a connector in none of these states.
        return State.CLOSED;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Starts the connector, then checks that its channel is open.</p>
     */
    @Override
    public String start(boolean start) {
        ServerConnector connector0 = connector;
        if (connector0 == null) {
            return "Connector " + description + " not initialized";
        } else if (connector0.isStarting()) {
            return "Cannot start connector " + description + ", currently in starting state";
        } else if (connector0.isStarted()) {
            return "Cannot start connector " + description + ", already started";
        } else if (start) {
            try {
                // please don't change this to "connector0.open()", since open() does not start the conector!
                connector0.start();
            } catch (Exception e) {
                String mes = "Failed starting connector " + description;
                ILog.SEVERE(this.getClass(), mes, e);
                return mes + ": " + e.getMessage();
            }
            // start() may succeed while the channel stays closed; checkOpen reports that case.
            return checkOpen(connector0, "Failed starting connector ");
        }
        return null;
    }

    /** {@inheritDoc} — a started connector is shut down, stopped and started
     * again; otherwise its channel is only opened. */
    @Override
    public String open(boolean start) {
        ServerConnector connector0 = connector;
        if (connector0 == null) {
            return "Connector " + description + " is not initialized";
        } else if (connector0.isOpen()) {
            return "Connector " + description + " is already open";
        } else if (start) {
            try {
                // A started but closed connector is reopened by a graceful shutdown, a stop and a
                // start; one not started gets its channel opened alone.
                if (connector0.isStarted()) {
                    awaitShutdown(connector0);
                    connector0.stop();
                    connector0.start();
                } else {
                    connector0.open();
                }
            } catch (Exception e) {
                String mes = "Failed opening connector " + description;
                ILog.SEVERE(this.getClass(), mes, e);
                return mes + ": " + e.getMessage();
            }
            return checkOpen(connector0, "Failed opening connector ");
        }
        return null;
    }


    /** {@inheritDoc} — only the server channel is closed (no stop of the
     * connector). */
    @Override
    public String close(boolean open) {
        ServerConnector connector0 = connector;
        if (connector0 == null) {
            return "Connector " + description + " not initialized";
        } else if (!connector0.isOpen()) {
            return "Connector " + description + " is not open";
        } else if (open) {
            // The connector stays started: getState then reports STARTED, not CLOSED.
            connector0.close();
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void restart() {
        // One read of the field, so a concurrent change cannot turn it null between the test and
        // the call.
        final var doRestart = restartAction;
        if (doRestart != null) {
            doRestart.run();
        } else {
            ILog.WARNING(this.getClass(), "The connector " + description
                    + " does not support restarting");
        }
    }

    /**
     * {@inheritDoc} — waits for the graceful shutdown of the connector, then
     * stops it.
     */
    @Override
    public String stop(boolean stop) {
        ServerConnector connector0 = connector;
        if (connector0 == null) {
            return "Connector " + description + " not initialized";
        } else if (connector0.isStopping()) {
            return "Cannot stop connector " + description + ", currently in stopping state";
        } else if (connector0.isStopped()) {
            return "Cannot stop connector " + description + ", already stopped";
        } else if (stop) {
            try {
                awaitShutdown(connector0);
                connector0.stop();
            } catch (Exception e) {
                String mes = "Failed stopping connector " + description;
                ILog.SEVERE(this.getClass(), mes, e);
                return mes + ": " + e.getMessage();
            }
        }
        return null;
    }

    /**
     * Waits up to 5000 ms for the graceful shutdown of the connector. A timeout or
     * a failure is logged, and the caller stops the connector anyway.
     */
    private void awaitShutdown(ServerConnector connector0) {
        try {
            // Bounded to 5000 ms, so a stalled shutdown cannot block the caller's stop.
            connector0.shutdown().get(5000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            ILog.WARNING(this.getClass(), "The connector " + description
                    + " did not shut down within 5000 ms, stopping it anyway");
        } catch (ExecutionException e) {
            ILog.WARNING(this.getClass(), "The connector " + description
                    + " failed shutting down, stopping it anyway", e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the wait ends; the caller still stops the
            // connector.
            Thread.currentThread().interrupt();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        ServerConnector connector0 = connector;
        if (connector0 != null) {
            // Only a running connector is stopped; it is removed from the server even when stop
            // fails.
            if (connector0.isRunning()) {
                try {
                    connector0.stop();
                } catch (Exception e) {
                    String mes = "Failed stopping connector " + description;
                    ILog.SEVERE(this.getClass(), mes, e);
                }
            }
            server.removeConnector(connector0);
            // From here, every call reports "not initialized" and getState gives UNINITIALIZED.
            connector = null;
        }
    }

    /**
     * Reports a connector that is started but whose channel is not open.
     *
     * @return {@code null} when the channel is open, else the logged message
     */
    private String checkOpen(ServerConnector connector0, String message) {
        if (connector0.isOpen()) {
            return null;
        }
        String report = message + description + ": the connector is started but its"
                + " channel is not open";
        ILog.SEVERE(this.getClass(), report);
        return report;
    }
}
