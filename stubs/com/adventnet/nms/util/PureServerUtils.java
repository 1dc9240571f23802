// Stand-in for the server's state flags that the connection-loss handler sets.
package com.adventnet.nms.util;

public class PureServerUtils {
    public static boolean backUpInProcess = false;
    public static boolean backUpInProcess_Session = false;
}
