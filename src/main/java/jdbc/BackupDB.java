/*
 * Runs one command-line backup. run checks the flag pairs, loads the DB settings, makes a
 * temporary working folder with a timestamped log file, gathers every setting into one Properties
 * for doBackup, and returns 0 on success and 1 on any failure. dumpDataToFile is the data step: a
 * fixed pool of workers drains a shared queue of table names, each on its own connection, writing
 * one tab-separated file per table through dumpTable and escape. run's finally block removes the
 * log's file handler and the working folder whether the backup succeeded or not.
 */
package jdbc;

import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.PersistenceUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

/**
 * The start of the database backup tool (BackupDB.sh), and its data dump.
 */
public class BackupDB extends AbstractBackupDB {

    static final String USAGE = "Usage: BackupDB.sh [-mode config|all] [-destination DIR] [-threads N] [-key KEY -value VALUE] [-hint TEXT]";
    /**
     * Only arguments at even positions are checked against this list; the one after a flag is
     * taken as its value whatever it holds, so -mode -threads sets the mode to -threads, which the
     * mode check then rejects.
     */
    private static final List<String> OPTIONS = List.of("-mode", "-destination", "-threads", "-key", "-value", "-hint");

    public static void main(String[] args) {
        // run never exits on its own, so in-process callers such as the tests get the status back;
        // only main ends the JVM with it.
        System.exit(run(args));
    }

    /** Runs one backup; returns the exit status. */
    static int run(String[] args) {
        // Each log record becomes just the message and any throwable, with no date or level; it
        // has to be set before the SimpleFormatter below is created, which takes its pattern from
        // this property.
        System.setProperty("java.util.logging.SimpleFormatter.format", "%5$s%6$s%n");
        Map<String, String> options = new HashMap<>();
        // Arguments come in flag-value pairs: with -mode all -threads the loop reaches i = 2,
        // where i + 1 equals the length 3, so it reports a missing value and returns 1.
        for (int i = 0; i < args.length; i += 2) {
            if (!OPTIONS.contains(args[i]) || i + 1 == args.length) {
                System.err.println((OPTIONS.contains(args[i]) ? "Missing value for " : "Unknown option ") + args[i] + "\n" + USAGE);
                return 1;
            }
            options.put(args[i].substring(1), args[i + 1]);
        }
        String mode = options.getOrDefault("mode", "all");
        if (!mode.equals("all") && !mode.equals("config")) {
            System.err.println("Unknown mode " + mode + "\n" + USAGE);
            return 1;
        }
        Integer threads;
        try {
            threads = options.containsKey("threads") ? Integer.valueOf(options.get("threads")) : null;
        } catch (NumberFormatException e) {
            System.err.println("-threads needs a number\n" + USAGE);
            return 1;
        }
        BackupDBUtil util = BackupDBUtil.getInstance();
        Logger logger = util.getLogger("BACKUPDB");
        // Null until the temporary folder exists, so the finally block deletes only a folder this
        // run made.
        File backupDir = null;
        try {
            Properties dbProps = loadDBProps();
            backupDir = Files.createTempDirectory("BackupDB").toFile();
            String fileName = "BackupDB_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
            File logFile = new File(backupDir, fileName + ".log");
            FileHandler fileHandler = new FileHandler(logFile.getPath());
            fileHandler.setFormatter(new SimpleFormatter());
            // Logger.getLogger gives one shared logger per name, so this handler stays attached
            // across runs in the same JVM until closeFileHandler removes it in the finally block.
            logger.addHandler(fileHandler);
            logger.setLevel(Level.FINE);
            String destination = options.getOrDefault("destination", "backup");
            // Every argument check comes before this line, so a rejected argument leaves no
            // destination folder, while a backup that fails later still leaves this folder.
            new File(destination).mkdirs();

            // Values stored with put, such as the File, Properties and Boolean ones, are reachable
            // only through get; getProperty returns null for any value that is not a String.
            Properties prop = new Properties();
            prop.put("backupDir", backupDir);
            prop.put("dbProps", dbProps);
            prop.put("isConfigAlone", mode.equals("config"));
            if (threads != null) {
                prop.put("threads", threads);
            }
            prop.put("logFile", logFile);
            prop.setProperty("destination", destination);
            prop.setProperty("fileName", fileName);
            prop.setProperty("innerZipFile", new File(backupDir, "backup_data.zip").getPath());
            prop.setProperty("BACKUP_FORMAT", "TSV");
            prop.setProperty("startTime", String.valueOf(System.currentTimeMillis()));
            for (String[] names : new String[][]{{"key", "bkp_Key"}, {"value", "bkp_Value"}, {"hint", "backupPasswordHint"}}) {
                if (options.containsKey(names[0])) {
                    prop.setProperty(names[1], options.get(names[0]));
                }
            }
            String serverRole = util.getServerRole();
            // Properties refuses null values, so a missing server role is left out rather than
            // stored.
            if (serverRole != null) {
                prop.setProperty("serverRole", serverRole);
            }
            if ("MSSQL".equalsIgnoreCase(dbProps.getProperty("dbServerName"))) {
                prop.setProperty("sqlVersion", String.valueOf(util.getSQLVersion(dbProps)));
            }
            BackupDB backupDB = new BackupDB();
            if (!backupDB.doBackup(prop)) {
                System.err.println(backupDB.getErrorMsg());
                return 1;
            }
            return 0;
        } catch (Exception e) {
            logger.log(Level.SEVERE, NmsUtil.GetString("dbmaintanence.backup.backupfailed"), e);
            return 1;
        } finally {
            // Closing the file handler first flushes and releases the log file, which lies inside
            // backupDir and is deleted on the next line.
            util.closeFileHandler(logger);
            if (backupDir != null) {
                OpmCommonUtil.deleteDirectory(backupDir.getPath());
            }
        }
    }

    /** The DB settings file. */
    static Properties loadDBProps() throws IOException {
        Properties dbProps = new Properties();
        try (Reader reader = new FileReader(FileConstants.DBPARAMS_CONF)) {
            dbProps.load(reader);
        }
        return dbProps;
    }

    /** Hands the persistence layer the connection that it sorts the tables through. */
    void initializeMickeyLite() throws Exception {
        PersistenceUtil.initialize(util.getConnection(loadDBProps()));
    }

    /**
     * Dumps each table of tablesList, then of dynTables, to a file of its own in the data folder:
     * a header line of the columns, then a line a row, tab-separated, NULL as \N.
     */
    @Override
    boolean dumpDataToFile(Properties prop) throws BackupException {
        // A LinkedHashSet keeps tablesList names ahead of dynTables names and keeps a name found
        // in both lists only once.
        Set<String> tables = new LinkedHashSet<>();
        for (String key : new String[]{"tablesList", "dynTables"}) {
            if (prop.get(key) != null) {
                tables.addAll((Set) prop.get(key));
            }
        }
        File dataDir = new File(backupDir, "backup" + fs + "opmanager");
        dataDir.mkdirs();
        prop.put("opmDataBkpDir", dataDir);
        // tableProps maps a table name to its column list; a table with no entry, or no tableProps
        // at all, gets a null list and is dumped with SELECT *.
        Properties tableProps = prop.get("tableProps") != null ? (Properties) prop.get("tableProps") : new Properties();
        Properties connectionProps = new Properties();
        connectionProps.putAll(dbProps);
        connectionProps.setProperty("password", prop.getProperty("password"));

        ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>(tables);
        // terminateSignal is counted down by a failing worker and stops the others from polling;
        // finishedSignal is counted down only when every worker has finished with no failure.
        CountDownLatch terminateSignal = new CountDownLatch(1);
        CountDownLatch finishedSignal = new CountDownLatch(1);
        AtomicReference<String> failedTable = new AtomicReference<>();
        // One thread more than no_of_threads, since the AnimateThread task holds a pool thread of
        // its own: 4 workers give a pool of 5.
        ExecutorService pool = Executors.newFixedThreadPool(no_of_threads + 1);
        try {
            Future<Integer> animation = pool.submit(new AnimateThread(tables.size(), terminateSignal, finishedSignal));
            List<Future<?>> workers = new ArrayList<>();
            for (int i = 0; i < no_of_threads; i++) {
                workers.add(pool.submit(() -> {
                    String table = null;
                    try (Connection connection = util.getConnection(connectionProps)) {
                        // The signal is checked before each poll, so once another worker fails
                        // this one stops after its current table and leaves the rest queued.
                        while (terminateSignal.getCount() > 0 && (table = queue.poll()) != null) {
                            dumpTable(connection, table, (List) tableProps.get(table), new File(dataDir, table + ".tsv"));
                            finishedCount.incrementAndGet();
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while backing up table " + table, e);
                        // Only the first failure is kept; String.valueOf turns a null table, from
                        // a connection that failed before any poll, into the text null, so that
                        // failure is still recorded.
                        failedTable.compareAndSet(null, String.valueOf(table));
                        terminateSignal.countDown();
                    }
                }));
            }
            // Each worker catches its own Exceptions, so a failed table shows up through
            // failedTable, not through get.
            for (Future<?> worker : workers) {
                worker.get();
            }
            if (failedTable.get() == null) {
                finishedSignal.countDown();
            }
            animation.get();
        } catch (Exception e) {
            throw new BackupException(NmsUtil.GetString("dbmaintanence.backup.backupfailed"), e);
        } finally {
            pool.shutdown();
        }
        // A worker failure reaches the caller as a BackupException whose message names the table.
        if (failedTable.get() != null) {
            throw new BackupException(MessageFormat.format(NmsUtil.GetString("dbmaintanence.backup.dumpfailed"), failedTable.get()));
        }
        return true;
    }

    /** Writes the columns (all when columns is null) of table, then its rows. */
    private void dumpTable(Connection connection, String table, List<String> columns, File file) throws Exception {
        // A column list is quoted and joined, so columns ID and NAME give SELECT "ID", "NAME"; a
        // null list selects every column.
        String select = columns == null ? "*" : columns.stream().map(BackupDB::quote).collect(Collectors.joining(", "));
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT " + select + " FROM " + quote(table));
             PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8)) {
            int count = rs.getMetaData().getColumnCount();
            List<String> header = new ArrayList<>();
            for (int i = 1; i <= count; i++) {
                header.add(escape(rs.getMetaData().getColumnName(i)));
            }
            // Lines end with a bare newline instead of println, so the file is the same on every
            // platform.
            writer.print(String.join("\t", header) + "\n");
            while (rs.next()) {
                StringBuilder line = new StringBuilder();
                for (int i = 1; i <= count; i++) {
                    line.append(i > 1 ? "\t" : "").append(escape(rs.getString(i)));
                }
                writer.print(line.append('\n'));
            }
        }
    }

    private static String quote(String name) {
        // Double quotes keep a mixed-case name as written, and an embedded quote is doubled: a"b
        // becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** \N for NULL; backslash, tab, newline and carriage return escaped. */
    static String escape(String value) {
        if (value == null) {
            return "\\N";
        }
        // Backslashes are doubled first so the ones added by the later replacements stay single; a
        // tab becomes \t, and a literal \N in the data becomes \\N, which keeps it apart from
        // NULL, while an empty string stays empty.
        return value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }
}
