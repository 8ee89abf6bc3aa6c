/*
 * Accumulates timings for one query against one database alias. The constructor records the first
 * run, and addQuery folds in each later run, updating count, total, minimum and maximum.
 * getAverageTime derives the mean from total and count on each call rather than storing it.
 */
package com.valdatra.database;

import java.math.BigDecimal;

/**
 * QueryMetric store information about a query execution.
 *
 */

public class QueryMetric
{
    protected String m_databaseAlias;
    protected String m_query;
    protected long m_totalTime;
    protected long m_totalQueries;
    protected long m_maxTime;
    protected long m_minTime;

    /**
     * The count starts at 1 and min and max equal the first time, so a new metric already holds
     * one run and getAverageTime has a nonzero divisor unless setTotalQueries(0) is called.
     */
    public QueryMetric(String databaseAlias, String query, long firstQueryTime)
    {
        m_databaseAlias = databaseAlias;
        m_query = query;

        m_totalQueries = 1;

        m_totalTime = firstQueryTime;
        m_minTime = firstQueryTime;
        m_maxTime = firstQueryTime;
    }

    public String getDatabaseAlias()
    {
        return m_databaseAlias;
    }

    public void setDatabaseAlias(String databaseAlias)
    {
        m_databaseAlias = databaseAlias;
    }

    public String getQuery()
    {
        return m_query;
    }

    public void setQuery(String query)
    {
        m_query = query;
    }

    public long getTotalTime()
    {
        return m_totalTime;
    }

    public void setTotalTime(long totalTime)
    {
        m_totalTime = totalTime;
    }

    public long getTotalQueries()
    {
        return m_totalQueries;
    }

    public void setTotalQueries(long totalQueries)
    {
        m_totalQueries = totalQueries;
    }

    public BigDecimal getAverageTime()
    {
        // Rounds half-up to two places; e.g. a total of 10 over 3 queries gives 3.33, and 5 over 2
        // gives 2.50.
        return new BigDecimal(m_totalTime).divide(new BigDecimal(m_totalQueries), 2, BigDecimal.ROUND_HALF_UP);
    }

    public long getMaxTime()
    {
        return m_maxTime;
    }

    public void setMaxTime(long maxTime)
    {
        m_maxTime = maxTime;
    }

    public long getMinTime()
    {
        return m_minTime;
    }

    public void setMinTime(long minTime)
    {
        m_minTime = minTime;
    }

    /**
     * Min and max are checked separately, so a single run can update both; the time unit is
     * whatever the caller passes.
     */
    public void addQuery(long time)
    {
        if (time > m_maxTime)
        {
            m_maxTime = time;
        }

        if (time < m_minTime)
        {
            m_minTime = time;
        }

        m_totalTime += time;
        m_totalQueries++;
    }
}
