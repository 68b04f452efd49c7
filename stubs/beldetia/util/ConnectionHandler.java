/* Stand-in for the structure-table database layer's connection holder (not available here); it only keeps the JDBC connection the caller opened. */
package beldetia.util;

import java.sql.Connection;

/**
 * Holds the JDBC connection that the structure-table layer works through.
 */
public class ConnectionHandler {
    private final Connection connection;

    public ConnectionHandler(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
