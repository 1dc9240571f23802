// Stand-in: the server's console stream is System.out.
package com.adventnet.management.log;

import java.io.PrintStream;

public class SystemUtil {
    public static PrintStream cout = System.out;
}
