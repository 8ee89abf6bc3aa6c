package com.valdatra.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Properties;

/**
 * This class logs messages to the debug log...
 */
public class Debug {
    /**
     * Shared writer opened by the first log, alert or logLiteral call. It falls back to
     * System.err when /application.ini or the log file cannot be opened. Those calls are
     * synchronized, so it is opened once and the shared date format is used by one thread at a time.
     */
    private static PrintWriter m_log = null;
	
	//whether regular debug messages are written (turned off with debuglog=0)
	protected static boolean m_isLoggingOn = true;
	
	//in the case of an alert, we want to ensure it is logged...
	protected static boolean m_isAlertOn = true;
	
    protected static DateFormat m_formatDateTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        
	/**
	 * Constructor (private so nobody can instantiate this class...)
	 */
	private Debug() {
		// The instance exists only to run init(), which sets the static fields. It is then
		// discarded.
		init();
	}
		
	/**
	 * Initialize the log...
	 */
	private void init() {
		Properties Props = new Properties();
				
        InputStream is = getClass().getResourceAsStream("/application.ini");
        
		if(is == null) {
			System.err.println("Can't read the database properties file. /application.ini.  Make sure application.ini is in the CLASSPATH");
			m_log = new PrintWriter(System.err, true);
			return;
		}
	
		try {
			Props.load(is);
		}catch(java.io.IOException e) {
			System.err.println("Error loading properites for application.ini");
			m_log = new PrintWriter(System.err, true);
			return;
		}finally {
			try { is.close(); } catch(java.io.IOException e) {}
		}
        
		// The log file defaults to Debug.log, relative to the working directory.
		String logFile = Props.getProperty("debuglogfile", "Debug.log");
		String isLoggingOn =  Props.getProperty("debuglog", "Debug.log");
		
		// Only the exact value "0" turns logging off. A missing key or any other value leaves it
		// on. The same rule applies to debuglogalert below.
		if(isLoggingOn !=null && isLoggingOn.equals("0"))
			 m_isLoggingOn = false;
    	
		String isAlertOn = Props.getProperty("debuglogalert", "Debug.log");
		
		if(isAlertOn !=null && isAlertOn.equals("0"))
			 m_isAlertOn = false;
		
		
		try {
			//open the log file (and keep it open...)
			m_log = new PrintWriter(new FileWriter(logFile, true), true);
		}catch(IOException e) {
			System.err.println("Can't open the log file: " + logFile);
			
			m_log = new PrintWriter(System.err, true);
        }
	}
	
    /** 
     * Log a message straight-up, no matter what the logging parameters (alert/logging) 
     * @param message
     */
	public static synchronized void logLiteral(String message) {
        if (m_log == null) {
            new Debug();
        }
		// Every line gets a timestamp, whatever the logging or alert flags are.
		m_log.println("[" + m_formatDateTime.format(com.valdatra.util.Util.getCurrentDate()) + "]: " + message);
	}
	
	/** 
	 * Log a message 
	 * @param message
	 */
	public static synchronized void log(String message) {
		//read the settings before testing the flag
		if (m_log == null) new Debug();
		//if logging is off, exit out
		if(!m_isLoggingOn) 
			return;
		
        logLiteral(message);
	}
	
    public static synchronized void alert(String message) {
		if (m_log == null) new Debug();
		//if alerts are off, exit out
		if(!m_isAlertOn) 
			return;
        logLiteral(message);
    }
    
	/** 
	 * Log an alert with the stack trace of the exception
	 * @param message
	 */
	public static synchronized void alert(String message, Exception e) {
		if (m_log == null) new Debug();
		//if alerts are off, exit out
		if(!m_isAlertOn) 
			return;
        
        logLiteral("ALERT: " + message);
        printStackTrace(e);
	}
	
    /**
     * Writes each stack-trace line as its own timestamped entry, with a leading tab replaced by
     * four spaces. Failures while reformatting are ignored.
     */
    public static void printStackTrace(Exception e) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          PrintWriter out = new PrintWriter(baos);
          
          try
          {     
              e.printStackTrace(out);
              out.flush();
              baos.flush();
              byte[] bytes = baos.toByteArray();
              ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
              BufferedReader in = new BufferedReader(new InputStreamReader(bais));
              
              String s = in.readLine();
              while (s != null)
              {
                    if (s.startsWith("\t"))
                        s = "    " + s.substring(1);
                    
                    logLiteral(s);
                    s = in.readLine();                        
              }
          }
          catch (Exception ee)
          {
          }
    }    
}
