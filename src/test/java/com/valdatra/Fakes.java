/*
 * Stands in for the servlet session and request with JDK dynamic proxies backed by Hashtables, so
 * code can run without a container. A request returns its session from getSession and keeps its
 * own attributes apart from the session's.
 */
package com.valdatra;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A session and a request that only keep attributes and parameters, for calls outside a container.
 */
public class Fakes {

	public static HttpSession session() {
		return (HttpSession) proxy(HttpSession.class, new Hashtable(), null);
	}

	public static HttpServletRequest request(HttpSession session, Hashtable parameters) {
		return (HttpServletRequest) proxy(HttpServletRequest.class, parameters, session);
	}

	private static Object proxy(Class type, final Hashtable parameters, final HttpSession session) {
		// A session, built with no session, stores its attributes in the table passed as
		// parameters; a request gets a fresh attribute table, separate from its parameters.
		final Hashtable attributes = (session == null) ? parameters : new Hashtable();
		return Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("getAttribute"))
					return attributes.get(args[0]);
				if (name.equals("setAttribute"))
					attributes.put(args[0], args[1]);
				if (name.equals("getParameter"))
					return parameters.get(args[0]);
				if (name.equals("getSession"))
					return session;
				// Every other method returns null, so calling one with a primitive return type,
				// such as isNew, throws NullPointerException.
				return null;
			}
		});
	}
}
