/*
 * Checked exception for this module, wrapping either a cause exception or a plain message.
 */
package com.drarara.xdi.elasticsearch.core.common;

public class ElasticSearchException extends Exception {

	private static final long serialVersionUID = 0L;

	public ElasticSearchException(Exception exception) {
		super(exception);
	}

	public ElasticSearchException(String message) {
		super(message);
	}

}
