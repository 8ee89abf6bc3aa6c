/*
 * Shared base for the JSP body tags that display an entity property: the container sets its
 * attributes through the setters, and then init() binds a session debug logger and the merge data
 * chosen by fromRows. verifyArguments() checks that filterType is known, that the value from the
 * subclass's getPropertyValue() has a type that filter accepts, and that only the matching filter
 * attributes were given. getFilter() maps filterType to one of the filter instances shared by all
 * tags. getSelectOptions() looks for a named option list in the merge data first, then in the
 * subclass's getGlobalSelectOptions(), and relies on init() having already set m_merge.
 */
package com.valdatra.customtag;

import com.valdatra.customtag.filter.Filter;
import com.valdatra.customtag.filter.FilterBoolean;
import com.valdatra.customtag.filter.FilterCurrency;
import com.valdatra.customtag.filter.FilterDate;
import com.valdatra.customtag.filter.FilterDateTime;
import com.valdatra.customtag.filter.FilterPercentage;
import com.valdatra.customtag.filter.FilterTime;
import com.valdatra.util.Util;
import com.valdatra.util.jsp.JspDebug;
import com.valdatra.util.jsp.JspMerge;

import java.util.Date;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
*  Base class for JSP tags
*/

public abstract class EntityBaseTag extends BodyTagSupport {

////////////////////////////////////////////////////////////////////////
//                       Constants
////////////////////////////////////////////////////////////////////////

   public static Integer NEGATIVE_ONE = new Integer(-1);

/*
**  Object Types
*/
   // Used to check the type of the property value
   public static final String OBJECT_TYPE_DATE     = "Date";
   /**
    * These labels are only compared in verifyValidObjectType, where each is paired with an
    * instanceof test on the property value.
    */
   public static final String OBJECT_TYPE_INTEGER  = "Integer";
   public static final String OBJECT_TYPE_FLOAT    = "Float";
   public static final String OBJECT_TYPE_BOOLEAN  = "Boolean";
   public static final String OBJECT_TYPE_VECTOR   = "Vector";

/*
**  Filter Types
*/
   protected static final String FILTER_TYPE_DATE       = "date";
   /**
    * verifyArguments matches these with case-sensitive equals, but getFilter uses
    * equalsIgnoreCase, so "Date" fails verification when debugging is on yet still selects the
    * date filter.
    */
   protected static final String FILTER_TYPE_TIME       = "time";
   protected static final String FILTER_TYPE_DATE_TIME  = "datetime";
   protected static final String FILTER_TYPE_CURRENCY   = "currency";
   protected static final String FILTER_TYPE_PERCENTAGE = "percentage";
   protected static final String FILTER_TYPE_BOOLEAN    = "boolean";

   /**
    * Passed to verifyPossibleValues to check filterType, and listed in its error message when the
    * check fails.
    */
   protected static final String[] VALID_FILTER_TYPES =
   {
      FILTER_TYPE_DATE,
      FILTER_TYPE_TIME,
      FILTER_TYPE_DATE_TIME,
      FILTER_TYPE_CURRENCY,
      FILTER_TYPE_PERCENTAGE,
      FILTER_TYPE_BOOLEAN
   };

////////////////////////////////////////////////////////////////////////
//                       Attributes
////////////////////////////////////////////////////////////////////////
   /*
   **  Standard class attributes
   */
   protected JspDebug  m_Debug = null;
   /**
    * Set by init() from the session and m_FromRows, and read by getSelectOptions; m_Debug above
    * stays null unless the debug level is above none, so every use of it must check for null
    * first.
    */
   protected JspMerge  m_merge;

   /*
   **  User defined class attributes
   */
   protected String    m_FromRows;
   protected String    m_Id;
   protected String    m_Property;
   protected String    m_DisplayIfNull;
   /**
    * A null filter type selects the generic filter and, in verifyArguments, forbids every filter
    * attribute.
    */
   protected String    m_FilterType;

////////////////////////////////////////////////////////////////////////
//                     Attribute methods
////////////////////////////////////////////////////////////////////////

   public void init()
   {
      // Debug turned on
      if(JspDebug.getDebugLevel()!=JspDebug.DEBUG_NONE)
         m_Debug = new JspDebug(pageContext.getSession());

      // Merge data for the fromRows attribute
      m_merge = JspMerge.getInstance(pageContext.getSession(), m_FromRows);
   }

   public EntityBaseTag() {}

   /**
    * init() reads m_FromRows when it looks up the merge data, so this setter has to run before
    * init().
    */
   public void setFromRows(String fromRows)
   {
      m_FromRows = fromRows;
   }

   public void setId(String id)
   {
      m_Id = id;
   }

   public void setProperty(String property)
   {
      m_Property = property;
   }

   public String getProperty()
   {
      return m_Property;
   }

   public void setDisplayIfNull(String displayIfNull)
   {
      m_DisplayIfNull = displayIfNull;
   }

   public String getDisplayIfNull()
   {
      return m_DisplayIfNull;
   }

   public void setFilterType(String filterType)
   {
      m_FilterType = filterType;
   }

   public String getFilterType()
   {
      return m_FilterType;
   }

////////////////////////////////////////////////////////////////////////
//                     Filter methods
////////////////////////////////////////////////////////////////////////
   /*
   ** Filter attributes
   */
   protected String m_FilterDateFormat;
   /**
    * Each filter attribute is null when it is not set; verifyPossibleArguments reports any
    * non-null one that the current filter type does not allow.
    */
   protected String m_FilterTimeFormat;

   protected String m_FilterDisplayIfFalse;
   protected String m_FilterDisplayIfTrue;

   protected String m_FilterMinimumFractionDigits;
   protected String m_FilterMaximumFractionDigits;

   /**
    * No list that verifyArguments builds contains "filterOtherArguments", so setting it always
    * makes verification fail.
    */
   protected String m_FilterOtherArguments;

   /*
   ** Filter Date and Time format valid values
   */
   public static final String FILTER_DATE_FORMAT_SHORT  = "short";
   public static final String FILTER_DATE_FORMAT_MEDIUM = "medium";
   public static final String FILTER_DATE_FORMAT_LONG   = "long";

   /**
    * Used to check both the date format and the time format, so both take the same three values.
    */
   public static final String[] VALID_FILTER_DATE_FORMATS =
   {
      FILTER_DATE_FORMAT_SHORT,
      FILTER_DATE_FORMAT_MEDIUM,
      FILTER_DATE_FORMAT_LONG
   };

   public void setFilterDateFormat(String filterDateFormat)
   { m_FilterDateFormat = filterDateFormat; }

   public String getFilterDateFormat()
   { return m_FilterDateFormat; }

   public void setFilterTimeFormat(String filterTimeFormat)
   { m_FilterTimeFormat = filterTimeFormat; }

   public String getFilterTimeFormat()
   { return m_FilterTimeFormat; }

   public void setFilterDisplayIfFalse(String filterDisplayIfFalse)
   { m_FilterDisplayIfFalse = filterDisplayIfFalse; }

   public String getFilterDisplayIfFalse()
   { return m_FilterDisplayIfFalse; }

   public void setFilterDisplayIfTrue(String filterDisplayIfTrue)
   { m_FilterDisplayIfTrue = filterDisplayIfTrue; }

   public String getFilterDisplayIfTrue()
   { return m_FilterDisplayIfTrue; }

   public void setFilterMinimumFractionDigits(String filterMinimumFractionDigits)
   { m_FilterMinimumFractionDigits = filterMinimumFractionDigits; }

   public String getFilterMinimumFractionDigits()
   { return m_FilterMinimumFractionDigits; }

   public void setFilterMaximumFractionDigits(String filterMaximumFractionDigits)
   { m_FilterMaximumFractionDigits = filterMaximumFractionDigits; }

   public String getFilterMaximumFractionDigits()
   { return m_FilterMaximumFractionDigits; }

   public void setFilterOtherArguments(String filterOtherArguments)
   { m_FilterOtherArguments = filterOtherArguments; }

   public String getFilterOtherArguments()
   { return m_FilterOtherArguments; }

   /**
    * Runs only the checks that apply to the current filterType and throws a JspTagException on the
    * first failure. filterType is validated before getPropertyValue() is called, so an unknown
    * type fails without reading the property. For example, filterType="currency" with
    * filterDateFormat="short" passes the Float type check and then fails, because filterDateFormat
    * is not one of the currency arguments.
    */
   public void verifyArguments() throws JspTagException
   {
      String filterType = getFilterType();

      // No filterType argument, so no filter arguments are allowed
      if(filterType == null)
      {
         // With an empty allowed list, any filter attribute that is set is rejected; for example,
         // filterDateFormat="short" without a filterType throws.
         verifyPossibleArguments(new String[]{});
         return;
      }

      // verify valid value
      verifyPossibleValues("filterType",
                           filterType,
                           VALID_FILTER_TYPES
      );

      // Get data object
      Object value = getPropertyValue();

      // A null property value passes every type check below, so only the attribute checks can fail
      // for it.
      if(filterType.equals(FILTER_TYPE_DATE))
      {
         verifyValidObjectType(value, new String[]{ OBJECT_TYPE_DATE });

         verifyPossibleArguments(new String[] { "filterDateFormat" });

         if(getFilterDateFormat() != null)
         {
            verifyPossibleValues("filterDateFormat",
                                 getFilterDateFormat(),
                                 VALID_FILTER_DATE_FORMATS
            );
         }
      }
      else if(filterType.equals(FILTER_TYPE_TIME))
      {
         verifyValidObjectType(value, new String[]{ OBJECT_TYPE_DATE });

         verifyPossibleArguments(new String[] { "filterTimeFormat" });

         if(getFilterTimeFormat() != null)
         {
            verifyPossibleValues("filterTimeFormat",
                                 getFilterTimeFormat(),
                                 VALID_FILTER_DATE_FORMATS
            );
         }
      }
      else if(filterType.equals(FILTER_TYPE_DATE_TIME))
      {
         // Date-time allows both format attributes and checks each one on its own against the same
         // list.
         verifyValidObjectType(value, new String[]{ OBJECT_TYPE_DATE });

         verifyPossibleArguments(new String[] { "filterDateFormat", "filterTimeFormat" });

         if(getFilterDateFormat() != null)
         {
            verifyPossibleValues("filterDateFormat",
                                 getFilterDateFormat(),
                                 VALID_FILTER_DATE_FORMATS
            );
         }

         if(getFilterTimeFormat() != null)
         {
            verifyPossibleValues("filterTimeFormat",
                                 getFilterTimeFormat(),
                                 VALID_FILTER_DATE_FORMATS
            );
         }
      }
      else if(filterType.equals(FILTER_TYPE_CURRENCY))
      {
         // Only an exact Float passes here, so a Double or Integer property throws even though it
         // is numeric.
         verifyValidObjectType(value, new String[]{ OBJECT_TYPE_FLOAT });

         verifyPossibleArguments(new String[] { "filterMinimumFractionDigits", "filterMaximumFractionDigits" });

         if(getFilterMinimumFractionDigits() != null)
         {
            // The two digit counts are checked separately, and nothing compares the minimum with
            // the maximum.
            checkPositiveInteger("filterMinimumFractionDigits", getFilterMinimumFractionDigits());
         }

         if(getFilterMaximumFractionDigits() != null)
         {
            checkPositiveInteger("filterMaximumFractionDigits", getFilterMaximumFractionDigits());
         }
      }
      else if(filterType.equals(FILTER_TYPE_PERCENTAGE))
      {
         verifyValidObjectType(value, new String[]{ OBJECT_TYPE_FLOAT });

         verifyPossibleArguments(new String[] { "filterMinimumFractionDigits", "filterMaximumFractionDigits" });

         if(getFilterMinimumFractionDigits() != null)
         {
            checkPositiveInteger("filterMinimumFractionDigits", getFilterMinimumFractionDigits());
         }

         if(getFilterMaximumFractionDigits() != null)
         {
            checkPositiveInteger("filterMaximumFractionDigits", getFilterMaximumFractionDigits());
         }
      }
      else if(filterType.equals(FILTER_TYPE_BOOLEAN))
      {
         // Boolean filtering accepts an Integer as well as a Boolean, and the two display texts
         // are only checked for presence, not for their content.
         verifyValidObjectType(value, new String[]{ OBJECT_TYPE_BOOLEAN, OBJECT_TYPE_INTEGER });

         verifyPossibleArguments(new String[] { "filterDisplayIfTrue", "filterDisplayIfFalse" });
      }
   }

   /**
    * Rejects only results below zero, so "0" passes despite the message saying "positive".
    */
   public void checkPositiveInteger(String argumentName, String value)
         throws JspTagException
   {
      // The fallback given to Util.toInteger is -1, which falls in the rejected range.
      Integer integerValue = Util.toInteger(value, NEGATIVE_ONE);
      if(integerValue.intValue() < 0)
      {
         throw new JspTagException("Invalid value for " + argumentName +
                                   ": " + value + ", must be a positive integer.");
      }
   }

   /**
    * The match is case-sensitive, so "Short" is rejected for a date format. A null value is
    * skipped, which lets callers pass optional attributes straight through.
    */
   public void verifyPossibleValues(String argumentName, String value, String[] possibleValues)
      throws JspTagException
   {
      // Null values are ignored
      if(value == null)
         return;

      // Check for valid value
      for(int i=0;i<possibleValues.length;i++)
      {
         if(possibleValues[i].equals(value))
            return;
      }

      // error, invalid value
      throw new JspTagException("Invalid " + argumentName +
                                ": " + value + ", possible values " +
                                "(" + Util.join(", ", possibleValues) + ")"
      );
   }

   /**
    * Returns as soon as one listed label matches the value's runtime type. A label with no
    * instanceof branch can never match, and the value would then be rejected.
    */
   public void verifyValidObjectType(Object value, String[] possibleObjectTypes)
      throws JspTagException
   {
      // Null values are ignored
      if(value == null)
         return;

      // The null return above means value.getClass() in the error message below is never called on
      // null.
      for(int i=0;i<possibleObjectTypes.length;i++)
      {
         if((possibleObjectTypes[i].equals(OBJECT_TYPE_DATE))  && (value instanceof Date))
            return;
         else if((possibleObjectTypes[i].equals(OBJECT_TYPE_DATE))  && (value instanceof Date))
            return;
         else if((possibleObjectTypes[i].equals(OBJECT_TYPE_INTEGER))  && (value instanceof Integer))
            return;
         else if((possibleObjectTypes[i].equals(OBJECT_TYPE_FLOAT))    && (value instanceof Float))
            return;
         else if((possibleObjectTypes[i].equals(OBJECT_TYPE_BOOLEAN))  && (value instanceof Boolean))
            return;
         else if((possibleObjectTypes[i].equals(OBJECT_TYPE_VECTOR))   && (value instanceof Vector))
            return;
      }

      // error, invalid value
      throw new JspTagException("Can not used filter on property with type: " + value.getClass() +
                                ", possible object types " +
                                "(" + Util.join(", ", possibleObjectTypes) + ")"
      );
   }

   /**
    * Checks all seven filter attributes and collects every offending one before throwing, so a
    * single error lists all the bad arguments alongside the allowed ones.
    */
   public void verifyPossibleArguments(String[] validArguments)
      throws JspTagException
   {
      // Membership uses the String equality of Vector.contains, so the names must match exactly,
      // including case.
      Vector lookup = Util.toVector(validArguments);
      Vector invalidArguments = new Vector();

      String argumentValue;
      String argument;

      // filterDisplayIfFalse
      argumentValue = getFilterDisplayIfFalse();
      argument = "filterDisplayIfFalse";
      if( (argumentValue != null) && (!lookup.contains(argument)) )
      {
         // Each entry records both name and value, such as filterDateFormat='short', so the
         // message shows what was given.
         invalidArguments.add(argument + "='" + argumentValue + "'");
      }

      // filterDisplayIfTrue
      argumentValue = getFilterDisplayIfTrue();
      argument = "filterDisplayIfTrue";
      if( (argumentValue != null) && (!lookup.contains(argument)) )
      {
         invalidArguments.add(argument + "='" + argumentValue + "'");
      }

      // filterMinimumFractionDigits
      argumentValue = getFilterMinimumFractionDigits();
      argument = "filterMinimumFractionDigits";
      if( (argumentValue != null) && (!lookup.contains(argument)) )
      {
         invalidArguments.add(argument + "='" + argumentValue + "'");
      }

      // filterMaximumFractionDigits
      argumentValue = getFilterMaximumFractionDigits();
      argument = "filterMaximumFractionDigits";
      if( (argumentValue != null) && (!lookup.contains(argument)) )
      {
         invalidArguments.add(argument + "='" + argumentValue + "'");
      }

      // filterDateFormat
      argumentValue = getFilterDateFormat();
      argument = "filterDateFormat";
      if( (argumentValue != null) && (!lookup.contains(argument)) )
      {
         invalidArguments.add(argument + "='" + argumentValue + "'");
      }

      // filterTimeFormat
      argumentValue = getFilterTimeFormat();
      argument = "filterTimeFormat";
      if( (argumentValue != null) && (!lookup.contains(argument)) )
      {
         invalidArguments.add(argument + "='" + argumentValue + "'");
      }

      // filterOtherArguments
      argumentValue = getFilterOtherArguments();
      argument = "filterOtherArguments";
      if( (argumentValue != null) && (!lookup.contains(argument)) )
      {
         invalidArguments.add(argument + "='" + argumentValue + "'");
      }

      // error, invalid arguments
      if(invalidArguments.size() > 0)
      {
         // Thrown only after every attribute has been examined.
         throw new JspTagException("Invalid arguments " +
                                   "(" + Util.join(", ", invalidArguments) + "), " +
                                   "possible arguments " +
                                   "(" + Util.join(", ", validArguments) + ")"
         );
      }
   }

   /**
    * Supplied by subclasses; verifyArguments calls it to type-check the value against the filter.
    */
   public abstract Object getPropertyValue() throws JspTagException;

   /*
   ** Filter types
   */
   protected static Filter m_FilterTypeGeneric       = new Filter();
   /**
    * These static filters are created once and shared by every tag instance on every request, and
    * getFilter hands out these same objects rather than new ones.
    */
   protected static FilterDate m_FilterTypeDate      = new FilterDate();
   protected static FilterTime m_FilterTypeTime      = new FilterTime();
   protected static FilterDateTime m_FilterTypeDateTime  = new FilterDateTime();
   protected static FilterCurrency m_FilterTypeCurrency  = new FilterCurrency();
   protected static FilterPercentage m_FilterTypePercentage = new FilterPercentage();
   protected static FilterBoolean m_FilterTypeBoolean    = new FilterBoolean();

   /**
    * Matching is case-insensitive, so "Currency" returns the currency filter. A null or
    * unrecognised type falls back to the generic filter instead of throwing.
    */
   public Filter getFilter()
      throws JspException
   {
      String filterType = getFilterType();

      if(filterType == null)
         return m_FilterTypeGeneric;

      if(filterType.equalsIgnoreCase(FILTER_TYPE_DATE))
         return m_FilterTypeDate;
      if(filterType.equalsIgnoreCase(FILTER_TYPE_TIME))
         return m_FilterTypeTime;
      if(filterType.equalsIgnoreCase(FILTER_TYPE_DATE_TIME))
         return m_FilterTypeDateTime;
      if(filterType.equalsIgnoreCase(FILTER_TYPE_CURRENCY))
         return m_FilterTypeCurrency;
      if(filterType.equalsIgnoreCase(FILTER_TYPE_PERCENTAGE))
         return m_FilterTypePercentage;
      if(filterType.equalsIgnoreCase(FILTER_TYPE_BOOLEAN))
         return m_FilterTypeBoolean;

      return m_FilterTypeGeneric;
   }

////////////////////////////////////////////////////////////////////////
//                     Select methods
////////////////////////////////////////////////////////////////////////

   /**
    * Get a Vector of String[] arrays.
    * The first element of each array is the Option name,
    * the second element of each array is the Option value
    * <BR>
    * <B>Examples</B><BR>
    * <code>[ { "First Name", "firstName"}, { "Last Name", "lastName"} ]</code>
    * <BR>
    * <code>[ { "555-55-5555", "111-11-1111"}, { "777-77-7777", "666-66-6666"} ]</code>
    * @returns vector of name, value string arrays
    */
   public abstract Vector getGlobalSelectOptions(String selectOptionsList) throws Exception;

   /**
    * Name of the option list to look up, first in the merge data and then through
    * getGlobalSelectOptions.
    */
   protected String m_SelectOptionsList;

   public void setSelectOptionsList(String selectOptionsList)
   {
      m_SelectOptionsList = selectOptionsList;
   }

   public String getSelectOptionsList()
   {
      return m_SelectOptionsList;
   }

   /**
    * 1) First try to get SelectOptions list from JspMerge
    * 2) Next try and get SelectOptions from the global list
    * 3) If no SelectOptions list found, return a Vector holding the message "No List Defined"
    */
   public Vector getSelectOptions()
   throws JspTagException
   {
      // Never returns null: each path either returns a Vector or throws a JspTagException.
      Vector   options;

      String selectOptionsList = getSelectOptionsList();

      // The placeholder is returned only when debugging is on; with debugging off, a null list
      // name goes on to the merge lookup.
      if ((selectOptionsList == null) && (m_Debug != null))
      {
         m_Debug.log("Select options list not defined");
         options = new Vector();
         // The same text fills both slots, matching the name and value array shape described for
         // option lists.
         options.add( new String[] { "Select options list not defined", "Select options list not defined" } );
         return options;
      }

      // See if this select list defined in JspMerge, if so that overrides default list
      options = m_merge.getSelectOptionsList(selectOptionsList);

      // If no options defined in JspMerge, then check in global list factory
      if(options == null)
      {
         // The global list is consulted only when the merge data has no list under this name, so a
         // merge entry always takes priority.
         try
         {
            options = getGlobalSelectOptions(selectOptionsList);
         }
         catch(Exception e)
         {
            // Any failure from the subclass lookup is wrapped, with the list name and the original
            // exception text.
            throw( new JspTagException("Couldn't get select options("+selectOptionsList+"): "+e) );
         }

         if(options == null)
         {
            // This fallback Vector holds one plain String, not a name and value array.
            options = new Vector();
            // The message names the list, so a misspelt selectOptionsList shows up on the page.
            options.add("No List Defined in either Merge Object or List Factory: " +
                        selectOptionsList
            );
         }
      }
      // Returns the merge list, the global list or the fallback, whichever was found first.
      return options;
   }
}
