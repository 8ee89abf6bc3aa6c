/*
 * Search criterion matching a column against any value in a list. It emits one like ? per value,
 * joined with or inside parentheses. Each value is bound as given, so callers supply their own
 * wildcards.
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

public class SearchCriteriaMultipleLikeOr extends SearchCriteria{

    private static Logger m_log = Config.getLogger(SearchCriteriaMultipleLikeOr.class);

    // Multiple values to search on
    protected Vector m_Values;
    public Vector getValues(){return m_Values;}    
    public void setValues(Vector values){m_Values = values;}
    
    public String getSql(){
        Vector sql = new Vector();
        for(int i=0; i<m_Values.size(); i++){
            sql.add(getFullFieldName() + " like ?");
        }
        return "(" + Util.join(" or ", sql)+ ")";
    }

    public Vector getBindParams(){
        // Copies m_Values into a new vector, in the same order as the placeholders.
        Vector bind = new Vector();
        Iterator it = m_Values.iterator();
        while(it.hasNext()){
            bind.add(it.next());
        }
        return bind;
    }
}
