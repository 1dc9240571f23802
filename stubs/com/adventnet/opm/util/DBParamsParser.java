// Stand-in for the DB settings reader: only whether reconnection is enabled.
package com.adventnet.opm.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class DBParamsParser {
    private final Properties dbProps = new Properties();

    private DBParamsParser(File file) throws IOException {
        try (Reader reader = new FileReader(file)) {
            dbProps.load(reader);
        }
    }

    public static DBParamsParser getInstance(File file) throws IOException {
        return new DBParamsParser(file);
    }

    public boolean isDbReconnectionEnabled() {
        return Boolean.parseBoolean(dbProps.getProperty("DBReconnection"));
    }
}
