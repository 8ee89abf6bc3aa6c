/*
 * Search criterion emitting table.field like ? from m_Table and m_Field, binding the inherited
 * value without adding wildcards.
 */
package com.valdatra.search;

import com.valdatra.util.Config;

import org.apache.log4j.Logger;

/******
Search criteria class
******/

public class SearchCriteriaLike extends SearchCriteria{

    private static Logger m_log = Config.getLogger(SearchCriteriaLike.class);

    public String getSql(){
        String sql = m_Table + "." + m_Field + " like ?";
        return sql;
    }
}
