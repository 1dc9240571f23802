// Stand-in for the server's log user: writes to the java.util.logging logger of its name, at FINE.
package com.adventnet.management.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogUser {
    private final Logger logger;

    LogUser(String name) {
        logger = Logger.getLogger(name);
    }

    public void fail(String message, Throwable throwable) {
        logger.log(Level.FINE, message, throwable);
    }

    public void log(String message, int level) {
        logger.log(Level.FINE, message);
    }
}
