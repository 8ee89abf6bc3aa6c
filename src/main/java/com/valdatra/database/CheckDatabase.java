/*
 * Checks each configured database pool from the command line. It loads configuration, prints the
 * host and default pool settings, then walks the comma list in database.pools and runs "select 1"
 * through a new Database for each pool name. A success or failure line is printed for each pool,
 * and that Database is closed before the next pool is tried.
 */
package com.valdatra.database;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * CheckDatabase simple database test.
 *
 */
public class CheckDatabase
{
    private static Logger m_log = Config.getLogger(CheckDatabase.class);

    /**
     * Entry point.
     *
     * @param argv arguments
     */
    public static void main(String[] argv)
    {
        // Call getInstance() to ensure configuration file is loaded
        Config.getInstance();

        System.out.println("Loaded configuration for host: " + Config.getHostName());
        System.out.println("Default database pool: " + Config.getProperty("database.defaultPool"));
        System.out.println("Read only pool: " + Config.getProperty("database.defaultReadOnlyPool"));

        // Get list of known database pool names
        Vector pools = Util.split(",", Util.toSingleSpace(Config.getProperty("database.pools", "")));

        String     poolName;
        String     url;
        String     username;
        Database   db;

        Iterator it = pools.iterator();
        while (it.hasNext())
        {
            poolName = (String)it.next();
            // The url and user are read only to show in the printed messages; Database is built
            // from the pool name alone.
            url = Config.getProperty("database.pool." + poolName + ".url");
            username = Config.getProperty("database.pool." + poolName + ".user");

            // Test connection
            db = new Database(poolName);
            try
            {
                ResultSet rs = db.executeQuery("select 1");
                // The row itself is not inspected: reaching the next print without an exception
                // counts as success.
                rs.next();
                System.out.println("Checking " + poolName + ": Success (" + url + ")");
            }
            catch (Exception e)
            {
                // No password is read; the message prints a fixed mask after the user name.
                System.out.println("Checking " + poolName + ": Failed (" + url + " using " + username + "/****" + ", " + e + ")");
            }
            finally
            {
                // Runs on both the success and the failure path, so each pool's Database is closed
                // before the loop moves on.
                db.close();
            }
        }
    }
}
