/*
 * Names the operations a request can perform, parses them case-insensitively, and marks every one
 * except SEARCH as CRUD.
 */
package com.drarara.xdi.elasticsearch.core.common;

public enum Operator {
	INSERT, 
	UPDATE,
	DELETE,
    GET,
    UPSERT,
    SEARCH;

    public static Operator fromString(String rawValue) throws ElasticSearchException {
        if (rawValue == null) {
            throw new ElasticSearchException(String.format(Messages.getString(Messages.UNKNOWN_OPERATOR),rawValue));
        }

        try {
            // Upper-casing lets 'upsert' match UPSERT; null or unmatched text becomes
            // ElasticSearchException with the UNKNOWN_OPERATOR message.
            return Operator.valueOf(rawValue.toUpperCase());
        } catch (IllegalArgumentException exception) {
            throw new ElasticSearchException(String.format(Messages.getString(Messages.UNKNOWN_OPERATOR),rawValue));
        }
    }

    public boolean isCrud() {
        return !SEARCH.equals(this);
    }
}
