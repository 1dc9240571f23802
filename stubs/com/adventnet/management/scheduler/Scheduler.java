// Stand-in for the server's schedulers: keeps only whether they are suspended.
package com.adventnet.management.scheduler;

public class Scheduler {
    private static boolean suspended = false;

    public static synchronized boolean suspendAll() {
        suspended = true;
        return true;
    }

    public static synchronized boolean isSuspended() {
        return suspended;
    }

    public static synchronized void resumeAll() {
        suspended = false;
    }
}
