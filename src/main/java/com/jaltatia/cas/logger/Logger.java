/*
 * A thin wrapper that gives each message a level and hands it to a java.util.logging logger. Each
 * public method fixes one level, and only logException passes a throwable along.
 */
package com.jaltatia.cas.logger;

import java.util.logging.Level;

/**
 * Logs over java.util.logging. The parts of a message are joined only when its level is enabled.
 */
public class Logger {
	private final java.util.logging.Logger logger;

	Logger(java.util.logging.Logger logger) {
		this.logger = logger;
	}

	public void logBuilderFine(Object... parts) {
		log(Level.FINE, null, parts);
	}

	public void logBuilderFiner(Object... parts) {
		log(Level.FINER, null, parts);
	}

	public void logBuilderFinest(Object... parts) {
		log(Level.FINEST, null, parts);
	}

	public void logBuilderInfo(Object... parts) {
		log(Level.INFO, null, parts);
	}

	public void logBuilderWarn(Object... parts) {
		log(Level.WARNING, null, parts);
	}

	public void logException(Throwable thrown, Object... parts) {
		log(Level.SEVERE, thrown, parts);
	}

	private void log(Level level, Throwable thrown, Object[] parts) {
		// The level check comes first, so a disabled level builds no StringBuilder and calls no
		// part's toString. A null part is appended as the text null.
		if (logger.isLoggable(level)) {
			StringBuilder message = new StringBuilder();
			for (Object part : parts) {
				message.append(part);
			}
			logger.log(level, message.toString(), thrown);
		}
	}
}
