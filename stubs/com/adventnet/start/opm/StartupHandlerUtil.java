// Stand-in for the server's start-up checks: whether they are on, from the server parameters.
package com.adventnet.start.opm;

import com.adventnet.nms.util.NmsUtil;

public class StartupHandlerUtil {
    private static final StartupHandlerUtil INSTANCE = new StartupHandlerUtil();

    public static StartupHandlerUtil getInstance() {
        return INSTANCE;
    }

    public boolean isChecksEnabled() {
        return Boolean.parseBoolean(NmsUtil.getParameter("STARTUP_CHECKS"));
    }
}
