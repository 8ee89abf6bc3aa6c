package com.valdatra.util;

/**
 * Compares two objects for sorting.
 */

public interface Sortable {
    /**
     * Implemented by callers to decide how m orders against n when sorting.
     */
    public int compare( Object m, Object n );
}
