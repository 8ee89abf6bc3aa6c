/*
 * Search criterion joining two tables by equating one column of each, as table1.field1 =
 * table2.field2, with no bind parameters.
 */
package com.valdatra.search;

import com.valdatra.util.Config;

import java.util.Vector;

import org.apache.log4j.Logger;

/******
Search criteria class
******/

public class SearchCriteriaJoinTables extends SearchCriteria{

    private static Logger m_log = Config.getLogger(SearchCriteriaJoinTables.class);

    protected String m_table1;
    protected String m_field1;

    protected String m_table2;
    protected String m_field2;
    
    public String getSql(){
        // Built only from the two setTable calls; the inherited table and field play no part in
        // this clause.
        String sql = m_table1 + "." + m_field1 + " = " + m_table2 + "." + m_field2;
        return sql;
    }

    public void setTable1(String tableName, String fieldName){
        m_table1 = tableName;
        m_field1 = fieldName;
    }

    public void setTable2(String tableName, String fieldName){
        m_table2 = tableName;
        m_field2 = fieldName;
    }

    public Vector getBindParams(){
        return new Vector();
    }
}
