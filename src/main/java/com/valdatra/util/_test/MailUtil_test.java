package com.valdatra.util._test;

import com.valdatra.util.Config;
import com.valdatra.util.MailUtil;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Unit test for the <code>com.valdatra.util.MailUtil</code> class.
 * <p>
 *
 */
public class MailUtil_test extends TestCase
{

    /**
     * Java logger.
     */
    private static Logger m_log = Config.getLogger(MailUtil_test.class);

    /**
     * Default Constructor.
     *
     * @param  sName  String contains the name of this test case.
     */
    public MailUtil_test(String sName)
    {
        super(sName);
    }

    /**
     * Test for sending a plain and an HTML mail.
     */
    public void
            test_Connection()
    {
        // BasicConfigurator.configure adds another console appender on every call. Running this
        // test more than once in a JVM duplicates the log output.
        BasicConfigurator.configure();
        // This pushes a diagnostic context that tags the log lines of this test. It is popped
        // before returning so later tests do not inherit it.
        NDC.push("test_Connection()");
        try
        {
            MailUtil util = new MailUtil();
            // The same HTML body is sent twice: first with the default content type, then after
            // switching to text/html.
            assertNull(util.mail("tester@mail.example", "tester@mail.example", "test",
                "<html><body><font color=red>Test Text</font></body></html>"));
            util.setContentType("text/html");
            assertNull(util.mail("tester@mail.example", "tester@mail.example", "test",
                "<html><body><font color=red>Test Html</font><img src='http://java.sun.com/im/logo_java_grey.gif'></body></html>"));
            assertTrue(true);
        }
        catch (Exception e)
        {
            m_log.debug("caught: " + e, e);
            fail("caught: " + e);
        }
        NDC.pop();
    }
    /**
     * Required main method for JUnit.
     */
    public static void
        main(String[] args)
    {
        TestRunner.run( suite() );
    }

    /**
     * Required suite method for JUnit.
     */
    public static Test
        suite()
    {
      // TestSuite collects every public test* method of this class by reflection.
      return new TestSuite( MailUtil_test.class );
    }
}
