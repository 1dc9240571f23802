// Stand-in for the upgrade tool's progress screen: prints each progress report.
package com.adventnet.me.opmanager.operations.server.ppm.checks;

public class PPMPreCheckHandler {
    private static final PPMPreCheckHandler INSTANCE = new PPMPreCheckHandler();

    public static PPMPreCheckHandler getInstance() {
        return INSTANCE;
    }

    public void showProgress(String title, String message, int percent) {
        System.out.println(title + " " + message + " " + percent + "%");
    }
}
