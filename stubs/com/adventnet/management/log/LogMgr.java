// Stand-in for the server's log manager: a log user for each name.
package com.adventnet.management.log;

public class LogMgr {
    public static LogUser getLogUser(String name) {
        return new LogUser(name);
    }
}
