<%@ page contentType="text/html; charset=UTF-8" isELIgnored="true" %><%@ taglib uri="http://www.valdatra.com/tags" prefix="v" %><%@ taglib uri="/WEB-INF/app.tld" prefix="t" %><%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %><%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
messages=[<v:messages id="m"><bean:write name="m"/>;</v:messages>]
<html:form action="/test.do">
text=[<t:text property="title" zlUniqueId="u1" zlIsRequired="true" zlValidate="required" zlDateFormat="yyyy" zlSearchType="like" zlSelectOptionsList="sizes"/>]
<% pageContext.setAttribute("i", new Integer(2)); %>indexed=[<t:text property="qty{i}"/>]
password=[<v:password property="title" zlIsRequired="false" zlValidate="none" zlSearchType="exact" zlUniqueId="p1"/>]
textarea=[<v:textarea property="wiki" zlDateFormat="d" zlSearchType="keywords" zlValidate="v" zlIsRequired="yes" zlUniqueId="t1"/>]
radios=[<% for (int r = 0; r < 2; r++) { pageContext.setAttribute("r", new Integer(r)); %><v:radio property="choice{r}" value="yes"/><% } %>]
select=[<v:select name="itemForm" property="size" zlSelectOptionsList="sizes" zlPrependOptions="=Any, N=None" zlIsRequired="true" zlSearchType="exact"/>]
default=[<v:select name="itemForm" property="none" zlSelectOptionsList="sizes" zlDefaultSelectedOptions="S, M"/>]
</html:form>
<%
com.valdatra.struts.form.DynaSearchForm form = (com.valdatra.struts.form.DynaSearchForm) request.getAttribute("itemForm");
%>registered=[<%= form.getIsRequired("title_u1") %>,<%= form.getValidate("title_u1") %>,<%= form.getDateFormat("title_u1") %>,<%= form.getSearchType("title_u1") %>,<%= form.getSelectOptions("title_u1").size() %>,<%= form.getTranslateSelectOptions("title_u1") %>,<%= form.getUidProperty("title_u1") %>,<%= form.getSearchType("title_p1") %>,<%= form.getIsRequired("wiki_t1") %>,<%= form.getSelectOptions("size").size() %>,<%= form.getSearchType("size") %>]
map=[<t:write name="itemForm" property="size" zlSelectOptionsList="sizes"/>|<t:write name="itemForm" property="sizes" zlSelectOptionsList="sizes"/>]
size=[<t:write name="itemForm" property="rows" printSize="true"/>] sum=[<t:write name="itemForm" property="rows" printSum="amount"/>] average=[<t:write name="itemForm" property="rows" printAverage="amount" printScale="1"/>] median=[<t:write name="itemForm" property="rows" printMedian="amount"/>]
add=[<t:write name="itemForm" property="qty{2}" add="5"/>] ifNull=[<t:write name="itemForm" property="missing" ifNull="none"/>] ifZero=[<t:write name="itemForm" property="zero" ifZero="nothing"/>]
plural=[<t:write name="itemForm" property="qty{2}" zlPrefix="(" zlSuffix=" item)" zlSuffixPlural=" items)"/>]
escaped=[<t:write name="itemForm" property="title"/>]
wiki=[<t:write name="itemForm" property="wiki" convert="wikiToHtml"/>]
html=[<t:write name="itemForm" property="text" convert="textToHtml"/>]
millis=[<t:write name="itemForm" property="millis" convert="millisToTimeString"/>]
dashes=[<t:write name="itemForm" property="wiki" zlReplaceNonUrlCharWithDash="true"/>]
span=[<t:span name="itemForm" property="qty{2}" styleClass="n" styleClassIfPositive="up" styleIfPositive="color:green"/>|<t:span name="itemForm" property="negative" styleClassIfNegative="down"/>|<t:span name="itemForm" property="zero" styleClass="n" styleIfZero="color:grey" scale="1"/>]
