// Stand-in for the server's file whitelist: records each file as a line of the home's whitelist file.
package com.adventnet.me.opmanager.server.whitelist.handler;

import java.io.FileWriter;
import java.io.IOException;

public class WhitelistHandler {
    static final String WHITELIST_FILE = "whitelist.txt";
    private static final WhitelistHandler INSTANCE = new WhitelistHandler();

    public static WhitelistHandler getInstance() {
        return INSTANCE;
    }

    public synchronized boolean addNewWhitelistedFile(String path, String checksum, String status) {
        try (FileWriter writer = new FileWriter(WHITELIST_FILE, true)) {
            writer.write(path + "\t" + checksum + "\t" + status + System.lineSeparator());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
