/*
 * Looks up message patterns by key in a resource bundle loaded once when the class initializes. It
 * also fills the id-related patterns with String.format. The key constants name entries in that
 * bundle.
 */
package com.drarara.xdi.elasticsearch.core.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.drarara.xdi.elasticsearch.core.common.messages"; //$NON-NLS-1$

	private static final String ID_NOT_FOUND = "ID_NOT_FOUND"; //$NON-NLS-1$
	private static final String ID_FOUND = "ID_FOUND"; //$NON-NLS-1$

	public static final String INCONSISTENT_UNIT = "INCONSISTENT_UNIT"; //$NON-NLS-1$
	public static final String NO_TYPE = "NO_TYPE"; //$NON-NLS-1$
	public static final String UNKNOWN_TYPE = "UNKNOWN_TYPE"; //$NON-NLS-1$
	public static final String UNKNOWN_FIELD = "UNKNOWN_FIELD"; //$NON-NLS-1$
	public static final String WRONG_TYPE = "WRONG_TYPE"; //$NON-NLS-1$
	public static final String UNKNOWN_OPERATOR = "UNKNOWN_OPERATOR"; //$NON-NLS-1$
	public static final String NO_OPERATOR = "UNKNOWN_OPERATOR"; //$NON-NLS-1$

	/**
	 * getBundle throws if the bundle cannot be found, so a missing bundle makes class
	 * initialization fail.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {

	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields the key wrapped in exclamation marks, so NO_TYPE gives
			// !NO_TYPE!, instead of an exception.
			return '!' + key + '!';
		}
	}

	public static String formatIdNotFound(String id) {
		// If the key is missing, the fallback text has no placeholder, so the id is dropped.
		return String.format(getString(ID_NOT_FOUND), id);
	}

	public static String formatIdFound(String id) {
		return String.format(getString(ID_FOUND), id);
	}
}
