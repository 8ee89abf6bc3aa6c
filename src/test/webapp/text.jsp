<%@ page contentType="text/html; charset=UTF-8" isELIgnored="true" import="com.valdatra.entity.Item" %><%@ taglib uri="http://www.valdatra.com/tags" prefix="v" %><%
request.setAttribute("long", "one two three four five six seven");
request.setAttribute("short", "tiny abcdefghij");
request.setAttribute("wiki", "First para\n\nSecond para");
Item item = new Item(new Long(5));
pageContext.setAttribute("item", item);
%>short=[<v:limitTextSize name="short" maxLength="40" maxWordLength="4" shortText="@S@" fullText="@F@">unused</v:limitTextSize>]
long=[<v:limitTextSize name="long" maxLength="15" shortTextLength="12" displayOnlyWholeWords="true" shortText="@S@" fullText="@F@" showMoreText="...more">S=@S@ F=@F@</v:limitTextSize>]
wiki=[<v:limitTextSize name="wiki" maxLength="15" shortTextLength="5" convert="wikiToHtml" shortText="@S@" fullText="@F@" showMoreText="...more">S=@S@ F=@F@</v:limitTextSize>]
missing=[<v:limitTextSize name="nothing" maxLength="15" ifNull="empty" shortText="@S@" fullText="@F@">x</v:limitTextSize>]
replace=[<v:replace name="item" property="title" replaceText="@T@">Title: @T@</v:replace>|<v:replace name="item" property="document" replaceText="@D@" defaultIfNull="no document">@D@</v:replace>|<v:replace name="wiki" replaceText="@W@" convert="wikiToHtml">@W@</v:replace>]
entity=[<v:replaceEntity name="item">${item.title} has ${item.qty}</v:replaceEntity>]
names=[<v:replaceEntity name="item" id="it">${it.propertyNames}</v:replaceEntity>]
