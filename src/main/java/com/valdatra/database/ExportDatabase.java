/*
 * Dumps tables from one database pool as SQL insert statements, driven entirely by system
 * properties. exportDatabase names the pool, exportTables gives a comma list of tables, outputDir
 * is the target directory, and outputToOneFile chooses between one export.sql and one <table>.sql
 * per table. main selects every row of each table, reads column types from the result metadata and
 * builds one insert per row, leaving out null columns. Text is quoted through escapeString, dates
 * and times go through the three DateFormat fields, and values of unhandled types are logged,
 * collected as errors and written as quoted text.
 */
package com.valdatra.database;

import com.valdatra.template.TokenReplacer;
import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ExportDatabase
{
    private static Logger m_log = Config.getLogger(ExportDatabase.class);
    /**
     * main compares this with equals against Boolean.TRUE to open one export.sql up front, and
     * against Boolean.FALSE to open a new file for each table.
     */
    public static Boolean m_outputToOneFile = Util.getBooleanFromString(System.getProperty("outputToOneFile"));
    public static String m_outputDir = System.getProperty("outputDir");
    public static String m_exportDatabase = System.getProperty("exportDatabase");
    public static String m_exportTables = System.getProperty("exportTables");
    /**
     * The three formatters are built once at class load from the dateFormat, dateTimeFormat and
     * timeFormat system properties, so those properties must be set before the class is first
     * used.
     */
    private static DateFormat m_formatDate = new SimpleDateFormat(System.getProperty("dateFormat"));
    private static DateFormat m_formatDateTime = new SimpleDateFormat(System.getProperty("dateTimeFormat"));
    private static DateFormat m_formatTime = new SimpleDateFormat(System.getProperty("timeFormat"));
    /**
     * COMMA is two characters long, which is why the trailing separator is later cut with length()
     * - 2.
     */
    private final static String COMMA = ", ";
    private final static String NEWLINE = "\n";

    public static void main(String[] argv)
    {
        // get list of tables
        Vector tables = Util.split(",", Util.toSingleSpace(m_exportTables));

        m_log.debug("Exporting database (" + m_exportDatabase +
                    ") tables (" + m_exportTables + ")");

        // create database connection
        Database database = new Database(m_exportDatabase);

        // Declared outside the loop so the fatal-error log in catch can name the table that was in
        // progress; it is still null if the failure comes before the first table.
        String table = null;
        Iterator it = tables.iterator();
        // Gets one entry each time a non-null value of an unhandled type is written, so a problem
        // column repeats once per row; all entries are reported after the last table.
        Vector errors = new Vector();
        FileOutputStream output = null;

        try
        {
            // create file
            if (m_outputToOneFile.equals(Boolean.TRUE))
            {
                // Single-file mode opens export.sql once, and every table is appended to this one
                // stream; opening it replaces any earlier content of the file.
                File file = new File(m_outputDir + "/export.sql");
                output = new FileOutputStream(file);
            }

            // loop through tables and output data
            while (it.hasNext())
            {
                // get table name
                table = (String)it.next();

                // output of each table is created
                if (m_outputToOneFile.equals(Boolean.FALSE))
                {
                    // Per-table mode closes the previous table's stream before opening the next
                    // file, so at most one file is open at a time.
                    File file = new File(m_outputDir + "/" + table + ".sql");
                    if (output != null) output.close();
                    output = new FileOutputStream(file);
                }

                // get data from the table
                String sql = "select * from " + table;
                ResultSet rs = database.executeQuery(sql);

                // dump insert sql statements
                StringBuffer insertSqlStart;
                StringBuffer insertSqlEnd;
                ResultSetMetaData metaData;
                int type;
                String columnName;
                String fieldValue;
                String insertSqlStartString;
                String insertSqlEndString;
                String insertSql;
                // Declared inside the table loop, so the per-column type debug lines are logged
                // for the first row of each table.
                boolean isFirstTime = true;
                int count = 0;

                // loop through records
                while (rs.next())
                {
                    // create insert statement
                    insertSqlStart = new StringBuffer("insert into " + table + " (");
                    // Column names and values are built in two parallel buffers and joined only
                    // after the column loop.
                    insertSqlEnd = new StringBuffer( " values (");

                    // get meta data (describes table)
                    metaData = rs.getMetaData();

                    // loop through all columns of record
                    for (int j = 0; j < metaData.getColumnCount(); j++)
                    {
                        // JDBC column indexes start at 1, while j starts at 0.
                        int columnIndex = j + 1;
                        columnName = metaData.getColumnName(columnIndex);
                        type = metaData.getColumnType(columnIndex);

                        // getString is read first to test for SQL NULL: a null column is skipped
                        // entirely, so neither its name nor a value appears in this row's insert.
                        fieldValue = rs.getString(columnIndex);
                        if (fieldValue != null)
                        {
                            insertSqlStart.append(columnName);
                            insertSqlStart.append(COMMA);
                        }
                        else
                        {
                            continue;
                        }

                        // handle different types of data
                        switch (type)
                        {
                            // Written unquoted through getLong. Types.SMALLINT is not among these
                            // cases, so it goes to default as quoted text.
                            case Types.TINYINT:
                            case Types.BIGINT:
                            case Types.INTEGER:
                                if (isFirstTime) m_log.debug(columnName + ": INT " + type);
                                insertSqlEnd.append(rs.getLong(columnIndex));
                                insertSqlEnd.append(COMMA);
                                break;

                            case Types.CHAR:
                            case Types.VARCHAR:
                                if (isFirstTime) m_log.debug(columnName +  ": STRING " + type);
                                // Single quotes inside the text are doubled so the literal stays
                                // closed, e.g. it's becomes 'it''s'.
                                insertSqlEnd.append("'" + escapeString(fieldValue) + "'");
                                insertSqlEnd.append(COMMA);
                                break;

                            case Types.DECIMAL:
                            case Types.NUMERIC:
                                if (isFirstTime) m_log.debug(columnName + ": DECIMAL " + type);
                                // DECIMAL and NUMERIC pass through getDouble and print in double
                                // form, e.g. 12.50 becomes 12.5 and 12345678 becomes 1.2345678E7.
                                insertSqlEnd.append(rs.getDouble(columnIndex));
                                insertSqlEnd.append(COMMA);
                                break;

                            case Types.DOUBLE:
                                if (isFirstTime) m_log.debug(columnName + ": DOUBLE " + type);
                                insertSqlEnd.append(rs.getDouble(columnIndex));
                                insertSqlEnd.append(COMMA);
                                break;


                            // Ugh... database can get a date and time, and datetime
                            case Types.DATE:
                                if (isFirstTime) m_log.debug(columnName + ": DATE " + type);
                                // Each temporal value is formatted with its matching pattern from
                                // the system properties and then quoted.
                                insertSqlEnd.append("'" + formatDate(rs.getDate(columnIndex)) + "'");
                                insertSqlEnd.append(COMMA);
                                break;
                            case Types.TIME:
                                if (isFirstTime) m_log.debug(columnName + ": TIME " + type);
                                insertSqlEnd.append("'" + formatTime(rs.getTime(columnIndex)) + "'");
                                insertSqlEnd.append(COMMA);
                                break;

                            case Types.TIMESTAMP:
                                if (isFirstTime) m_log.debug(columnName + ": DATETIME " + type);
                                insertSqlEnd.append("'" + formatTimestamp(rs.getTimestamp(columnIndex)) + "'");
                                insertSqlEnd.append(COMMA);
                                break;

                            default:
                                m_log.error("Unknown type: " + type);
                                errors.add(table + "-" + columnName + " unknown type.");
                                // The value is still written, as quoted text, so the insert keeps
                                // one value for each column.
                                insertSqlEnd.append("'" + escapeString(fieldValue) + "'");
                                insertSqlEnd.append(COMMA);
                                break;
                        }
                    }

                    // Cleared after the first row, so later rows of this table log nothing for
                    // each column.
                    isFirstTime = false;

                    // write insert statement to file
                    insertSqlStartString = insertSqlStart.toString();
                    insertSqlEndString = insertSqlEnd.toString();

                    // Both buffers end with ", " after the last kept column, so two characters are
                    // cut before each list is closed; e.g. "insert into t (a, b, " and " values
                    // (1, 'x', " become "insert into t (a, b)  values (1, 'x');".
                    insertSql = insertSqlStartString.substring(0, insertSqlStartString.length() - 2) +
                        ") " +
                        insertSqlEndString.substring(0, insertSqlEndString.length() - 2) + ");";

                    // write statement
                    output.write(insertSql.getBytes());
                    output.write(NEWLINE.getBytes());
                    count++;
                }

                // create blank line between tables
                output.write(NEWLINE.getBytes());

                // flush to file
                output.flush();

                m_log.debug("Exported table (" + table + "): " + count + " total records");
            }

            // report errors
            if (errors.size() > 0)
            {
                m_log.info("Errors during export: " + Util.join("\n   -", errors));
            }
            else
            {
                m_log.info("Exported tables with no errors");
            }
        }
        catch (Exception e)
        {
            // Any exception ends the whole export, so tables after the failing one are not
            // processed.
            m_log.error("Fatal error: " + table, e);
        }
        finally
        {
            // The last open stream is closed here in both modes, and any error while closing is
            // ignored.
            try { if (output != null) output.close(); } catch (Exception e) {}
        }
    }

    /**
     * Escape string
     *
     * @param value input string
     * @return escaped string
     */
    public static String escapeString(String value)
    {
        // A new token table is built on each call, mapping one single quote to two, and
        // TokenReplacer applies it to the value.
        Hashtable tokens = new Hashtable();
        tokens.put("'", "''");
        return TokenReplacer.searchReplaceString(value, tokens);
    }


    /**
     * The three format methods share the static formatters; the java.sql types they take are
     * subclasses of java.util.Date, so DateFormat.format accepts them.
     */
    public static String formatDate(java.sql.Date date)
    {
        return m_formatDate.format(date);
    }

    public static String formatTime(java.sql.Time time)
    {
        return m_formatTime.format(time);
    }

    public static String formatTimestamp(java.sql.Timestamp timestamp)
    {
        return m_formatDateTime.format(timestamp);
    }

}
