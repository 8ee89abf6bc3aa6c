package com.valdatra.search;

import com.valdatra.util.Config;

import java.io.Serializable;
import java.util.Vector;

import org.apache.log4j.Logger;

/******
Base class for search criteria
Subclasses usually override the getSql() method
******/
public abstract class SearchCriteria implements Serializable{
    
    private static Logger m_log = Config.getLogger(SearchCriteria.class);

    // Search types
    public static final String SEARCH_TYPE_EXACT = "exact";
    public static final String SEARCH_TYPE_LIKE = "like";
    public static final String SEARCH_TYPE_KEYWORDS = "keywords";
    public static final String SEARCH_TYPE_DATE_FROM = "dateFrom";
    public static final String SEARCH_TYPE_DATE_TO = "dateTo";
    public static final String SEARCH_TYPE_MULTIPLE_OR = "multipleOr";
    public static final String SEARCH_TYPE_MULTIPLE_AND = "multipleAnd";
    
    // Join types
    public static final String JOIN_TYPE_OR = "or";
    public static final String JOIN_TYPE_AND = "and";
    
    // Field name
    protected String m_Field;
    public String getField(){return m_Field;}
    public void setField(String field){m_Field = field;}
    
    // Table name
    protected String m_Table;
    public String getTable(){return m_Table;}
    public void setTable(String table){m_Table = table;}

    // Join type
    protected String m_JoinType = this.JOIN_TYPE_AND;
    public String getJoinType(){return m_JoinType;}
    public void setJoinType(String joinType){m_JoinType = joinType;}
    
    // Returns table.field
    public String getFullFieldName(){
        return m_Table + "." + m_Field;
    }
    
    // Search value
    protected Object m_Value;
    public Object getValue(){return m_Value;}    
    public void setValue(Object value){m_Value = value;}

    // SearchCriteria sql code
    protected String m_Sql;
    public String getSql(){return m_Sql;}    
    public void setSql(String sql){m_Sql = sql;}

    // Returns the bind parameters in order that they need to be bound
    public Vector getBindParams(){
        Vector params = new Vector();
        params.add(m_Value);
        return params;
    }
}
