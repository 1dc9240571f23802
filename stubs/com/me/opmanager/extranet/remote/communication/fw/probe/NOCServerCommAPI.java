// Stand-in for the probe's link to the central server: only the region ID, from the server parameters.
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.nms.util.NmsUtil;

public class NOCServerCommAPI {
    private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

    public static NOCServerCommAPI getInstance() {
        return INSTANCE;
    }

    public String getRegionID() {
        return NmsUtil.getParameter("REGION_ID");
    }
}
