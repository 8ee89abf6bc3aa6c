<%@ page import="java.util.*,com.valdatra.util.jsp.*,com.valdatra.search.*,com.valdatra.entity.Item,com.valdatra.webapp.ItemSearchTag" %><%@ taglib uri="/WEB-INF/app.tld" prefix="t" %><%
if ("POST".equals(request.getMethod())) {
  ItemSearchTag tag = new ItemSearchTag();
  Vector errors = tag.setFromRequest(request, JspMerge.getInstance(request), "item", new Item());
  SearchInfo info = tag.getSearchInfo();
  SearchOrderBy order = new SearchOrderBy();
  order.setField("qty");
  info.addSearchOrderBy(order);
  SearchResults results = tag.newSearchResults(request, new Item().findBySearchInfo(info), info);
  SearchResults stored = SearchResults.getInstance(results.getSearchId(), new Integer(1), session);
  out.print("errors=" + errors + " found=" + stored.getTotalResults() + " summary=" + stored.getSearchResultsSummary());
  return;
}
JspMerge.newInstance(request);
%>title=[<t:search id="item" property="title" searchType="like"><input type="text"></t:search>]
colors=[<t:search id="item" property="colors" searchType="multipleOr" selectOptionsList="colors"><select></select></t:search>]
created=[<t:search id="item" property="dateCreated" searchType="dateFrom" filterType="date"><input type="text"></t:search>]
