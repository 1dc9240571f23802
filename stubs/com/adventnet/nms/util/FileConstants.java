// Stand-in for the server's file constants: paths in the product's home, the current directory.
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {
    public static final String CONF_DIR = "conf" + File.separator + "OpManager" + File.separator;
    public static final String DBPARAMS_CONF = CONF_DIR + "database_params.conf";
    public static final String DATABASE_SCHEMA_CONF = CONF_DIR + "DatabaseSchema.conf";
    public static final String CUSTOMER_CONFIG_XML = CONF_DIR + "customer-config.xml";
    public static final String BIN_DIR = "bin" + File.separator;
    public static final String WRAPPER_CONF_FILE_NAME = "wrapper.conf";
    public static final String ABOUT_PROPERTIES = "html" + File.separator + "About.properties";
    public static final String NCM_DYNAMIC_DT_FILE = CONF_DIR + "NCMdynamicDTSchema.xml";
}
