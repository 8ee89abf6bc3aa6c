package com.valdatra.template;

import com.valdatra.util.Config;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Category;
import org.apache.oro.text.perl.Perl5Util;

/**
 * Static helpers that put token values into template text, either through Perl5 substitutions or
 * through plain string search.
 */
public class TokenReplacer {
    private static Category m_log = Config.getLogger(TokenReplacer.class);

    static Perl5Util m_perlUtil = new Perl5Util();

    // substitution that escapes the regex meta-characters ! . [ ] ' ? ( )
    static final String REPLACE_META_CHARACTERS = "s#(\\!|\\.|\\[|\\]|\\'|\\?|\\(|\\))#\\\\$1#g";

    /**
     * Reads the whole file and drops lines whose trimmed text starts with '#'. Every kept line
     * ends with "\n", and each $"key" is replaced by its value, longest key first. Keys and values
     * go into the substitution pattern as they are, so regex characters in them keep their
     * meaning. Any failure is returned as message text in place of the content.
     */
    public static String parseFile(String fileName, Hashtable tokens) {
        StringBuffer s = new StringBuffer();
        String token = null;
        BufferedReader in = null;

        try {
            in = new BufferedReader(new FileReader(fileName));

            String line = readLine(in);
            while (line != null) {
                s.append(line + "\n");
                line = readLine(in);
            }

            // perform replacements
            String result = s.toString();

            // IMPORTANT: don't apply the same replace on the same places of the string
            // If tokens order replace is important longest tokens must be first
            Hashtable replaceTokens = (Hashtable) tokens.clone();
            // Keys are taken out of a clone, so the caller's table is left unchanged.
            while (replaceTokens.size() > 0) {
                // Starting at -1 lets even an empty key be picked. Among keys of equal length,
                // whichever the enumeration yields first is used.
                int longestTokenLength = -1;
                String longestToken = null;

                for (Enumeration keys = replaceTokens.keys();
                        keys.hasMoreElements();
                ) {
                    token = (String) keys.nextElement();
                    if (token.length() > longestTokenLength) {
                        longestToken = token;
                        longestTokenLength = token.length();
                    }
                }
                token = longestToken;

                // this is doing the replace
                result = m_perlUtil.substitute("s/\\$\\\"" + token + "\\\"/" + replaceTokens.get(token) + "/g",
                        result);

                // remove this item from replace tokens
                replaceTokens.remove(token);
            }

            return result;
        } catch (Exception e) {
            if (e instanceof FileNotFoundException) {
                m_log.debug("File <" + fileName + "> does not exist." );
                return "File <" + fileName + "> does not exist.";
            }
            m_log.debug("Exception " + e.toString());
            return "Exception " + e.toString();
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) {}
        }
    }

    /**
     * Does a search and replace on the result string.
     * The order of replace is important!
     * Longest values must be replaced first.
     */
    public static String searchReplaceString(String result, Hashtable tokens) {
        // Plain text replacement, longest key first. Each pass runs over the output of the
        // previous one, so a value that contains a shorter key is replaced again later.
        String token = null;
        // IMPORTANT: don't apply the same replace on the same places of the string
        // If token's order replacement is important, the longest tokens must be first
        Hashtable replaceTokens = (Hashtable) tokens.clone();
        // Find the longest token
        while (replaceTokens.size() > 0) {
            int longestTokenLength = -1;
            String longestToken = null;

            for (Enumeration keys = replaceTokens.keys();
                 keys.hasMoreElements();
                    ) {
                token = (String) keys.nextElement();
                if (token.length() > longestTokenLength) {
                    longestToken = token;
                    longestTokenLength = token.length();
                }
            }
            token = longestToken;

            // Do the replacement
            replaceTokens.remove(token);
            // The value comes from the caller's table, since the key has just been removed from
            // the clone.
            String value = (String) tokens.get(token);
            StringBuffer newResults = new StringBuffer(result.length());
            int currentIndex = 0;
            int tokenSize = token.length();
            int tokenIndex = result.indexOf(token);
            // Ends when indexOf returns -1. Matches are taken left to right without overlap, and
            // the inserted value is never searched in the same pass. For example, "a.b.c" with "."
            // -> "-" gives "a-b-c", and "aaa" with "aa" -> "x" gives "xa".
            while (tokenIndex >= currentIndex) {
                newResults.append(result.substring(currentIndex, tokenIndex));
                newResults.append(value);
                currentIndex = tokenIndex + tokenSize;
                tokenIndex = result.indexOf(token, currentIndex);
            }
            newResults.append(result.substring(currentIndex));
            result = newResults.toString();
        }
        return result;
    }

    /**
     * Each element must be a String[] holding {token, value}. Pairs are applied in the
     * collection's iteration order, not by length.
     */
    public static String searchReplaceString(String result, Collection tokens) {
        for (Iterator replaceTokens = tokens.iterator(); replaceTokens.hasNext();) {
            final String[] tokenPair = (String[]) replaceTokens.next();
            String token = tokenPair[0];
            String value = tokenPair[1];
            StringBuffer newResults = new StringBuffer(result.length());
            int currentIndex = 0;
            int tokenSize = token.length();
            int tokenIndex = result.indexOf(token);
            while (tokenIndex >= currentIndex) {
                newResults.append(result.substring(currentIndex, tokenIndex));
                newResults.append(value);
                currentIndex = tokenIndex + tokenSize;
                tokenIndex = result.indexOf(token, currentIndex);
            }
            newResults.append(result.substring(currentIndex));
            result = newResults.toString();
        }
        return result;
    }

    /**
     * Same left to right, non overlapping replacement, for a single token.
     */
    public static String searchReplaceString(String targetString, String searchForString, String replaceString) {
        StringBuffer newResults = new StringBuffer(targetString.length());
        int currentIndex = 0;
        int tokenSize = searchForString.length();
        int tokenIndex = targetString.indexOf(searchForString);
        while (tokenIndex >= currentIndex) {
            newResults.append(targetString.substring(currentIndex, tokenIndex));
            newResults.append(replaceString);
            currentIndex = tokenIndex + tokenSize;
            tokenIndex = targetString.indexOf(searchForString, currentIndex);
        }
        newResults.append(targetString.substring(currentIndex));
        return newResults.toString();
    }

    public static String escape(String value) {
        // Null becomes an empty string rather than an error.
        if (value == null) return "";

        // first, transform all ! . [ ] ' ? ( ) characters

        value = m_perlUtil.substitute(REPLACE_META_CHARACTERS, value);

        // each one now has a backslash in front, so "x?" has become "x\?"
        return value;
    }


    /**
     * Returns the next line whose trimmed text does not start with '#', or null at end of stream.
     * A read error is thrown, so the caller does not see it as end of file.
     */
    public static String readLine(BufferedReader in) throws IOException {
        String line = null;

        // skip comments
        while ((line = in.readLine()) != null && line.trim().startsWith("#"));
        return line;
    }
}
