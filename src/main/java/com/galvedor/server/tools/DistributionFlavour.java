package com.galvedor.server.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * what a distribution is FOR: the flavour marked in the server package
 * (META-INF/sysconf.properties).
 *
 * the developer's workspace carries the unstamped template, ${FLAVOUR}
 * unresolved – which is the kind of the development host, and no flavour.
 * an unresolved name is therefore NEVER a flavour.
 */
public final class DistributionFlavour
{

    public static final String PROPERTY = "sysconf.flavour";

    public static final String RESOURCE = "META-INF/sysconf.properties";

    /** bigace, demos, the whole console – the customer product */
    public static final String CUSTOMER = "customer";

    /** the customer product plus ICU: the vendor's own installations */
    public static final String NORMELIN = "normelin";

    /** the license server: ServerAdmin, and nothing else */
    public static final String MLS = "mls";

    private DistributionFlavour()
    {
    }

    /**
     * the flavour a property value names: a missing or empty value, and an
     * UNRESOLVED template value (one containing '$'), both count as customer
     */
    public static String named(String aMark)
    {
        if (aMark == null)
        {
            return CUSTOMER;
        }
        // for example, " MLS " becomes "mls", while "${FLAVOUR}" falls back to customer.
        String mark = aMark.trim().toLowerCase();
        return (mark.isEmpty() == false) && (mark.indexOf('$') < 0) ? mark : CUSTOMER;
    }

    /** a line for diagnostics; unknown flavours are shown for what they are */
    public static String describe(String aFlavour)
    {
        // aFlavour must not be null, since a switch on a null string throws.
        switch (aFlavour)
        {
            case CUSTOMER:
                return CUSTOMER + " = ServerAdmin, BIG ACE and the demos, the package every customer gets";
            case NORMELIN:
                return NORMELIN + " = the customer content plus ICU, Examplecorp's own servers";
            case MLS:
                return MLS + " = ServerAdmin only, the Examplecorp License System host";
            default:
                return aFlavour + " = an unknown flavour";
        }
    }

    /**
     * what is marked in a server jar
     *
     * @param aServerJar the jar's stream – read to its end before returning
     * @return the flavour, or null when there is no mark to be had; a jar that
     *         turns out not to be a readable zip gives what was found so far
     */
    public static String readServerJar(InputStream aServerJar) throws IOException
    {
        String flavour = null;
        try
        {
            // never closed, since closing it would close the caller's stream as well.
            ZipInputStream jar = new ZipInputStream(aServerJar);
            ZipEntry entry = jar.getNextEntry();
            while (entry != null)
            {
                if (entry.getName().equals(RESOURCE))
                {
                    // no break: the scan continues to the end, and a later entry of the same name
                    // replaces an earlier flavour. The value is raw: null, or possibly an
                    // unresolved ${FLAVOUR}.
                    flavour = readFlavour(jar);
                }
                jar.closeEntry();
                entry = jar.getNextEntry();
            }
        }
        catch (ZipException loadAbort)
        {
            // a broken zip is left behind – the mark, if it was to be found,
            // is found (or not) on the way there
        }
        // the ZipInputStream stops at the central directory or at a broken entry, so the rest of
        // the caller's stream is drained here; it is at its end on every path that returns.
        byte[] slack = new byte[65536];
        while (aServerJar.read(slack) >= 0);
        return flavour;
    }

    /**
     * the flavour of an installation, read from the server jar in its lib
     * folder; customer when there is no such jar, no mark or no readable jar
     */
    public static String ofInstallation(File root)
    {
        // null when lib is missing or not a directory.
        File[] libs = new File(root, "lib").listFiles();
        if (libs == null)
        {
            return CUSTOMER;
        }
        for (File lib : libs)
        {
            // only the file name is listed, so it is matched with its lib/ prefix, as a path under
            // the installation root.
            if (UpdateVerifier.SERVER_JAR.matcher("lib/" + lib.getName()).matches() == false)
            {
                continue;
            }
            // the first jar that matches decides; any other matching jars are never looked at.
            try (ZipFile jar = new ZipFile(lib))
            {
                ZipEntry marked = jar.getEntry(RESOURCE);
                if (marked == null)
                {
                    return CUSTOMER;
                }
                try (InputStream mark = jar.getInputStream(marked))
                {
                    // named() turns a missing property or a template value into customer.
                    return named(readFlavour(mark));
                }
            }
            catch (IOException loadAbort)
            {
                return CUSTOMER;
            }
        }
        return CUSTOMER;
    }

    /**
     * what this JVM is made of
     *
     * @return the mark, or null when there is none – the value is raw,
     *         ${FLAVOUR} reads as a development host
     */
    public static String running()
    {
        // the leading '/' resolves from the classpath root, not from this class's package.
        try (InputStream mark = DistributionFlavour.class.getResourceAsStream('/' 
                + RESOURCE))
        {
            return mark == null ? null : readFlavour(mark);
        }
        catch (IOException loadAbort)
        {
            return null;
        }
    }

    /**
     * a line on what is running, for diagnostics: either it names the development
     * host or it names the flavour – or a word for the absence of a mark
     */
    public static String describeRunning()
    {
        String mark = running();
        if (mark == null)
        {
            return describe(CUSTOMER) + " (no mark: built before the flavours of 2026-10-23)";
        }
        // checked before named(), which would fold the template into customer.
        if (mark.indexOf('$') >= 0)
        {
            return "development (the unstamped template: not a distribution build)";
        }
        return describe(named(mark));
    }

    private static String readFlavour(InputStream aResource) throws IOException
    {
        Properties properties = new Properties();
        properties.load(aResource);
        return properties.getProperty(PROPERTY);
    }

}
