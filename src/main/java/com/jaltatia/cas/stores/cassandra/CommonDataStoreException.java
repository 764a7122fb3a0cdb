/*
 * The exception is checked, so every caller of a store method must catch it or declare it. The
 * cause carries the underlying driver failure.
 */
package com.jaltatia.cas.stores.cassandra;

/**
 * Checked exception of every data store call; a driver error is wrapped in one.
 */
public class CommonDataStoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public CommonDataStoreException(String message, Throwable cause) {
		super(message, cause);
	}

	public CommonDataStoreException(Throwable cause) {
		super(cause);
	}
}
