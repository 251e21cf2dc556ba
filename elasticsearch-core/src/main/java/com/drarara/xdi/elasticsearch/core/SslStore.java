/*
 * Groups an optional key store and trust store with a flag for certificate validation. Each nested
 * Store loads a KeyStore of the given type from its file with its password. The outer class only
 * keeps the two Stores and the flag for later readers.
 */
package com.drarara.xdi.elasticsearch.core;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

public class SslStore {

    public static class Store {
        private String password;
        private KeyStore store;

        public Store(String path, String type, String password) throws Exception {
            this.password = password;
            // A null or empty path skips loading: the password is kept, but the store stays null,
            // so getStore returns null.
            if (path != null && !path.isEmpty()) {
                Path p = Paths.get(path);
                this.store = KeyStore.getInstance(type);
                try(InputStream is = Files.newInputStream(p)){
                    // When a path is given the password must be non-null, since its characters
                    // unlock the file; try-with-resources closes the stream even if loading
                    // throws.
                    this.store.load(is, password.toCharArray());
                }
            }
        }

        public String getPassword() {
            return password;
        }

        public KeyStore getStore() throws Exception {
            return this.store;
        }

    }

    private Store keyStore;
    private Store trustStore;
    private boolean enableCertificateValidation;


    public SslStore(Store keyStore, Store trustStore, boolean enableCertificateValidation) {
        this.keyStore = keyStore;
        this.trustStore = trustStore;
        this.enableCertificateValidation = enableCertificateValidation;
    }

    public Store getTrustStore() {
        return trustStore;
    }


    public Store getKeyStore() {
        return keyStore;
    }


    public boolean isCertificateValidationEnabled() {
        return enableCertificateValidation;
    }
}
