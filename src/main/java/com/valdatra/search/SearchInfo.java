/*
 * Collects search criteria and sort orders and turns them into SQL fragments: FROM table list,
 * WHERE clause, ORDER BY, selected columns and matching bind parameters. calculate() builds all of
 * them in one pass and caches them until a criterion or sort order is added. The getters return
 * what the last calculate left, null before the first call. Summary, details and no-results text
 * are display hooks with default wording.
 */
package com.valdatra.search;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SearchInfo implements Serializable{
    
    private static Logger m_log = Config.getLogger(SearchInfo.class);
    
    // This should be overwritten if anything specific is desired
    public String getSearchSummary(int totalResults, 
        int firstItem, int lastItem){
        // E.g. (42, 11, 20) yields Displaying 11 - 20 of 42; no range checks are made.
        StringBuffer summary = new StringBuffer();
        summary.append("Displaying ");
        summary.append(firstItem);
        summary.append(" - ");
        summary.append(lastItem);
        summary.append(" of " + totalResults);
        return summary.toString();
    }

    // This should be overwritten if anything specific is desired
    public String getSearchDetails(){
        return "";
    }

    // This should be overwritten if something specific on how no results are displayed
    public String getNoResultsFoundMessage(){
        return "No results found"; 
    }    
    
    // SEARCH CRITERIA
    protected Vector m_SearchCriteria = new Vector();
    public Vector getSearchCriteria(){
        // Returns the live vector; adding to it directly skips addSearchCriteria and leaves
        // isCalculated set, so calculate keeps the old SQL.
        return m_SearchCriteria;
    }
    public void addSearchCriteria(SearchCriteria criteria){
        isCalculated = false;
        m_SearchCriteria.add(criteria);
    }

    // SEARCH ORDER BY
    protected Vector m_SearchOrderBy = new Vector();
    public Vector getSearchOrderBy(){
        return m_SearchOrderBy;
    }
    public void addSearchOrderBy(SearchOrderBy criteria){
        isCalculated = false;
        m_SearchOrderBy.add(criteria);
    }
    
    // CALCULATED SEARCH ITEMS
    protected String m_FromSql;
    public String getFromSql(){
        return m_FromSql;
    }

    protected String m_WhereSql;
    public String getWhereSql(){
        return m_WhereSql;
    }

    protected String m_GroupSql = "";
    public String getGroupBySql(){
        return m_GroupSql;
    }


    protected String m_OrderBySql;
    public String getOrderBySql(){
        // Only the comma-joined sort terms are stored; the order by keyword is prefixed here, and
        // an empty string is returned when there are no sort orders.
        if(!Util.isBlankOrNull(m_OrderBySql)){
            return " order by " + m_OrderBySql;
        }else{
            return "";
        }
    }
    
    protected String m_SelectFieldsSql;
    public String getSelectFieldsSql(){
        return m_SelectFieldsSql;
    }
    /**
     * calculate fills this only while it is null, so a value set here is kept. After the first
     * calculate, later sort orders no longer change the select list.
     */
    public void setSelectFieldsSql(String sql){
        m_SelectFieldsSql = sql;
    }

    protected Vector m_BindParams;
    public Vector getBindParams(){
        return m_BindParams;
    }
    
    
    // These fields need to be recalculated if, for example, a new search
    // criteria is added. This will change the sql that searches need to
    // reflect.
    protected boolean isCalculated = false;
    /**
     * Criteria with join type and are combined into one parenthesized group placed after the or
     * criteria, and everything is joined with or. E.g. and-criteria A, B and or-criterion C give
     * WHERE C or (A and B). C's parameters are bound before those of A and B, matching placeholder
     * order.
     */
    public void calculate(String tableName, String pkName){
        if(isCalculated) return;
        Hashtable tables = new Hashtable();
        Vector andCriteria = new Vector();
        Vector andCriteriaBindParams = new Vector();
        Vector orCriteria = new Vector();
        Vector orCriteriaBindParams = new Vector();
        Iterator it = m_SearchCriteria.iterator();
        
        while(it.hasNext()){
            SearchCriteria criteria = (SearchCriteria) it.next();
            
            if(criteria.getJoinType().equals(criteria.JOIN_TYPE_AND)){
                andCriteria.add(criteria.getSql());
                andCriteriaBindParams.addAll(criteria.getBindParams());
            }else{
                orCriteria.add(criteria.getSql());
                orCriteriaBindParams.addAll(criteria.getBindParams());
            }
            // Hashtable keys drop duplicate table names; their order in the FROM list follows
            // Hashtable iteration, not insertion.
            tables.put(criteria.getTable(), new Boolean(true));
        }
        tables.put(tableName, new Boolean(true));

        m_FromSql = Util.join(", ", tables.keys());

        String andCriteriaWhereSql = Util.join(" and ", andCriteria);
        if(!Util.isBlankOrNull(andCriteriaWhereSql)){
            orCriteria.add("(" + andCriteriaWhereSql + ")");  
            orCriteriaBindParams.addAll(andCriteriaBindParams);
        }
        
        if(orCriteria.size() > 0){
            m_WhereSql = "WHERE " + Util.join(" or ", orCriteria);
        }else{
            m_WhereSql = "";
        }
        
        m_BindParams = orCriteriaBindParams;
        
        // Create order by statements
        it = m_SearchOrderBy.iterator();
        Vector orderBySql = new Vector();
        Vector selectFields = new Vector();
        // The primary key column, aliased to its own name, is always the first selected field;
        // sort orders may add fields after it.
        selectFields.add(tableName + "." + pkName + " as " + pkName);
        while(it.hasNext()){
            SearchOrderBy orderBy = (SearchOrderBy) it.next();
            orderBySql.add(orderBy.getOrderByString());
            if(orderBy.getSelectFieldString() != null){
                selectFields.add(orderBy.getSelectFieldString());
            }
        }
        m_OrderBySql = Util.join(", ", orderBySql);

        if(m_SelectFieldsSql == null){
            m_SelectFieldsSql = Util.join(", ", selectFields);
        }
    }
            
}
