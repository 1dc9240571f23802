/*
 * Gathers the helpers the backup steps call on one shared instance: log handler cleanup,
 * reachability checks and pg_ctl control of the PostgreSQL server under the pgsql folder, JDBC
 * queries using the settings' url, username and password, schema and metadata lookups that build
 * and prune the table lists, XML and text files describing those lists, and zip4j archiving with
 * optional AES. There are no mutable fields. Each database helper that takes settings opens and
 * closes its own connection, while one that takes a Connection leaves it open, and getConnection
 * hands its new connection to the caller.
 */
package jdbc;

import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The backup tool's helpers: logging, the home's database server, the table lists and the zips.
 * SQL here quotes table and column names, since the product's tables keep mixed-case names.
 */
public class BackupDBUtil {

    private static final BackupDBUtil INSTANCE = new BackupDBUtil();
    /**
     * Relative paths, so pg_ctl and the data folder are looked up under the working directory.
     */
    private static final String PG_CTL = "pgsql" + File.separator + "bin" + File.separator + "pg_ctl";
    private static final String PG_DATA = "pgsql" + File.separator + "data";
    private static final String CUSTOM_FIELD_TABLE = "OpUtilsCustomField";

    static BackupDBUtil getInstance() {
        return INSTANCE;
    }

    Logger getLogger(String name) {
        return Logger.getLogger(name);
    }

    /**
     * Closes and detaches only FileHandlers and leaves other handlers; without the removal, the
     * shared named logger would keep a closed handler from each earlier run.
     */
    void closeFileHandler(Logger logger) {
        for (Handler handler : logger.getHandlers()) {
            if (handler instanceof FileHandler) {
                handler.close();
                logger.removeHandler(handler);
            }
        }
    }

    /**
     * Any IOException counts as unreachable, an unresolvable host name included; the connect waits
     * at most 3000 ms.
     */
    boolean checkConnection(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Starts the home's PostgreSQL on the port that url names. */
    void startDBServer(String url) throws Exception {
        Matcher port = Pattern.compile(":(\\d+)/").matcher(url);
        List<String> args = new ArrayList<>(Arrays.asList("-l", PG_DATA + File.separator + "server.log"));
        if (port.find()) {
            args.addAll(Arrays.asList("-o", "-p " + port.group(1)));
        }
        args.add("start");
        // The -w flag makes pg_ctl wait for the start to finish, so a non-zero status means the
        // server did not come up.
        if (pgCtl(args) != 0) {
            throw new Exception("pg_ctl could not start the database server.");
        }
    }

    void stopDBServer(String dbServerName) throws Exception {
        // Only the exact name POSTGRESQL stops a server, and pg_ctl's exit status is ignored here.
        if ("POSTGRESQL".equals(dbServerName)) {
            pgCtl(Arrays.asList("stop", "-m", "fast"));
        }
    }

    private int pgCtl(List<String> args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(PG_CTL, "-D", PG_DATA, "-w"));
        command.addAll(args);
        // inheritIO sends pg_ctl's output to this process's console, and waitFor blocks until
        // pg_ctl exits.
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    Connection getConnection(Properties dbProps) throws SQLException {
        return DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
    }

    /** The first column of the first row, null when there is no row. */
    private String firstValue(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private String firstValue(Properties dbProps, String sql) throws SQLException {
        try (Connection connection = getConnection(dbProps)) {
            return firstValue(connection, sql);
        }
    }

    /** False when the newest UpgradeBackupDetails row says FAILED. */
    boolean isPreviousUpgradeSuccess(Properties dbProps) throws SQLException {
        // Rows are sorted by BACKUP_ID descending, so only the highest id's status counts; an
        // empty table gives null and therefore true.
        return !"FAILED".equals(firstValue(dbProps, "SELECT \"STATUS\" FROM \"UpgradeBackupDetails\" ORDER BY \"BACKUP_ID\" DESC"));
    }

    /** Records an upgrade backup with the SHA-256 of its password; returns the new BACKUP_ID. */
    String storeBackupDetails(String password) throws Exception {
        // The password is stored only as the SHA-256 of its UTF-8 bytes, written as lowercase hex.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        try (Connection connection = getConnection(BackupDB.loadDBProps())) {
            // COALESCE makes the first id 1 on an empty table; otherwise it is the highest id plus
            // 1, so 1000 is followed by 1001.
            String id = firstValue(connection, "SELECT COALESCE(MAX(\"BACKUP_ID\"), 0) + 1 FROM \"UpgradeBackupDetails\"");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO \"UpgradeBackupDetails\" (\"BACKUP_ID\", \"PASSWORD_HASH\", \"STATUS\", \"BACKUP_TIME\") VALUES (?, ?, ?, ?)")) {
                // firstValue returns the number as text, so it is parsed for the insert and
                // returned as that text.
                insert.setLong(1, Long.parseLong(id));
                insert.setString(2, hash);
                insert.setString(3, "STARTED");
                insert.setLong(4, System.currentTimeMillis());
                insert.executeUpdate();
            }
            return id;
        }
    }

    /** Whether the historical-data migration is done: no status row, or COMPLETED. */
    boolean isPGMigrationCompleted(Properties dbProps) throws SQLException {
        // Only the first row returned is read, in whatever order the database gives it.
        String status = firstValue(dbProps, "SELECT \"STATUS\" FROM \"HistoricalDataMigration\"");
        return status == null || "COMPLETED".equals(status);
    }

    Long getInitialSQLversion(Properties dbProps) {
        // A missing initialSQLVersion gives 0; surrounding spaces are trimmed, and any other
        // non-number throws NumberFormatException.
        return Long.valueOf(dbProps.getProperty("initialSQLVersion", "0").trim());
    }

    Long getSQLVersion(Properties dbProps) throws SQLException {
        try (Connection connection = getConnection(dbProps)) {
            return (long) connection.getMetaData().getDatabaseMajorVersion();
        }
    }

    void doInstanceTrimInStatsTable(Connection connection, String dbServerName) throws SQLException {
        // MSSQL gets LTRIM(RTRIM(...)) and other servers TRIM(...); the WHERE clause updates only
        // rows the trim would change, and rows whose INSTANCE is NULL are left as they are.
        String trim = "MSSQL".equals(dbServerName) ? "LTRIM(RTRIM(\"INSTANCE\"))" : "TRIM(\"INSTANCE\")";
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("UPDATE \"STATSDATA_DAILY\" SET \"INSTANCE\" = " + trim + " WHERE \"INSTANCE\" <> " + trim);
        }
    }

    /** The base tables of the connection's schema. */
    ArrayList getAllTablesFromDB(Connection connection) throws SQLException {
        ArrayList<String> tables = new ArrayList<>();
        // Limited to the connection's own catalog and schema and to the TABLE type, so views and
        // system tables are left out.
        try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(), "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    /** The base tables less the dynamic ones registered in MetaTable. */
    Set getAllMickyTables(Connection connection, String dbServerName) throws SQLException {
        // The LinkedHashSet keeps the metadata's order, and removeAll matches names exactly, case
        // included.
        Set<String> tables = new LinkedHashSet<>(getAllTablesFromDB(connection));
        Set<String> dynamicTables = new HashSet<>();
        getDynamicTablesFromMetaTableNew(connection, dynamicTables);
        tables.removeAll(dynamicTables);
        return tables;
    }

    void getDynamicTablesFromMetaTableNew(Connection connection, Set set) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT \"TABLENAME\" FROM \"MetaTable\"")) {
            while (rs.next()) {
                set.add(rs.getString(1));
            }
        }
    }

    /** Adds each TABLE of the schema file to set, in file order; returns each DYNAMIC_TABLE's pattern and definition. */
    Map getTablesFromDataBaseSchema(String file, Set set) throws Exception {
        Map<String, String> patterns = new LinkedHashMap<>();
        // Root children other than TABLE and DYNAMIC_TABLE are ignored, and the patterns keep the
        // file's order.
        for (Object child : new XMLDataReader(file, false).getRootChildNodes()) {
            XMLNode node = (XMLNode) child;
            if (node.getNodeName().equals("TABLE")) {
                set.add(node.getAttribute("NAME"));
            } else if (node.getNodeName().equals("DYNAMIC_TABLE")) {
                patterns.put((String) node.getAttribute("PATTERN"), (String) node.getAttribute("DEFINITION"));
            }
        }
        return patterns;
    }

    /** Adds each database table that matches a pattern to set; returns table to definition. */
    Map getDynamicTablesFromDB(List dbTables, Set set, Map patterns) {
        Map<String, Object> dynamicTables = new LinkedHashMap<>();
        for (Object table : dbTables) {
            for (Object pattern : patterns.keySet()) {
                // String.matches must match the whole name, and the break gives each table to the
                // first fitting pattern in the map's order.
                if (((String) table).matches((String) pattern)) {
                    set.add(table);
                    dynamicTables.put((String) table, patterns.get(pattern));
                    break;
                }
            }
        }
        return dynamicTables;
    }

    void writeDynTablesToXml(String file, Map dynamicTables, String dbServerName) throws Exception {
        Document document = newDocument("DYNAMIC_TABLES");
        document.getDocumentElement().setAttribute("DBSERVERNAME", dbServerName);
        for (Object table : dynamicTables.keySet()) {
            Element element = (Element) document.getDocumentElement().appendChild(document.createElement("TABLE"));
            element.setAttribute("NAME", (String) table);
            // String.valueOf writes a missing definition as the text null instead of failing.
            element.setAttribute("DEFINITION", String.valueOf(dynamicTables.get(table)));
        }
        writeXml(document, new File(file));
    }

    /** Drops from set each name that dbTables lacks. */
    void checkTablesinDB(List dbTables, Set set, boolean ignoreCase) {
        // Each name is looked for in the whole list; with ignoreCase, event in set survives when
        // the database has Event, without it the name is dropped.
        set.removeIf(name -> dbTables.stream().noneMatch(table -> ignoreCase ? ((String) table).equalsIgnoreCase((String) name) : table.equals(name)));
    }

    /** Each table's column names, in their order. */
    Map getAllMickyTablesColumns(Connection connection, List tables) throws SQLException {
        Map<String, List<String>> columns = new LinkedHashMap<>();
        DatabaseMetaData metaData = connection.getMetaData();
        String escape = metaData.getSearchStringEscape();
        for (Object table : tables) {
            // Column lookups take a LIKE pattern, so _ and % in a table name are escaped to match
            // literally, and the escape itself is doubled first so the escapes added next stay
            // single; with a backslash escape, STATSDATA_DAILY becomes STATSDATA\_DAILY.
            String pattern = ((String) table).replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
            List<String> names = new ArrayList<>();
            try (ResultSet rs = metaData.getColumns(connection.getCatalog(), connection.getSchema(), pattern, "%")) {
                while (rs.next()) {
                    names.add(rs.getString("COLUMN_NAME"));
                }
            }
            // A table the metadata does not find still gets an entry, with an empty list.
            columns.put((String) table, names);
        }
        return columns;
    }

    /** Writes tablesList, then dynTables, a name a line. */
    void writeTableNamesToFile(String file, Properties prop) throws IOException {
        try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8)) {
            for (String key : new String[]{"tablesList", "dynTables"}) {
                if (prop.get(key) != null) {
                    for (Object table : (Set) prop.get(key)) {
                        writer.println(table);
                    }
                }
            }
        }
        // The written file is recorded in prop under tablesTxtFile as a File, reachable only
        // through get.
        prop.put("tablesTxtFile", new File(file));
    }

    /** Writes the add-on's custom fields, when its table exists, as XML into dir/conf. */
    void createOpUtilsCustomFieldsToXml(Properties prop, String dir) throws Exception {
        try (Connection connection = getConnection((Properties) prop.get("dbProps"))) {
            // The name must match CUSTOM_FIELD_TABLE exactly, case included; without that table no
            // XML is written.
            if (!getAllTablesFromDB(connection).contains(CUSTOM_FIELD_TABLE)) {
                return;
            }
            Document document = newDocument("CUSTOM_FIELDS");
            try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT * FROM \"" + CUSTOM_FIELD_TABLE + "\"")) {
                ResultSetMetaData metaData = rs.getMetaData();
                while (rs.next()) {
                    Element field = (Element) document.getDocumentElement().appendChild(document.createElement("CUSTOM_FIELD"));
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        // NULL columns add no attribute, so each row's CUSTOM_FIELD element
                        // carries only its non-null columns, named after them.
                        if (rs.getString(i) != null) {
                            field.setAttribute(metaData.getColumnName(i), rs.getString(i));
                        }
                    }
                }
            }
            // The file takes the table's name with an s added and goes into conf under dir.
            writeXml(document, new File(dir + File.separator + "conf" + File.separator + CUSTOM_FIELD_TABLE + "s.xml"));
        }
    }

    private Document newDocument(String rootName) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.appendChild(document.createElement(rootName));
        return document;
    }

    private void writeXml(Document document, File file) throws Exception {
        // getAbsoluteFile gives even a bare file name a parent folder to create.
        file.getAbsoluteFile().getParentFile().mkdirs();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(document), new StreamResult(file));
    }

    String getServerRole() {
        return NmsUtil.getParameter("SERVER_ROLE");
    }

    /** Copies src to dst, making folders; a missing source is skipped. */
    void copyFile(String src, String dst) throws IOException {
        // Only a regular file is copied; a missing path or a folder is skipped without error.
        if (new File(src).isFile()) {
            OpmCommonUtil.copyFile(src, dst, true);
        }
    }

    /**
     * Adds names to zip: a path relative to base keeps that path in the zip, an absolute one enters
     * under its own name; folders with their contents less excludes; AES when password isn't null.
     */
    boolean zipFile(File zip, File base, List<String> names, String password, List<Path> excludes) {
        try (ZipFile zipFile = password == null ? new ZipFile(zip) : new ZipFile(zip, password.toCharArray())) {
            for (String name : names) {
                File file = new File(name);
                ZipParameters parameters = new ZipParameters();
                if (password != null) {
                    parameters.setEncryptFiles(true);
                    parameters.setEncryptionMethod(EncryptionMethod.AES);
                }
                // A relative name such as conf/a.xml is read from base/conf/a.xml and stored under
                // the root folder conf, so the entry keeps conf/a.xml; a bare name or an absolute
                // path gets no root folder.
                if (!file.isAbsolute()) {
                    file = new File(base, name);
                    if (new File(name).getParent() != null) {
                        // Zip entry names use / whatever the platform's separator is.
                        parameters.setRootFolderNameInZip(new File(name).getParent().replace(File.separatorChar, '/'));
                    }
                }
                if (excludes != null) {
                    // Each candidate is compared as an absolute, normalized path, so excludes must
                    // hold paths in that form, as getExcludeFileListForConfDir returns them.
                    parameters.setExcludeFileFilter(excluded -> excludes.contains(excluded.toPath().toAbsolutePath().normalize()));
                }
                if (file.isDirectory()) {
                    zipFile.addFolder(file, parameters);
                } else {
                    zipFile.addFile(file, parameters);
                }
            }
            return true;
        } catch (Exception e) {
            getLogger("BACKUPDB").log(Level.INFO, "Exception while zipping " + names + " into " + zip, e);
            return false;
        }
    }

    /** Conf files a backup must not carry: the DB settings file, which is this machine's and holds the password. */
    List<Path> getExcludeFileListForConfDir() {
        // Made absolute and normalized to match the form zipFile's exclude filter compares with.
        return List.of(Path.of(FileConstants.DBPARAMS_CONF).toAbsolutePath().normalize());
    }
}
