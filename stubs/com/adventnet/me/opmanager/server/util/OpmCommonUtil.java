// Stand-in for the server's common utilities: the host check and file helpers the backup tool calls.
package com.adventnet.me.opmanager.server.util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class OpmCommonUtil {

    /** Whether host is a loopback address or an address of this machine. */
    public static boolean isResourceLocalHost(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (IOException e) {
            return false;
        }
    }

    public static void copyFile(String src, String dst, boolean overwrite) throws IOException {
        File target = new File(dst);
        target.getAbsoluteFile().getParentFile().mkdirs();
        if (overwrite) {
            Files.copy(new File(src).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else if (!target.exists()) {
            Files.copy(new File(src).toPath(), target.toPath());
        }
    }

    public static void deleteDirectory(String path) {
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child.getPath());
            }
        }
        new File(path).delete();
    }
}
