/*
 * Drives a database backup into a two-level zip archive, leaving the database-specific table dump
 * to subclasses through dumpDataToFile. doBackup runs backupDB and then closes the connection.
 * backupDB loads its settings from the supplied Properties and makes sure the database answers,
 * starting a local PostgreSQL server if needed. It refuses to run after a failed upgrade, an
 * unsupported MSSQL migration or an unfinished PostgreSQL migration, and otherwise collects the
 * table list, dumps data, writes the property files and zips everything. The Properties object
 * carries data between steps, since later steps read keys such as tablesList, xmlFile,
 * backupRestorePropFile and backupPropFile that earlier steps put there, so the call order in
 * backupDB must hold. AnimateThread is a Callable that reports progress from finishedCount and two
 * latches, and errMsg and statusMsg carry the outcome to callers.
 */
package jdbc;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.operations.server.ppm.checks.PPMPreCheckHandler;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.whitelist.handler.WhitelistHandler;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.persistence.PersistenceUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.w3c.dom.Node;

public abstract class AbstractBackupDB {

    /**
     * Connection settings taken from the dbProps entry of the Properties passed to initialize;
     * keys read include dbServerName, hostName, port, url, domainName and password.
     */
    Properties dbProps;
    char fs = File.separatorChar;
    /**
     * Uppercased in initialize, so the comparisons against "POSTGRESQL" and "MSSQL" hold whatever
     * case the configuration uses.
     */
    String dbServerName;
    /**
     * Last error text returned by getErrorMsg; the empty string means no error has been recorded,
     * which the catch block in backupDB tests before writing its generic failure message.
     */
    String errMsg = "";
    String domainName = "";
    File backupDir;
    boolean isConfigAlone = false;
    /**
     * Progress text returned by getStatusMsg, updated by createZipFile and by AnimateThread on
     * each pass of its loop.
     */
    String statusMsg = "";
    Logger logger;
    /**
     * Default of 10, replaced in initialize when prop holds an Integer under "threads".
     */
    int no_of_threads = 10;
    BackupDBUtil util = null;
    /**
     * Count of completed tables, read by AnimateThread for progress and by createPropertyFile for
     * FILES_COUNT; this class only reads it.
     */
    AtomicInteger finishedCount;
    private ITOMSecurityUtil securityUtil = null;

    /**
     * Opened in backupDB only after all pre-checks pass, so it stays null on early returns;
     * doCleanUp closes it.
     */
    private Connection connection;

    /**
     * Starts false and is set true only when the outer zip file exists after createZipFile, so
     * every early return reports failure.
     */
    private boolean isBackupSuccess;
    /**
     * Set when backupDB itself started a local PostgreSQL server, so each later exit path stops
     * that server again.
     */
    private boolean stopDBServer;
    /**
     * In this mode console output is suppressed, progress goes to the pre-check handler, and
     * TIME_TAKEN and BACKUP_ID are written to the property files.
     */
    private boolean isUpgrade = false;
    /**
     * Relative to the working directory; verifyAndAddFilesToZipList returns paths under it as
     * relative names.
     */
    private String rootDir = ".";

    public AbstractBackupDB()
    {
        // Only the shared helpers are set here; the logger and all configuration come from
        // initialize, so initialize must run before any method that logs.
        util = BackupDBUtil.getInstance();
        securityUtil = ITOMSecurityUtil.getInstance();
        finishedCount = new AtomicInteger();
    }

    /**
     * Copies backupDir, dbProps, isConfigAlone and the optional thread count out of prop, and
     * writes BACKUP_MODE back into it. prop must hold a File under backupDir, Properties under
     * dbProps with a dbServerName, and a Boolean under isConfigAlone; a missing isConfigAlone
     * fails on unboxing.
     */
    boolean initialize(Properties prop)
    {
        logger = util.getLogger("BACKUPDB");
        backupDir = (File) prop.get("backupDir");
        dbProps = (Properties)prop.get("dbProps");
        dbServerName = dbProps.getProperty("dbServerName").toUpperCase();

        if(dbProps.getProperty("domainName") != null)
            domainName = dbProps.getProperty("domainName");

        isConfigAlone = (Boolean)prop.get("isConfigAlone") ;

        // Boolean.getBoolean reads the system property isPPM and is true only when it equals
        // "true", ignoring case.
        isUpgrade = Boolean.getBoolean("isPPM");
        
        if(prop.get("threads")!=null){
            no_of_threads = (Integer) prop.get("threads");
        }

        logger.log(Level.FINE, "no_of_threads = "+no_of_threads);
        // BACKUP_MODE is CONFIG_DATA for a configuration-only backup and ALL otherwise;
        // createPropertyFile copies it into Backuprestore.properties.
        prop.setProperty("BACKUP_MODE",(isConfigAlone) ? "CONFIG_DATA": "ALL");

        return true;
    }

    /**
     * Runs the whole backup and returns isBackupSuccess. Failures are turned into errMsg rather
     * than thrown, except a failed local server start, which ends the process.
     */
    private boolean backupDB(Properties prop)
    {
        try {

            if(initialize(prop) == false) {
                return isBackupSuccess;
            }

            String dbHostName = dbProps.getProperty("hostName");
            // If the host and port do not answer, only a PostgreSQL server on the local host is
            // started here; any other server type or a remote host ends the backup with the
            // not-running message.
            if (!util.checkConnection(dbHostName , Integer.parseInt(dbProps.getProperty("port"))  )) {

                if(dbServerName.equals("POSTGRESQL") && OpmCommonUtil.isResourceLocalHost(dbHostName)) {
                    try {
                        util.startDBServer(dbProps.getProperty("url"));
                    } catch(Exception ex) {
                        try {
                            logger.log(Level.INFO, "Exception occurred while trying to start the database :", ex);
                            if(logger != null) {
                                util.closeFileHandler(logger);
                            }
                            // Before exiting, the log file is copied into the destination folder
                            // and the partial backup directory is removed, but only when logFile,
                            // backupDir and destination are all present in prop.
                            File logFile = (File) prop.get("logFile");
                            File backupDir = (File) prop.get("backupDir");
                            String destination = prop.getProperty("destination");
                            if(logFile != null && backupDir != null && destination != null) {
                                OpmCommonUtil.copyFile(logFile.getAbsolutePath(), destination + fs + logFile.getName(), true);
                                OpmCommonUtil.deleteDirectory(backupDir.getPath());
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        // Exit status 200 ends the process, so in this case the caller of doBackup
                        // never gets a return value.
                        System.exit(200);
                    }

                    stopDBServer = true;
                } else  {
                    logger.log(Level.INFO,errMsg = MessageFormat.format(NmsUtil.GetString("dbmaintanence.backup.dbservernotrunning"),dbServerName,dbHostName));
                    return isBackupSuccess;
                }
            }

            // Refuses to back up after a failed earlier upgrade, and stops a server this run
            // started.
            if(!util.isPreviousUpgradeSuccess(dbProps))
            {
                logger.log(Level.INFO,errMsg = "\n***************************************************************************************************************************************************");
                logger.log(Level.INFO,errMsg = "The previous upgrade was not successful. Please contact support@vendor.example with the 'logs' folder in the OpManager directory for further assistance.");
                logger.log(Level.INFO,errMsg = "****************************************************************************************************************************************************\n");

                if (stopDBServer)
                {
                    util.stopDBServer(dbServerName);
                }
                return isBackupSuccess;
            }
            if (dbServerName.equals("MSSQL")) {
                Long initialSQLversion = util.getInitialSQLversion(dbProps);
                Long currentVersion=util.getSQLVersion(dbProps);
                // An initial version of 0 or less skips the check. For example, initial 13 with
                // current 14 stops the backup, while initial 14 with current 15, or initial 0 with
                // current 14, goes on.
                if (initialSQLversion > 0 && initialSQLversion < 14 && currentVersion >= 14) {
                    logger.log(Level.INFO,errMsg = "\n***************************************************************************************************************************************************");
                    logger.log(Level.INFO,errMsg = "* The existing setup has been migrated from SQL version 14 or lower. Please proceed with SQL backup as BackupDB.bat/sh is not supported.");
                    logger.log(Level.INFO,errMsg = "* Please contact support@vendor.example for further assistance");
                    logger.log(Level.INFO,errMsg = "****************************************************************************************************************************************************\n");
                    return isBackupSuccess;
                }
            }

            // Check migration status before backup
            if (dbServerName.equals("POSTGRESQL") && !util.isPGMigrationCompleted(dbProps)){
                logger.log(Level.INFO,errMsg = "\n*********************************************************************************************************************************");
                logger.log(Level.INFO,errMsg = "* Historical data migration is in progress. BackupDB cannot be performed now. Please try again once the migration is complete.");
                logger.log(Level.INFO,errMsg = "* If the issue persists, please contact our support team with the necessary logs.");
                logger.log(Level.INFO,errMsg = "*********************************************************************************************************************************\n");
                if (stopDBServer) {
                    util.stopDBServer(dbServerName);
                }
                return isBackupSuccess;
            }
            // From here the order is fixed: getAllTableNamesNew fills tablesList, dynTables,
            // tableProps and possibly xmlFile in prop. dumpDataToFile reads them along with the
            // password. createPropertyFile then records backupRestorePropFile and backupPropFile,
            // which createZipFile needs.
            connection = util.getConnection(dbProps);
            util.doInstanceTrimInStatsTable(connection,dbServerName);
            getAllTableNamesNew(prop,connection);
            prop.setProperty("password", dbProps.getProperty("password"));
            dumpDataToFile(prop);//dump data to files
            // endTime is paired with startTime in createPropertyFile to compute TIME_TAKEN in
            // upgrade mode.
            prop.setProperty("endTime", String.valueOf(System.currentTimeMillis()));
            util.writeTableNamesToFile(backupDir.getPath() + fs + "tables.txt",prop);
            createPropertyFile(backupDir.getPath() + fs + "Backuprestore.properties", backupDir.getPath() + fs + "Backup.properties" , prop);

            util.createOpUtilsCustomFieldsToXml(prop,backupDir.getPath());

            String innerZipFileName  = prop.getProperty("innerZipFile");
            // The outer archive is named from destination, the separator, fileName and ".zip",
            // while the inner name is taken as given from innerZipFile.
            String outerZipFileName  = prop.getProperty("destination")+fs+prop.getProperty("fileName")+".zip";

            createZipFile(innerZipFileName , outerZipFileName, prop); //create a compressed zip file

            // Success is judged only by the outer zip existing on disk; createZipFile deletes it
            // and throws when any zip step fails.
            File zipFile = new File(outerZipFileName);
            if (zipFile.exists()) {
                isBackupSuccess = true;
                if (isUpgrade) {
                    // In upgrade mode the archive path is published through a system property for
                    // the rest of the process.
                    System.setProperty("ConfigBkpFileName", zipFile.getAbsolutePath());
                    logger.log(Level.FINE,"\nBackup file successfully created and is located in " + zipFile.getCanonicalPath() + ".\n");
                }
                else {
                    logger.log(Level.INFO,"\nBackup file successfully created and is located in " + zipFile.getCanonicalPath() + ".\n");
                }

                logger.log(Level.FINE,"Adding Backup file to Whitelist ..");
                // The archive is whitelisted only when its canonical path lies under the canonical
                // rootDir; an archive saved elsewhere is skipped without a message.
                if(zipFile.getCanonicalPath().startsWith(new File(rootDir).getCanonicalPath())){
                    if(WhitelistHandler.getInstance().addNewWhitelistedFile(outerZipFileName, "","Whitelisted")){
                        logger.log(Level.INFO,"\nAdding Backup file to Whitelist is successful");
                    }
                    else{
                        logger.log(Level.INFO,"\nAdding Backup file to Whitelist failed");   
                    }
                }
            } else {
                logger.log(Level.INFO,errMsg = "Unable to create backup file.");
            }

            if (stopDBServer) {
                util.stopDBServer(dbServerName);
            }

        } catch (Exception ex) {
            // A BackupException carries a user-facing message that becomes errMsg; for any other
            // exception the generic failure text is used, unless an earlier step already set
            // errMsg.
            if (ex instanceof BackupException) {
                errMsg = ex.getMessage();
                logger.log(Level.SEVERE, "\n",  ex );
            }
            if (errMsg.equals("")) {
                logger.log(Level.SEVERE,errMsg = NmsUtil.GetString("dbmaintanence.backup.backupfailed"), ex );
            }
            // A server that this run started is stopped on failure too.
            if (stopDBServer) {
                try {
                    util.stopDBServer(dbServerName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isBackupSuccess;
    }

    /**
     * Builds the ordered set of tables to back up and stores it in prop together with the dynamic
     * tables and column details. When the database has no tables it returns without putting any of
     * these keys in prop.
     */
    private void getAllTableNamesNew(Properties prop,Connection connection) throws Exception{
        ArrayList allTablesFromDB = util.getAllTablesFromDB(connection);
        if(allTablesFromDB.isEmpty()){
            logger.log(Level.FINE, "No tables found in DB.");
            return;
        }
        // LinkedHashSet keeps insertion order, so the order produced by sortTables survives while
        // duplicates are dropped.
        Set tableListToBackup = new LinkedHashSet();
        Set dynamicTablesList = new LinkedHashSet();
        Properties tableProps = new Properties();
        Map dynTablesSchemaMap = util.getTablesFromDataBaseSchema(FileConstants.DATABASE_SCHEMA_CONF, tableListToBackup);
        Set mickeyTables = util.getAllMickyTables(connection,dbServerName);
        System.setProperty("skipOpmPreProcessor", "true");
        new BackupDB().initializeMickeyLite();
        List mickeyTablesInOrder = PersistenceUtil.sortTables(new ArrayList(mickeyTables));
        tableListToBackup.addAll(mickeyTablesInOrder);

        util.checkTablesinDB(allTablesFromDB,tableListToBackup,false);

        // In configuration-only mode every table named in the meta table is dropped from the list;
        // otherwise the dynamic tables are gathered into dynamicTablesList and their schema is
        // written to Dynamic_Tables_Schema.xml.
        if(isConfigAlone)
        {
            Set metaTableList = new LinkedHashSet();
            util.getDynamicTablesFromMetaTableNew(connection, metaTableList);
            for (Iterator iterator = metaTableList.iterator(); iterator.hasNext();) {
                String tableToRemove = (String) iterator.next();
                tableListToBackup.remove(tableToRemove);
            }
        } else {
            Map dynamicTablesMap = util.getDynamicTablesFromDB(allTablesFromDB,dynamicTablesList,dynTablesSchemaMap);
            String xmlFileName = backupDir.getPath() + fs + "Dynamic_Tables_Schema.xml";
            // createPropertyFile reads xmlFile for XML_FILE_NAME, and createZipFile copies it into
            // the backup folder.
            prop.put("xmlFile", new File(xmlFileName));
            util.writeDynTablesToXml(xmlFileName,dynamicTablesMap, dbServerName);
        }

        excludeTables(tableListToBackup, dynamicTablesList );

        prop.put("tablesList", tableListToBackup);
        prop.put("dynTables", dynamicTablesList);
        // Column details are fetched only for the sorted mickey tables, not for the dynamic ones.
        tableProps.putAll(util.getAllMickyTablesColumns(connection, mickeyTablesInOrder));
        prop.put("tableProps", tableProps);
        logger.log(Level.FINE, "Tables to backup : " +tableListToBackup);
        logger.log(Level.FINE, "Dynamic Tables to backup : " +dynamicTablesList);

    }
    /**
     * Drops tables that never go into a backup: fixed names from tablesList, extra tables in
     * configuration-only mode, and dynamic tables listed in BackUp.conf. Errors while reading
     * BackUp.conf are logged, and the backup goes on with the lists as they stand.
     */
    private void excludeTables(Set tablesList, Set<String> dynamicTablesList){
        //exclude tables which doesnt require backup
        tablesList.remove("BEFailOver");
        tablesList.remove("DataCollectionRate");
        tablesList.remove("DATACOLLECTIONROWDETAILS");
        tablesList.remove("DBCredentialsAudit");
        tablesList.remove("UpgradeBackupDetails");
        tablesList.remove("AaaAccHttpSession");
        tablesList.remove("ANNOTATION");

        if(isConfigAlone) {
            tablesList.remove("MetaTable");
            tablesList.remove("Event");
            tablesList.remove("STATSDATA_DAILY");
        }

        try
        {
            Vector childNodes = new XMLDataReader(FileConstants.CONF_DIR+"BackUp.conf" , false).getRootChildNodes();
            // Tokens are compared against a copy so that removing from dynamicTablesList inside
            // the loop does not disturb the iteration. The cast holds because the LinkedHashSet
            // built in getAllTableNamesNew is a HashSet.
            Set<String> cloneSet = (HashSet)((HashSet) dynamicTablesList).clone();
        Enumeration en = childNodes.elements();
        XMLNode node;
        while(en.hasMoreElements()){
            node = (XMLNode) en.nextElement();
            // only the first SKIP_BACKUP element node is used
            if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("SKIP_BACKUP")){    
                String tables = (String)node.getAttribute("TABLES");
                // TABLES is a comma-separated list, and each name is matched to a dynamic table
                // ignoring case; for example "statsdata_x" removes "StatsData_X". The inner loop
                // stops after the first match.
                StringTokenizer tokens = new StringTokenizer(tables , ",");
                while(tokens.hasMoreElements()){
                    String tableName = tokens.nextToken();
                    for(String tblName : cloneSet)
                    {
                        if(tableName.equalsIgnoreCase(tblName)){
                             dynamicTablesList.remove(tblName);
                            break;
                        }
                    }
                }
                break;
            }
        }
         }
        catch(Exception ex)
        {
            logger.log(Level.INFO,"Exception while excluding tables from backup.",ex);
        }
    }

    /**
     * Returns null when rootFolder/fileName does not exist, the bare relative name when rootFolder
     * is rootDir, and an absolute path otherwise. Callers add the result to a set and drop nulls
     * before zipping.
     */
    private String verifyAndAddFilesToZipList(String rootFolder , String fileName) throws Exception
    {
        String filePath = null;
        try
        {
            if(new File(rootFolder+fs+fileName).exists()){
               // The test compares strings, ignoring case, so only a rootFolder given as "."
               // yields a relative name.
               filePath = rootFolder.equalsIgnoreCase(rootDir)?fileName:new File(rootFolder+fs+fileName).getAbsolutePath();
            }
        }catch(Exception ex)
        {
            throw new BackupException(NmsUtil.GetString("dbmaintanence.backup.createzipfailed"),ex);
        }
        return filePath;
    }

    /**
     * Zips the backup files into the inner password-protected zip and the outer zip.
     */
    private void createZipFile(String innerZipFileName,String outerZipFileName, Properties prop) throws Exception {
        File innerZipFile = new File(innerZipFileName);
        File outerZipFile = new File(outerZipFileName);
        String zipPassword = null;

        // The password is decrypted only when both bkp_Key and bkp_Value are in prop; otherwise
        // zipPassword stays null and is passed as null to the inner zip calls.
        if((prop.getProperty("bkp_Key") != null) && (prop.getProperty("bkp_Value") != null)){
            zipPassword = securityUtil.decryptWithKey(prop.getProperty("bkp_Key"), prop.getProperty("bkp_Value"));
        }

        try
        {
            if (isUpgrade) {
                statusMsg = "\nCreating zip file please wait .....";
                logger.log(Level.FINE,"\nCreating zip file please wait .....");
            } else {
                statusMsg = "\nCreating zip file please wait .....";
                logger.log(Level.INFO,"\nCreating zip file please wait .....");
            }

            // A HashSet collapses repeated entries, so the "conf" path under backupDir, added both
            // for probes and for the NCM schema, appears once, as do the nulls for missing items.
            Set<String> fileList = new HashSet<>(Arrays.asList(new String[]{
                    verifyAndAddFilesToZipList(rootDir,  "conf"+fs+"Persistence"+fs+"persistence-configurations.xml"),
                    verifyAndAddFilesToZipList(rootDir,  "images"+fs+"maps"),
                    verifyAndAddFilesToZipList(rootDir,  "images"+fs+"deviceicons"),
                    verifyAndAddFilesToZipList(rootDir,  "users"),
                    verifyAndAddFilesToZipList(rootDir,  "MLModels"),
                    verifyAndAddFilesToZipList(rootDir,  "apiclient"+fs+"fluidicv2"+fs+"map.html")
            }));

            String serverRole = util.getServerRole();
            // On a probe, the tray icon for the region and wrapper.conf are copied into backupDir
            // so they are zipped with the other files.
            if(serverRole != null && serverRole.equals("PROBE"))
            {
                String probeName = NOCServerCommAPI.getInstance().getRegionID();
                String trayIconName = "OpManagerProbeTrayIcon-"+probeName+".exe";
                File trayIcon = new File(FileConstants.BIN_DIR+trayIconName);
                File binDirectory = new File(FileConstants.BIN_DIR);
                // The icon is copied only if it exists, its canonical path lies under the
                // canonical bin folder and its name is unchanged, so a region ID containing path
                // parts cannot select a file elsewhere.
                if(trayIcon.exists() && trayIcon.getCanonicalPath().startsWith(binDirectory.getCanonicalPath() + fs) && trayIcon.getName().equals(trayIconName) ){
                    util.copyFile(trayIcon.getCanonicalPath(), backupDir.getPath() + fs + "bin" + fs + trayIconName);
                    fileList.add(verifyAndAddFilesToZipList(backupDir.getPath(),"bin"));
                }
                //copy wrapper.conf
                util.copyFile(rootDir + fs + "conf" + fs + FileConstants.WRAPPER_CONF_FILE_NAME, backupDir.getPath() + fs + "conf" + fs + FileConstants.WRAPPER_CONF_FILE_NAME);
                fileList.add(verifyAndAddFilesToZipList(backupDir.getPath(),"conf"));
            }
            fileList.add(verifyAndAddFilesToZipList(rootDir,"user_data"));
            //Copy About.properties
            if(new File(FileConstants.ABOUT_PROPERTIES).exists()){
                util.copyFile(FileConstants.ABOUT_PROPERTIES, backupDir.getPath() + fs + "html" + fs + "About.properties");
                fileList.add(verifyAndAddFilesToZipList(backupDir.getPath(),"html"));
            }
            //Copy NCM related Files and directories
            logger.log(Level.FINE,"NCM Files and Directories copying.\n");

            fileList.add(verifyAndAddFilesToZipList(rootDir, "config_backup"));
            fileList.add(verifyAndAddFilesToZipList(rootDir, "schedule_results"));
            fileList.add(verifyAndAddFilesToZipList(rootDir, "tftp_files"));
            fileList.add(verifyAndAddFilesToZipList(rootDir, "templates"));
            util.copyFile(FileConstants.NCM_DYNAMIC_DT_FILE,backupDir.getPath() + fs + "conf" + fs + "NCMdynamicDTSchema.xml");
            fileList.add(verifyAndAddFilesToZipList(backupDir.getPath(),"conf"));

            logger.log(Level.FINE,"NCM Files and Directories copying over.\n");
            File temp = null;
            // tablesTxtFile and xmlFile are copied into backup/opmanager under backupDir, but that
            // folder joins the zip list only when opmDataBkpDir is set in prop.
            if((temp = (File)prop.get("tablesTxtFile"))!=null)
            {
                util.copyFile(temp.getAbsolutePath(),backupDir.getPath()+fs+"backup"+fs+"opmanager"+fs+temp.getName());
            }
            if((temp = (File)prop.get("xmlFile"))!=null)
            {
                util.copyFile(temp.getAbsolutePath(),backupDir.getPath()+fs+"backup"+fs+"opmanager"+fs+temp.getName());
            }

            if((temp = (File)prop.get("opmDataBkpDir"))!=null)
            {
                fileList.add(verifyAndAddFilesToZipList(backupDir.getPath(),"backup"));
            }
            // Both files are put in prop by createPropertyFile, so it must run first; a missing
            // entry fails here and surfaces as the create-zip failure.
            String backupRestoreProperty = ((File)prop.get("backupRestorePropFile")).getAbsolutePath();
            String backupProperty = ((File)prop.get("backupPropFile")).getAbsolutePath();
            File logFile = (File)prop.get("logFile");
            util.copyFile(logFile.getAbsolutePath(),backupDir.getPath()+fs+"logs"+fs+logFile.getName());
            // Backuprestore.properties goes into the password-protected inner zip, while
            // Backup.properties goes only into the outer zip in the last step.
            fileList.add(backupRestoreProperty);
            List<String> zipFileList = fileList.stream().
                    filter(e -> e != null).collect(Collectors.toList());
            List<String> zipFileConfList = Arrays.asList(new String[]{"conf"+fs+"OpManager"});
            logger.log(Level.FINE,"Started zipping backup files with password.");
            // The four zip steps are chained with &&, so the first failure skips the rest. The
            // first three fill the inner archive: the listed files relative to the install root,
            // the copied log file from backupDir/logs, and the configuration folder from
            // zipFileConfList minus the files util excludes. The fourth puts the inner archive and
            // Backup.properties into the outer archive without a password.
            boolean result = util.zipFile(innerZipFile,new File(PureUtils.rootDir) ,zipFileList , zipPassword, null);
            result = result && util.zipFile(innerZipFile,new File(backupDir.getPath()+fs+"logs"),Arrays.asList(new String[]{logFile.getName()}) , zipPassword, null);
            result = result && util.zipFile(innerZipFile,new File(PureUtils.rootDir) ,zipFileConfList , zipPassword, util.getExcludeFileListForConfDir());
            result = result && util.zipFile(outerZipFile,new File(backupDir.getPath()) ,Arrays.asList(new String[]{innerZipFile.getName(),backupProperty}), null, null);
            zipPassword = null;
            // On failure both archives are removed, so backupDB, which tests only for the outer
            // file, reports no success.
            if(!result)
            {
                outerZipFile.delete();
                if(innerZipFile.exists()){
                    innerZipFile.delete();
                }
                throw new BackupException(NmsUtil.GetString("dbmaintanence.backup.createzipfailed"));
            }
            logger.log(Level.FINE,"Finished zipping files.");
            logger.log(Level.FINE,"Backup file :"+outerZipFileName);
        }catch(Exception ex)
        {
            logger.log(Level.FINE,"Exception occurred while creating zip file, "+ex.getMessage());
            throw new BackupException(NmsUtil.GetString("dbmaintanence.backup.createzipfailed"),ex);
        }
    }

    /**
     * Writes Backuprestore.properties for the restore side and Backup.properties for the outer
     * zip, then records both files in prop under backupRestorePropFile and backupPropFile for
     * createZipFile.
     */
    private void createPropertyFile(String backupRestorePropFileName,String backupPropFileName, Properties prop) throws Exception
    {
        FileOutputStream fos = null;
        FileOutputStream fos2 = null;
        try
        {
            Properties backupRestoreProp = new Properties();
            Properties backupProp = new Properties();
            backupRestoreProp.setProperty("BACKUP_FILE_NAME",prop.getProperty("fileName")+".zip");
            backupRestoreProp.setProperty("LOG_FILE_NAME",prop.getProperty("fileName")+".log");
            // Properties rejects null values, so BACKUP_MODE, set in initialize, and BACKUP_FORMAT
            // must be in prop by now.
            backupRestoreProp.setProperty("BACKUP_MODE", prop.getProperty("BACKUP_MODE"));
            backupRestoreProp.setProperty("BACKUP_FORMAT", prop.getProperty("BACKUP_FORMAT"));
            // The hint goes into Backup.properties, which sits in the outer zip without a
            // password, so it can be read before the inner zip is opened.
            if (prop.containsKey("backupPasswordHint"))
                backupProp.setProperty("HINT", prop.getProperty("backupPasswordHint"));
            
            File temp = null;
            String tempStr = null;
            if((temp = (File)prop.get("xmlFile"))!=null)
            {
                backupRestoreProp.setProperty("XML_FILE_NAME",temp.getName());
            }
            if((tempStr = prop.getProperty("sqlVersion"))!=null)
            {
                backupRestoreProp.setProperty("SQL_VERSION",tempStr);
            }
            if((tempStr = prop.getProperty("serverRole"))!=null)
            {
                backupRestoreProp.setProperty("SERVER_ROLE",tempStr);
            }
            backupRestoreProp.setProperty("DBSERVERNAME", dbServerName);
            backupProp.setProperty("ISUPGRADE_BACKUP", isUpgrade ? "TRUE" : "FALSE");
            if(isUpgrade){
                long timeTaken = -1l;
                try{
                    // Elapsed seconds, cut down by long division; a start of 1000 and an end of
                    // 65500 give 64. If either time is missing or not a number, TIME_TAKEN stays
                    // -1.
                    timeTaken = (Long.parseLong(prop.getProperty("endTime"))-Long.parseLong(prop.getProperty("startTime")))/1000l;
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                backupRestoreProp.setProperty("TIME_TAKEN", String.valueOf(timeTaken));
                // The decrypted backup password is passed to storeBackupDetails, and the returned
                // ID is written as BACKUP_ID.
                backupProp.setProperty("BACKUP_ID", util.storeBackupDetails(securityUtil.decryptWithKey(prop.getProperty("bkp_Key"),prop.getProperty("bkp_Value"))));
            }
            if("POSTGRESQL".equalsIgnoreCase(this.dbServerName))
            {
                // files are counted in groups of 100, leaving out 3 fixed entries
                int finishedCountValue = this.finishedCount.intValue()-3;
                // Rounds up: a finishedCount of 253 gives 250, which is 2 full groups plus 1 for
                // the remainder, so 3; 303 gives 300, exactly 3.
                backupRestoreProp.setProperty("FILES_COUNT",String.valueOf(finishedCountValue % 100  == 0 ? finishedCountValue/100: finishedCountValue/100+1));
            }
            fos = new FileOutputStream(backupRestorePropFileName);
            fos2 = new FileOutputStream(backupPropFileName);
            // Both streams are closed in finally even when store fails, and any failure here
            // becomes a BackupException with the property-file message.
            backupRestoreProp.store(fos, "BACKUP RESTORE PROPERTY FILE");
            backupProp.store(fos2, "BACKUP PROPERTY FILE");
            prop.put("backupRestorePropFile", new File(backupRestorePropFileName));
            prop.put("backupPropFile", new File(backupPropFileName));
        }catch(Exception ex)
        {
            throw new BackupException(NmsUtil.GetString("dbmaintanence.backup.createpropertyfilefailed"),ex);
        }
        finally
        {
            try
            {
                if(fos != null)
                    fos.close();
                if(fos2 != null)
                    fos2.close();
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Implemented per database server to write the table data. It is called after prop holds
     * tablesList, dynTables, tableProps and password, and before the property files and zips are
     * made, so keys it adds to prop are seen by those later steps.
     */
    abstract boolean dumpDataToFile(Properties prop) throws BackupException;

    
    /**
     * Progress task that every 100 ms prints a spinner and the count of finished tables, or in
     * upgrade mode sends a percentage to the pre-check handler. It stops when finishedSignal
     * reaches zero, when terminateSignal reaches zero, or when finishedCount reaches tablesCount,
     * and then returns 0.
     */
    class AnimateThread implements Callable<Integer>{

        int tablesCount=0;
        CountDownLatch terminateSignal,finishedSignal;
        public AnimateThread(int tablesCount,CountDownLatch terminateSignal,CountDownLatch finishedSignal){
            this.tablesCount=tablesCount;
            this.terminateSignal = terminateSignal;
            this.finishedSignal = finishedSignal;
        }

        @Override
        public Integer call() throws Exception {
            try {
                String anim = "|/-\\";
                int x = 0;
                String processStr = " {0} out of "+tablesCount+" tables completed.";
                // The checks run in this order, so a finished signal reports tablesCount as done
                // even if finishedCount lags, while a terminate signal, or the count reaching the
                // total, reports the actual finishedCount.
                while (true) {
                    if (!isUpgrade) {
                        System.out.print("\r " + anim.charAt(x++) + (statusMsg = MessageFormat.format(processStr, finishedCount.get())));
                    }
                    if (finishedSignal.getCount() == 0) {
                        if(isUpgrade){
                            // In upgrade mode nothing is printed.
                            statusMsg = MessageFormat.format(processStr, tablesCount);
                        }   
                        else{
                            System.out.print("\r " + anim.charAt(x++) + (statusMsg = MessageFormat.format(processStr, tablesCount)));
                            System.out.print("\n");
                        }
                        break;
                    }
                    if(terminateSignal.getCount() == 0){
                        if(isUpgrade){
                            statusMsg = MessageFormat.format(processStr, finishedCount.get());
                        }   
                        else{
                            System.out.print("\r " + anim.charAt(x++) + (statusMsg = MessageFormat.format(processStr, finishedCount.get())));
                            System.out.print("\n");
                        }
                        break;
                    }
                    if (finishedCount.get() >= tablesCount) {
                        if(isUpgrade){
                            statusMsg = MessageFormat.format(processStr, finishedCount.get());
                        }   
                        else{
                            System.out.print("\r " + anim.charAt(x++) + (statusMsg = MessageFormat.format(processStr, finishedCount.get())));
                            System.out.print("\n");
                        }
                        break;
                    } else {
                        Thread.sleep(100);
                        // x is reset after the character at index 2 is shown, so x is at most 3
                        // when a break path reads anim.charAt(x++), which stays inside the
                        // four-character string.
                        if (x == 3) {
                            x = 0;
                        }
                        // This branch is reached only while finishedCount is below tablesCount;
                        // with finishedCount starting at zero, tablesCount is positive here and
                        // the division is defined.
                        if(isUpgrade)
                        {
                          // The multiply and divide are done in int, so the fraction is dropped.
                          // For example, 37 of 120 tables gives 30, not 30.8.
                          int completedPercentage = (finishedCount.get() * 100)/tablesCount;
                          PPMPreCheckHandler.getInstance().showProgress("Backing up necessary configurations.", "Backup is currently in progress.",completedPercentage);
                          logger.log(Level.FINE,finishedCount.get()+" out of "+tablesCount+" tables completed.");
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception, including an interrupt during sleep, ends the loop after a FINE
                // log; in upgrade mode the handler then gets the completion message with 0
                // percent.
                logger.log(Level.FINE, "Error in AnimateThread : ", ex);
            }
            if(isUpgrade){
                PPMPreCheckHandler.getInstance().showProgress("Backing up necessary configurations.", "Backup Completed.",0);
            }
            return 0;
        }
    }

    /**
     * Empty when the last run recorded no error.
     */
    String getErrorMsg()
    {
        return errMsg;
    }
    public String getStatusMsg() {
        return statusMsg;
    }

    /**
     * Closes the connection opened in backupDB; it is null after an early return, and a close
     * error is only logged.
     */
    private void doCleanUp()
    {
        try
        {
            if(connection !=null)
                connection.close();
        }catch(SQLException ex)
        {
            logger.log(Level.FINE,"Exception : ",ex); 
        }
    }

    /**
     * Entry point: runs backupDB, closes the connection and returns the same success flag. Because
     * backupDB catches its own exceptions, cleanup runs on failure too, except when a failed
     * server start has already ended the process.
     */
    boolean doBackup(Properties prop)
    {
        backupDB(prop);
        doCleanUp();
        return isBackupSuccess;
    }
}
