/*
 * Builds a Commons DBCP pool of JDBC connections for one database and registers it by name with
 * DBCP's PoolingDriver. Connections are then taken from the driver's URL prefix plus that name.
 * Each call builds a new pool, with size, idle and wait limits from the arguments, and every
 * borrowed connection is checked with the validation query first.
 */
package com.valdatra.database;

import com.valdatra.util.Config;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * Registers Commons DBCP pools with the pooling driver, so that
 * "jdbc:apache:commons:dbcp:<name>" hands out pooled connections.
 */
public class DatabasePool
{
  private static Logger m_log = Config.getLogger(DatabasePool.class);

  public static void setupDriver(String name, String url, String user, String password,
                                 String validationQuery, Integer maxConnections, Integer maxIdle,
                                 Long maxWait) throws Exception
  {
    // The three limit arguments are unboxed below, so none of them may be null.
    GenericObjectPool pool = new GenericObjectPool(null);
    pool.setMaxActive(maxConnections.intValue());
    pool.setMaxIdle(maxIdle.intValue());
    pool.setMaxWait(maxWait.longValue());
    pool.setTestOnBorrow(true);

    ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(url, user, password);
    // The factory sets itself as the pool's object factory.
    new PoolableConnectionFactory(connectionFactory, pool, null, validationQuery, false, true);

    // Loading the class registers the PoolingDriver with DriverManager, which getDriver then finds
    // by its URL prefix.
    Class.forName("org.apache.commons.dbcp.PoolingDriver");
    PoolingDriver driver = (PoolingDriver)java.sql.DriverManager.getDriver("jdbc:apache:commons:dbcp:");
    driver.registerPool(name, pool);
    m_log.debug("Registered pool: " + name + " (" + url + ")");
  }
}
