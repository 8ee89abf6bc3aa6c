/*
 * Serves stored files over HTTP, with doPost passing straight to doGet. doGet takes the last
 * segment of the request URI and picks a content type from its extension, or a download type when
 * the download parameter is "true". It then maps the segment to a file under the configured
 * storage directory and streams its bytes. The file's canonical path must lie inside the canonical
 * storage directory. A missing file or any failure gets a short HTML message instead of content.
 */
package com.valdatra.servlet;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DocumentServlet extends HttpServlet
{
	private static Logger m_log = Config.getLogger(DocumentServlet.class);

	/**
	 * Constructor for DocumentServlet.
	 */
	public DocumentServlet()
	{
		super();
	}

	/**
	 * @see javax.servlet.GenericServlet#init(ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException
	{
	}

	public boolean verifySecurity(String fileKey) throws ServletException
	{
		return true;
	}

	private static File toCanonicalFile(URL url) throws IOException
	{
		// Plus signs become "%2B" before decoding, so URLDecoder keeps a literal plus instead of
		// turning it into a space; canonicalising collapses ".." segments before doGet's prefix
		// check.
		return new File(URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8")).getCanonicalFile();
	}

	//XXX Manage mime type in secondary table
	public void setResponseHeader(HttpServletResponse response, String target)
	{
		// Case-sensitive suffix tests: "/a.PDF" or "/a.xls" falls through to application/download.
		if(target.endsWith(".pdf")) {
			response.setContentType("application/pdf");
		} else if(target.endsWith(".txt")) {
			response.setContentType("text/plain");
		} else if(target.endsWith(".html")) {
			response.setContentType("text/html");
		} else if(target.endsWith(".htm")) {
			response.setContentType("text/html");
		} else if(target.endsWith(".gif")) {
			response.setContentType("image/gif");
		} else if(target.endsWith(".jpg")) {
			response.setContentType("image/jpeg");
		} else if(target.endsWith(".doc")) {
			response.setContentType("application/word");
		} else if(target.endsWith(".rtf")) { 
			response.setContentType("application/word");
		} else { 
			response.setContentType("application/download");
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream());
		try
		{
			request.getSession(true);

			String fsDir = Config.getProperty(Config.S_FILESYSTEM_STORAGE);

			String target = request.getRequestURI();
			// The leading slash is kept, so "/app/doc/a.b.pdf" gives "/a.b.pdf"; a URI ending in a
			// slash gives "/", which is answered below.
			target = target.substring(target.lastIndexOf("/"));
			m_log.error("-----------REQUEST: " + request.getRequestURI() + ", " + target);

			if(Util.isBlankOrNull(target) || target.equals("/")) {
				response.setContentType("text/html");
				out.write("You must specify a document to view.".getBytes());
				out.flush();
				return;
			}

			if(!verifySecurity(target))
				throw new FileNotFoundException(target);

			if("true".equals(request.getParameter("download")))
				response.setContentType("application/download");
			else
				setResponseHeader(response, target);
			response.setHeader("Expires", "0");

			// strip the extension and map the remaining dots to directory separators
			if(target.lastIndexOf(".") > -1)
				target = target.substring(0, target.lastIndexOf("."));
			// For example "/a.b.pdf" becomes "/a.b" and then "/a/b", so the file read is fsDir +
			// "/a/b", stored without any extension.
			target = target.replace('.', '/');

			URL url = new URL("file:///" + fsDir + target);
			String basePath = toCanonicalFile(new URL("file:///" + fsDir)).getPath();
			// Without the trailing separator, a sibling such as "/data/docs2" would pass a
			// startsWith test against "/data/docs".
			if(!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			if(!toCanonicalFile(url).getPath().startsWith(basePath))
				throw new FileNotFoundException(target);
			InputStream in = url.openStream();
			try
			{
				byte[] bytes = new byte[4096];
				int i;

				// Copies in 4096-byte chunks until read returns -1; the finally closes the input
				// even when a write throws.
				while((i = in.read(bytes)) != -1)
					out.write(bytes, 0, i);
			}
			finally
			{
				in.close();
			}
		}
		catch(FileNotFoundException e)
		{
			// The response status stays at its default here; the outer finally flushes this
			// message along with every other path's output.
			response.setContentType("text/html");
			out.write("The document was not found.".getBytes());
		}
		catch(Exception e)
		{
			m_log.error("Unable to serve document: " + request.getRequestURI(), e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setContentType("text/html");
			out.write("An unknown error has occured.".getBytes());
		}
		finally
		{
			out.flush();
		}
	}
}
