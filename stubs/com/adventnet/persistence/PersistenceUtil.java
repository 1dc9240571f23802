// Stand-in for the persistence layer: orders tables by their foreign keys through the connection it is handed.
package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PersistenceUtil {
    private static Connection connection;

    /** Hands over the connection that sortTables reads the foreign keys through; closes the previous one. */
    public static synchronized void initialize(Connection newConnection) throws SQLException {
        if (connection != null) {
            connection.close();
        }
        connection = newConnection;
    }

    /** Puts each table after the tables its foreign keys reference; otherwise keeps the given order. */
    public static synchronized List sortTables(List tables) throws SQLException {
        List<String> sorted = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        for (Object table : tables) {
            visit((String) table, tables, visited, sorted, connection.getMetaData());
        }
        return sorted;
    }

    private static void visit(String table, List tables, Set<String> visited, List<String> sorted, DatabaseMetaData metaData) throws SQLException {
        if (!visited.add(table)) {
            return;
        }
        try (ResultSet keys = metaData.getImportedKeys(connection.getCatalog(), connection.getSchema(), table)) {
            while (keys.next()) {
                String referenced = keys.getString("PKTABLE_NAME");
                if (tables.contains(referenced)) {
                    visit(referenced, tables, visited, sorted, metaData);
                }
            }
        }
        sorted.add(table);
    }
}
