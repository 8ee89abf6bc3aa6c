<%@ page import="com.valdatra.util.jsp.*" %><%@ taglib uri="http://www.valdatra.com/tags" prefix="v" %><%
JspMerge merge = JspMerge.newInstance(request);
merge.setToken("name", "World");
for (int i = 1; i <= 3; i++) {
  JspMerge row = merge.addMergeRow("rows");
  row.setToken("n", i);
  row.addMergeRow("cells").setToken("c", "c" + i);
}
new JspDebug(request).log("from page");
%>token=[<v:mergeToken token="name"/>] missing=[<v:mergeToken token="nothing" displayIfNull="none"/>]
text=[<v:mergeText replaceText="@X@" withValue="hello">say @X@</v:mergeText>]
replaced=[<v:mergeToken replaceText="#N#" token="name">Hi #N#</v:mergeToken>]
rows=[<v:mergeRows name="rows" replaceColor="COLOR" alternateColors="white,grey"><tr class="COLOR"><v:mergeToken fromRows="rows" token="n"/>:<v:mergeRows name="cells" fromRows="rows"><v:mergeToken fromRows="cells" token="c"/></v:mergeRows>/<v:mergeToken fromRows="rows" token="n"/></tr></v:mergeRows>]
empty=[<v:mergeRows name="none" displayIfNull="no rows">x</v:mergeRows>]
remove=[<v:mergeRemove ifTokenExists="name">kept-name</v:mergeRemove><v:mergeRemove ifTokenExists="nothing">kept-nothing</v:mergeRemove>]
debug=[<v:mergeFlushDebugLogs/>]
