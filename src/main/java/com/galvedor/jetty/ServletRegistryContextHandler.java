package com.galvedor.jetty;

import com.galvedor.ILog;

import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.function.BiPredicate;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.ee11.servlet.ServletMapping;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Context at "/" holding a registry of servlets keyed by exact path specification, without
 * sessions.
 */
class ServletRegistryContextHandler extends ServletContextHandler
{
    private final HashMap<String, ServletHolder> holders = new HashMap<>();

    ServletRegistryContextHandler(String[] welcomeFiles, File documentRoot
            , BiPredicate<String, String> allowPredicate) {
        super(NO_SESSIONS);

        setBaseResource( WSHelper.toResource(documentRoot) );
        setContextPath("/");
        setWelcomeFiles(welcomeFiles);
        CorsFilter.install( this, allowPredicate );
    }

    @Override
    public boolean handle(Request baseRequest, Response response, Callback callback)
            throws Exception
    {
        if ( WSHelper.DEBUG ) {
            ILog.INFO(this.getClass(), "> Handle  request: " + baseRequest.getHttpURI());
        }

        boolean handled = super.handle(baseRequest, response, callback);
        if ( WSHelper.DEBUG ) {
            ILog.INFO( this.getClass(), "< Handled request = "
                    + handled + ": " + baseRequest.getHttpURI()
                    + " - status = " + response.getStatus() );
        }

        return handled;
    }

    // -----------------------------------------------------------------
    // Servlet registration
    // -----------------------------------------------------------------

    /**
     * Registers a servlet at the given path specification.
     *
     * @param pathSpec the Servlet specification (for example {@code /iizi/*})
     * @param servlet the servlet instance to be executed
     * @return {@code true} if the servlet has been registered, {@code false} when
     *         a servlet is already registered at that path specification
     * @throws IllegalArgumentException when {@code pathSpec} does not start with {@code /}
     */
    boolean registerServlet(String pathSpec, HttpServlet servlet) {

        // Checked before the lock, so an invalid argument never touches the registry.
        Objects.requireNonNull(pathSpec, "pathSpec");
        Objects.requireNonNull(servlet, "servlet");

        if ( ! pathSpec.startsWith("/") ) {
            throw new IllegalArgumentException(
                    "Servlet path specification must start with '/': " + pathSpec);
        }

        // One lock for registering and unregistering: the duplicate check and the add are atomic.
        synchronized ( holders ) {
            // Duplicates are detected on the exact string only; overlapping specifications are
            // both accepted.
            if ( holders.containsKey(pathSpec) ) {
                return false;
            }
            ServletHolder holder = new ServletHolder(servlet);
            // Added to the handler before the map: if addServlet throws, the map is left
            // unchanged.
            addServlet(holder, pathSpec);
            holders.put(pathSpec, holder);

            if (WSHelper.DEBUG) {
                ILog.INFO(this.getClass(), "Registered servlet " + holder.getName()
                        + " at " + pathSpec);
            }
            return true;
        }
    }

    /**
     * Unregisters the servlet registered at the path specification: its mappings
     * and its holder are removed from the servlet handler, and the holder is
     * stopped when running.
     *
     * @return {@code false} when no servlet or another instance is registered there
     */
    boolean unregisterServlet(String pathSpec, HttpServlet servlet) {
        synchronized ( holders ) {
            ServletHolder holder = holders.get(pathSpec);
            // Compared by identity: another servlet instance at the same specification is left in
            // place.
            if (holder == null || holder.getServletInstance() != servlet) {
                return false;
            }
            String name = holder.getName();

            ServletHandler handler = getServletHandler();
            ArrayList<ServletMapping> mappings = new ArrayList<>();
            for (ServletMapping mapping : handler.getServletMappings()) {
                // Every mapping naming this holder is removed, whatever its path.
                if (!name.equals(mapping.getServletName())) {
                    mappings.add(mapping);
                }
            }
            // The mapping array is replaced as a whole, without the removed entries.
            handler.setServletMappings(mappings.toArray(new ServletMapping[mappings.size()]));

            // This local list shadows the field, hence this.holders further down.
            ArrayList<ServletHolder> holders = new ArrayList<>();
            for (ServletHolder h : handler.getServlets()) {
                if (h != holder) {
                    holders.add(h);
                }
            }
            handler.setServlets(holders.toArray(new ServletHolder[holders.size()]));

            // The holder is stopped once it no longer serves any mapping.
            if (holder.isRunning()) {
                try {
                    holder.stop();
                } catch (Exception e) {
                    ILog.WARNING(this.getClass(), "Failed stopping unregistered servlet "
                            + name + " at " + pathSpec, e);
                }
            }
            // Removed from the registry even when stop failed.
            this.holders.remove(pathSpec);

            if (WSHelper.DEBUG) {
                ILog.INFO(this.getClass(), "Unregistered servlet " + name + " at " + pathSpec);
            }
            return true;
        }
    }
}
