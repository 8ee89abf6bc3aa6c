/*
 * Keeps one search's full result list together with its paging, filter, sort and carried-over
 * request values, and turns that state into HTML paging bars, filter and sort links, hidden form
 * fields and query strings. An instance is registered in the HTTP session under a per-session
 * sequence number by addInstanceToSession. A later request fetches it with getInstance, using the
 * search_id from a request attribute or parameter, and that lookup also overwrites the stored
 * current page. Page arithmetic (getTotalSearchResultPages, getCurrentPageObjects,
 * firstItemOnPage) drives both the slice of objects shown and the three paging-bar renderers that
 * getSearchResultsBar chooses between. Filter and sort options are held as Struts LabelValueBean
 * vectors, and setSortInfo or setSortOptions has to run before getSortLinks, because the sort
 * option vectors start out null.
 */
package com.valdatra.search;

import com.valdatra.customtag.input.InputObject;
import com.valdatra.entity.Entity;
import com.valdatra.util.Config;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.util.LabelValueBean;

/**
 * Serializable because instances are stored as values in the session's search_objects Hashtable.
 */
public class SearchResults implements Serializable
{
  private static Logger m_log = Config.getLogger(SearchResults.class);

  /**
   * The whole result set, not just one page; getTotalResults and every page calculation read its
   * size.
   */
  protected Vector m_objects = new Vector(); // search results
  protected Integer m_searchId;
  /**
   * One-based page number; getInstance replaces it with the request's current_page on each lookup.
   */
  protected Integer m_currentPage = new Integer(1);
  protected int m_resultsPerPage = 10;
  /**
   * Width of the numbered window in the paging bars; the window arithmetic divides by this value
   * and halves it.
   */
  protected int m_maxSearchBarPages = 10;
  protected String m_searchSql = "";
  protected Object [] m_bindParams = new Object[0];
  /**
   * Cap on how many searches addInstanceToSession and flushSession keep in the session, measured
   * by sequence-number distance from the newest id.
   */
  protected int m_maxSearchObjectsAllowed = 20;

  protected String m_searchResultsPage; // results page
	protected String m_newSearchPage; // page to render the input form

  protected Integer m_parentSearchId;
  protected Integer m_parentCurrentPage;

  public int getMaxSearchObjectsAllowed()
  {
    return m_maxSearchObjectsAllowed;
  }

  public void setSearchResultsPage(String page)
  {
    m_searchResultsPage = page;
  }

  public String getSearchResultsPage()
  {
    return m_searchResultsPage;
  }

  public void setNewSearchPage(String page)
  {
    m_newSearchPage = page;
  }

  public String getNewSearchPage()
  {
    return m_newSearchPage;
  }


  /**
   * Render the paging bar of the search results.
   */
  public String displaySearchResultsBar(String new_search_page, String search_results_page) throws Exception
  {
    // Delegates with no extra parameter text and newSearch set to true.
    return displaySearchResultsBar(new_search_page, search_results_page, null, true);
  }

  /**
   * Render the paging bar of the search results.
   */
  public String displaySearchResultsBar(String new_search_page, // no longer used
                                        String search_results_page, // typically first page in search
                                        String param, // text appended to params after "&"
                                        boolean newSearch) throws Exception 
  {
    // Every link shares one prefix built once: page?request-values
    // search_id=N[&param]&current_page=, so each link only appends its page number.
    StringBuffer bar = new StringBuffer();
    // A null param adds nothing; otherwise the text is prefixed with "&" so it joins the query
    // string after search_id.
    if ( param == null ) {
      param = "";
    } else {
      param = "&" + param;
    }

    // getRequestValuesParams ends with a separator when it has values, which is why "search_id="
    // can follow it directly.
    search_results_page = search_results_page + "?" +
      getRequestValuesParams() +
      "search_id=" + getSearchId() +
      param +
      "&current_page=";

    int current_page = getCurrentPage().intValue();
    // The Previous link appears only from page 2 onwards and points at current_page - 1.
    if ( current_page > 1 )
    {
      bar.append("<li class=\"pager-previous\"><a href='"+search_results_page+(current_page-1)+"'>Previous</a></li>");
               
    }

    // Window start: while current_page * 2 is below m_maxSearchBarPages the window starts at 1,
    // otherwise it is centred by starting half a window back. With width 10, page 3 gives 6/10 =
    // 0, so start 1 and end 10; page 12 gives 24/10 = 2, so start 7 and end 16.
    int start = (((current_page * 2) / m_maxSearchBarPages) < 1) ? 1 : current_page - (m_maxSearchBarPages/2);
    int end = start + (m_maxSearchBarPages - 1);
    // When the window runs past the last page it is pinned to the last page and start is pulled
    // back by a full window width. For example, 3 total pages at page 1 gives end 3 and start -7,
    // which the next line clamps to 1.
    if ( end > getTotalSearchResultPages() )
    {
      end = getTotalSearchResultPages();
      start = end - m_maxSearchBarPages;
    }

    if ( start < 1 ) { start = 1; }
    for ( int i = start; i <= end; i++ )
    {
      // The current page is rendered as plain text rather than a link.
      if (current_page == i )
      {
				bar.append("<li class=\"pager-currentpage\">" + i + "</li>");
      }
      else
      {
        bar.append("<li class=\"pager-page\"><a href='"+search_results_page+i+"'>"+i+"</a></li>");
      }
    }

    // When the window stops short of the last page, an extra link to the last page is added after
    // it. For example, window 7..16 out of 30 pages adds a link to page 30.
    if ( end < getTotalSearchResultPages() )
    {
      bar.append("<li class=\"pager-page\"><a href='"+search_results_page+getTotalSearchResultPages()+"'>"+getTotalSearchResultPages()+"</a></li>");
    }

    // Next appears only while pages remain; with zero results the total is 0, so neither Next nor
    // any numbered item is produced.
    if ( current_page < getTotalSearchResultPages() )
    {
			bar.append("<li class=\"pager-next\"><a href='"+search_results_page+(current_page+1)+"'>Next</a></li>");
    }

    return bar.toString();
  }

  /**
   * Return the url parameters that identify this search and its current page
   */
  public String getGetString() throws Exception
  {
    // Same prefix as the paging links, with the current page filled in, for links that return to
    // this exact page.
    String getString = getRequestValuesParams() + "search_id=" + getSearchId() + "&current_page=" + getCurrentPage();
    return getString;	
  }

  /**
   * Return hidden form fields that identify this search and its current page
   */
  public String getPostString() throws Exception
  {
    // Unlike getParentPostString, also carries results_per_page and total_results as hidden
    // fields.
    String postString = getRequestValuesHidden() +
      "<input type='hidden' name='search_id' value='" + getSearchId() + "'/>\n" +
      "<input type='hidden' name='current_page' value='" + getCurrentPage() + "'/>\n" +
      "<input type='hidden' name='results_per_page' value='" + getResultsPerPage() + "'/>\n" +
      "<input type='hidden' name='total_results' value='" + getTotalResults() + "'/>\n";
    return postString;
  }	

	/**
   * if using nested searches, return the parent id (only use with nested searches)
   */
  public Integer getParentSearchId()
  {
		return m_parentSearchId;
  }

  /*
   * if using nested searches, set the parent id (only use with nested searches)
   */
  public void setParentSearchId(Integer id)
  {
		m_parentSearchId = id;
  }

  /**
   * if using nested searches, return the parent current page (only use with nested searches)
   */
  public Integer getParentCurrentPage()
  {
		return m_parentCurrentPage;
  }

  /*
   * if using nested searches, set the parent current page (only use with nested searches)
   */
  public void setParentCurrentPage(Integer id)
  {
		m_parentCurrentPage = id;
  }

  /**
   * get for url for returning from parent search when using nested searches
   */
  public String getParentGetString() throws Exception
  {
    // Uses the parent's id and page but this search's own request values; both parent values are
    // null unless the setters were called.
    String getString = getRequestValuesParams() + "search_id=" + getParentSearchId() + "&current_page=" + getParentCurrentPage();
    return getString;	
  }

  /**
   * get post when using nested searches which returns to parent search (handles hidden vars from original search)
   */
  public String getParentPostString() throws Exception
  {
		// Replays this search's request values as hidden fields and points search_id and
		// current_page at the parent search.
		String postString = 
      getRequestValuesHidden() +
      "<input type='hidden' name='search_id' value=" + getParentSearchId() + ">\n" +
      "<input type='hidden' name='current_page' value=" + getParentCurrentPage() + ">\n";
    return postString;
  }	

  public Integer getSearchId()
  {
    return m_searchId;
  }

  public void setSearchId(Integer id)
  {
    m_searchId = id;
  }

  public void setCurrentPage(Integer page_number)
  {
    m_currentPage = page_number;
  }

  public Integer getCurrentPage()
  {
    return m_currentPage;
  }

  /**
   * Ceiling division of the result count by page size. 25 results at 10 per page gives 25/10 = 2,
   * remainder 5, so 3 pages; 20 results gives exactly 2; 0 results gives 0.
   */
  public int getTotalSearchResultPages()
  {
    int size = getTotalResults();
    int ret = size/m_resultsPerPage;
    if ( (size % m_resultsPerPage) != 0 )
    {
      ret++;
    }
    return ret;
  }

  /**
   * Return the page number that 'index' would be on if the pages started from 1
   * zero based index values
   */
  public int getPageForIndex(int index)
  {
    int resultsPerPage = getResultsPerPage();
    int page = (index+resultsPerPage)/resultsPerPage;

    return page;
  }

  /**
   * Also stores the new id as a request attribute, so getInstance in the same request finds it
   * before any search_id parameter exists.
   */
  public void addInstanceToSession(HttpServletRequest request)
  {
    addInstanceToSession(request.getSession());
    request.setAttribute("search_id", getSearchId());
  }

  /*
   * Set the search_id and add the search object to the list of search objects in the session
   * maintain the maximum number of objects.
   */
  public void addInstanceToSession(HttpSession session)
  {
    // increment the unique session id
    Integer session_sequence = (Integer)session.getAttribute("session_sequence");
    if ( session_sequence == null )
    {
      session_sequence = new Integer(0);
    }
    int j = session_sequence.intValue();
    j++;
    // The incremented counter is written back before the id is used, so the next registration gets
    // j + 1.
    session.setAttribute("session_sequence", new Integer(j));
    // now set the search id of this object
    setSearchId(new Integer(j));
    // add the object to the session and remove those that are older than the maximum allowed
    Hashtable search_objects = (Hashtable)session.getAttribute("search_objects");
    if ( search_objects == null )
    {
      search_objects = new Hashtable();
    }
    // Pruning only starts once the table holds the cap. It then drops every id that is
    // m_maxSearchObjectsAllowed or more behind the new one. With a cap of 20 and new id 25, ids up
    // to 5 are removed, keeping 6..24 plus 25: twenty entries.
    if ( search_objects.size() >= getMaxSearchObjectsAllowed() )
    {
      // remove all but the most recent searches
      Enumeration keys = search_objects.keys();
      Integer id = null;
      while ( keys.hasMoreElements() )
      {
        id = (Integer)keys.nextElement();
        if ( id.intValue() <= j - getMaxSearchObjectsAllowed() )
        {
          search_objects.remove(id);
        }
      }
    }
    // Registered under the id assigned above; the table is set back on the session so a newly
    // created table is stored.
    search_objects.put(this.getSearchId(), this);
    session.setAttribute("search_objects", search_objects);
  }

  /*
   * remove stale searches from the session
   */
  public void flushSession(HttpSession session)
  {
    Integer currentId = getSearchId();
    Hashtable search_objects = (Hashtable)session.getAttribute("search_objects");
    Enumeration keys = search_objects.keys();
    Integer id = null;
    while ( keys.hasMoreElements() )
    {
      id = (Integer)keys.nextElement();
      if ( id.intValue() <= currentId.intValue() - getMaxSearchObjectsAllowed() )
      {
        search_objects.remove(id);
      }
    }
    session.setAttribute("search_objects", search_objects);
  }

  /*
   * retrieve a saved instance of the search using the request parameters and the request's session
   */
  public static SearchResults getInstance(HttpServletRequest request)
  {
    return getInstance(request, request.getSession());
  }

/*
 * retrieve a saved instance of the search by request parameters
 * - uses request to get page parameters
 * - uses session to store search objects
 */
    public static SearchResults getInstance(HttpServletRequest request, HttpSession session)
    {
        JspDebug debug = new JspDebug(request, m_log, "SearchResults");

        debug.log("search id from request: " + request.getParameter("search_id"));
        Integer search_id = null;
        // A request attribute wins over the parameter, so a search registered earlier in this same
        // request is found first.
        if ( request.getAttribute("search_id") != null )
        {
            search_id = (Integer)request.getAttribute("search_id");
        }
        else
        {
            // Without either source there is no search to resume, and the caller gets null.
            if ( request.getParameter("search_id") == null )
            {
                return null;
            }
            // The Integer constructor throws NumberFormatException for a non-numeric search_id;
            // the same applies to current_page below.
            search_id = new Integer(request.getParameter("search_id"));
        }

        Integer current_page = null;
        // A missing current_page means page 1.
        if ( request.getParameter("current_page") == null )
        {
            current_page = new Integer("1");
        }
        else
        {
            current_page = new Integer(request.getParameter("current_page"));
        }

        debug.log("Getting search id(" + search_id + ") from session");

        return SearchResults.getInstance(search_id, current_page, session);
    }

    public static SearchResults getInstance(Integer search_id, 
                                     Integer page, 
                                     HttpSession session
                                     )
  {
    // Returns null when the session has no search table or the id has expired or been pruned.
    Hashtable search_objects = (Hashtable)session.getAttribute("search_objects");
    if ( search_objects != null )
    {
      if ( search_objects.containsKey(search_id) )
      {
        SearchResults searchResults = (SearchResults)search_objects.get(search_id);
        // The stored object itself is updated, so the new page persists in the session for later
        // requests on this search_id.
        searchResults.setCurrentPage(page); // this will have been set by the request
        return searchResults;
      }
    }
    return null;
  }

  /** 
   * convenience method redirect to a search page
   */
  public void sendRedirect(HttpServletResponse response, String next_page)
  {
    // An index above 0 is taken as an existing query string, so the search parameters are appended
    // with "&"; otherwise "?" starts a new one.
    if ( next_page.indexOf('?') > 0 )
    {
      // A redirect always lands on page 1 of the search.
      next_page += "&search_id="+getSearchId()+"&current_page=1";
    }
    else
    {
      next_page += "?search_id="+getSearchId()+"&current_page=1";
    }
    try
    {
      response.sendRedirect(next_page);
    }
    catch (Exception e)
    {
      // Failures are only logged at debug level, so callers get no signal that the redirect did
      // not happen.
      m_log.debug("Unable to redirect to search page: " + next_page);
    }
  }
  
  /**
   * Return a vector of objects that should be on the current search page
   */
  public Vector getCurrentPageObjects()
  {
    int currentPage = m_currentPage.intValue();
    Vector v = getObjects();
    // Slice bounds are [(page-1)*size, page*size), with the end clamped to the list size. Page 3
    // at 10 per page over 25 objects gives 20..24. Page 4 gives start 30 and end 25, so the loop
    // never runs and the result is an empty vector.
    int endIndex = currentPage * m_resultsPerPage;
    int startIndex = endIndex - m_resultsPerPage;

    if ( v.size() < endIndex )
    {
      endIndex = v.size();
    }
    Vector results = new Vector();
    // Copies the slice into a new Vector, so removing elements from the result leaves m_objects
    // unchanged.
    for ( int j = startIndex; j < endIndex; j++ )
    {
      results.addElement(v.elementAt(j));
    }
    return results;
  }

  /**
   * If using Entities, this method return a list of clones,
   * which will not change.
   */
  public Vector getClonedEntitiesFromCurrentPageObjects() throws Exception {
    Vector clonedResults = new Vector();
    for (Iterator it=getCurrentPageObjects().iterator(); it.hasNext();) {
      Object result = it.next();
      // Elements that are not Entity instances are skipped, so the result can be shorter than the
      // page.
      if (result instanceof Entity) {
        Entity entity = (Entity) result;
        clonedResults.add(entity.clone());
      } 
    }
    return  clonedResults;
  }

  public void setResultsPerPage(int results_per_page)
  {
    m_resultsPerPage = results_per_page;
  }

  public int getResultsPerPage()
  {
    return m_resultsPerPage;
  }

  /**
   * Total results is simply the size of the held list, so changes made through getObjects or
   * removeObject immediately change page counts.
   */
  public int getTotalResults()
  {
    return m_objects.size();
  }

  public void setObjects(Vector v)
  {
    // Keeps the caller's Vector itself, so later changes to it show up here.
    m_objects = v;
  }
  
  public void setObjects(Collection c)
  {
    // Copies the collection into a new Vector, unlike the Vector overload above.
    m_objects = new Vector(c);
  }
  
  public Vector getObjects()
  {
    return m_objects;
  }

  /**
   * If using Entities, this method return a list of clones,
   * which will not change.
   */
  public Vector getClonedEntitiesFromObjects() throws Exception {
    Vector clonedResults = new Vector();
    for (Iterator it=getObjects().iterator(); it.hasNext();) {
      Object result = it.next();
      // Same cloning rule as getClonedEntitiesFromCurrentPageObjects, applied across every result
      // rather than one page.
      if (result instanceof Entity) {
        Entity entity = (Entity) result;
        clonedResults.add(entity.clone());
      } 
    }
    return  clonedResults;
  }

  public void removeObject(Object o)
  {
    // contains and remove both match by equals, and only the first equal element is removed.
    if ( m_objects.contains(o) )
    {
      m_log.debug("=============== remove: " + o);
      m_objects.remove(o);
    }
    else
    {
      m_log.debug("================ can't remove: " + o);
    }

  }

/**
 * Return the 1-based number of the first item on the current page
 */
 public int firstItemOnPage()
 {
    // One-based position of the page's first item: (page-1)*size + 1, so page 3 at 10 per page
    // gives 21.
    return getCurrentPage().intValue() * m_resultsPerPage - m_resultsPerPage + 1;
 }
 
  public String getSearchResultsSummary()
  {
    StringBuffer results = new StringBuffer();
    // Last item is clamped to the total. Page 3 of 25 results gives 21 + 9 = 30, then 25, so the
    // summary is built from (25, 21, 25).
    int last_item = firstItemOnPage() + m_resultsPerPage - 1;
    if ( last_item > getTotalResults() )
    {
      last_item = getTotalResults();
    }
    // With no results the clamp leaves last_item at 0, which selects the no-results message.
    if ( last_item == 0 )
    {
      return m_searchInfo.getNoResultsFoundMessage();
    }
    else
    {
      return m_searchInfo.getSearchSummary(getTotalResults(), firstItemOnPage(), last_item);
    }
  }

  public String getSearchCriteriaDetails() 
  {
    return m_searchInfo.getSearchDetails();
  }

  protected SearchInfo m_searchInfo = new SearchInfo();

  public SearchInfo getSearchInfo()
  {
    return m_searchInfo;
  }

  public void setSearchInfo(SearchInfo info)
  {
    m_searchInfo = info;
  }

  /**
   * Keyed by name; getInputObjectsStartingWith selects entries by key prefix.
   */
  protected Hashtable m_InputObjects = new Hashtable(); // contains input objects to add to the search criteria

  public void setInputObject(String name, InputObject value)
  {
    m_InputObjects.put(name, value);
  }

  public InputObject getInputObject(String name)
  {
    return (InputObject)m_InputObjects.get(name);
  }

  /**
   * Return a collection of inputObjects that start with 'startsWith'
   * return an empty collection if there are none.
   */
  public Collection getInputObjectsStartingWith(String startsWith)
  {
    Enumeration keys = m_InputObjects.keys();
    Vector inputObjects = new Vector();
    while ( keys.hasMoreElements() )
    {
      String key = (String)keys.nextElement();
      if ( key.startsWith(startsWith) )
      {
         inputObjects.add(m_InputObjects.get(key));
      }
    }
    return inputObjects;
  }

  public Hashtable getInputObjects()
  {
    return m_InputObjects;
  }

  public void setInputObjects(Hashtable inputObjects)
  {
    m_InputObjects = inputObjects;
  }

  public String getSearchUrl() throws Exception 
  {
    // Builds a fresh query string and does not include the request values added with
    // addRequestValue.
    return getSearchResultsPage() +
      "?search_id=" + getSearchId() +
      "&current_page=" + getCurrentPage();
  }

	/**
   * set and get for request values
   */
  protected Hashtable m_requestValues = new Hashtable();
  public void addRequestValue(String name, String value) throws Exception
  {
    m_requestValues.put(name, value);
  }

  public String getRequestValue(String name)
  {
    return (String)m_requestValues.get(name);
  }

  /* return a string of request values for a post */
  public String getRequestValuesHidden() throws Exception
  {
    Vector results = new Vector();
    Enumeration keys = m_requestValues.keys();
    while (keys.hasMoreElements()) 
    {
      String name = (String)keys.nextElement();
      String value = (String)m_requestValues.get(name);
      // Name and value are inserted as stored, one hidden input per stored pair.
      results.add("<input type=hidden name=\"" + name + "\" value=\"" + value + "\">");
    }
    return Util.join("\n", results);
  }

  /* return a string of request values for a get */
  public String getRequestValuesParams() throws Exception
  {
    // Empty map returns "" so callers can put "search_id=" immediately after "?".
    if ( m_requestValues.size() == 0 )
    {
      return "";
    }
    Vector results = new Vector();
    Enumeration keys = m_requestValues.keys();
    while (keys.hasMoreElements()) 
    {
      String name = (String)keys.nextElement();
      String value = (String)m_requestValues.get(name);
      results.add(name + "=" + value);
    }
    // Pairs are joined with "&amp;" and a trailing "&amp;" is added, so callers append their own
    // parameters directly. For example, {a=1} gives "a=1&amp;".
    return Util.join("&amp;", results) + "&amp;";
  }
  
  protected String m_filter1;
  protected String m_filter2;
  
  public void setFilter1(String value)
  {
    m_filter1 = value;
  }

  public String getFilter1()
  {
    return m_filter1;
  }

  public void setFilter2(String value)
  {
    m_filter2 = value;
  }

  public String getFilter2()
  {
    return m_filter2;
  }

  protected Vector m_filter1Options = new Vector();
  
  /**
   * Each row is {value, label}; see getLabelValueBeans.
   */
  public void setFilter1Options(String [][] list)
  {
    m_filter1Options = getLabelValueBeans(list);
  }

  public Vector getFilter1Options()
  {
    return m_filter1Options;
  }

  protected Vector m_filter2Options = new Vector();
  
  protected Vector m_sort1Options;
  protected Vector m_sort2Options;
  protected Vector m_sort3Options;
  
  protected String m_sort1;
  protected String m_sort2;
  protected String m_sort3;

  public void setFilter2Options(String [][] list)
  {
    m_filter2Options = getLabelValueBeans(list);
  }

  public Vector getFilter2Options()
  {
    return m_filter2Options;
  }


  /**
   * Set the filter1 options and take the selected filter1 value from the request
   *
   * @param defaults - used if the request has no filter1 value
   */
  public void setFilter1Info(String [][] filter1Options, HttpServletRequest request, String [] defaults )
  {
    setFilter1Options(filter1Options);
    String filter1 = request.getParameter("filter1");
    // fall back to the defaults if request has no filter values
    if ( Util.isBlankOrNull(filter1) && defaults.length > 0 )
    {
      filter1 = defaults[0];
    }
    setFilter1(filter1);
  }

  /**
   * @see setFilter1Info
   */
  public void setFilter2Info(String [][] filter2Options, HttpServletRequest request, String [] defaults )
  {
    setFilter2Options(filter2Options);
    String filter2 = request.getParameter("filter2");
    // fall back to the defaults if request has no filter values
    if ( Util.isBlankOrNull(filter2) && defaults.length > 0 )
    {
      filter2 = defaults[0];
    }
    setFilter2(filter2);
  }

  /**
   * get the filter1 links, one per filter1 option, joined by " | "
   */
  public String getFilter1Links() throws Exception
  {
    Iterator it = m_filter1Options.iterator();
    Vector links = new Vector();
    while ( it.hasNext() )
    {
      LabelValueBean bean = (LabelValueBean)it.next();
      // Options with a blank value are skipped, so they never become links.
      if ( Util.isBlankOrNull(bean.getValue()) )
      {
        continue;
      }
      String value = bean.getValue();
      String label = bean.getLabel();
      String style = "";
      // The currently selected filter is bolded by comparing the option value with the stored
      // filter1.
      if ( value.equals(getFilter1()) )
      {
        style = " style=\"font-weight: bold;\"";
      }
      StringBuffer link = new StringBuffer();
      link.append("<a href=\"" + getSearchPage() + "?" + getRequestValuesParams());
      // Always true inside this loop since an option is being iterated; the option's own value is
      // appended as it is, while the other parameters go through encodeParam.
      if ( !Util.isEmptyOrNull(m_filter1Options) )
      {
        link.append("&filter1=" + value);
      }
      if ( !Util.isEmptyOrNull(m_filter2Options) )
      {
        // A null filter or sort is encoded as the text "null", because encodeParam uses
        // String.valueOf.
        link.append("&filter2=" + encodeParam(getFilter2()));
      }
      if ( !Util.isEmptyOrNull(m_sort1Options) )
      {
        link.append("&sort1=" + encodeParam(getSort1()));
      }
      link.append("\"" + style + ">" + label + "</a>");
      links .add(link.toString());
    }
    return Util.join(" | ", links);
  }

  /**
   * get the filter2 links, one per filter2 option, joined by " | "
   */
  public String getFilter2Links() throws Exception
  {
    Iterator it = m_filter2Options.iterator();
    Vector links = new Vector();
    while ( it.hasNext() )
    {
      LabelValueBean bean = (LabelValueBean)it.next();
      if ( Util.isBlankOrNull(bean.getValue()) )
      {
        continue;
      }
      String value = bean.getValue();
      String label = bean.getLabel();
      String style = "";
      if ( value.equals(getFilter2()) )
      {
        style = " style=\"font-weight: bold;\"";
      }
      StringBuffer link = new StringBuffer();
      link.append("<a href=\"" + getSearchPage() + "?" + getRequestValuesParams());
      // Mirrors getFilter1Links with the roles swapped: the option sets filter2, and the current
      // filter1 and sort1 are carried along.
      if ( !Util.isEmptyOrNull(m_filter2Options) )
      {
        link.append("&filter2=" + value);
      }
      if ( !Util.isEmptyOrNull(m_filter1Options) )
      {
        link.append("&filter1=" + encodeParam(getFilter1()));
      }
      if ( !Util.isEmptyOrNull(m_sort1Options) )
      {
        link.append("&sort1=" + encodeParam(getSort1()));
      }
      link.append("\"" + style + ">" + label + "</a>");
      links .add(link.toString());
    }
    return Util.join(" | ", links);
  }

  /**
   * Set the sort options and take the selected sort1, sort2 and sort3 values from the request,
   * falling back to the matching entry of defaults.
   */
  public void setSortInfo(String [][] sortOptions, HttpServletRequest request, String [] defaults )
  {
    setSortOptions(sortOptions);
    String sort1 = request.getParameter("sort1");
    // fall back to the defaults if request has no sort values
    if ( Util.isBlankOrNull(sort1) && defaults.length > 0 )
    {
      sort1 = defaults[0];
    }
    setSort1(sort1);

    String sort2 = request.getParameter("sort2");
    // fall back to the defaults if request has no sort values
    if ( Util.isBlankOrNull(sort2) && defaults.length > 1 )
    {
      sort2 = defaults[1];
    }
    setSort2(sort2);

    String sort3 = request.getParameter("sort3");
    // fall back to the defaults if request has no sort values
    if ( Util.isBlankOrNull(sort3) && defaults.length > 2 )
    {
      sort3 = defaults[2];
    }
    setSort3(sort3);
  }

  /**
   * @return a comma seperated list of sort columns in the order specified (optional requirement)
   */
  public String getSortOrder()
  {
    // Skips blank levels. sort1 "2", sort2 blank and sort3 "1" produce "2, 1".
    Vector sort = new Vector();

    if ( !Util.isBlankOrNull(m_sort1) )
    {
      sort.add(m_sort1);
    }
    if ( !Util.isBlankOrNull(m_sort2) )
    {
      sort.add(m_sort2);
    }
    if ( !Util.isBlankOrNull(m_sort3) )
    {
      sort.add(m_sort3);
    }
    return Util.join(", ", sort);
  }


  public void setSort1(String value)
  {
    m_sort1 = value;
  }

  public String getSort1()
  {
    return m_sort1;
  }

  public void setSort2(String value)
  {
    m_sort2 = value;
  }

  public String getSort2()
  {
    return m_sort2;
  }

  public void setSort3(String value)
  {
    m_sort3 = value;
  }

  public String getSort3()
  {
    return m_sort3;
  }

  /** 
   * sort number, display value
   *
   * String [][] sort = {
   *   {"1", "this is my column 1"},
   *   {"2", "this is my column 2"},
   *   {"3", "this is my column 3"},
   *   {"4", "this is my column 4"}
   * }
   */
  public void setSortOptions(String [][] list 
                          )
  {
    // All three sort levels share the same option list, each getting its own Vector of beans.
    setSort1Options(list);
    setSort2Options(list);
    setSort3Options(list);
  }

  public void setSort1Options(String [][] list)
  {
    m_sort1Options = getLabelValueBeans(list);
  }

  public Vector getSort1Options()
  {
    return m_sort1Options;
  }

  public void setSort2Options(String [][] list)
  {
    m_sort2Options = getLabelValueBeans(list);
  }

  public Vector getSort2Options()
  {
    return m_sort2Options;
  }

  public void setSort3Options(String [][] list)
  {
    m_sort3Options = getLabelValueBeans(list);
  }

  public Vector getSort3Options()
  {
    return m_sort3Options;
  }

  private static String encodeParam(String value) throws Exception
  {
    // Encodes as UTF-8; a null value becomes "null" before encoding.
    return URLEncoder.encode(String.valueOf(value), "UTF-8");
  }

  protected Vector getLabelValueBeans(String [][] list )
  {
    Vector values = new Vector();
    for ( int i = 0; i < list.length; i++ )
    {
      String [] element = list[i];
      // Struts' LabelValueBean takes (label, value), so column 1 of each row is the label and
      // column 0 the value. Rows shorter than two entries throw ArrayIndexOutOfBoundsException.
      LabelValueBean bean = new LabelValueBean(element[1], element[0]);
      values.add(bean);
    }
    return values;
  }

  /**
   * Arbitrary objects saved with the search and copied back into request attributes by
   * restorePageVariables.
   */
  protected Hashtable m_pageVariables = new Hashtable();

  public void setPageVariable(String name, Object o)
  {
    m_pageVariables.put(name, o);
  }

  public Object getPageVariable(String name)
  {
    return m_pageVariables.get(name);
  }

  public void restorePageVariables(HttpServletRequest request)
  {
    Enumeration e = m_pageVariables.keys();
    while ( e.hasMoreElements() )
    {
      String key = (String)e.nextElement();
      Object o = m_pageVariables.get(key);
      // Each stored variable becomes a request attribute of the same name, replacing any existing
      // attribute with that name.
      request.setAttribute(key, o);
    }
  }

  /**
   * get the sort links, one per sort1 option, joined by " | "
   * @see setSortInfo
   */
  public String getSortLinks() throws Exception
  {
    // m_sort1Options starts null, so setSortInfo or setSortOptions must have been called before
    // this.
    Iterator it = m_sort1Options.iterator();
    Vector links = new Vector();
    while ( it.hasNext() )
    {
      LabelValueBean bean = (LabelValueBean)it.next();

      if ( Util.isBlankOrNull(bean.getValue()) )
      {
        continue;
      }
      String value = bean.getValue();
      String label = bean.getLabel();
      String style = "";
      // The selected sort level 1 is bolded; each link keeps the current filters and sets sort1 to
      // the option's value.
      if ( value.equals(getSort1()) )
      {
        style = " style=\"font-weight: bold;\"";
      }
      StringBuffer link = new StringBuffer();
      // Links go to m_searchPage, not m_searchResultsPage, so the search is run again with the new
      // parameters.
      link.append("<a href=\"" + getSearchPage() + "?" + getRequestValuesParams());
      if ( !Util.isEmptyOrNull(m_filter1Options) )
      {
        link.append("&filter1=" + encodeParam(getFilter1()));
      }
      if ( !Util.isEmptyOrNull(m_filter2Options) )
      {
        link.append("&filter2=" + encodeParam(getFilter2()));
      }
      if ( !Util.isEmptyOrNull(m_sort1Options) )
      {
        link.append("&sort1=" + value);
      }

      link.append("\"" + style + ">" + label + "</a>");
      links .add(link.toString());
    }
    return Util.join(" | ", links);
  }

  protected String m_searchPage;

  /**
   * set the page to jump to if redoing the search
   */
  public void setSearchPage(String Page)
  {
    m_searchPage = Page;
  }

  public String getSearchPage()
  {
    return m_searchPage;
  }
  // seo related
  public boolean m_useSeoFriendlySearchBar = false;
  public void useSeoFriendlySearchBar(boolean value)
  {
    m_useSeoFriendlySearchBar = value;
  }

  public boolean m_useSeoFriendlySearchBarNoParams = false;
  public void useSeoFriendlySearchBarNoParams(boolean value)
  {
    m_useSeoFriendlySearchBarNoParams = value;
  }

  public String getSearchResultsBar() throws Exception
  {
    // The no-params SEO bar takes priority over the SEO bar; the plain bar is used only when
    // neither flag is set.
    if ( m_useSeoFriendlySearchBarNoParams )
    {
      return getSearchResultsBarSeoFriendlyNoParams();
    }
    else if ( m_useSeoFriendlySearchBar )
    {
      return getSearchResultsBarSeoFriendly();
    }
    else
    {
      // With no new-search page set, the four-argument form is called with newSearch false;
      // otherwise the two-argument form is used, which passes true.
      if (m_newSearchPage == null )
      {
        return displaySearchResultsBar(m_newSearchPage, m_searchResultsPage, null, false);
      }
      else
      {
        return displaySearchResultsBar(m_newSearchPage, m_searchResultsPage);
      }
    }
  }

  public String getSearchResultsBarSeoFriendly() throws Exception
  {
    StringBuffer bar = new StringBuffer();

    // The Integer current page is unboxed here.
    int currentPage = getCurrentPage();

    int previousPage = currentPage -1;
    if ( previousPage > 0 )
    {
      String searchResultsPage = getSearchResultsPage();
      // The SEO form puts the page number in the path ("/2?") followed by the request values and
      // search_id, with no current_page parameter.
      searchResultsPage = searchResultsPage + "/"+previousPage+"?" +
                          getRequestValuesParams() +
                          "search_id=" + getSearchId();
      bar.append("<li class=\"pager-previous\"><a href='"+searchResultsPage+"'>Previous</a></li>");
               
    }

    // Uses the same window arithmetic as displaySearchResultsBar.
    int start = (((currentPage * 2) / m_maxSearchBarPages) < 1) ? 1 : currentPage - (m_maxSearchBarPages/2);
    int end = start + (m_maxSearchBarPages - 1);
    if ( end > getTotalSearchResultPages() )
    {
      end = getTotalSearchResultPages();
      start = end - m_maxSearchBarPages;
    }

    if ( start < 1 ) { start = 1; }
    for ( int i = start; i <= end; i++ )
    {
      // The URL is rebuilt for every page in the window, with the page number as the path segment.
      String searchResultsPage = getSearchResultsPage();
      searchResultsPage = searchResultsPage + "/"+i+"?" +
                    getRequestValuesParams() +
                    "search_id=" + getSearchId();

      if (currentPage == i )
      {
				bar.append("<li class=\"pager-currentpage\">" + i + "</li>");
      }
      else
      {
        bar.append("<li class=\"pager-page\"><a href='"+searchResultsPage+"'>"+i+"</a></li>");
      }
    }

    if ( end < getTotalSearchResultPages() )
    {
      String searchResultsPage = getSearchResultsPage();
      int totalSearchResultsPages = getTotalSearchResultPages();
      searchResultsPage = searchResultsPage + "/"+totalSearchResultsPages+"?" +
                    getRequestValuesParams() +
                    "search_id=" + getSearchId();

      bar.append("<li class=\"pager-page\"><a href='"+searchResultsPage+"'>"+getTotalSearchResultPages()+"</a></li>");
    }

    int nextPage = currentPage + 1;
    // Equivalent to the current < total test in displaySearchResultsBar.
    if ( nextPage <= getTotalSearchResultPages() )
    {
      String searchResultsPage = getSearchResultsPage();
      searchResultsPage = searchResultsPage + "/"+nextPage+"?" +
                    getRequestValuesParams() +
                    "search_id=" + getSearchId();

			bar.append("<li class=\"pager-next\"><a href='"+searchResultsPage+"'>Next</a></li>");
    }

    return bar.toString();
  }
  
  public String getSearchResultsBarSeoFriendlyNoParams() throws Exception
  {
    // Same bar as getSearchResultsBarSeoFriendly, but URLs are just page/N, so neither search_id
    // nor request values are passed.
    StringBuffer bar = new StringBuffer();

    int currentPage = getCurrentPage();

    int previousPage = currentPage -1;
    if ( previousPage > 0 )
    {
      String searchResultsPage = getSearchResultsPage();
      searchResultsPage = searchResultsPage + "/"+previousPage;
      bar.append("<li class=\"pager-previous\"><a href='"+searchResultsPage+"'>Previous</a></li>");
               
    }

    // Uses the same window arithmetic and clamping as the other two bars.
    int start = (((currentPage * 2) / m_maxSearchBarPages) < 1) ? 1 : currentPage - (m_maxSearchBarPages/2);
    int end = start + (m_maxSearchBarPages - 1);
    if ( end > getTotalSearchResultPages() )
    {
      end = getTotalSearchResultPages();
      start = end - m_maxSearchBarPages;
    }

    if ( start < 1 ) { start = 1; }
    for ( int i = start; i <= end; i++ )
    {
      String searchResultsPage = getSearchResultsPage();
      searchResultsPage = searchResultsPage + "/"+i;

      if (currentPage == i )
      {
				bar.append("<li class=\"pager-currentpage\">" + i + "</li>");
      }
      else
      {
        bar.append("<li class=\"pager-page\"><a href='"+searchResultsPage+"'>"+i+"</a></li>");
      }
    }

    if ( end < getTotalSearchResultPages() )
    {
      String searchResultsPage = getSearchResultsPage();
      int totalSearchResultsPages = getTotalSearchResultPages();
      searchResultsPage = searchResultsPage + "/"+totalSearchResultsPages;

      bar.append("<li class=\"pager-page\"><a href='"+searchResultsPage+"'>"+getTotalSearchResultPages()+"</a></li>");
    }

    int nextPage = currentPage + 1;
    // No Next link on the last page, or when there are no results at all.
    if ( nextPage <= getTotalSearchResultPages() )
    {
      String searchResultsPage = getSearchResultsPage();
      searchResultsPage = searchResultsPage + "/"+nextPage;
			bar.append("<li class=\"pager-next\"><a href='"+searchResultsPage+"'>Next</a></li>");
    }

    return bar.toString();
  }
}
