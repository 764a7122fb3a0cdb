/*
 * Shared by every store and statement built on it. getSession is the only path to the connection,
 * and its first call pays for connecting and for running the schema script.
 */
package com.jaltatia.cas.stores.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.exceptions.DriverException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Opens one driver session, on first use, to the Cassandra named by the system properties
 * cas.cassandra.host (default localhost) and cas.cassandra.port (default 9042). On opening it
 * applies schema.cql, then works in the keyspace it was given.
 */
public class SessionFactory {
	private static final String SCHEMA_RESOURCE = "/schema.cql";

	private final String keyspace;
	/**
	 * Null until the first successful getSession, then kept for the life of the factory.
	 */
	private Session session;

	public SessionFactory(String keyspace) {
		this.keyspace = keyspace;
	}

	public synchronized Session getSession() throws CommonDataStoreException {
		// The synchronized null check means only one session is opened. This class never closes or
		// replaces it.
		if (session == null) {
			Cluster cluster = Cluster.builder().addContactPoint(System.getProperty("cas.cassandra.host", "localhost"))
					.withPort(Integer.getInteger("cas.cassandra.port", 9042)).build();
			try (InputStream schema = SessionFactory.class.getResourceAsStream(SCHEMA_RESOURCE)) {
				try (Session schemaSession = cluster.connect()) {
					// The script is split on every semicolon. A semicolon is therefore allowed
					// only where it ends a statement, never inside a literal or a comment.
					for (String cql : new String(schema.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
						// Skips the blank text after the last semicolon and between consecutive
						// ones.
						if (!cql.isBlank()) {
							schemaSession.execute(cql);
						}
					}
				}
				// connect(keyspace) needs the keyspace to exist by this point, whether the script
				// created it or it existed before.
				session = cluster.connect(keyspace);
			} catch (DriverException | IOException e) {
				// On failure the cluster is closed and session stays null, so the next call starts
				// the whole process again.
				cluster.close();
				throw new CommonDataStoreException("Unable to open a Cassandra session for keyspace " + keyspace, e);
			}
		}
		return session;
	}
}
