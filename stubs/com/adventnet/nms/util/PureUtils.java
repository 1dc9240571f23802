// Stand-in: the product's home is the current directory.
package com.adventnet.nms.util;

public class PureUtils {
    public static String rootDir = ".";
}
