/*
 * Normalises curly quotes and numeric quote references in client text to ASCII quotes, doubles
 * apostrophes for SQL literals, and reports whether any such quote form is present.
 * replaceSubstring is the literal search-and-replace that both transforming methods build on.
 * Every method reads the public static fields, and those fields are not final, so reassigning one
 * changes matching everywhere.
 */
package com.valdatra.util;

/**
 * String utility for cleaning up client input.
 *
 */
public class
   StringCleaner
{
   /**
    * Char fields are matched as single UTF-16 code units through String.replace(char, char) and
    * indexOf(int).
    */
   public static char MS_LEFT_SINGLE_QUOTE_CHAR = (char) 0x91;
   public static char MS_RIGHT_SINGLE_QUOTE_CHAR = (char) 0x92;
   public static char MS_LEFT_DOUBLE_QUOTE_CHAR = (char) 0x93;
   public static char MS_RIGHT_DOUBLE_QUOTE_CHAR = (char) 0x94;
   /**
    * Written in decimal, 0x2018 through 0x201d are 8216 to 8221, the numbers in the reference
    * strings below.
    */
   public static char UC_LEFT_SINGLE_QUOTE_CHAR = (char) 0x2018;
   public static char UC_RIGHT_SINGLE_QUOTE_CHAR = (char) 0x2019;
   public static char UC_LEFT_DOUBLE_QUOTE_CHAR = (char) 0x201c;
   public static char UC_RIGHT_DOUBLE_QUOTE_CHAR = (char) 0x201d;
   /**
    * Matched as exact text only, so a hexadecimal reference such as &#x2019; is not matched.
    */
   public static String UC_LEFT_SINGLE_QUOTE_STRING = "&#8216;";
   public static String UC_RIGHT_SINGLE_QUOTE_STRING = "&#8217;";
   public static String UC_LEFT_DOUBLE_QUOTE_STRING = "&#8220;";
   public static String UC_RIGHT_DOUBLE_QUOTE_STRING = "&#8221;";
   /**
    * The String fields below hold the same two characters for use as substring replacements.
    */
   public static char QUOTE_CHAR = 0x27;
   public static char DOUBLE_QUOTE_CHAR = 0x22;
   public static String QUOTE_STRING = "'";
   public static String DOUBLE_QUOTE_STRING = "\"";

   /**
   * Utility to replace a substring inside a string with another substring.
   */
   public static String
      replaceSubstring(String str, String pattern, String replace)
   {
      // strIndex marks the start of the input not yet copied to the result; str and pattern must
      // be non-null.
      int strIndex = 0;
      int patternIndex = 0;
      StringBuffer result = new StringBuffer();
      // The search resumes after each match, so replacement text is never rescanned: replacing "'"
      // with "''" in "a'b" gives "a''b".
      while ((patternIndex = str.indexOf(pattern, strIndex)) >= 0)
      {
          result.append(str.substring(strIndex, patternIndex));
          result.append(replace);
          strIndex = patternIndex + pattern.length();
      }
      // Copies the tail after the last match, or the whole string when nothing matched. For
      // "x&#8217;y", "x" and "'" are appended, strIndex becomes 8, then "y" is copied.
      result.append(str.substring(strIndex));
      return result.toString();
   }

   /**
   * Utility to convert smart quotes to standard ASCII quotes (i.e. char 27).
   */
   public static String
      replaceSmartQuotes(String smartQuotes)
   {
      String standardQuotes = smartQuotes;

      //  Check parameter.
      if (standardQuotes == null || "".equals(standardQuotes) )
      {
         // Null and empty input are returned as they are.
         return standardQuotes;
      }

      //  Handle smart quotes (MS chars, Unicode chars, Unicode strings, etc).
      standardQuotes = standardQuotes.replace(
                        MS_LEFT_SINGLE_QUOTE_CHAR,
                        QUOTE_CHAR);
      standardQuotes = standardQuotes.replace(
                        MS_RIGHT_SINGLE_QUOTE_CHAR,
                        QUOTE_CHAR);
      standardQuotes = standardQuotes.replace(
                        UC_LEFT_SINGLE_QUOTE_CHAR,
                        QUOTE_CHAR);
      standardQuotes = standardQuotes.replace(
                        UC_RIGHT_SINGLE_QUOTE_CHAR,
                        QUOTE_CHAR);
      // The references are plain ASCII text, so the character replacements above cannot touch
      // them. "it&#8217;s" becomes "it's".
      standardQuotes = replaceSubstring(standardQuotes,
                        UC_LEFT_SINGLE_QUOTE_STRING,
                        QUOTE_STRING);
      standardQuotes = replaceSubstring(standardQuotes,
                        UC_RIGHT_SINGLE_QUOTE_STRING,
                        QUOTE_STRING);
      // The double-quote forms share no characters with the single-quote forms, so the two groups
      // could run in either order.
      standardQuotes = standardQuotes.replace(
                        MS_LEFT_DOUBLE_QUOTE_CHAR,
                        DOUBLE_QUOTE_CHAR);
      standardQuotes = standardQuotes.replace(
                        MS_RIGHT_DOUBLE_QUOTE_CHAR,
                        DOUBLE_QUOTE_CHAR);
      standardQuotes = standardQuotes.replace(
                        UC_LEFT_DOUBLE_QUOTE_CHAR,
                        DOUBLE_QUOTE_CHAR);
      standardQuotes = standardQuotes.replace(
                        UC_RIGHT_DOUBLE_QUOTE_CHAR,
                        DOUBLE_QUOTE_CHAR);
      standardQuotes = replaceSubstring(standardQuotes,
                        UC_LEFT_DOUBLE_QUOTE_STRING,
                        DOUBLE_QUOTE_STRING);
      standardQuotes = replaceSubstring(standardQuotes,
                        UC_RIGHT_DOUBLE_QUOTE_STRING,
                        DOUBLE_QUOTE_STRING);

      return standardQuotes;
   }


   /**
   * Double every single quote (i.e. char 27) for purposes of SQL.
   */
   public static String
      quoteQuotes(String withQuotes)
   {
      String quotedQuotes = withQuotes;

      //  Check parameter.
      if (quotedQuotes == null || "".equals(quotedQuotes) )
      {
         // Null and empty input are returned unchanged.
         return quotedQuotes;
      }

      //  Double quotes.
      quotedQuotes = replaceSubstring(quotedQuotes, QUOTE_STRING,
                                      QUOTE_STRING + QUOTE_STRING);

      // For example, "O'Neil" becomes "O''Neil". Only ASCII apostrophes are doubled, so a curly
      // quote passes through unless replaceSmartQuotes ran first.
      return quotedQuotes;
   }

   /**
   * Utility to determine whether any of smart quotes exist.
   */
   public static boolean
      containsSmartQuotes(String str)
   {
      boolean hasSmartQuotes = false;

      //  Check parameter.
      if (str == null || "".equals(str))
      {
         // Null or empty input reports false.
         return hasSmartQuotes;
      }

      // Tests the same twelve forms that replaceSmartQuotes rewrites, and the || chain stops at
      // the first one found.
      hasSmartQuotes = (str.indexOf(MS_LEFT_SINGLE_QUOTE_CHAR) >= 0 ||
                      str.indexOf(MS_RIGHT_SINGLE_QUOTE_CHAR) >= 0 ||
                      str.indexOf(UC_LEFT_SINGLE_QUOTE_CHAR) >= 0 ||
                      str.indexOf(UC_RIGHT_SINGLE_QUOTE_CHAR) >= 0 ||
                      str.indexOf(UC_LEFT_SINGLE_QUOTE_STRING, 0) >= 0 ||
                      str.indexOf(UC_RIGHT_SINGLE_QUOTE_STRING, 0) >= 0 ||
                      str.indexOf(MS_LEFT_DOUBLE_QUOTE_CHAR) >= 0 ||
                      str.indexOf(MS_RIGHT_DOUBLE_QUOTE_CHAR) >= 0 ||
                      str.indexOf(UC_LEFT_DOUBLE_QUOTE_CHAR) >= 0 ||
                      str.indexOf(UC_RIGHT_DOUBLE_QUOTE_CHAR) >= 0 ||
                      str.indexOf(UC_LEFT_DOUBLE_QUOTE_STRING, 0) >= 0 ||
                      str.indexOf(UC_RIGHT_DOUBLE_QUOTE_STRING, 0) >= 0
                      );
   
      return hasSmartQuotes;
   }



}
