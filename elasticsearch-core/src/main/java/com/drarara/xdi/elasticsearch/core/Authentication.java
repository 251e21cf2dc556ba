/*
 * Holds an id and secret plus a flag saying whether they form an API key; all three are set in the
 * constructor and only read afterward.
 */
package com.drarara.xdi.elasticsearch.core;

public class Authentication {
    private boolean useApiKey;
    private String id;
    private String secret;

    public Authentication(boolean useApiKey, String id, String secret) {
        this.useApiKey = useApiKey;
        this.id = id;
        this.secret = secret;
    }
    public boolean useApiKey() {
        return useApiKey;
    }

    public String getId() {
        return id;
    }

    public String getSecret() {
        return secret;
    }
}
