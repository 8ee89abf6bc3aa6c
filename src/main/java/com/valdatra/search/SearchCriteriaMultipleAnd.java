/*
 * Search criterion requiring a column to match every value in a list. Each value adds one
 * condition, and the conditions are joined with and inside parentheses. When the property is
 * stored as a multi-value column, each condition becomes a like test. Its value is then wrapped in
 * ~ delimiters and % wildcards.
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

public class SearchCriteriaMultipleAnd extends SearchCriteria{

    private static Logger m_log = Config.getLogger(SearchCriteriaMultipleAnd.class);

    // Multiple values to search on
    protected Vector m_Values;
    public Vector getValues(){return m_Values;}    
    public void setValues(Vector values){m_Values = values;}

    // Is the searched property in the db a multival?
    protected boolean m_IsPropertyMultiValue = false;
    public void setIsPropertyMultiValue(boolean isPropertyMultiValue){
        m_IsPropertyMultiValue = isPropertyMultiValue;
    }
    public boolean getIsPropertyMultiValue(){return m_IsPropertyMultiValue;}
    
    public String getSql(){
        Vector sql = new Vector();
        for(int i=0; i<m_Values.size(); i++){
            if(getIsPropertyMultiValue()){
                sql.add(getFullFieldName() + " like ?");
            }else{
                sql.add(getFullFieldName() + " = ?");
            }
        }
        return "(" + Util.join(" and ", sql)+ ")";
    }

    public Vector getBindParams(){
        if(getIsPropertyMultiValue()){
            Vector bind = new Vector();
            Iterator it = m_Values.iterator();
            while(it.hasNext()){
                // E.g. the value red binds as %~red~%, matching any stored text that contains
                // ~red~.
                bind.add("%~" + it.next() + "~%");
            }
            return bind;
        }else{
            return m_Values;
        }
    }
}
