// Stand-in for the rebranding support: the home's rebrand properties when present, else none.
package com.adventnet.me.opmanager.rebrand;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class RebrandingUtil {
    private static final RebrandingUtil INSTANCE = new RebrandingUtil();

    public static RebrandingUtil getInstance() {
        return INSTANCE;
    }

    public Properties getRebrandProps() {
        Properties props = new Properties();
        try (Reader reader = new FileReader("conf/rebrand.properties")) {
            props.load(reader);
        } catch (IOException e) {
            // no rebranding
        }
        return props;
    }
}
