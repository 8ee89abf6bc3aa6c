package com.valdatra.util;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

public class HttpUtil {
	
    static {
        // Static initializers run in textual order, so this runs before the m_log initializer
        // below calls Config.getLogger.
        Config.getInstance();
    }

    // log for this class
    private static Logger m_log = Config.getLogger(HttpUtil.class);
    
	/**
	 * Main.
	 * 
	 * @param arg
	 */	
	public static void main(String[] arg) { 
		try {
			// Latitude/Longitude
			System.out.println("TEST: " +  getLatLongUsingBing("12 sample st, springfield ma 01101"));

			System.exit(1);
			
			int[] size = getImageSizeFromUrl("http://l.yimg.com/a/i/us/we/52/16.gif");
			System.out.println("TEST: " + size[0] + " x " + size[1]);
			
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Returns null when the fetched page is blank, and an array of two nulls when the lat/long
	 * marker is not found.
	 */
	public static Float[] getLatLong(String address) throws Exception {
		return getLatLongUsingBing(address);
	}
	
	/**
	 * Google latitude/longitude lookup is not available; always throws.
	 * 
	 * @param address
	 * @return
	 * @throws Exception
	 */
	public static Float[] getLatLongUsingGoogle(String address) throws Exception {
		throw new Exception("SAM: Fixed code to work with new Google API");
	}
	
	/**
	 * Uses the Bing Maps page to search for latitude/longitude.
	 * 
	 * @param address
	 * @return Float[latitude, longitude]
	 * @throws Exception
	 */
	public static Float[] getLatLongUsingBing(String address) throws Exception {		
		// Both elements stay null unless the marker text is found in the page.
		Float[] latLong = new Float[2];
		// URLEncoder turns spaces into '+' and a literal '+' into %2B, so the replace below only
		// rewrites spaces, e.g. "12 sample st" becomes "12%20sample%20st".
		String addressEncoded = URLEncoder.encode(address,"UTF-8");
		String path = "http://www.bing.com/maps/default.aspx?form=MPSRCH&q=" + addressEncoded;
		// encode spaces as %20 instead of +
		path = Util.replace(path, "+","%20");
		
		// Each call advances the IP rotation and may pause when the list wraps.
		String html = getUrlResultUsingMultipleIps(path);
		if (Util.isBlankOrNull(html)) return null;

		//<span id="ContextInfoLatLong" class="meta_LatLong">44.765607 -63.672999</span>
		String latLongString = Util.substring(html, "ContextInfoLatLong\">", "</span>");
		if (!Util.isBlankOrNull(latLongString)) {
			// The span text must hold at least two space-separated tokens, e.g. "44.765607
			// -63.672999" gives latitude 44.765607 and longitude -63.672999; fewer tokens makes
			// elementAt(1) throw.
			Vector vect = Util.split(" ", latLongString);
			latLong[0] = Util.toFloat((String)vect.elementAt(0), null);
			latLong[1] = Util.toFloat((String)vect.elementAt(1), null);
		}
		return latLong;
	}	

	
	
	/**
	 * Returns the content located at the given URL. For example, if you use www.yahoo.com, this method
	 * will return a String containing the HTML of the web page.
	 * Default timeout 20 seconds.
	 * 
	 * @param path the URL you want to get the contents of
	 * @return the contents of the URL
	 * @throws Exception
	 */
	public static String getUrlResult(String path) throws Exception
	{
		// 20000 ms is used as both the connect and the read timeout.
		return getUrlResult(path, null, 20000);
	}
	
	/**
	 * Returns the content located at the given URL. For example, if you use www.yahoo.com, this method
	 * will return a String containing the HTML of the web page.
	 * 
	 * @param path the URL you want to get the contents of
	 * @param timeout the number of miliseconds to wait for response and read.  No timeout if passed in
	 *        a value less than 0
	 * @return the contents of the URL
	 * @throws Exception
	 */
	public static String getUrlResult(String path, int timeout) throws Exception
	{
		return getUrlResult(path, null, timeout);
	}

	/**
	 * Returns the content located at the given URL. For example, if you use www.yahoo.com, this method
	 * will return a String containing the HTML of the web page.
	 * 
	 * @param path the URL you want to get the contents of
	 * @param postString the postString to use with request.
	 *        A POST is used instead of a GET if postString is NOT null
	 * @param timeout the number of miliseconds to wait for response and read.  No timeout if passed in
	 *        a value less than 0
	 * @return the contents of the URL
	 * @throws Exception
	 */
	public static String getUrlResult(String path, String postString, int timeout) throws Exception
	{
		// openConnection does not connect yet, so timeouts and doOutput must be set before
		// getOutputStream or getInputStream.
		URL url = new URL(path);
		URLConnection conn = url.openConnection();
		BufferedReader in = null;
		OutputStreamWriter wr = null;
		try 
		{
			// apply timeout if >= 0
			if (timeout >= 0) {
				// The guard is needed because setConnectTimeout and setReadTimeout reject negative
				// values; 0 is passed through and means wait indefinitely.
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
			}
			if (null != postString) {
				// Must precede getOutputStream; the post string is written as-is in the platform
				// default charset, so the caller must encode it.
				conn.setDoOutput(true);
				wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(postString);
				wr.flush();
				wr.close();
			}

			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer responseResults = new StringBuffer();
			String inputLine;
			// readLine strips terminators and "\n" is re-added per line, so "a\r\nb" comes back as
			// "a\nb\n" with a trailing newline always present.
			while ((inputLine = in.readLine()) != null)
			{
				responseResults.append(inputLine);
				responseResults.append("\n");
			}
			in.close();
			return responseResults.toString();
		}
		finally {
			// Runs on failure too; on success the reader is closed a second time, which has no
			// further effect.
			if (in != null) in.close();
			if (wr != null) wr.close();
		}
	}
	
	/**
	 * Retrieve content from the given URL, rotating through the ips in configuration multiple_ips.
	 * 
	 * @param path the URL you want to get the contents of
	 * @return the contents of the URL
	 * @throws Exception
	 */
	public static String getUrlResultUsingMultipleIps(String path) throws Exception
	{
		return getUrlResultUsingMultipleIps(path, 20000);
	}
	/**
	 * Retrieve content from the given URL, rotating through the ips in configuration multiple_ips.
	 * 
	 * @param path the URL you want to get the contents of
	 * @param timeout not applied to the request
	 * @return the contents of the URL
	 * @throws Exception
	 */
	public static String getUrlResultUsingMultipleIps(String path, int timeout) throws Exception
	{
		// Must run before getHttpClient, which binds the client to the IP chosen here.
		incrementIp();
		HttpClient client = getHttpClient();
		
		HttpGet method = new HttpGet(path);
		HttpResponse response = client.execute(method);
		// response line (HTTP/1.1 (ResponseCode) ok)
		if (response.getStatusLine().getStatusCode() != 200) {
			System.err.println("getUrlResultUsingMuiltipleIps failed: " + response.getStatusLine());
			throw new Exception("getUrlResultUsingMuiltipleIps failed: " + response.getStatusLine());
		}
		
		// The response charset is ignored; bytes are decoded with the platform default.
		BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		StringBuffer responseResults = new StringBuffer();
		String inputLine;
		while ((inputLine = in.readLine()) != null)
		{
			responseResults.append(inputLine);
			responseResults.append("\n");
		}
		in.close();
		return responseResults.toString();
	}	
	
    /**
     * Returns the IP picked by the last incrementIp call, or null while no IPs are configured.
     */
    public static String currentIp(){
    	return m_currentIp;
    }
    
    public static int m_currentIpIndex = 0;
    public static String m_currentIp = null;
    public static int m_ipListReloadSleepTime = 2000;
    // round-robin through the configured multiple_ips, pausing after each full pass
    public static String incrementIp() throws Exception {
    	if (m_ips == null) {
	    	String multipleIps = Config.getProperty("multiple_ips");
	    	if (!Util.isBlankOrNull(multipleIps)) {
	    		m_ips = Util.split(",",Util.removeSpaces(multipleIps));
	    	} else {
	    		// empty
	    		m_ips = new Vector();
	    	}
    	}    	
    	// With an empty list m_currentIp stays null, so no local address is bound and no pause
    	// happens.
    	if (!Util.isEmptyOrNull(m_ips)) {
    		m_currentIp = (String)m_ips.elementAt(m_currentIpIndex);
    		m_currentIpIndex ++;
    		// With 3 IPs the calls use indexes 0, 1, 2; the call that used index 2 sleeps 2000 ms
    		// before returning, and the next call uses index 0 again.
    		if (m_currentIpIndex == m_ips.size()) {
    			System.out.println("Reset ips: " + m_ips.size() + " total");
    			Thread.sleep(m_ipListReloadSleepTime);
    			m_currentIpIndex = 0;
    		}
    	}
    	return m_currentIp;
    }
    
    public static Vector m_ips = null;
    
	/**
	 * A new client is built per call, so nothing is shared between requests.
	 */
	public static HttpClient getHttpClient() throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();

		// register an https scheme using the default trust store
		   SSLContext ctx = SSLContext.getInstance("TLS");
		   // Null key and trust managers select the JSSE defaults and a default SecureRandom.
		   ctx.init(null, null, null);
		   SSLSocketFactory ssf = new SSLSocketFactory(ctx);
		   ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		   ClientConnectionManager ccm = client.getConnectionManager();
		   SchemeRegistry sr = ccm.getSchemeRegistry();
		   sr.register(new Scheme("https", ssf, 443));
		
		   // The rebuilt client reuses the connection manager holding the https scheme and the
		   // first client's params; the first client is then dropped.
		   client = new DefaultHttpClient(ccm, client.getParams());

		// bind to the current local ip address
		if (m_currentIp != null) client.getParams().setParameter("http.route.local-address", InetAddress.getByName(m_currentIp));
	
		return client;
	}	
	
	
	/**
	 * Uses the Google Maps page to search for full address by city/state and street address.
	 * 
	 * @param address
	 * @return
	 * @throws Exception
	 */
	public static String cleanAddressUsingGoogle(String address) throws Exception {
		// Unlike the Bing lookups, spaces are left encoded as '+' here.
		String addressEncoded = URLEncoder.encode(address,"UTF-8");
		String path = "http://maps.google.com/maps?t=m&z=16&vpsrc=6&q=" + addressEncoded;

		// multi ip
		String html = getUrlResultUsingMultipleIps(path, 20000);
		if (Util.isBlankOrNull(html)) return null;
		
		// find city, state, zip
		String cleanedAddress = Util.substring(html, "laddr:'", "',");
		// Text from the first "(" is cut, e.g. "12 Main St, Springfield, MA (Home)" becomes "12
		// Main St, Springfield, MA".
		if (!Util.isBlankOrNull(cleanedAddress)) {
			// remove anything after (
			if (cleanedAddress.indexOf("(") > -1) cleanedAddress = cleanedAddress.substring(0, cleanedAddress.indexOf("(")).trim();

			// A result with no comma is not treated as a full address.
			if (cleanedAddress.indexOf(",") <0) return null;
			return  cleanedAddress;
		}
		
		return null;
	}

	
	/**
	 * Uses the Bing Maps page to search for full address by city/state and street address.
	 * 
	 * @param address
	 * @return
	 * @throws Exception
	 */
	public static String cleanAddressUsingBing(String address) throws Exception {
		String addressEncoded = URLEncoder.encode(address,"UTF-8");
		String path = "http://www.bing.com/maps/default.aspx?form=MPSRCH&q=" + addressEncoded;
		// encode spaces as %20 instead of +
		path = Util.replace(path, "+","%20");

		String html = getUrlResultUsingMultipleIps(path);
		
		//<h2 style = "word-wrap: break-word" >Henstone Rd, <span id="ContextInfoLatLong" class="meta_LatLong">44.765607 -63.672999</span></h2>
		String cleanedAddress = null;
		if (Util.isBlankOrNull(html)) return null;
		else {
			// The marker must match exactly, spaces included; the result runs up to "<span", so
			// the sample above gives "Henstone Rd, " with comma and space kept.
			cleanedAddress = Util.substring(html, "<h2 style = \"word-wrap: break-word\" >", "<span");
		}
		return cleanedAddress;
	}
	
	
	public static int[] getImageSizeFromUrl(String url) throws Exception {
		// ImageIO.read returns null when no registered reader handles the data, and getWidth then
		// throws NullPointerException.
		BufferedImage bi = ImageIO.read(new URL(url));
		int[] widthHeight = new int[2];
		widthHeight[0] = bi.getWidth();
		widthHeight[1] = bi.getHeight();
		return widthHeight;
	}
	
}
