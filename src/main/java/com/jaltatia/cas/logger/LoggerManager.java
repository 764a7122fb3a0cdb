/*
 * The only way other packages can get a Logger, whose constructor is package-private.
 */
package com.jaltatia.cas.logger;

public final class LoggerManager {
	private LoggerManager() {
	}

	public static Logger getLogger(String name) {
		return new Logger(java.util.logging.Logger.getLogger(name));
	}
}
