/*
 * Search criterion matching any of several values with an IN list, one placeholder per value, and
 * binding that list itself as its parameters.
 */
package com.valdatra.search;

import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/******
Search criteria class
******/

public class SearchCriteriaIn extends SearchCriteria{

    private static Logger m_log = Config.getLogger(SearchCriteriaIn.class);

    protected Vector m_values;


    public String getSql(){
        // Only the number of values matters here, e.g. three values give table.field in (?, ?, ?).
        // setValues must be called first.
        Iterator it = m_values.iterator();
        Vector questions = new Vector();
        while(it.hasNext()){it.next();questions.add("?");}
        String sql = getFullFieldName() + " in (" + Util.join(", ", questions) + ")";
        return sql;
    }

    public void setValues(Vector values){
        m_values = values;
    }
    
    public Vector getBindParams(){
        return m_values;
    }
}
