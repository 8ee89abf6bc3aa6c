package com.valdatra.database;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Database.
 * Abstraction of table and columns to enable
 * easier work.
 */
public class Database
{
  // database connection variables
  protected String m_alias;
  protected Connection m_conn;
  protected PreparedStatement m_statement;
  /**
   * True from the first init() until a close() that succeeds.
   */
  protected boolean m_initialized = false;
  protected boolean m_isQueryBindParameterFilteringOn = true;
  protected boolean m_isUpdateBindParameterFilteringOn = true;
  protected ResultSet m_resultset;
  /**
   * The key the database assigned to the row of the last executeUpdate, or null.
   */
  protected Long m_lastInsertId;

  // logging
  private static Logger m_log = Config.getLogger(Database.class);

  // for setting the default database
  private static String m_defaultDatabase;

  // used to check for initialization of drivers
  protected static boolean m_loadedDrivers = false;

  // sequence numbers
  public final static String S_SEQUENCE_TYPE_AUTOINCREMENT = "autoincrement";
  public final static String S_SEQUENCE_TYPE_MYSQL = "mysql";

  // a database query metrics
  public static Hashtable m_databaseQueryMetrics = new Hashtable();

  public static Hashtable m_currentSequenceNumber;
  public static Hashtable m_lastLoadedSequenceNumber;

  // static constructor
  static {
    // Drivers and pools are set up once when the class loads, before any instance opens a
    // connection.
    Database db = new Database();
    db.loadDrivers();
    m_currentSequenceNumber = new Hashtable();
    m_lastLoadedSequenceNumber = new Hashtable();

  } // static constructor

  /**
   * Get database query metrics
   */
  public static Hashtable getDatabaseQueryMetrics(String databaseName)
  {
    Hashtable queryMetrics = (Hashtable)m_databaseQueryMetrics.get(databaseName);

    if (queryMetrics == null) {
      queryMetrics = new Hashtable();
    }

    // The table is stored back on every call, so the first lookup for an alias registers an empty
    // table that later queries fill.
    m_databaseQueryMetrics.put(databaseName, queryMetrics);

    return queryMetrics;
  }

  public Hashtable getQueryMetrics()
  {
    return getDatabaseQueryMetrics(getDatabaseAlias());
  }

  /**
   * Default implementation constructor
   * <p>
   */
  public Database() {
    super();

    m_alias = defaultDatabase();
  }

  public static void setDefaultDatabase(String dbName) {
    m_defaultDatabase = dbName;
  }

  public String getDatabaseAlias() {
    return m_alias;
  }

  public String defaultDatabase()
  {
    if (m_defaultDatabase == null) {
      m_defaultDatabase = Config.getProperty("database.defaultPool");
    }

    return m_defaultDatabase;
  }

  /**
   * Non-default implementation constructor
   * <p>
   */
  public Database(String alias)
  {
    super();

    m_alias = alias;
  }

  /**
   * Open a connection if we don't already have one.
   */
  protected void init()
  {
    try {

      if (!m_initialized) {
        try {

          // get the connection
          long connStart = System.currentTimeMillis();
          // Connections come from the pool registered under m_alias in loadDrivers. After the
          // first failure, up to ten more attempts are made back to back with no pause. Any
          // attempt taking over 2000 ms is logged as an error.
          m_conn = getNewConnection();

          long connTime = System.currentTimeMillis() - connStart;
          if (connTime > 2000) {
            m_log.error(Thread.currentThread().hashCode() + ", " + m_conn.hashCode() + ":connection took " + connTime);
          }
        } catch (Exception e) {

          m_log.error("Can't get connection (" + m_alias + ") trying again: " + e.toString());
          // a connection closed earlier must not count as one got here
          m_conn = null;

          // get the connection
          for (int i = 0; i < 10; i++) {
            try {
              long connStart = System.currentTimeMillis();
              m_conn = getNewConnection();
              long connTime = System.currentTimeMillis() - connStart;
              if (connTime > 2000) {
                m_log.error(Thread.currentThread().hashCode() + ":connection took " + connTime);
              }
            } catch (Exception z) {
              m_log.error("Can't get connection trying again: " + z.toString());
            }

            // if we have a connection, stop trying to get one
            if (m_conn != null) {
              break;
            }
          }
        }

        m_initialized = true;
        m_log.debug("connection opened: " + m_alias);
      }
    } catch (Exception e) {
      m_log.error("Can't create connection: " + e.toString());
    }
  }

  /**
   * Load the jdbc drivers
   * <p>
   */
  public void loadDrivers()
  {
    if (m_loadedDrivers) {
      return;
    }

    try {

      // foreach database in the config file
      // database.pools is a comma-separated list of pool names. Blank entries are skipped, and
      // each name selects the properties under "database.pool.<name>".
      Vector databasePools = Util.split(",", Util.toSingleSpace(Config.getProperty("database.pools", "")));
      Iterator it = databasePools.iterator();
      while (it.hasNext()) {

        // parse the name, config file validation, driver, connectionstring, user, password
        String name = (String)it.next();
        if (Util.isBlankOrNull(name)) {
          m_log.debug("No Pools defined: ");
          continue;
        }

        String poolName = "database.pool." + name;
        // Defaults when a property is absent: the Oracle driver, maxconn 100, maxidle 20, maxwait
        // 1000 and the validation query "select 1".
        String driver = Config.getProperty(poolName + ".driver", "oracle.jdbc.driver.OracleDriver");
        try {
          Class.forName(driver).newInstance();
          String connectionString = Config.getProperty(poolName + ".url");
          String username = Config.getProperty(poolName + ".user");
          String password = Config.getProperty(poolName + ".password");
          Integer maxConnections = Util.toInteger(Config.getProperty(poolName + ".maxconn"), new Integer(100));
          Integer maxIdle = Util.toInteger(Config.getProperty(poolName + ".maxidle"), new Integer(20));
          Long maxWait = Util.toLong(Config.getProperty(poolName + ".maxwait"), new Long(1000L));
          String validationQuery = Util.toString(Config.getProperty(poolName + ".validationQuery"), "select 1");

          // setup a pool
          DatabasePool.setupDriver(name, connectionString, username, password, validationQuery, maxConnections, maxIdle, maxWait);
        } catch (Throwable e) {
          m_log.error("Unable to load driver: " + driver);
        }
      }

      // mark the drivers as loaded
      m_loadedDrivers = true;
    } catch (Exception e) {
      m_log.error("Unable to initialize DB pools" + e.toString());
    }
  }

  public void setIsQueryBindParameterFilteringOn(boolean filter)
  {
    m_isQueryBindParameterFilteringOn = filter;
  }

  public boolean getIsQueryBindParameterFilteringOn()
  {
    return m_isQueryBindParameterFilteringOn;
  }

  public void setIsUpdateBindParameterFilteringOn(boolean filter)
  {
    m_isUpdateBindParameterFilteringOn = filter;
  }

  public boolean getIsUpdateBindParameterFilteringOn()
  {
    return m_isUpdateBindParameterFilteringOn;
  }

  /**
   * prepare a callable statement
   * <p>
   * @return CallableStatement
   */
  public CallableStatement prepareCall(String call) throws SQLException
  {
    init();
    return m_conn.prepareCall(call);
  }

  /**
   * prepare statement and return a CallableStatement
   * <p>
   * @param call
   * @param bind_params
   * @return CallableStatement
   */
  public CallableStatement prepareCall(String call,
                                       Object[] bind_params) throws SQLException
  {
    init();
    // The caller owns the returned statement and must close it.
    CallableStatement stmt = m_conn.prepareCall(call);
    for (int i = 0; i < bind_params.length; i++) {
      stmt.setObject(i + 1, bind_params[i]);
    }
    return stmt;
  }

  /**
   * Gets the connection attribute of the Database class
   *
   * @return   The connection value
   */
  public Connection getConnection()
  {
    init();
    return m_conn;
  }

  /**
   * helper function for converting SQL date to java.util.Date
   * <p>
   * @param date SQL date
   * @return java.util.Date date
   */
  public static java.util.Date toDate(java.sql.Date date)
  {
    return new java.util.Date(date.getTime());
  }

  /**
   * helper function for converting SQL timestamp to java.util.Date
   * <p>
   * @param date SQL timestamp
   * @return java.util.Date date
   */
  public static java.util.Date toDate(Timestamp date)
  {
    return new java.util.Date(date.getTime());
  }

  /**
   * Get record set
   * <p>
   * @param dbAlias
   * @param sql
   * @param bindParams
   * @return Object[][]
   */
  public static Object[][] getRecords(String dbAlias,
                                 String sql,
                                 Object[] bindParams) throws Exception
  {
    // run the query
    Database db = new Database(dbAlias);
    // A null ResultSet gives a null result. An SQLException while reading is logged and thrown.
    // The connection is always closed.
    Vector records = new Vector();
    try {
      ResultSet rs = db.executeQuery(sql, bindParams);
      if (rs == null) {
        return null;
      }

      // get the records
      int numFields = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        Object[] record = new Object[numFields];
        for (int i = 0; i < numFields; i++) {
          record[i] = rs.getObject(i + 1);
        }
        records.addElement(record);
      }
    }

    // exception
    catch (SQLException e) {
      db.reportException(e, sql, bindParams);
      throw e;
    }

    // clean up
    finally {
      db.close();
    }

    // convert the records to an array
    Object[][] recordArray = new Object[records.size()][];
    records.copyInto(recordArray);

    return recordArray;
  }

  /**
   * Get an integer count of records
   * <p>
   * @param sql
   * @param bindParams
   * @return Integer
   */
  public Integer getInteger(String sql, Object[] bindParams) throws Exception
  {
    return getInteger(getDatabaseAlias(), sql, bindParams);
  }

  /**
   * Get an integer count of records
   * <p>
   * @param dbAlias
   * @param sql
   * @param bindParams
   * @return Integer
   */
  public Integer getInteger(String dbAlias,
                            String sql,
                            Object[] bindParams) throws Exception
  {
    // get the count
    Integer cnt = null;
    // This uses a separate Database for dbAlias, not this instance's connection. It returns null
    // when there is no row, and getInt yields 0 for an SQL NULL.
    Database db = new Database(dbAlias);
    try {
      ResultSet rs = db.executeQuery(sql, bindParams);
      if ((rs != null) && rs.next()) {
        cnt = new Integer(rs.getInt(1));
      }
    } finally {
      db.close();
    }

    return cnt;
  }

  /**
   * Log a failed call together with its bind parameters.
   */
  public void reportException(Exception e, String call, Object[] bind_params)
  {
    StringBuffer message = new StringBuffer();
    message.append("Unable to execute call (");
    message.append(call);
    message.append(")");

    // log the bind parameters
    if (bind_params != null) {

      message.append(" using bind_params(");
      for (int j = 0; j < bind_params.length; j++) {
        if (j > 0) {
          message.append(", ");
        }

        if (bind_params[j] == null) {
          message.append("ERROR-NULL");
        } else {
          message.append(bind_params[j].toString());
        }
      }
      message.append(")");
    }

    message.append(": ");
    message.append(e.toString());
    // Failures reported here are logged at debug level only.
    m_log.debug(message.toString());
  }

  /**
   * executeCall method
   * <p>
   *
   * @param call -
   */
  public void executeCall(String call) throws Exception
  {
    executeCall(call, new Object[] {});
  }

  /**
   * executeCall method
   * <p>
   *
   * @param call -
   * @param bind_params -
   */
  public void executeCall(String call, Object[] bind_params) throws Exception
  {
    init();

    CallableStatement stmt = null;
    try {
      // The statement is closed in finally, but the connection stays open. Errors are logged and
      // rethrown.
      stmt = m_conn.prepareCall(call);
      for (int i = 0; i < bind_params.length; i++) {
        stmt.setObject(i + 1, bind_params[i]);
      }
      m_log.debug("Execute call: " + call);
      stmt.execute();
    } catch (Exception e) {

      reportException(e, call, bind_params);
      throw e;

    } finally {

      // clean up phase
      if (stmt != null) {
        try {
          stmt.close();
        } catch (java.sql.SQLException justCleaningUp) {
          m_log.error("Cannot close Callable statment. " +
                      justCleaningUp.toString());
        }
      }
    }
  }

  /**
   * executeQuery method
   * <p>
   *
   * @param query -
   * @returns ResultSet (database cursor)
   * @exception Exception - database exception
   */
  public ResultSet executeQuery(String query) throws Exception
  {
    return executeQuery(query, new Object[] {});
  }

  /**
   * executeQuery method
   * <p>
   *
   * @param query -
   * @param bind_params -
   * @returns ResultSet (database cursor)
   * @exception Exception - database exception
   */
  public ResultSet executeQuery(String query, Vector bind_params) throws
      Exception
  {
    // get the bind array
    Object[] bindParams = new Object[bind_params.size()];
    for (int i = 0; i < bind_params.size(); i++) {
      bindParams[i] = bind_params.elementAt(i);
    }

    return executeQuery(query, bindParams);
  }

  /**
   * executeQuery method
   * <p>
   *
   * @param query -
   * @param bind_params -
   * @returns ResultSet (database cursor)
   * @exception Exception - database exception
   */
  public ResultSet executeQuery(String query,
                                Object[] bind_params) throws Exception
  {
    init();

    // A null array is treated as no parameters.
    if (bind_params == null) {
      return executeQuery(query);
    }

    try {
      try {
        m_statement = m_conn.prepareStatement(query);
      } catch (Exception e) { // sometimes connections goes stale
        m_log.error(
            "Connection stale: getting new connection/statement: " +
            e.toString());
        close();
        init();
        m_statement = m_conn.prepareStatement(query);
      }

      // bind the parameters
      for (int i = 0; i < bind_params.length; i++) {

        Object o = bind_params[i];
        // A java.util.Date is bound as a Timestamp so that its time of day is kept.
        if (o instanceof Date) {
          m_statement.setTimestamp(i + 1, new Timestamp(((Date)o).getTime()));
        } else {
          m_statement.setObject(i + 1, o);
        }

      }

      // timer for metrics
      ResultSet rs;
      // Timing starts if either property is present at all. Slow-query logging then needs a
      // non-blank threshold, and metrics are collected only when trackQueryMetrics is exactly "1".
      if (Config.getProperty("database.logQueriesLongerThan") != null || Config.getProperty("database.trackQueryMetrics") != null) {
        long start = System.currentTimeMillis();
        rs = m_statement.executeQuery();
        long end = System.currentTimeMillis();
        long queryTime = end - start;

        // log queries if they are long
        if (!Util.isBlankOrNull(Config.getProperty("database.logQueriesLongerThan"))) {
          // log the query
          StringBuffer message = new StringBuffer();
          message.append("Query (" + getDatabaseAlias() + "): " + query);

          // log the bind parameters
          if (bind_params != null) {

            message.append(" using bind_params(");
            for (int j = 0; j < bind_params.length; j++) {
              if (j > 0) {
                message.append(", ");
              }

              if (bind_params[j] == null) {
                message.append("ERROR-NULL");
              } else {
                message.append(bind_params[j].toString());
              }
            }
            message.append(")");
          }

          message.append(", query took: " + queryTime + " ms");
          // An unparsable threshold falls back to Util.S_LONG_ZERO. The comparison is strict: with
          // a threshold of 500, a 650 ms query is logged at info, and a query of exactly 500 ms is
          // logged at debug.
          if (Util.toLong(Config.getProperty("database.logQueriesLongerThan"), Util.S_LONG_ZERO).longValue() < queryTime) {
            m_log.info(message.toString());
          } else {
            m_log.debug(message.toString());
          }
        }

        // collect the query and its stats
        if ("1".equals(Config.getProperty("database.trackQueryMetrics"))) {
          query = query.toLowerCase().trim();
          Hashtable queryMetrics = getQueryMetrics();
          QueryMetric metric = (QueryMetric)queryMetrics.get(query);
          if (metric == null) {
            metric = new QueryMetric(getDatabaseAlias(), query, queryTime);
            queryMetrics.put(query, metric);
          } else {
            // increment
            metric.addQuery(queryTime);
          }
        }

        // The ResultSet and m_statement stay open on this instance's connection, so the caller
        // must call close() once it has finished reading.
        return rs;
      } else {
        // execute the query
        rs = m_statement.executeQuery();
        return rs;
      }
    } catch (Exception e) {
      // log the query
      StringBuffer message = new StringBuffer();
      message.append("Unable to execute query (");
      message.append(query);
      message.append(")");

      // log the bind parameters
      if (bind_params != null) {

        message.append(" using bind_params(");
        for (int j = 0; j < bind_params.length; j++) {
          if (j > 0) {
            message.append(", ");
          }

          if (bind_params[j] == null) {
            message.append("ERROR-NULL");
          } else {
            message.append(bind_params[j].toString());
          }
        }
        message.append(")");
      }

      message.append(": ");
      message.append(e.toString());
      m_log.error(message.toString(), e);
      throw new Exception(message.toString(), e);
    }
  }

  /**
   * executeUpdate method
   * <p>
   *
   * @param query -
   * @returns int (indicating return to call)
   * @exception Exception - database exception
   */
  public int executeUpdate(String query) throws Exception
  {
    return executeUpdate(query, new Object[] {});
  }

  /**
   * executeUpdate method
   * <p>
   *
   * @param query -
   * @param bind_params -
   * @returns int (indicating return to call)
   * @exception Exception - database exception
   */
  public int executeUpdate(String query, Vector bind_params) throws Exception
  {
    // get the bind array
    Object[] bindParams = new Object[bind_params.size()];
    for (int i = 0; i < bind_params.size(); i++) {
      bindParams[i] = bind_params.elementAt(i);
    }

    return executeUpdate(query, bindParams);
  }

  /**
   * executeUpdate method
   * <p>
   *
   * @param query -
   * @param bind_params -
   * @returns int (indicating return to call)
   * @exception Exception - database exception
   */
  public int executeUpdate(String query,
                           Object[] bind_params) throws Exception
  {
    init();

    int rowsUpdated = 0;
    Vector lobs = new Vector();
    try {
      try {
        m_statement = m_conn.prepareStatement( query, java.sql.Statement.RETURN_GENERATED_KEYS );
      } catch ( Exception e ) { // sometimes connections goes stale
        m_log.error( "Connection stale: getting new connection/statement: " + e.toString() );
        close();
        init();
        m_statement = m_conn.prepareStatement( query, java.sql.Statement.RETURN_GENERATED_KEYS );
      }

      // bind the parameters
      for ( int i = 0; i < bind_params.length; i++ ) {
        Object o = bind_params[ i ];
        // Bindable values bind themselves at their placeholder. Those that are also Lobbable are
        // kept and given this Database only after the update has run, while the connection is
        // still open; the finally block closes it afterwards.
        if ( o instanceof Bindable ) {
          ( ( Bindable )o ).bind( m_statement, i+1 );
          if ( o instanceof Lobbable ) {
            lobs.addElement( o );
          }
        } else {
          if ( o instanceof Date ) {
            m_statement.setTimestamp( i+1, new Timestamp( ( ( Date )o ).getTime() ) );
          } else if ( o instanceof NullDate ) {
            m_statement.setDate( i+1, null );
          } else if ( o instanceof NullInteger ) {
            m_statement.setNull( i+1, Types.INTEGER );
          } else if ( o instanceof NullLong ) {
            m_statement.setNull( i+1, Types.BIGINT );
          } else if ( o instanceof NullFloat ) {
            m_statement.setNull( i+1, Types.FLOAT );
          } else if ( o instanceof NullBigDecimal ) {
            m_statement.setNull( i+1, Types.DECIMAL );
          } else if ( o instanceof NullObject ) {
            m_statement.setObject( i+1, null );
          } else {
            m_statement.setObject( i+1, o );
          }
        }
      }

      if (Config.getProperty("database.logQueriesLongerThan") == null && Config.getProperty("database.trackQueryMetrics") == null) {
        // execute the query
        rowsUpdated = m_statement.executeUpdate();
      } else {
        // execute the query
        long start = System.currentTimeMillis();
        rowsUpdated = m_statement.executeUpdate();
        long end = System.currentTimeMillis();
        long queryTime = end - start;

        // log queries if they are long
        if (!Util.isBlankOrNull(Config.getProperty("database.logQueriesLongerThan"))) {
          // log the query
          StringBuffer message = new StringBuffer();
          message.append("Update (" + getDatabaseAlias() + "): " + query);

          // log the bind parameters
          if (bind_params != null) {

            message.append(" using bind_params(");
            for (int j = 0; j < bind_params.length; j++) {
              if (j > 0) {
                message.append(", ");
              }

              if (bind_params[j] == null) {
                message.append("ERROR-NULL");
              } else {
                message.append(bind_params[j].toString());
              }
            }
            message.append(")");
          }

          if (Util.toLong(Config.getProperty("database.logQueriesLongerThan"), Util.S_LONG_ZERO).longValue() < queryTime) {
            m_log.info(message.toString());
          } else {
            m_log.debug(message.toString());
          }
        }

        // collect the query and its stats
        if ("1".equals(Config.getProperty("database.trackQueryMetrics"))) {
          // Metrics are keyed by the lower-cased, trimmed text, so case and spacing variants of
          // one statement share a single QueryMetric. Because query is reassigned here, a later
          // failure (for example in a lob step) logs the normalized text.
          query = query.toLowerCase().trim();
          Hashtable queryMetrics = getQueryMetrics();
          QueryMetric metric = (QueryMetric)queryMetrics.get(query);
          if (metric == null) {
            metric = new QueryMetric(getDatabaseAlias(), query, queryTime);
            queryMetrics.put(query, metric);
          } else {
            // increment
            metric.addQuery(queryTime);
          }
        }
      }

      // keep the key the database assigned, read on this connection
      ResultSet keys = m_statement.getGeneratedKeys();
      m_lastInsertId = keys.next() ? new Long(keys.getLong(1)) : null;
      keys.close();

      // are there any lobs
      Enumeration eLobs = lobs.elements();
      while (eLobs.hasMoreElements()) {
        ( (Lobbable)eLobs.nextElement() ).lob( this );
      }
    } catch ( Exception e ) {
      // log the query
      StringBuffer message = new StringBuffer();
      message.append( "Unable to execute update (" );
      message.append( query );
      message.append( ")" );

      // log the bind parameters
      if ( bind_params != null ) {
        message.append( " using bind_params(" );
        for ( int j = 0; j < bind_params.length; j++ ) {
          if ( bind_params[ j ] == null ) {
            message.append( "ERROR-NULL" );
          } else {
            message.append( bind_params[ j ].toString() );
          }
          message.append( ", " );
        }
      }

      message.append( ": " );
      message.append( e.toString() );
      m_log.error( message.toString(), e );
      throw new Exception( message.toString(), e );
    } finally {
      // clean up phase
      close();
    }

    return rowsUpdated;
  }

  public Long getLastInsertId()
  {
    return m_lastInsertId;
  }

  public PreparedStatement getStatement()
  {
    return m_statement;
  }

  /**
   * Close the database connection if its open.
   * <p>
   */
  public void close()
  {
    // Resources close in the order result set, statement, connection. m_initialized is cleared
    // only if every close succeeds; after an exception it stays true.
    if (m_initialized) {
      try {

        // close the cursor
        if (m_resultset != null) {
          m_resultset.close();
        }

        if (m_statement != null) {
          m_statement.close();
        }

        m_log.debug("connection closed: " + m_alias);
        if (!m_conn.isClosed()) {
          m_conn.close();
        }

        m_initialized = false;
      } catch (Exception e) {
        m_log.error("Unable to close connection" + e.toString());
      }
    }
  }

  /**
   * Close a connection that was left open.
   */
  protected void finalize()
  {
    // This is a fallback for instances whose close() was never called.
    if (m_initialized) {
      close();
      m_log.debug("CONNECTION NOT CLOSED PROPERLY");
    }
  }

  /**
   * Insert a record whose keys are the column names.
   */
  public int insert(String table, Hashtable record) throws Exception
  {
    StringBuffer columnList = new StringBuffer();
    StringBuffer values = new StringBuffer();
    Object[] bind_params = new Object[record.size()];

    // Placeholders and bind values are filled in the same pass, so they stay aligned whatever
    // order the Hashtable enumerates its keys in. The table and column names are put into the SQL
    // text as given; only the values are bound.
    int j = 0;
    Enumeration fields = record.keys();
    while (fields.hasMoreElements()) {
      if (j > 0) {
        columnList.append(", ");
        values.append(", ");
      }

      String fieldName = (String)fields.nextElement();
      columnList.append(fieldName);
      values.append("?");
      bind_params[j] = record.get(fieldName);
      j++;
    }

    // the statement
    StringBuffer sql = new StringBuffer();
    sql.append("insert into ");
    sql.append(table);
    sql.append(" (");
    sql.append(columnList.toString());
    sql.append(") values (");
    sql.append(values.toString());
    sql.append(")");

    // the execution
    return this.executeUpdate(sql.toString(), bind_params);
  }

  /**
   * Insert a record using "insert delayed".
   */
  public int delayedInsert(String table, Hashtable record) throws Exception
  {
    StringBuffer columnList = new StringBuffer();
    StringBuffer values = new StringBuffer();
    Object[] bind_params = new Object[record.size()];

    int j = 0;
    Enumeration fields = record.keys();
    while (fields.hasMoreElements()) {
      if (j > 0) {
        columnList.append(", ");
        values.append(", ");
      }

      String fieldName = (String)fields.nextElement();
      columnList.append(fieldName);
      values.append("?");
      bind_params[j] = record.get(fieldName);
      j++;
    }

    // the statement
    StringBuffer sql = new StringBuffer();
    // "insert delayed" is MySQL syntax.
    sql.append("insert delayed into ");
    sql.append(table);
    sql.append(" (");
    sql.append(columnList.toString());
    sql.append(") values (");
    sql.append(values.toString());
    sql.append(")");

    // the execution
    return this.executeUpdate(sql.toString(), bind_params);
  }

  /**
   * Update the columns in the record for rows matching the where clause.
   */
  public int update(String table,
                    Hashtable record,
                    String where_clause,
                    Object[] where_clause_bind_params) throws Exception
  {
    StringBuffer updates = new StringBuffer();
    // The SET values come first and the WHERE values follow, matching the placeholder order in the
    // SQL. For example, a record {a, b} with "id = ?" and {7} binds [a, b, 7].
    // where_clause_bind_params must not be null.
    Object[] bind_params = new Object[record.size() + where_clause_bind_params.length];

    int j = 0;
    Enumeration fields = record.keys();
    while (fields.hasMoreElements()) {
      if (j > 0) {
        updates.append(", ");
      }

      String fieldName = (String)fields.nextElement();
      updates.append(fieldName);
      updates.append(" = ?");
      bind_params[j] = record.get(fieldName);
      j++;
    }

    // add the values from the where clause
    for (int k = 0; k < where_clause_bind_params.length; k++) {
      bind_params[j] = where_clause_bind_params[k];
      j++;
    }

    // the statement
    StringBuffer sql = new StringBuffer();
    sql.append("update ");
    sql.append(table);
    sql.append(" set ");
    sql.append(updates.toString());
    sql.append(" where ");
    sql.append(where_clause);

    // the execution
    return this.executeUpdate(sql.toString(), bind_params);
  }

  /**
   * Get the next sequence number, using a batch loaded earlier if one is left.
   */
  public long getSequenceNumber(String sequenceName) throws Exception
  {
    // The batch maps are static, so every instance and thread shares one counter per sequence
    // name, read and advanced under its lock. Numbers are handed out locally only while a batch
    // end is recorded and the stored current value is not past it. For example, with current 1011
    // and last 1020, calls return 1011 up to 1020 before loading from the database again.
    synchronized (m_currentSequenceNumber) {
      // check to see if we have loaded the sequence
      Long lastLoadedSequenceNumber = (Long)m_lastLoadedSequenceNumber.get(sequenceName);
      if (lastLoadedSequenceNumber != null) {
        // check to see if we are done with the batch
        Long nextSequenceNumber = (Long)m_currentSequenceNumber.get(sequenceName);
        if (nextSequenceNumber <= lastLoadedSequenceNumber) {
          // increment the counter
          m_currentSequenceNumber.put(sequenceName, new Long(nextSequenceNumber.longValue() + 1));
          return nextSequenceNumber.longValue();
        }
      }

      // load a new number
      Long currentSequenceNumber = new Long(getSequenceNumber(sequenceName, 1));
      m_currentSequenceNumber.put(sequenceName, currentSequenceNumber);
      return currentSequenceNumber.longValue();
    }
  }

  public long getSequenceNumber(String sequenceName, long incrementSequenceAmount) throws Exception
  {
    return getMysqlSequenceNumber(sequenceName, incrementSequenceAmount);
  }

  /**
   * Reserve a batch of sequence numbers for later calls.
   */
  public void batchLoadSequenceNumbers(String sequenceName, long totalBatch) throws Exception
  {
    synchronized (m_currentSequenceNumber) {
      // get the sequence number
      Long lastSequenceNumber = new Long(getSequenceNumber(sequenceName, totalBatch));
      // The returned value is the end of the reserved block. For example, 1020 with a batch of 10
      // reserves 1011 up to 1020, and getSequenceNumber(String) counts up toward it.
      Long currentSequenceNumber = new Long(lastSequenceNumber.longValue() - totalBatch + 1);

      m_lastLoadedSequenceNumber.put(sequenceName, lastSequenceNumber);
      m_currentSequenceNumber.put(sequenceName, currentSequenceNumber);
    }
  }

  public long getOracleSequenceNumber(String sequenceName, long incrementSequenceAmount) throws Exception
  {
    init();

    try {
      // we have to do lots of different queries
      if (incrementSequenceAmount > 1) {
        // save position
        ResultSet rs = executeQuery("select " + sequenceName + ".nextval from dual");
        rs.next();
        long sequenceNumber = rs.getLong("nextval");

        // reset sequence
        rs = executeQuery("alter sequence " + sequenceName + " increment by " + incrementSequenceAmount);
        rs = executeQuery("select " + sequenceName + ".nextval from dual");
        rs = executeQuery("alter sequence " + sequenceName + " increment by 1");
        return sequenceNumber;
      } else {
        ResultSet rs = executeQuery("select " + sequenceName + ".nextval from dual");
        rs.next();
        return rs.getLong("nextval");
      }
    } catch (Exception e) {
      m_log.error("Unable to get sequence for (" + sequenceName + "): " + e.toString(), e);
      throw e;
    }
  }

  /**
   * Get a connection from the pool for this alias.
   */
  public Connection getNewConnection() throws Exception
  {
    // This is the Commons DBCP pooling-driver URL prefix; the alias must match a pool name set up
    // in loadDrivers. Closing a connection obtained here returns it to that pool.
    return DriverManager.getConnection("jdbc:apache:commons:dbcp:"+m_alias);
  }

  /**
   * Increment the sequence row and return its new value, creating the row if missing.
   */
  public long getMysqlSequenceNumber(String sequenceName, long incrementSequenceAmount) throws Exception
  {
    Database db = new Database(m_alias);
    Connection conn = null;
    PreparedStatement statement = null;
    ResultSet rs = null;
    try {

      // get the connection
      conn = getNewConnection();

      // update the record
      String sql = "UPDATE sequence_table set sequence_value = LAST_INSERT_ID(sequence_value + " + incrementSequenceAmount + ") WHERE sequence_name = ?";
      statement = conn.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
      statement.setString(1, sequenceName);
      int rowsUpdated = statement.executeUpdate();
      if (rowsUpdated > 0) {
        // get the id that was updated
        rs = statement.getGeneratedKeys();
        rs.next();
        return rs.getLong(1);
      } else {
        // create the entry
        db.executeUpdate("insert into sequence_table (sequence_name, sequence_value) values (?, " + (1000 + incrementSequenceAmount) + ")", new Object[] { sequenceName });
        return 1000 + incrementSequenceAmount;
      }
    } catch (Exception e) {
      m_log.error("Unable to get sequence for (" + sequenceName + "): " + e.toString(), e);
      throw e;
    } finally {
      if (rs != null) {
        rs.close();
      }

      if (statement != null) {
        statement.close();
      }

      if (conn != null && !conn.isClosed()) {
        conn.close();
      }

      db.close();
    }
  }

  public static String nullString(String s)
  {
    if (s == null) {
      return "";
    }

    return s;
  }

  /**
   * Split a "~"-delimited multi-value string into its values.
   */
  public static Vector getVectorFromMVString(String mv)
  {
    Vector v = new Vector();
    // Values are stored as "~a~b~", and "~~" means empty. The tokenizer skips empty pieces, so
    // "~a~~b~" gives [a, b]. A value containing "~" is split into separate values.
    if ((mv == null) || ("~~".equals(mv))) {
      return v;
    }

    StringTokenizer t = new StringTokenizer(mv, "~");
    String token = null;
    String blank = "";
    while (t.hasMoreTokens()) {
      token = t.nextToken();
      if ((token != null) && (!blank.equals(token))) {
        v.addElement(token);
      }
    }

    return v;
  }

  /**
   * Join values into a "~"-delimited multi-value string.
   */
  public static String getMVStringFromVector(Vector v)
  {
    if ((v == null) || (v.size() < 1)) {
      return "~~";
    }

    // loop through each vertor element and append it to a buffer
    // then return the string
    StringBuffer buffer = new StringBuffer();

    // For example, [x, y] gives "~x~y~".
    for (int j = 0; j < v.size(); j++) {
      buffer.append("~");
      buffer.append((String)v.elementAt(j));
    }
    buffer.append("~");

    return buffer.toString();
  }

  /**
   * Split a "~"-delimited multi-value string into the keys of a table.
   */
  public static Hashtable getHashtableFromMVString(String mv)
  {
    Hashtable v = new Hashtable();
    if ((mv == null) || ("~~".equals(mv))) {
      return v;
    }

    StringTokenizer t = new StringTokenizer(mv, "~");
    String token = null;
    String blank = "";
    // Only the keys carry meaning; each maps to the same placeholder, so duplicate values collapse
    // into one.
    Long placeholder = new Long(1L);
    while (t.hasMoreTokens()) {
      token = t.nextToken();
      if ((token != null) && (!blank.equals(token))) {
        v.put(token, placeholder);
      }
    }

    return v;
  }

  /**
   * Join the keys of a table into a "~"-delimited multi-value string.
   */
  public static String getMVStringFromHashtable(Hashtable v)
  {
    if ((v == null) || (v.size() < 1)) {
      return "~~";
    }

    StringBuffer buffer = new StringBuffer();
    Enumeration e = v.keys();
    // Key order follows the Hashtable enumeration, not insertion order.
    while (e.hasMoreElements()) {
      buffer.append("~");
      buffer.append((String)e.nextElement());
    }
    buffer.append("~");

    return buffer.toString();
  }

  public static String convertDateToString(Date d)
  {
    return "test";
  }

  public static void createKeywordSearch(String fieldName,
                                         String keyword,
                                         StringBuffer query,
                                         Vector bindParams)
  {
    // Both sides are lower-cased for a case-insensitive match. The keyword is bound as given, so
    // the caller supplies any % wildcards.
    query.append("LOWER(" + fieldName + ") like LOWER(?)");
    bindParams.addElement(keyword);
  }

  public static void createMVSearch(String fieldName,
                                    String keyword,
                                    StringBuffer query,
                                    Vector bindParams)
  {
    query.append(fieldName + " like ?");
    // This is a substring match. For example, "red" becomes "%red%", which matches "~red~" and
    // also "~tired~".
    bindParams.addElement("%" + keyword + "%");
  }

  public static String dumpInfo()
  {
    String info = "";

    return info;
  }
}
