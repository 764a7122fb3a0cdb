CREATE KEYSPACE IF NOT EXISTS cas_common_data WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE IF NOT EXISTS cas_common_data.server_configuration (server_id text PRIMARY KEY, server_type text);
