package com.valdatra.util;

import com.valdatra.database.Database;
import com.valdatra.entity.Entity;

import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Archive old data from an original database table to archive database tables.<br>
 * <br>
 * Uses batches of primary keys so the original table is not locked by a single large operation.<br>
 * <br>
 * Configured by system properties:<br>
 * <code>
 * -DENTITY            entity class to archive
 * -DORIGINAL_DB       original database
 * -DARCHIVE_DB        archive database, may be the same as the original database
 * -DARCHIVE_TYPE      date or pk. date: archive tables by record date, pk: archive tables by primary key
 * -DTABLE_DATE_FORMAT date format used in the archive table name. Only used by -DARCHIVE_TYPE=date
 * -DDATE_PROPERTY_NAME date property of the entity, DateCreated by default
 * -DMAX_MERGED_TABLES how many archive tables to merge in a merge table
 * -DDAYS_TO_KEEP_DATA only records older than this number of days are deleted from the original table
 * -DBATCH_SIZE        number of primary keys per batch
 * -DSLEEP_BETWEEN_BATCHES how long to sleep between batches, in milliseconds
 * -DTABLE_SIZE        number of primary keys per archive table. Only used by -DARCHIVE_TYPE=pk
 * -DMIN_DIGIT_SIZE    minimum number of digits of the archive table number. Only used by -DARCHIVE_TYPE=pk
 * -DDO_NOT_DELETE_SQL additional SQL condition applied only to the delete operation
 * </code>
 */
public class BatchJobArchive {
    // log your messages to the logger
    private static Logger m_log = Config.getLogger(BatchJobArchive.class);

    /**
     * Command line execution
     */
    public static void main(String[] argv) {
        try {
            Config.getInstance(); // always needed to load config classes
            // the date before which data is deleted from the original table
            if (m_daysToKeepData != null && m_daysToKeepData.intValue() > 0) {
                // Stays null when DAYS_TO_KEEP_DATA is missing, zero or negative. archiveTable
                // then deletes every copied pk range with no date condition.
                m_deleteDataBeforeDate = Util.getDateDaysAgo(m_daysToKeepData.intValue());
            }
            // The entity that is being processed
            final Entity entity = (Entity) Class.forName(m_entityType).newInstance();
            // Taken before the read override below, so merge table names are built from the
            // entity's own table name.
            String entityTableName = entity.getDbTableName();
            // Column name used in the delete condition. DATE_PROPERTY_NAME defaults to
            // DateCreated.
            m_dateFieldName = entity.convertPropertyToFieldName(m_datePropertyName);
            // load the table names of the original database
            getTableNames(new Database(m_originalDbName));
            // When both databases are the same, reads come from _<table>_current, and the entity's
            // own table name is replaced by a merge table at the end of main.
            if (m_originalDbName.equals(m_archiveDbName)) {
                // copy to the same db use current table as dbTableName original
                entity.overrideDbTableNameForRead("_" + entityTableName + "_current");
            }
            entity.overrideDatabase(new Database(m_originalDbName));
            System.out.println("Archiving data for: " + entity.getClass() + ", "
                    + m_originalDbName + "." + entity.dbTableNameForRead()
                    + " -> " + m_archiveDbName + "." + entity.dbTableNameForWrite());
            // All archiving here
            if (S_ARCHIVE_TYPE_DATE.equals(m_archiveType)) {
                // Only the date type uses this format, in getArchiveTableNameForRecord. Without
                // TABLE_DATE_FORMAT the SimpleDateFormat constructor throws a NullPointerException
                // and nothing is archived.
                m_tableDateFormat = new SimpleDateFormat(System.getProperty("TABLE_DATE_FORMAT"));
                archiveTable(entity);
            } else {
                archiveTable(entity);
            }
            // create automatically generated archive tables merge tables
            String masterMergeTableName = "_" + entityTableName;
            // Must exist before the merge tables, since each merge table lists _<table>_current in
            // its UNION. Passing false keeps an existing current table and its rows.
            createArchiveCurrentTable(entity, false /* don't drop current table if exists */);
            // Master merge table _<table> over all numeric archive tables.
            createArchiveMergeTable(new Integer(-1 /* no limit for table number */), entity, m_originalDbName, m_archiveDbName, masterMergeTableName);
            // Second merge table, under the entity's own table name and limited to
            // MAX_MERGED_TABLES. Any table of that name in the archive database is dropped first.
            createArchiveMergeTable(m_maxMergedTables, entity, m_originalDbName, m_archiveDbName, entityTableName);
        } catch (Exception e) {
            // Any failure only prints a stack trace, and main then returns normally.
            e.printStackTrace(System.out);
        }
    }

    /**
     * Job run configuration and source data
     */
    /** Archive tables named by the record date */
    public static String S_ARCHIVE_TYPE_DATE = "date";
    /** Archive tables numbered by ranges of -DTABLE_SIZE primary keys */
    public static String S_ARCHIVE_TYPE_PRIMARY_KEY = "pk";

    /** The archive data type to use */
    public static String m_archiveType = System.getProperty("ARCHIVE_TYPE");

    /** The entity that needs to be archived */
    public static String m_entityType = System.getProperty("ENTITY");

    /** The user original data database. May be the same as the archive database. */
    public static String m_originalDbName = System.getProperty("ORIGINAL_DB");

    /** The archive database. May be the same as the original database. */
    public static String m_archiveDbName = System.getProperty("ARCHIVE_DB");

    /** Maximum number of tables in the merge table, -1 for no limit */
    public static Integer m_maxMergedTables = Util.toInteger(System.getProperty("MAX_MERGED_TABLES"), new Integer(-1));

    /** Ignored if -DARCHIVE_TYPE=pk. The date property name used to get the date created timestamp */
    public static String m_datePropertyName = Util.toString(System.getProperty("DATE_PROPERTY_NAME"), "DateCreated");
    /** Field name of the date property. Set from the entity in main */
    public static String m_dateFieldName = null;
    /** The number of days before now to separate archive data from not archived data */
    public static Integer m_daysToKeepData = Util.toInteger(System.getProperty("DAYS_TO_KEEP_DATA"), null);
    /** Number of milliseconds to wait between batches */
    public static Long m_sleepBetweenBatches = Util.toLong(System.getProperty("SLEEP_BETWEEN_BATCHES"), null);
    /** Records older than this date are deleted from the original table. Calculated */
    public static Date m_deleteDataBeforeDate = null;
    /** Number of primary keys per batch */
    public static Integer m_batchSize = Util.toInteger(System.getProperty("BATCH_SIZE"), null);

    /** Ignored if -DARCHIVE_TYPE=date . Number of primary keys per archive table */
    public static Integer m_tableSize = Util.toInteger(System.getProperty("TABLE_SIZE"), null);
    /** Ignored if -DARCHIVE_TYPE=date . Minimum number of digits of the archive table number */
    public static Integer m_minDigitSize = Util.toInteger(System.getProperty("MIN_DIGIT_SIZE"), null);
    /** Table date format used in table name */
    public static DateFormat m_tableDateFormat = null;


    /** Copy records from the specified table pk */
    public static void archiveTable(Entity entity) throws Exception {
        // Both connections are closed in finally, even when a batch fails part way.
        Database originalDb = new Database(m_originalDbName);
        Database archiveDb = new Database(m_archiveDbName);
        try {
            // get table pk
            String pk = entity.getPKName();

            // this is a delete additional condition SQL
            String doNotDeleteSQL = System.getProperty("DO_NOT_DELETE_SQL");
            // The extra condition is added only to the delete statements, never to the select.
            // Rows it matches are still copied but stay in the original table.
            if (Util.isBlankOrNull(doNotDeleteSQL)) {
                doNotDeleteSQL = ""; // no argument
            } else {
                doNotDeleteSQL = " and " + doNotDeleteSQL;
            }

            // On an empty table min and max are SQL NULL, which getLong returns as 0, so a single
            // batch starting at 0 still runs.
            ResultSet rs = originalDb.executeQuery(
                    "select min(" + pk + "), max(" + pk + ") from " + entity.dbTableNameForRead(), new Object[0]);
            rs.next();
            long minPk = rs.getLong(1);
            long maxPk = rs.getLong(2);
            rs.close();
            log("Original " + entity.dbTableNameForRead() + " pks: " + minPk + " -> " + maxPk);
            // copy one batch at a time
            for (long min = minPk; min <= maxPk; min += m_batchSize.intValue()) {
                // Batches are half open, [min, min + BATCH_SIZE). With minPk 1 and BATCH_SIZE 1000
                // they are [1,1001), [1001,2001), and so on. The last batch starts at or below
                // maxPk, so maxPk is covered. BATCH_SIZE and SLEEP_BETWEEN_BATCHES have no
                // default, and when unset the unboxing throws a NullPointerException.
                long max = min + m_batchSize.intValue();
                Vector records = entity.findBySQL(
                        "select * from " + entity.dbTableNameForRead() + " where "
                                + pk + " >= " + min + " and " + pk + " < " + max
                                + " order by " + pk, new Object[0]);
                long start = System.currentTimeMillis();
                log("Archiving: " + entity.dbTableNameForRead() + ": " + min + " -> " + max
                        + " of " + maxPk + ", " + records.size() + " records");
                // Copy runs before delete, so a row leaves the original table only after its batch
                // was copied.
                copyRecords(entity, min, max, records);
                // Only rows older than the computed date are deleted. Newer rows in the range are
                // copied but kept, and a later run skips them as already archived.
                if (m_deleteDataBeforeDate != null) {
                    log("Deleting: " + originalDb.getDatabaseAlias()
                            + "." + entity.dbTableNameForRead() + ": " + min + " -> " + max
                            + " before " + m_deleteDataBeforeDate);
                    // do delete from that table
                    int recordsDeleted = originalDb.executeUpdate(
                            "delete from " + entity.dbTableNameForRead() + " where "
                                    + pk + " >= " + min + " and " + pk + " < " + max + doNotDeleteSQL
                                    + " and "
                                    + m_dateFieldName + " < ?",
                            new Object[]{m_deleteDataBeforeDate});
                    log("Deleted: " + originalDb.getDatabaseAlias()
                            + "." + entity.dbTableNameForRead() + ": " + min + " -> " + max
                            + ", " + recordsDeleted + " records");
                } else {
                    log("Deleting: " + originalDb.getDatabaseAlias()
                            + "." + entity.dbTableNameForRead() + ": " + min + " -> " + max);
                    // do delete from that table
                    int recordsDeleted = originalDb.executeUpdate(
                            "delete from " + entity.dbTableNameForRead() + " where "
                                    + pk + " >= " + min + " and " + pk + " < " + max + doNotDeleteSQL,
                            new Object[0]);
                    log("Deleted: " + originalDb.getDatabaseAlias()
                            + "." + entity.dbTableNameForRead() + ": " + min + " -> " + max
                            + ", " + recordsDeleted + " records");
                }
                long end = System.currentTimeMillis();
                log("Done archiving: " + entity.dbTableNameForRead()
                        + ": " + min + " -> " + max + " of " + maxPk
                        + ", " + records.size() + " records, " + (end - start) + " ms");
                // to avoid locking the database for too long
                Thread.sleep(m_sleepBetweenBatches.longValue());
            }
        } finally {
            archiveDb.close();
            originalDb.close();
        }
    }

    /** Returns the archive table name for the given record */
    public static String getArchiveTableNameForRecord(Entity record) throws Exception {
        // Date type: "_<write table>_" plus the record date in TABLE_DATE_FORMAT, so all records
        // with one formatted date share a table.
        if (S_ARCHIVE_TYPE_DATE.equals(m_archiveType)) {
            Date recordDate = record.getTypeDate(m_datePropertyName);
            return "_" + record.dbTableNameForWrite()
                    + "_" + m_tableDateFormat.format(recordDate);
        } else {
            long pk = record.getPK();
            long tableSize = m_tableSize.longValue();
            // Unboxed here, so MIN_DIGIT_SIZE and TABLE_SIZE must be set in pk mode.
            int minDigitSize = m_minDigitSize;
            // Same as pk / tableSize + 1, so numbering starts at 1. With TABLE_SIZE 1000, pk
            // 0..999 -> 1 and pk 1000..1999 -> 2.
            long tableNumber = (pk + tableSize) / tableSize;
            return "_" + record.dbTableNameForWrite()
                    + "_"
                    + Util.padLeft(minDigitSize, '0', new Long(tableNumber).toString());
        }
    }

    /**
     * Check if table exists in the given database
     */
    protected static Hashtable m_dbTables = new Hashtable();
    /**
     * Answers from the cached names, not from a fresh query. A table created outside addTableName
     * is not seen until the next run.
     */
    public static boolean tableExists(Database db, String tableName) throws Exception {
        return getTableNames(db).contains(tableName);
    }

    /** returns all the table names in the given database, but only once */
    public static Vector getTableNames(Database db) throws Exception {
        // The cache is keyed by database alias. The first call per alias runs "show tables" and
        // closes that connection. Later calls return the same Vector, which addTableName and
        // removeTableName change in place.
        if (m_dbTables.get(db.getDatabaseAlias()) != null) {
            return (Vector) m_dbTables.get(db.getDatabaseAlias());
        }
        ResultSet rs = db.executeQuery("show tables", new Object[0]);
        Vector tables = new Vector();
        while (rs.next()) {
            String value = rs.getString(1);
            tables.add(value);
            log("Loading table name: " + value);
        }
        db.close();

        m_dbTables.put(db.getDatabaseAlias(), tables);
        return tables;
    }

    /** add name to tables already in memory */
    public static void addTableName(Database db, String tableName) throws Exception {
        Vector tables = getTableNames(db);
        tables.add(tableName);
    }

    /** exclude name to tables already in memory */
    public static void removeTableName(Database db, String tableName) throws Exception {
        Vector tables = getTableNames(db);
        tables.remove(tableName);
    }

    /**
     * Copy the specified records to the correct tables
     * Makes sure no duplicate records created
     */
    public static void copyRecords(Entity entity, long min, long max, Vector recordsToCopy) throws Exception {
        // Inserts go through a new Database per record; this connection is used only for the
        // existence queries.
        Database archiveDb = new Database(m_archiveDbName);
        try {
            String pkName = entity.getPKName();
            // Distinct archive tables touched by this batch. Only these are searched for rows
            // already copied.
            Vector archiveTablesToSearchForExistingRecords = new Vector();
            for (Iterator it = recordsToCopy.iterator(); it.hasNext(); ) {
                Entity recordToCopy = (Entity) it.next();
                String archiveTable = getArchiveTableNameForRecord(recordToCopy);
                if (!archiveTablesToSearchForExistingRecords.contains(archiveTable)) {
                    archiveTablesToSearchForExistingRecords.add(archiveTable);
                }
            }
            log("archiveTablesToSearchForExistingRecords: " + archiveTablesToSearchForExistingRecords.size());
            // find all existing records from the archive table
            Hashtable existingRecords = new Hashtable();
            for (Iterator it = archiveTablesToSearchForExistingRecords.iterator(); it.hasNext(); ) {
                String archiveMergeTable = (String) it.next();
                // Tables not yet created cannot hold copies, so they are not queried.
                if (tableExists(archiveDb, archiveMergeTable)) {
                    // Limited to the batch's pk range, which is the same range as recordsToCopy.
                    ResultSet rs = archiveDb.executeQuery(
                            "select " + pkName + " from " + archiveMergeTable
                                    + " where " + pkName + " >= " + min + " and " + pkName + " < " + max
                                    + " order by " + pkName, new Object[0]);
                    while (rs.next()) {
                        // Keys are Long so the lookup below matches the boxed pk. The value only
                        // marks presence.
                        existingRecords.put(new Long(rs.getLong(1)), Util.S_INTEGER_ONE);
                    }
                    rs.close();
                }
            }
            log("existingRecords: " + existingRecords.size());
            if (!existingRecords.isEmpty()) {
                log("Found existing records: " + min + " -> " + max + ", " + existingRecords.size());
            }
            // now copy each record only if it does not exist on the archive table
            int recordCounter = 0;
            for (Iterator it = recordsToCopy.iterator(); it.hasNext(); ) {
                Entity record = (Entity) it.next();
                // Skipping rows already in the archive keeps a rerun of the same range from
                // inserting duplicates.
                if (existingRecords.get(record.getPK()) != null) {
                    // if record exists: skip it
                    continue;
                }
                String archiveTable = getArchiveTableNameForRecord(record);
                // Created on the first record that needs it; later records find it in the table
                // name cache.
                createArchiveTableIfNecessary(entity, archiveTable);
                // Each record is pointed at its archive table and database before the insert.
                record.overrideDbTableName(archiveTable);
                record.overrideDatabase(new Database(m_archiveDbName));
                record.noteModificationAllProperties(); // make sure we insert and not update
                record.forceInsert();
                recordCounter++;
            }
            log("Copied records: " + recordCounter);
        } finally {
            archiveDb.close();
        }
    }

    /** Get the table definition sql
     * The database is closed afterwards */
    public static String getTableDefinition(Database db, String table) throws Exception {
        // Column 2 of "show create table" holds the CREATE statement. The connection is closed in
        // finally, so it is not used for further queries after this returns.
        try {
            ResultSet rs = db.executeQuery("show create table " + table);
            rs.next();
            return rs.getString(2);
        } finally {
            db.close();
        }
    }

    /** Creates the archive table from the original table definition if it does not exist yet */
    public static void createArchiveTableIfNecessary(Entity entity, String archiveTable) throws Exception {
        // load table definition and create the archive table
        Database db = new Database(m_originalDbName);
        Database archiveDb = new Database(m_archiveDbName);
        try {
            // The existence check uses the cache. The original definition is read only when the
            // table is missing.
            if (tableExists(archiveDb, archiveTable)) {
                return;
            }
            log("Creating archive table: " + archiveTable);

            String tableDefinition = getTableDefinition(db, entity.dbTableNameForRead());

            // replace engine with MyISAM
            int engineSqlStart = tableDefinition.indexOf("ENGINE=");
            // Everything from "ENGINE=" on is replaced, so other trailing table options are
            // dropped. A definition without "ENGINE=" makes indexOf return -1 and substring throw.
            tableDefinition = tableDefinition.substring(0, engineSqlStart // end before engine
            ) + "ENGINE=MyISAM DEFAULT CHARSET=latin1";

            // rename the table to the archive table
            tableDefinition = Util.replace(tableDefinition, "TABLE `" + entity.dbTableNameForRead() + "`",
                    "TABLE `" + archiveTable + "`");
            archiveDb.executeUpdate(tableDefinition);
            // Recorded in the cache so later records in this run skip the creation.
            addTableName(archiveDb, archiveTable);
        } finally {
            db.close();
            archiveDb.close();
        }
    }

    /** Create all necessary merge tables */
    public static void createArchiveMergeTable(Integer maxMergedTables, Entity entity,
                                               String originalDbName, String archiveDbName,
                                               String masterMergeTableName) throws Exception {
        // load table definition and create the merge table
        Database db = new Database(originalDbName);
        Database archiveDb = new Database(archiveDbName);

        try {
            String originalTable = entity.dbTableNameForRead();
            // Archive tables are named prefix, one separator character, then a number, e.g.
            // "_orders_003". The substring below skips that separator.
            String archiveTablesStartWith = "_" + entity.dbTableNameForWrite();

            // get all archive tables created until now
            Iterator it = getTableNames(archiveDb).iterator();

            Vector archiveTables = new Vector();
            while (it.hasNext()) {
                String table = (String) it.next();

                // The length check leaves out a table named exactly the prefix, such as the master
                // merge table. "_orders_current" and other non numeric suffixes are skipped below.
                if (table.startsWith(archiveTablesStartWith) && table.length() > archiveTablesStartWith.length()) {
                    String tableNumber = table.substring(archiveTablesStartWith.length() + 1);

                    log("Found merge table: " + table + ", " + tableNumber);
                    // make sure table is numeric
                    if (Util.toInteger(tableNumber, null) == null) {
                        // skip not numeric items (anything that ends with the same suffix)
                        continue;
                    }
                    // add this name to the merged tables
                    archiveTables.add(table);
                }
            }

            // With no archive tables nothing is dropped or created, and an existing merge table
            // keeps its old UNION list.
            if (archiveTables.isEmpty()) {
                log("Not archive tables found");
                return;
            }

            // get template table create SQL
            String tableDefinition = getTableDefinition(db, originalTable);

            // replace engine with MyISAM
            int engineSqlStart = tableDefinition.indexOf("ENGINE=");
            tableDefinition = tableDefinition.substring(0, engineSqlStart // end before engine
            ) + "ENGINE=MyISAM DEFAULT CHARSET=latin1";
            // Added last, so it is the INSERT_METHOD=LAST target. It also always survives the
            // limit below, which counts it as one of the tables.
            String currentTable = "_" + entity.dbTableNameForWrite() + "_current";
            // also merge the current table
            archiveTables.add(currentTable);
            // put a limit on the merge tables
            if (maxMergedTables != null && maxMergedTables.intValue() > 0
                    && archiveTables.size() > maxMergedTables.intValue()) {
                // smallest table wont be in here
                // 4 - 2 = 2 => tables 2, 3 remain from 0, 1, 2, 3
                int startIndex = archiveTables.size() - maxMergedTables.intValue();
                // With a limit of 3, [_o_001, _o_002, _o_003, _o_current] keeps the tail [_o_002,
                // _o_003, _o_current]. The order is that of the cached name list.
                int endIndex = archiveTables.size();
                // get the last maxMergedTables elements
                archiveTables = new Vector(archiveTables.subList(startIndex, endIndex));
            }
            log("Created merge table: " + masterMergeTableName + " => " + Util.join(", ", archiveTables));
            // change table name to match with new table name
            String masterMergeTableDefinition = Util.replace(tableDefinition,
                    "TABLE `" + originalTable + "`",
                    "TABLE `" + masterMergeTableName + "`");
            // change table storage engine and add the child tables
            masterMergeTableDefinition = Util.replace(masterMergeTableDefinition,
                    "ENGINE=MyISAM DEFAULT CHARSET=latin1",
                    "ENGINE=MERGE UNION=(" + Util.join(", ", archiveTables)
                            + ") INSERT_METHOD=LAST CHARSET=latin1");
            // The UNION list is fixed in the CREATE statement, so the table is dropped and created
            // again on every run.
            archiveDb.executeUpdate("drop table if exists " + masterMergeTableName);
            archiveDb.executeUpdate(masterMergeTableDefinition);
            // The master name "_<table>" is exactly the prefix length, so a later scan never takes
            // it as an archive table.
            addTableName(archiveDb, masterMergeTableName);
        } finally {
            db.close();
            archiveDb.close();
        }
    }

    /** Create only the table called "_current"
     * ie we don't create the merge tables */
    public static void createArchiveCurrentTable(Entity entity, boolean dropTableIfExists) throws Exception {
        // load table definition and create the current table
        Database db = new Database(m_originalDbName);
        Database archiveDb = new Database(m_archiveDbName);
        try {
            String originalTable = entity.dbTableNameForRead();
            // get template table create SQL
            String tableDefinition = getTableDefinition(db, originalTable);
            // replace engine with MyISAM
            int engineSqlStart = tableDefinition.indexOf("ENGINE=");
            tableDefinition = tableDefinition.substring(0, engineSqlStart // end before engine
            ) + "ENGINE=MyISAM DEFAULT CHARSET=latin1";
            String currentTable = "_" + entity.dbTableNameForWrite() + "_current";
            String currentTableDefinition = Util.replace(tableDefinition,
                    "TABLE `" + originalTable + "`",
                    "TABLE `" + currentTable + "`");
            log("Create current table: " + currentTable);
            // The dropped name also leaves the cache, so the existence check below recreates the
            // table empty.
            if (dropTableIfExists) {
                archiveDb.executeUpdate("drop table if exists " + currentTable);
                removeTableName(archiveDb, currentTable);
            }
            // Without a drop, an existing current table and its rows are kept.
            if (!tableExists(archiveDb, currentTable)) {
                archiveDb.executeUpdate(currentTableDefinition);
                addTableName(archiveDb, currentTable);
            }
        } finally {
            db.close();
            archiveDb.close();
        }
    }

    /**
     * Progress goes to standard output, not to m_log.
     */
    public static void log(String message) {
        System.out.println(message);
    }
}
