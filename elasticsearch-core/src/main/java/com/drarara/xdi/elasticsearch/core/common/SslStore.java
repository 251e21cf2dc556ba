package com.drarara.xdi.elasticsearch.core.common;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

/**
 * SSL configuration for Elastic Client.
 */
public class SslStore {

    /**
     * Store representation
     */
    public static class Store {
        private String password;
        private KeyStore store;

        /**
         * Store constructor.
         * @param path The path to the store
         * @param type The store type
         * @param password The password for the store
         * @throws ElasticSearchException Thrown when the store can not be loaded
         */
        public Store(String path, String type, String password) throws ElasticSearchException {
            // The password is kept even when no file is loaded. A null or empty path leaves the
            // store null, so callers of getStore must expect null.
            this.password = password;
            if (path != null && !path.isEmpty()) {
                Path p = Paths.get(path);
                try {
                    // An unknown store type and any load failure both surface as
                    // ElasticSearchException, so callers deal with one checked type. A load
                    // failure is already wrapped by loadKeyStore and is wrapped again here.
                    this.store = KeyStore.getInstance(type);
                    loadKeyStore(p);
                }catch(Exception e) {
                    throw new ElasticSearchException(e);
                }
            }
        }

        /**
         * Requires a non-null password, because it is converted to a char array. The stream is
         * closed whether or not loading succeeds.
         */
        private void loadKeyStore(Path p) throws ElasticSearchException {
            try {
                try(InputStream is = Files.newInputStream(p)){
                    this.store.load(is, password.toCharArray());
                }
            }catch(Exception e) {
                throw new ElasticSearchException(e);
            }
        }
        /**
         * Gets the store password.
         * @return The password
         */
        public String getPassword() {
            return password;
        }

        /**
         * Gets the store instance.
         * @return The store
         */
        public KeyStore getStore() {
            return this.store;
        }

    }

    private Store keyStore;
    private Store trustStore;
    private boolean enableCertificateValidation;

    /**
     * Constructor
     * @param keyStore The KeyStore
     * @param trustStore The TrustStore
     * @param enableCertificateValidation Whether the certificate should be validated.
     */
    public SslStore(Store keyStore, Store trustStore, boolean enableCertificateValidation) {
        // The stores are taken as given, without null checks. A Store built without a path holds a
        // null KeyStore.
        this.keyStore = keyStore;
        this.trustStore = trustStore;
        this.enableCertificateValidation = enableCertificateValidation;
    }

    /**
     * Gets the TrustStore instance
     * @return The TrustStore
     */
    public Store getTrustStore() {
        return trustStore;
    }

    /**
     * Gets the Keystore instance
     * @return The KeyStore
     */
    public Store getKeyStore() {
        return keyStore;
    }

    /**
     * Whether the server certificate should be validated.
     * @return True if certificate validation is enabled.
     */
    public boolean isCertificateValidationEnabled() {
        return enableCertificateValidation;
    }
}
