/*
 * Runs the backup in-process through BackupDB.run against a running test database and checks the
 * files it produces. innerZip opens the single zip in a test's destination, then its inner
 * backup_data.zip, and returns each entry's text by name, while sql runs a single statement to set
 * up or read rows. Tests that change settings or rows undo them in finally blocks or rely on
 * tearDown, and one test starts a separate JVM to see the exit status of main itself.
 */
package jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.nms.util.FileConstants;
import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The backup jobs, run through BackupDB against the stand-in database (stubs/db/start-db.sh). */
public class BackupDBTest {

    static final String KEY = "mykey";
    /** "S3cret!" encrypted with KEY, as the README shows. */
    static final String VALUE = "BCPvIGzt/U1basxlTk0uLg==";
    /**
     * A fresh folder per test, named by System.nanoTime, so no test sees another's zips.
     */
    File destination;

    @Before
    public void setUp() {
        destination = new File("target/backups/" + System.nanoTime());
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including those that change settings or stop the database, so
        // each test starts from the same state.
        System.clearProperty("isPPM");
        TestHome.restore();
        TestHome.startDatabase();
    }

    static String sql(String statement) throws Exception {
        try (Connection connection = BackupDBUtil.getInstance().getConnection(BackupDB.loadDBProps()); Statement st = connection.createStatement()) {
            // execute is true only for a query; then the first column of its first row is
            // returned, otherwise null.
            if (st.execute(statement)) {
                return st.getResultSet().next() ? st.getResultSet().getString(1) : null;
            }
            return null;
        }
    }

    void assertRefused() {
        // A refusal returns 1 and writes no zip; listFiles works here because run creates
        // destination before the backup is attempted.
        assertEquals(1, BackupDB.run(new String[]{"-destination", destination.getPath()}));
        assertEquals(0, destination.listFiles((dir, name) -> name.endsWith(".zip")).length);
    }

    /** The entries of the inner zip of the one backup in destination, name to text. */
    Map<String, String> innerZip(String password) throws Exception {
        File[] zips = destination.listFiles((dir, name) -> name.endsWith(".zip"));
        assertEquals(1, zips.length);
        Path work = Files.createTempDirectory("inner");
        try (ZipFile outer = new ZipFile(zips[0])) {
            Map<String, String> outerEntries = read(outer);
            // The entries come from a TreeMap, so the outer zip must hold exactly these two files,
            // shown in sorted order.
            assertEquals("[Backup.properties, backup_data.zip]", outerEntries.keySet().toString());
            outer.extractFile("backup_data.zip", work.toString());
            try (ZipFile inner = password == null ? new ZipFile(work.resolve("backup_data.zip").toFile())
                    : new ZipFile(work.resolve("backup_data.zip").toFile(), password.toCharArray())) {
                Map<String, String> entries = read(inner);
                // The outer Backup.properties goes under a key starting with /, which keeps it
                // apart from any inner entry of the same name.
                entries.put("/Backup.properties", outerEntries.get("Backup.properties"));
                return entries;
            }
        } finally {
            OpmCommonUtil.deleteDirectory(work.toString());
        }
    }

    static Map<String, String> read(ZipFile zip) throws Exception {
        Map<String, String> entries = new TreeMap<>();
        for (FileHeader header : zip.getFileHeaders()) {
            // Folder entries are skipped, and each file is read whole as UTF-8 text.
            if (!header.isDirectory()) {
                entries.put(header.getFileName(), new String(zip.getInputStream(header).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    public void fullBackupHoldsEveryTableAndTheConfFolder() throws Exception {
        assertEquals(0, BackupDB.run(new String[]{"-destination", destination.getPath()}));
        Map<String, String> entries = innerZip(null);
        String data = "backup/opmanager/";
        for (String table : new String[]{"MetaTable", "Event", "STATSDATA_DAILY", "Site", "Device", "STATSDATA1_12_2026"}) {
            // The table name is the assertion message, so a failure names the missing file.
            assertTrue(table, entries.containsKey(data + table + ".tsv"));
        }
        for (String table : new String[]{"BEFailOver", "UpgradeBackupDetails", "STATSDATA2_12_2026"}) {
            assertFalse(table, entries.containsKey(data + table + ".tsv"));
        }
        // The first row shows the escaping: a tab, a newline and a backslash in MESSAGE appear as
        // \t, \n and \\; the second row has an empty MESSAGE and a NULL SEVERITY written as \N.
        assertEquals("ID\tSOURCE\tMESSAGE\tSEVERITY\n1\trouter-1\tLink down\\ton port 2\\nsee C:\\\\logs\t1\n2\tswitch-1\t\t\\N\n", entries.get(data + "Event.tsv"));
        // A header and two rows; split drops the empty piece after the last newline.
        assertEquals(3, entries.get(data + "STATSDATA1_12_2026.tsv").split("\n").length);
        String tables = entries.get(data + "tables.txt");
        assertTrue(tables, tables.indexOf("Site\n") < tables.indexOf("Device\n"));
        // tablesList names are written before dynTables names, so the dynamic table comes last.
        assertTrue(tables.endsWith("STATSDATA1_12_2026\n"));
        assertTrue(entries.containsKey(data + "Dynamic_Tables_Schema.xml"));
        assertTrue(entries.get("Backuprestore.properties").contains("BACKUP_MODE=ALL"));
        assertTrue(entries.containsKey("conf/OpManager/DatabaseSchema.conf"));
        // The settings file is kept out through getExcludeFileListForConfDir.
        assertFalse(entries.containsKey("conf/OpManager/database_params.conf"));
        assertTrue(entries.get("conf/OpUtilsCustomFields.xml").contains("FIELD_NAME=\"Rack\""));
        assertTrue(entries.keySet().stream().anyMatch(name -> name.matches("BackupDB_.*\\.log")));
        String zipPath = destination.listFiles()[0].getPath();
        // The zip's path followed by a tab must appear in whitelist.txt.
        assertTrue(Files.readString(Path.of("whitelist.txt")).contains(zipPath + "\t"));
    }

    @Test
    public void passwordProtectsTheInnerZip() throws Exception {
        assertEquals(0, BackupDB.run(new String[]{"-destination", destination.getPath(), "-key", KEY, "-value", VALUE, "-hint", "usual"}));
        Map<String, String> entries = innerZip("S3cret!");
        assertTrue(entries.get("/Backup.properties").contains("HINT=usual"));
        assertTrue(entries.containsKey("backup/opmanager/Event.tsv"));
        try {
            // The same backup opened with another password must throw.
            innerZip("wrong");
            fail("opened with a wrong password");
        } catch (Exception expected) {
            // zip4j refuses the wrong password
        }
    }

    @Test
    public void mistakesInTheArgumentsWriteNothing() {
        // Each of these is rejected while parsing arguments, before run creates any folder, so
        // destination never appears.
        assertEquals(1, BackupDB.run(new String[]{"-destination", destination.getPath(), "-mode", "some"}));
        assertEquals(1, BackupDB.run(new String[]{"-destination", destination.getPath(), "-threads"}));
        assertEquals(1, BackupDB.run(new String[]{"-destination", destination.getPath(), "-threads", "many"}));
        assertEquals(1, BackupDB.run(new String[]{"-target", destination.getPath()}));
        assertFalse(destination.exists());
    }

    @Test
    public void configModeLeavesOutTheDataTables() throws Exception {
        assertEquals(0, BackupDB.run(new String[]{"-destination", destination.getPath(), "-mode", "config"}));
        Map<String, String> entries = innerZip(null);
        assertTrue(entries.containsKey("backup/opmanager/Device.tsv"));
        for (String table : new String[]{"STATSDATA1_12_2026", "MetaTable", "Event", "STATSDATA_DAILY"}) {
            assertFalse(table, entries.containsKey("backup/opmanager/" + table + ".tsv"));
        }
        assertFalse(entries.containsKey("backup/opmanager/Dynamic_Tables_Schema.xml"));
        assertTrue(entries.get("Backuprestore.properties").contains("BACKUP_MODE=CONFIG_DATA"));
    }

    @Test
    public void refusesARemoteHostAFailedUpgradeAndARunningMigration() throws Exception {
        // A host under .invalid never resolves, so the connection check fails.
        TestHome.setProperty(FileConstants.DBPARAMS_CONF, "hostName", "db.invalid");
        assertRefused();
        TestHome.restore();
        // isPreviousUpgradeSuccess reads the row with the highest BACKUP_ID, and this FAILED row
        // is meant to be that row; the finally block deletes it again.
        sql("INSERT INTO \"UpgradeBackupDetails\" VALUES (1000, NULL, 'FAILED', 0)");
        try {
            assertRefused();
        } finally {
            sql("DELETE FROM \"UpgradeBackupDetails\" WHERE \"BACKUP_ID\" = 1000");
        }
        // Any status other than COMPLETED makes isPGMigrationCompleted false.
        sql("UPDATE \"HistoricalDataMigration\" SET \"STATUS\" = 'IN_PROGRESS'");
        try {
            assertRefused();
        } finally {
            sql("UPDATE \"HistoricalDataMigration\" SET \"STATUS\" = 'COMPLETED'");
        }
    }

    @Test
    public void startsTheStoppedHomeDatabaseAndStopsItAgain() throws Exception {
        TestHome.stopDatabase();
        assertEquals(0, BackupDB.run(new String[]{"-destination", destination.getPath()}));
        assertTrue(innerZip(null).containsKey("backup/opmanager/Event.tsv"));
        // After run the port no longer accepts connections, so the server started for the backup
        // was stopped again.
        assertFalse(BackupDBUtil.getInstance().checkConnection("localhost", 15432));
    }

    @Test
    public void exitsWith200WhenTheHomeDatabaseCannotStart() throws Exception {
        Path home = Files.createTempDirectory("home");
        Path settings = home.resolve(FileConstants.DBPARAMS_CONF);
        Files.createDirectories(settings.getParent());
        // The child JVM runs with home as its working directory, so it reads this copy of the
        // settings, where each 15432 has become port 1.
        Files.writeString(settings, Files.readString(Path.of(FileConstants.DBPARAMS_CONF)).replace("15432", "1"));
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "jdbc.BackupDB")
                .directory(home.toFile()).inheritIO().start();
        assertEquals(200, process.waitFor());
        // With no -destination given, the log lands in home/backup, the default folder.
        assertTrue(home.resolve("backup").toFile().list()[0].endsWith(".log"));
        OpmCommonUtil.deleteDirectory(home.toString());
    }

    @Test
    public void upgradeRunRecordsTheBackup() throws Exception {
        // isPPM is cleared again in tearDown.
        System.setProperty("isPPM", "true");
        assertEquals(0, BackupDB.run(new String[]{"-destination", destination.getPath(), "-key", KEY, "-value", VALUE}));
        Map<String, String> entries = innerZip("S3cret!");
        assertTrue(entries.get("/Backup.properties").contains("ISUPGRADE_BACKUP=TRUE"));
        // The regex keeps just the digits after BACKUP_ID=, which must name a row with the STARTED
        // status that storeBackupDetails inserts.
        String id = entries.get("/Backup.properties").replaceAll("(?s).*BACKUP_ID=(\\d+).*", "$1");
        assertEquals("STARTED", sql("SELECT \"STATUS\" FROM \"UpgradeBackupDetails\" WHERE \"BACKUP_ID\" = " + id));
        assertTrue(entries.get("Backuprestore.properties").contains("TIME_TAKEN="));
    }

    @Test
    public void probeBackupCarriesTheWrapperSettings() throws Exception {
        // getServerRole reads SERVER_ROLE through NmsUtil.getParameter, and run passes it on as
        // serverRole.
        TestHome.setProperty(FileConstants.CONF_DIR + "serverparameters.conf", "SERVER_ROLE", "PROBE");
        assertEquals(0, BackupDB.run(new String[]{"-destination", destination.getPath()}));
        Map<String, String> entries = innerZip(null);
        assertTrue(entries.containsKey("conf/wrapper.conf"));
        assertTrue(entries.get("Backuprestore.properties").contains("SERVER_ROLE=PROBE"));
    }
}
