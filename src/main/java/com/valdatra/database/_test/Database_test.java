/*
 * JUnit 3 test that opens a Database with the no-argument constructor, reads every row of
 * sequence_table, and logs sequence_name and sequence_value for each row. It fails only if
 * creating the Database, running the query or reading a row throws, and main runs the suite in the
 * text runner.
 */
package com.valdatra.database._test;

import com.valdatra.database.Database;
import com.valdatra.util.Config;

import java.sql.ResultSet;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class Database_test extends TestCase
{
    private static Logger m_log = Config.getLogger(Database_test.class);

    public Database_test(String sName)
    {
        super(sName);
    }

    public void test_Connection()
    {
        BasicConfigurator.configure();

        // Pushes a tag onto the log4j diagnostic context, so the test's log lines carry the test
        // name.
        NDC.push("test_Connection()");

        try
        {
            Database db = new Database();
            ResultSet rs = db.executeQuery("select * from sequence_table");
            while (rs.next())
            {
                m_log.debug("Result: " + rs.getString("sequence_name") + ", " + rs.getString("sequence_value"));
            }
            // The test passes whenever the query runs. A failed connection or query fails the
            // test.
            assertTrue(true);
        }
        catch (Exception e)
        {
            m_log.debug("caught: " + e, e);
            fail("caught: " + e);
        }
        NDC.pop();
    }

    // Runs the test suite
    public static void main(String[] args)
    {
        TestRunner.run(suite());
    }

    // Returns the test suite
    public static Test suite()
    {
        // TestSuite creates one test for each public method whose name starts with test, which
        // here is test_Connection.
        return new TestSuite(Database_test.class);
    }
}
