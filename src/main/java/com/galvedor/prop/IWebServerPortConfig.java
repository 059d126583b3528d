package com.galvedor.prop;

import com.galvedor.comm.PortConfig;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Set;

/**
 * The settings of a port configuration of the web server.
 */
public interface IWebServerPortConfig {

    /**
     * @return "HTTP" or "HTTPS".
     */
    String getType();

    /**
     * @return Whether the port is plain HTTP behind a front-end proxy that secures it.
     */
    boolean isFrontEndSecured();

    /**
     * @return The description, or null.
     */
    String getDescription();

    /**
     * @return The name of the port configuration.
     */
    String getName();

    /**
     * @return A human-readable description of the port configuration.
     */
    String getPortDescription();

    int getPort();

    boolean useHTTP2();

    boolean useHTTP3();

    int getUDPPort();

    /**
     * @return 0 for HTTP, 1 for HTTPS.
     */
    int getProtocol();

    /**
     * @return Whether the port serves plain HTTP.
     */
    default boolean isLocalHTTP() {
        return getProtocol() == 0;
    }

    /**
     * @return The bind address, or null for all interfaces.
     */
    String getBindAddress();

    String getExternalHostName();

    /**
     * @return The external port, 0 when not set.
     */
    int getExternalPort();

    String getKeyStorePassword();

    KeyStore getKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException,
            UnrecoverableEntryException;

    /**
     * @param outPassword Receives the password of the returned key store, when not null.
     */
    KeyStore getKeyStore(StringBuilder outPassword) throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
            IOException, UnrecoverableEntryException;

    /**
     * Stores a value that is not a setting.
     *
     * @return The previous value.
     */
    <T> T setProperty(String name, T value, Class<T> type) throws ClassCastException;

    /**
     * @return A value stored by {@link #setProperty}, or null.
     */
    <T> T getProperty(String name, Class<T> type) throws ClassCastException;

    String getLetsEncryptDomainNames();

    Set<String> getLetsEncryptDomainNamesSet();

    /**
     * @param configuration The port of the running web server that serves this configuration.
     */
    void setConfig(PortConfig configuration);

    /**
     * @return The TLS protocol versions the port refuses.
     */
    String[] getExcludedSecureProtocols();
}
