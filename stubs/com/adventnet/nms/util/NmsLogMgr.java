// Stand-in for the server's named log users.
package com.adventnet.nms.util;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

public class NmsLogMgr {
    public static final LogUser MISCERR = LogMgr.getLogUser("MISCERR");
    public static final LogUser MISCUSER = LogMgr.getLogUser("MISCUSER");
}
