/*
 * Maps two reserved keywords to their field names and tests whether a name is one of them.
 */
package com.drarara.xdi.elasticsearch.core.common;

/**
 * Spring Data Elasticsearch keywords
 */
public enum SpringDataKeyword {
    DOCUMENT("document"),ID("id");

    private String fieldName;

    SpringDataKeyword(String fieldName) {
        this.fieldName = fieldName;
    }

    public static final String DOCUMENT_FIELD = DOCUMENT.fieldName;
    public static final String ID_FIELD  = ID.fieldName;

    public static boolean contains(String rawValue) {
        // Exact, case-sensitive match: 'id' gives true, 'Id' gives false.
        return DOCUMENT_FIELD.equals(rawValue) || ID_FIELD.equals(rawValue);
    }
}
