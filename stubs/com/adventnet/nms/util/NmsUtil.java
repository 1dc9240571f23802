// Stand-in for the server's utilities: message texts, server parameters and the connection flag.
package com.adventnet.nms.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class NmsUtil {
    private static final String SERVER_PARAMETERS = FileConstants.CONF_DIR + "serverparameters.conf";
    public static boolean isDBConnectionAlive = true;

    /** The text of key from the messages resource, or the key itself when it has none. */
    public static String GetString(String key) {
        try {
            return ResourceBundle.getBundle("NmsMessages").getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** The value of name in the server parameters file, null when absent. */
    public static String getParameter(String name) {
        Properties parameters = new Properties();
        try (Reader reader = new FileReader(SERVER_PARAMETERS)) {
            parameters.load(reader);
        } catch (IOException e) {
            return null;
        }
        return parameters.getProperty(name);
    }
}
