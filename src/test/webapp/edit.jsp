<%@ page import="java.util.*,com.valdatra.util.jsp.*,com.valdatra.entity.Item,com.valdatra.webapp.ItemEditTag" %><%@ taglib uri="/WEB-INF/app.tld" prefix="t" %><%
Long key = new Long(request.getParameter("key") == null ? "0" : request.getParameter("key"));
if ("POST".equals(request.getMethod())) {
  Item item = new Item(key);
  Vector errors = new ItemEditTag().setFromRequest(request, JspMerge.getInstance(request), request.getParameter("id") == null ? "item" : request.getParameter("id"), item);
  if (errors.isEmpty()) item.save();
  out.print("errors=" + errors);
  return;
}
JspMerge merge = JspMerge.newInstance(request);
merge.setEntity("item", new Item(key));
merge.setEntity("item2", new Item(key));
%><form>
title=[<t:edit id="item" property="title" required="true" errorMessageRequired="Title please"><input type="text" size="30" maxlength="50"></t:edit>]
qty=[<t:edit id="item" property="qty" inputType="text" inputSettings="size=4"> </t:edit>]
price=[<t:edit id="item" property="price"><textarea rows="3" cols="20"></textarea></t:edit>]
colors=[<t:edit id="item" property="colors" selectOptionsList="colors"><select multiple></select></t:edit>]
active=[<t:edit id="item" property="active" filterType="boolean"><input type="checkbox"></t:edit>]
document=[<t:edit id="item" property="document"><input type="file"></t:edit>]
created=[<t:edit id="item" property="dateCreated" filterType="date"><input type="text"></t:edit>]
again=[<t:edit id="item" property="title"><input type="text"></t:edit>]
other=[<t:edit id="item2" property="colors" selectOptionsList="colors" required="true" errorMessageRequired="Pick a color"><select multiple></select></t:edit>]
</form>
