package com.valdatra.search;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.io.Serializable;

import org.apache.log4j.Logger;

/******
Search order by class
******/

public class SearchOrderBy implements Serializable{

    private static Logger m_log = Config.getLogger(SearchOrderBy.class);

    // Order types
    public static final String SEARCH_ORDER_TYPE_ASC = "asc";
    public static final String SEARCH_ORDER_TYPE_DESC = "desc";
   
    // Field name
    protected String m_Field;
    public String getField(){return m_Field;}
    public void setField(String field){m_Field = field;}
    
    // Table name
    protected String m_Table;
    public String getTable(){return m_Table;}
    public void setTable(String table){m_Table = table;}

    public String getFullFieldName(){
        if(Util.isBlankOrNull(m_Table)){
            return m_Field;
        }else{
            return m_Table + "." + m_Field;
        }
    }
    
    // Order type
    protected String m_OrderType = SearchOrderBy.SEARCH_ORDER_TYPE_ASC;
    public String getOrderType(){return m_OrderType;}
    public void setOrderType(String orderType){m_OrderType = orderType;}

    // Return the columns to be used in the order by statement
    public String getOrderByString(){
        return getFullFieldName() + " " + getOrderType();
    }

    // Return any aliases or functions that need to be used as fields for
    // a select statement, e.g. "upper(first_name) first_name", "last_name"
    // otherwise return null
    public String getSelectFieldString(){
        return null;
    }

}
