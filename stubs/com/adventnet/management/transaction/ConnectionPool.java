// Stand-in for the server's connection pool: one connection, opened anew from the DB settings file.
package com.adventnet.management.transaction;

import com.adventnet.nms.util.FileConstants;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class ConnectionPool {
    private static final ConnectionPool INSTANCE = new ConnectionPool();
    private Connection connection;

    public static ConnectionPool getInstance() {
        return INSTANCE;
    }

    /** Opens a new connection; throws when the database can't be reached. */
    public synchronized void refreshConnectionPool() throws Exception {
        Properties dbProps = new Properties();
        try (Reader reader = new FileReader(FileConstants.DBPARAMS_CONF)) {
            dbProps.load(reader);
        }
        Connection fresh = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
        if (connection != null) {
            connection.close();
        }
        connection = fresh;
    }
}
