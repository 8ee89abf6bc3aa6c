/*
 * Serves HttpUtil's requests from a local HttpServer whose handler picks a reply by path. /hang
 * waits on a latch, /image sends a 3×2 PNG, /from echoes the caller's address, and any other path
 * echoes the method and the posted body. Each test runs against m_base, and tearDown releases the
 * latch before stopping the server.
 */
package com.valdatra.util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

public class HttpUtilTest extends TestCase {

	private HttpServer m_server;
	private CountDownLatch m_release = new CountDownLatch(1);
	private String m_base;

	protected void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into m_base below.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					String path = exchange.getRequestURI().getPath();
					byte[] body;
					if (path.equals("/hang")) {
						m_release.await();
						body = new byte[0];
					} else if (path.equals("/image")) {
						ByteArrayOutputStream png = new ByteArrayOutputStream();
						ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
						body = png.toByteArray();
					} else if (path.equals("/from")) {
						body = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes();
					} else {
						ByteArrayOutputStream posted = new ByteArrayOutputStream();
						for (int c; (c = exchange.getRequestBody().read()) != -1;)
							posted.write(c);
						body = (exchange.getRequestMethod() + "\r\n" + posted).getBytes();
					}
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				} catch (Exception e) {
					// Any failure closes the exchange so the client is not left waiting for a
					// reply.
					exchange.close();
				}
			}
		});
		m_server.start();
		m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
	}

	protected void tearDown() {
		// Releasing the latch first lets a handler blocked in /hang return before the server
		// stops.
		m_release.countDown();
		m_server.stop(0);
	}

	public void testGetPostAndTimeout() throws Exception {
		// The handler ends lines with CRLF, yet the result ends in a single newline, so
		// getUrlResult rejoins lines with \n.
		assertEquals("GET\n", HttpUtil.getUrlResult(m_base + "/page"));
		assertEquals("POST\na=1&b=2\n", HttpUtil.getUrlResult(m_base + "/page", "a=1&b=2", 5000));
		try {
			// The 200 ms limit expires while /hang blocks, and this must surface as
			// SocketTimeoutException.
			HttpUtil.getUrlResult(m_base + "/hang", 200);
			fail();
		} catch (java.net.SocketTimeoutException e) {
		}
	}

	public void testImageSize() throws Exception {
		// The result is width then height, matching the 3×2 image.
		int[] size = HttpUtil.getImageSizeFromUrl(m_base + "/image");
		assertEquals(3, size[0]);
		assertEquals(2, size[1]);
	}

	public void testMultipleIpsRotation() throws Exception {
		Config.getInstance();
		Config.setProperty("multiple_ips", "127.0.0.1, 127.0.0.2");
		// Static rotation state is reset so the sequence starts from the first address.
		HttpUtil.m_ips = null;
		HttpUtil.m_currentIpIndex = 0;
		HttpUtil.m_ipListReloadSleepTime = 0;
		// /from echoes the source address, so the three calls show the two addresses used in turn,
		// wrapping back to the first.
		assertEquals("127.0.0.1\n", HttpUtil.getUrlResultUsingMultipleIps(m_base + "/from"));
		assertEquals("127.0.0.2\n", HttpUtil.getUrlResultUsingMultipleIps(m_base + "/from"));
		assertEquals("127.0.0.1\n", HttpUtil.getUrlResultUsingMultipleIps(m_base + "/from"));
		assertEquals("127.0.0.1", HttpUtil.currentIp());
	}
}
