// Stand-in for the companion application's process: no such process runs here; it says that it stops it.
package com.adventnet.me.appmanager;

public class AppManagerProcess {
    public void shutDown() {
        System.out.println("Stopping the application manager.");
    }
}
