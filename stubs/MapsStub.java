package com.valdatra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;

/**
 * Stand-in for the public maps sites that HttpUtil reads (www.bing.com/maps and maps.google.com/maps),
 * which cannot be reached here. It listens on 127.0.0.1 port 80; the JVM reaches it by those host
 * names through -Djdk.net.hosts.file=stubs/hosts. It answers from its own small table of addresses
 * with the page fragments HttpUtil looks for; an unknown address gets a page without them.
 */
public class MapsStub implements HttpHandler {

	/** Address as asked (lower case) -> { cleaned address, latitude, longitude } */
	private static final Hashtable ADDRESSES = new Hashtable();

	static {
		ADDRESSES.put("12 sample st, springfield ma 01101", new String[] { "12 Sample St, Springfield, MA 01101", "42.101483", "-72.589811" });
		ADDRESSES.put("1 harbour rd, halifax ns", new String[] { "1 Harbour Rd, Halifax, NS B3H 1A1", "44.765607", "-63.672999" });
	}

	public static HttpServer start() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", new MapsStub());
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start();
	}

	public void handle(HttpExchange exchange) {
		try {
			String query = exchange.getRequestURI().getRawQuery();
			String address = "";
			String[] parameters = (query == null) ? new String[0] : query.split("&");
			for (int i = 0; i < parameters.length; i++) {
				if (parameters[i].startsWith("q="))
					address = URLDecoder.decode(parameters[i].substring(2), "UTF-8");
			}
			String[] found = (String[]) ADDRESSES.get(address.trim().toLowerCase());
			String host = exchange.getRequestHeaders().getFirst("Host");
			StringBuffer page = new StringBuffer("<html><body>\n");
			if (found != null && host != null && host.startsWith("maps.google.com")) {
				page.append("<script>var result = {laddr:'" + found[0] + " (Home)',geocode:''};</script>\n");
			} else if (found != null) {
				page.append("<h2 style = \"word-wrap: break-word\" >" + found[0] + "<span class=\"meta_LatLong\" id=\"ContextInfoLatLong\">"
						+ found[1] + " " + found[2] + "</span></h2>\n");
			} else {
				page.append("<p>No results for " + address + "</p>\n");
			}
			page.append("</body></html>\n");
			byte[] body = page.toString().getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			exchange.close();
		}
	}
}
