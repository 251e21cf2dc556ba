package com.drarara.xdi.elasticsearch.core.common;

/**
 * ElasticSearch authentication parameters
 */

public record Authentication(boolean useApiKey, String id, String secret) {
}
