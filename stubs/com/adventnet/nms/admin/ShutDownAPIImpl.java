// Stand-in for the server's shutdown: no server runs here; it says that the server shuts down.
package com.adventnet.nms.admin;

public class ShutDownAPIImpl {
    private static final ShutDownAPIImpl INSTANCE = new ShutDownAPIImpl();

    public static ShutDownAPIImpl getInstance() {
        return INSTANCE;
    }

    public void shutDownNMSServer(boolean force) {
        System.out.println("The server is shutting down.");
    }
}
