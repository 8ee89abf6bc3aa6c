package com.valdatra.util;

import com.valdatra.database.Database;
import com.valdatra.entity.Entity;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Iterator wrapper around an Entity table.
 */
public class EntityIterator<T extends Entity> implements Iterator<T>, Iterable<T>
{
    /**
     * Each query covers batchSize + 1 key values, because BETWEEN is inclusive.
     */
    private static final int DEFAULT_BATCH_SIZE = 1000;

    private T m_entity = null;
    private String m_pkName = null;
    private int m_batchSize = 0;
    private long m_lastValue = 0;

    private List<T> m_buffer = new ArrayList<T>();
    private int m_bufferIndex = 0;
    private long m_tableOffset = 0;

    /**
     * Constructor. See other constructor for documentation.
     */
    public EntityIterator(T entity, String pkName)
    {
        this(entity, pkName, DEFAULT_BATCH_SIZE, 0);
    }

    /**
     * Constructor. See other constructor for documentation.
     */
    public EntityIterator(T entity, String pkName, long offset)
    {
        this(entity, pkName, DEFAULT_BATCH_SIZE, offset);
    }

    /**
     * Constructor.
     * 
     * @param entity reference row to scan with
     * @param pkName name of the primary key
     * @param batchSize page size to work on at once
     * @param offset starting index inclusive
     */
    public EntityIterator(T entity, String pkName, int batchSize, long offset)
    {
        // init
        // =====
        m_entity = entity;
        m_pkName = pkName;
        m_batchSize = batchSize;
        m_tableOffset = offset;

        // buffer next batch
        fill();

        // determine max value
        Database db = m_entity.getDatabase();
        try
        {
            // value of the last row we scan for
            ResultSet rs = db.executeQuery("select max(" + m_pkName + ") from " + m_entity.getDbTableName());

            // For an empty table, max() is SQL NULL, which getLong reads as 0.
            rs.next();
            m_lastValue = rs.getLong(1);
        }
        catch (Exception e)
        {
            // Only the message is kept; the cause's stack trace is dropped.
            throw new RuntimeException(e.getMessage());
        }
        finally
        {
            // Runs even when the query fails.
            db.close();
        }
    }

    /**
     * Required for iterator.
     */
    public boolean hasNext()
    {
        // buffer used up: refill it; if it stays empty, there's nothing left
        if (m_bufferIndex == m_buffer.size())
        {
            // hasNext() is what refills the buffer. It returns false only when no rows remain up
            // to the maximum key read at construction, so rows with larger keys added later are
            // not visited.
            m_bufferIndex = 0;
            fill();
            if (m_buffer.isEmpty())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Required for iterator.
     */
    public T next()
    {
        // No bounds check: call hasNext() first, or this throws once the buffer is used up.
        T value = m_buffer.get(m_bufferIndex);
        m_bufferIndex++;
        return value;
    }

    /**
     * Required for Iterable.
     */
    public Iterator<T> iterator()
    {
        // Returns itself, so one instance supports a single pass.
        return this;
    }

    /**
     * Required for iterator.
     */
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unchecked")
	private void fill()
    {
        m_buffer.clear();
        // Skips over key ranges with no rows, for example gaps in the key sequence, until a range
        // returns rows or the offset passes m_lastValue.
        while(m_buffer.isEmpty() && m_tableOffset <= m_lastValue)
        {
            long endIndex = m_tableOffset + m_batchSize;
            try
            {
		        // next set of data
                m_buffer = (List<T>) m_entity.findBySQL(
                        "select * from " + m_entity.getDbTableName() + 
                        " where " + m_pkName + " between ? and ? " +
                        " order by " + m_pkName + " asc",
                        new Object[] { m_tableOffset, endIndex });
            }
            catch (Exception e)
            {
                throw new RuntimeException("Unable to buffer next set of entites: " + e.getMessage());
            }
            // go to the next set
            m_tableOffset += m_batchSize + 1;
        }
    }
}
