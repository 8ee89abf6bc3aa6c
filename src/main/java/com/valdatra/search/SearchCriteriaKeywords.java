/*
 * Search criterion emitting table.field like ?, with the value bound as given, so callers supply
 * any % wildcards.
 */
package com.valdatra.search;

import com.valdatra.util.Config;

import org.apache.log4j.Logger;

/******
Search criteria class
******/

public class SearchCriteriaKeywords extends SearchCriteria{

    private static Logger m_log = Config.getLogger(SearchCriteriaKeywords.class);

    public String getSql(){
        String sql = getFullFieldName() + " like ?";
        return sql;
    }
}
