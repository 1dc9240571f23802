// Stand-in for the companion application's utilities: whether its folder is in the home.
package com.adventnet.me.appmanager;

import java.io.File;

public class CommonUtil {
    public static boolean isAppManagerInstalled() {
        return new File("AppManager").isDirectory();
    }
}
