/*
 * Keeps named values in two process-wide tables, one for each value and one for the time it was
 * stored, and also writes objects to disk as Java-serialized files under a configured directory.
 * Reads compare the in-memory store time, or the file's last-modified time on disk, against a
 * refresh window. Entries older than the window are dropped and null is returned. The default
 * window comes from the "cache.refresh_millis" property. Each disk method calls initCacheDir
 * first, so the directory is resolved before any file path is built from it.
 */
package com.valdatra.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class Cache {
	private static Logger m_log = Config.getLogger(Cache.class);
	/**
	 * -1 means the default refresh window has not been read yet; getDefaultRefreshMillis replaces
	 * it on its first call.
	 */
	private static long m_refreshMillis = -1;
	private static Hashtable m_cache = new Hashtable();
	private static Hashtable m_lastCachedTime = new Hashtable();
	
	private static String m_cacheDir = null;

	/**
	 * Set once the cache directory has been resolved, so later disk calls skip the property lookup
	 * and the directory check.
	 */
	private static Boolean isInitialized = Boolean.FALSE;

	private Cache() {
	}
	
	public static void initCacheDir() {
		if(isInitialized.equals(Boolean.FALSE)) {
			m_cacheDir = Config.getInstance().getProperty("cache.directory");
			// The directory is joined to the cache name by plain string concatenation, so it needs
			// a trailing separator; for example "/tmp/cache/" + "rates" + ".object" gives
			// "/tmp/cache/rates.object".
			if (m_cacheDir == null || "".equals(m_cacheDir)) m_cacheDir = "/tmp/cache/";
			
			File f = new File(m_cacheDir);
			if (!f.exists())
				f.mkdir();
			
			isInitialized = Boolean.TRUE;
		}
	}
	
	public static Integer getInteger(String cacheName) {
		return (Integer) getObject(cacheName);
	}
	
	public static long getDefaultRefreshMillis() {
		// Any stored value other than -1 is reused, so the property is normally parsed only on the
		// first call.
		if (m_refreshMillis != -1)
			return m_refreshMillis;
		
		String refreshMillis = Config.getInstance().getProperty("cache.refresh_millis");
		try {
			// A missing property (null) and a non-numeric value both throw here, so both end in
			// the 60000 ms fallback, which is then kept.
			Long refreshRate = new Long(refreshMillis);
			m_refreshMillis = refreshRate.longValue();
			return m_refreshMillis;
		} catch (Exception e) {
			m_log.debug("Cache refresh rate not defined correctly in application.ini, using default 60000ms: " + e.toString());
			m_refreshMillis = 60000;
			return m_refreshMillis;
		}
	}
	
	public static Integer getInteger(String cacheName, long cacheRefreshMillis) {
		return (Integer) getObject(cacheName, cacheRefreshMillis);
	}
	
	public static void setInteger(String cacheName, Integer value) {
		setObject(cacheName, value);
	}
	
	public static Object getObject(String cacheName) {
		return getObject(cacheName, getDefaultRefreshMillis());
	}
	/**
	 * An entry expires once more than cacheRefreshMillis has passed since setObject. With a value
	 * stored at 1000 and a window of 60000, a read at 61000 still returns it. A read at 61001
	 * gives 60001 > 60000, so both table entries are removed and null is returned.
	 */
	public static Object getObject(String cacheName, long cacheRefreshMillis) {
		if (m_cache.containsKey(cacheName)) {
			Long lastCachedTime = (Long) m_lastCachedTime.get(cacheName);
			// A key with no timestamp counts as stored just now, so this read returns its value.
			if (lastCachedTime == null)
				lastCachedTime = new Long(System.currentTimeMillis());
			
			Long currentTime = new Long(System.currentTimeMillis());
			if (currentTime.longValue() - lastCachedTime.longValue() > cacheRefreshMillis) {
				m_lastCachedTime.remove(cacheName);
				m_cache.remove(cacheName);
				return null;
			}
			return m_cache.get(cacheName);
		}
		return null;
	}
	
	/**
	 * Each put restarts the entry's refresh window. Hashtable throws NullPointerException for a
	 * null name or value.
	 */
	public static void setObject(String cacheName, Object value) {
		m_cache.put(cacheName, value);
		m_lastCachedTime.put(cacheName, new Long(System.currentTimeMillis()));
	}
	
	/**
	 * Only the value table changes; getObject checks that table first, so it reports the key as
	 * absent.
	 */
	public static void removeObject(String cacheName) {
		m_cache.remove(cacheName);
	}
	
	/**
	 * The file's last-modified time gives its age, so rewriting it through setSerializedObject
	 * restarts the window. A stale file is deleted before null is returned, and any read or
	 * deserialization error is also logged and returned as null.
	 */
	public static Object getSerializedObject(String cacheName, long cacheRefreshMillis) {
	    Object o = null;
	    FileInputStream file = null;
	    
		initCacheDir();
	    try {
	        File objectFile = new File(m_cacheDir+cacheName+".object");
	        if (!objectFile.exists())
	            return null;
	        
            long currentTime = System.currentTimeMillis();
            long lastModified = objectFile.lastModified();
            if (currentTime - lastModified > cacheRefreshMillis) {
                Cache.removeSerializedObject(cacheName);
                return null;
	        }
    
    		m_log.debug("Getting serialized object: "+m_cacheDir+cacheName+".object");
    		file = new FileInputStream(m_cacheDir+cacheName+".object");
    		ObjectInputStream stream = new ObjectInputStream(file);
    		o = stream.readObject();
    		stream.close();
    		file.close();
	    } catch (Exception e) {
	        m_log.error("Can't get serialized object: "+e.toString());
	        try { if (file != null) file.close(); } catch (Exception ignore) {}
	        return null;
	    }
	    return o;
	}
	
	/**
	 * Overwrites any existing file for the name; on failure the file is deleted so later reads see
	 * a miss.
	 */
	public static void setSerializedObject(String cacheName, Object object) {
		initCacheDir();
		FileOutputStream file = null;
	    try {
	        file = new FileOutputStream(m_cacheDir+cacheName+".object");
	        ObjectOutputStream stream = new ObjectOutputStream(file);
	        stream.writeObject(object);
	        stream.flush();
	        stream.close();
	        file.close();
	    } catch (Exception e) {
	        m_log.error("Can't set serialized object ("+object.getClass()+"): "+e.toString());
	        // close and drop the partly written file
	        try { if (file != null) file.close(); } catch (Exception ignore) {}
	        removeSerializedObject(cacheName);
	    }
	}
	
	/**
	 * A missing file returns without doing anything.
	 */
	public static void removeSerializedObject(String cacheName) {
		initCacheDir();
	    try {
	        File objectFile = new File(m_cacheDir+cacheName+".object");
	        if (!objectFile.exists())
	            return;
	        objectFile.delete();
	    } catch (Exception e) {
	        m_log.error("Unable to delete serialized object ("+m_cacheDir+cacheName+"): "+e.toString());
	    }
	}
}
