package com.galvedor.server.devel;

import com.galvedor.ILog;
import com.galvedor.server.client.ClientParams;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the iiziRun requests of IIZI version 4 launchers with protocol version 1 and the
 * stand-in server key {@link #STAND_IN_KEY}.
 *
 * <h3>Enabling</h3>
 *
 * Disabled by default. Enabled by the system property {@value #PROPERTY} = {@value #ON}. When
 * enabled, the first rewritten answer is logged at WARNING level and every rewritten answer at
 * INFO level.
 */
public final class V4IiziRunShim {
    /** System property enabling the shim. */
    public static final String PROPERTY = "iizi.v4.support";
    /** The enabling property value. */
    public static final String ON = "true";
    /** The protocol version answered to a V4 launcher. */
    public static final int V4_PROTOCOL_VERSION = 1;
    /** The JSON member carrying the protocol version. */
    public static final String VERSION_MEMBER = "version";
    /** The JSON member carrying the server key. */
    public static final String KEY_MEMBER = "SPK";
    /** The stand-in server key answered to a V4 launcher. */
    public static final String STAND_IN_KEY = "7a5c9e3d1f0b8642d6a1c4e8b2f7395e0c6d8a1f4b2e7c9d3a5f816b0e4c2d7f";
    /** The app.json request parameter carrying the client key. */
    public static final String CLIENT_KEY_PARAMETER = "pk";
    /** The app.json request parameter carrying the password. */
    public static final String PASSWORD_PARAMETER = "epw";
    /**
     * Shared by all threads so the WARNING is logged at most once per JVM.
     */
    private static final AtomicBoolean warnedOnce = new AtomicBoolean();

    private V4IiziRunShim() {}

    /** True when the shim is enabled. */
    public static boolean isEnabled() {
        // Read on every call, so the system property can be switched at run time; the match is
        // exact and case-sensitive.
        return ON.equals(System.getProperty(PROPERTY));
    }

    /**
     * True when the pending request is one of the two V4 iiziRun requests the shim covers:
     * pkey.json, or app.json asked with the client key or password parameter.
     */
    public static boolean isVersion4Request(String pPath, ClientParams pParams) {
        if ("/iizi/iiziRun/pkey.json".equals(pPath)) {
            return true;
        }
        if ("/iizi/iiziRun/app.json".equals(pPath)) {
            // app.json qualifies only with the client key or password parameter; null parameters
            // never qualify.
            return pParams != null && (pParams.getParameterValue(CLIENT_KEY_PARAMETER) != null
                    || pParams.getParameterValue(PASSWORD_PARAMETER) != null);
        }
        return false;
    }

    /**
     * Rewrite a pending iiziRun answer for a V4 launcher; returns true when it was one of the
     * covered requests and the answer was rewritten (to protocol version 1 with the stand-in
     * key).
     */
    public static boolean adapt(JSONObject pAnswer, String pPath, ClientParams pParams) {
        if (!isEnabled() || !isVersion4Request(pPath, pParams)) {
            return false;
        }
        try {
            // put replaces any version and key already in the answer.
            pAnswer.put(VERSION_MEMBER, V4_PROTOCOL_VERSION);
            pAnswer.put(KEY_MEMBER, STAND_IN_KEY);
        } catch (JSONException pE) {
            // JSONException here means the JSON object itself failed; it is raised as an error,
            // not returned as false.
            throw new InternalError("Failed building JSON", pE);
        }
        // compareAndSet lets only the first adapting thread log the warning; every rewrite still
        // logs at INFO.
        if (warnedOnce.compareAndSet(false, true)) {
            ILog.WARNING(V4IiziRunShim.class,
                    "V4-SHIM is ON (-Diizi." + "v4.support=true): the iiziRun launchers of IIZI version 4 are answered protocol version "
                            + V4_PROTOCOL_VERSION + " on pkey.json and app.json. Temporary: this build is never the public v5 build.");
        }
        ILog.INFO(V4IiziRunShim.class, "V4-SHIM: a launcher of IIZI version 4 asked " + pPath + ": answered protocol version "
                + V4_PROTOCOL_VERSION + " with the stand-in server key");
        return true;
    }
}
