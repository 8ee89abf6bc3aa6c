<%@ page import="java.util.*" contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/app.tld" prefix="t" %><%
Hashtable row = new Hashtable();
row.put("when", new Date(1600000000000L));
row.put("price", new Float(1234.5f));
row.put("share", new Float(0.25f));
row.put("flag", Boolean.TRUE);
row.put("count", new Integer(0));
row.put("name", "Lamp");
request.setAttribute("row", row);
%>date=[<t:display id="row" property="when" filterType="date" filterDateFormat="long"/>]
time=[<t:display id="row" property="when" filterType="time"/>]
datetime=[<t:display id="row" property="when" filterType="datetime" filterDateFormat="medium"/>]
currency=[<t:display id="row" property="price" filterType="currency" filterMaximumFractionDigits="1"/>]
percentage=[<t:display id="row" property="share" filterType="percentage"/>]
boolean=[<t:display id="row" property="flag" filterType="boolean" filterDisplayIfTrue="On"/>|<t:display id="row" property="count" filterType="boolean"/>]
null=[<t:display id="row" property="missing" displayIfNull="n/a"/>]
sides=[<t:display id="row" property="name" addLeftText="(" addRightText=")"/>]
body=[<t:display id="row" property="name" replaceText="@N@">Hello @N@</t:display>]
invalid=[<t:display id="row" property="price" filterType="currency" filterDateFormat="long"/>]
