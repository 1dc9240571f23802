// Stand-in for the server's interface that it calls when the database connection breaks.
package com.adventnet.management.transaction;

public interface ConnectionBreakHandler {
    void handleConnectionFail();
}
