/*
 * Turns the edit inputs of a search form into search criteria. Rendering comes from EntityEditTag,
 * and getInputObject adds this tag's search and join types to each input object so they are cached
 * with it. On submission, setFromRequest finds the cached inputs for one merge id and object id,
 * fills each from the request, and builds a new SearchInfo. Multi-value search types add one
 * criteria per input, plus a join-table criteria for foreign-vector properties; single-value types
 * become exact, like, keywords or date-range criteria. getSearchInfo returns null until
 * setFromRequest has run, and newSearchResults wraps the found objects for the session.
 */
package com.valdatra.customtag;

import com.valdatra.customtag.input.InputObject;
import com.valdatra.entity.Entity;
import com.valdatra.search.SearchCriteria;
import com.valdatra.search.SearchCriteriaDateFrom;
import com.valdatra.search.SearchCriteriaDateTo;
import com.valdatra.search.SearchCriteriaExact;
import com.valdatra.search.SearchCriteriaJoinTables;
import com.valdatra.search.SearchCriteriaKeywords;
import com.valdatra.search.SearchCriteriaLike;
import com.valdatra.search.SearchCriteriaMultipleAnd;
import com.valdatra.search.SearchCriteriaMultipleOr;
import com.valdatra.search.SearchInfo;
import com.valdatra.search.SearchResults;
import com.valdatra.util.Config;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.InputObjectCache;
import com.valdatra.util.jsp.JspDebug;
import com.valdatra.util.jsp.JspMerge;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.log4j.Logger;

public abstract class EntitySearchTag extends EntityEditTag {
    private static Logger m_log = Config.getLogger(EntitySearchTag.class);

    public static final String[] VALID_SEARCH_TYPES = {
            "exact", "like",
            "keywords", "dateFrom",
            "dateTo", "multipleOr",
            "multipleAnd"
    };

    public static final String[] VALID_JOIN_TYPES = {
            "or", "and"
    };

    /**
     * Copied as-is onto each input object, so a null here is cached as null and is not replaced by
     * the default from getSearchType.
     */
    protected String m_SearchType;
    protected String m_JoinType;
    /**
     * Replaced on each setFromRequest call; stays null until the first one.
     */
    protected SearchInfo m_SearchInfo;

    public void setSearchType(String SearchType) {
        this.m_SearchType = SearchType;
    }

    /**
     * A null value yields "and"; in this class the result feeds the debug messages in
     * setFromRequest.
     */
    public String getSearchType() {
        if (m_SearchType == null) {
            return "and";
        }
        return m_SearchType;
    }

    public void setJoinType(String JoinType) {
        this.m_JoinType = JoinType;
    }

    /**
     * A null value yields "and"; every criteria built in setFromRequest takes this tag's join
     * type, not the one stored on the input object.
     */
    public String getJoinType() {
        if (m_JoinType == null) {
            return "and";
        }
        return m_JoinType;
    }

    /**
     * The types are stored on the InputObject because getResult caches it, and setFromRequest on
     * the later request reads them back from the cache.
     */
    public InputObject getInputObject() throws JspException {
        InputObject input = super.getInputObject();
        input.setSearchType(m_SearchType);
        input.setJoinType(m_JoinType);
        return input;
    }

    public Vector setFromRequest(HttpServletRequest request, JspMerge merge, String objectId, Entity entity)
        throws Exception {
        // Finds entries by the prefix merge.getId() + "." + objectId + ".", so objectId must equal
        // the m_Id the inputs were cached under.
        Collection cachedInputObjects = getCachedInputObjects(request, merge, objectId);

        // A JspDebug already set on this tag is kept; otherwise one is built from the session when
        // a debug level is on.
        if (m_Debug == null) {
            int debugLevel = JspDebug.getDebugLevel();
            if (debugLevel != JspDebug.DEBUG_NONE) {
                m_Debug = new JspDebug(request.getSession());
            }            
        }

        // Now set all the values from the request
        if (m_Debug != null) {
            m_Debug.log("Fetching cached input objects(" + request.getRequestURI() + ", " + merge.getId() + "." + objectId + "): " + cachedInputObjects.size());
        }
        InputObject inputObject;

        Vector errors = new Vector();

        // A new SearchInfo on each call keeps criteria from an earlier submission from adding up.
        m_SearchInfo = new SearchInfo();
        for (Iterator it = cachedInputObjects.iterator(); it.hasNext();) {
            inputObject = (InputObject) it.next();
            // Each input is always filled from the plain request; this method builds no
            // MultipartRequest.
            inputObject.setFromRequest(request);

            if (m_Debug != null) {
                m_Debug.log("Search Input Object: " + inputObject.getPropertyName() + ", " + inputObject.getInputName() + ", " + inputObject.getFilter() + ", " + inputObject.getOriginalValue() + ", " + inputObject.getNewValue() + ", " + inputObject.getIsRequired());
            }

            if (inputObject.hasErrors()) {
                errors.add(inputObject.getErrors());
            } else {
                try {
                    // If the tag had no searchType, this is null and the equals call below throws,
                    // which the catch turns into the input's invalid-value error.
                    String searchType = inputObject.getSearchType();
                    String property = inputObject.getPropertyName();
                    
                    // Multiple value searches add their own criteria and move on
                    if (searchType.equals(SearchCriteria.SEARCH_TYPE_MULTIPLE_OR)) {
                        // A missing parameter gives null, and then no criteria is added for this
                        // input.
                        String[] requestValues = request.getParameterValues(inputObject.getInputName());
                        if (requestValues == null) {
                            continue;
                        }

                        Vector values = new Vector();
                        String value;
                        // Blank entries are dropped: values {"3", "", "7"} leave {"3", "7"}; if
                        // all are blank, no criteria is added.
                        for (int i = 0; i < requestValues.length; i++) {
                            value = requestValues[i];
                            if (!Util.isBlankOrNull(requestValues[i])) {
                                values.add(value);
                            }
                        }
                        if (values.size() == 0) {
                            continue;
                        }

                        SearchCriteriaMultipleOr criteria = new SearchCriteriaMultipleOr();
                        criteria.setJoinType(getJoinType());
                        criteria.setValues(values);

                        // For a foreign-vector property, a join-table criteria links the foreign
                        // table to the entity's table on foreignKeyName, and the values are
                        // matched against linkKeyName in the foreign table.
                        if (entity.isPropertyForeignVector(property)) {
                            SearchCriteriaJoinTables joinTables = new SearchCriteriaJoinTables();

                            String foreignTableName = entity.getForeignTableName(property);
                            String foreignKeyName = entity.getForeignKeyName(property);
                            String linkKeyName = entity.getLinkKeyName(property);

                            joinTables.setTable(foreignTableName);
                            joinTables.setTable1(foreignTableName, foreignKeyName);
                            joinTables.setTable2(entity.getDbTableName(), foreignKeyName);
                            m_SearchInfo.addSearchCriteria(joinTables);

                            criteria.setTable(foreignTableName);
                            criteria.setField(linkKeyName);
                        } else {
                            criteria.setTable(entity.getDbTableName());
                            criteria.setField(entity.convertPropertyToFieldName(property));
                            m_log.debug("inputObject.isPropertyMultiValue(): " + entity + ", " + entity.isPropertyMultiValue(property));
                            // The flag tells the criteria that the entity field itself holds
                            // several values.
                            if (entity.isPropertyMultiValue(property)) {
                                criteria.setIsPropertyMultiValue(true);
                            }
                        }
                        if (m_Debug != null) {
                            m_Debug.log("Added Search criteria: " + inputObject.getPropertyName() + ", " + inputObject.getInputName() + ", " + getSearchType() + ", (" + Util.join(", ", values) + ")");
                        }

                        m_SearchInfo.addSearchCriteria(criteria);
                        continue;
                    } else if (searchType.equals(SearchCriteria.SEARCH_TYPE_MULTIPLE_AND)) {
                        // Same steps as multipleOr above, but the values go into a
                        // SearchCriteriaMultipleAnd.
                        String[] requestValues = request.getParameterValues(inputObject.getInputName());
                        Vector values = new Vector();

                        if (requestValues == null) {
                            continue;
                        }

                        String value;
                        for (int i = 0; i < requestValues.length; i++) {
                            value = requestValues[i];
                            if (!Util.isBlankOrNull(requestValues[i])) {
                                values.add(value);
                            }
                        }

                        if (values.size() == 0) {
                            continue;
                        }

                        SearchCriteriaMultipleAnd criteria = new SearchCriteriaMultipleAnd();
                        criteria.setJoinType(getJoinType());
                        criteria.setValues(values);

                        if (entity.isPropertyForeignVector(property)) {
                            SearchCriteriaJoinTables joinTables = new SearchCriteriaJoinTables();

                            String foreignTableName = entity.getForeignTableName(property);
                            String foreignKeyName = entity.getForeignKeyName(property);
                            String linkKeyName = entity.getLinkKeyName(property);

                            joinTables.setTable(foreignTableName);
                            joinTables.setTable1(foreignTableName, foreignKeyName);
                            joinTables.setTable2(entity.getDbTableName(), foreignKeyName);
                            m_SearchInfo.addSearchCriteria(joinTables);

                            criteria.setTable(foreignTableName);
                            criteria.setField(linkKeyName);
                        } else {
                            criteria.setTable(entity.getDbTableName());
                            criteria.setField(entity.convertPropertyToFieldName(property));
                            m_log.debug("Is Property Multivalue: " + property + ", " + entity.isPropertyMultiValue(property));
                            if (entity.isPropertyMultiValue(property)) {
                                criteria.setIsPropertyMultiValue(true);
                            }
                        }
                        if (m_Debug != null) {
                            m_Debug.log("Added Search criteria: " + inputObject.getPropertyName() + ", " + inputObject.getInputName() + ", " + getSearchType() + ", (" + Util.join(", ", values) + ")");
                        }

                        m_SearchInfo.addSearchCriteria(criteria);
                        continue;
                    }

                    // For single-value types, a blank or missing parameter adds no filter on that
                    // property.
                    if (Util.isBlankOrNull(request.getParameter(inputObject.getInputName()))) {
                        // Ignore blank inputObject (dynamic search)
                    } else {
                        // The call writes the value into the entity and also returns the filtered
                        // value, which becomes the criteria value; if it throws, the catch records
                        // the invalid-value error.
                        Object filteredValue = setPropertyValue(entity, inputObject);

                        SearchCriteria criteria = null;
                        if (searchType.equals(SearchCriteria.SEARCH_TYPE_EXACT)) {
                            criteria = new SearchCriteriaExact();
                        } else if (searchType.equals(SearchCriteria.SEARCH_TYPE_LIKE)) {
                            criteria = new SearchCriteriaLike();
                        } else if (searchType.equals(SearchCriteria.SEARCH_TYPE_KEYWORDS)) {
                            criteria = new SearchCriteriaKeywords();
                        } else if (searchType.equals(SearchCriteria.SEARCH_TYPE_DATE_FROM)) {
                            criteria = new SearchCriteriaDateFrom();
                        } else if (searchType.equals(SearchCriteria.SEARCH_TYPE_DATE_TO)) {
                            criteria = new SearchCriteriaDateTo();
                        } else {
                            // An unknown type is caught below and reported through the input's
                            // invalid-value message.
                            throw new JspTagException("Invalid search type: " + searchType);
                        }
                        criteria.setJoinType(getJoinType());
                        criteria.setValue(filteredValue);
                        criteria.setTable(entity.getDbTableName());
                        criteria.setField(entity.convertPropertyToFieldName(inputObject.getPropertyName()));
                        if (m_Debug != null) {
                            m_Debug.log("Added Search criteria: " + inputObject.getPropertyName() + ", " + inputObject.getInputName() + ", " + getSearchType() + ", " + filteredValue + ", " + filteredValue.getClass());
                        }
                        
                        m_SearchInfo.addSearchCriteria(criteria);
                    }
                } catch (Exception e) {
                    if (m_Debug != null) {
                        m_Debug.log("  error: " + e.getMessage(), e);
                    }
                    // The error is also added to the input object, so the cached input holds it
                    // along with the returned list.
                    inputObject.addError(inputObject.getErrorMessageInvalid());
                    errors.add(inputObject.getErrorMessageInvalid());
                }
            }
        }
        return errors;
    }

    public SearchInfo getSearchInfo() {
        return m_SearchInfo;
    }
     
    /**
     * Always true, so a select built by EntityEditTag.getInputObject is multiple and getResult
     * marks every input as multi-value.
     */
    public boolean isPropertyMultiValue() throws JspTagException {
        return true;
    }
	
	/**
	 * Uses every input object in the request's cache, not only those under one object id, and
	 * stores the results in the session.
	 */
	public SearchResults newSearchResults(HttpServletRequest request, Vector results, SearchInfo searchInfo) {
		InputObjectCache cache = InputObjectCache.getInstance(request);
        SearchResults searchResults = new SearchResults();
		searchResults.setInputObjects(cache.getInputObjects());
		searchResults.setObjects(results);
		searchResults.setSearchInfo(searchInfo);
        searchResults.addInstanceToSession(request.getSession());
        return searchResults;
	}
    
}
