/*
 * Adds a lob step, given a Database, to Bindable.
 */
package com.valdatra.database;

public interface Lobbable extends Bindable
{
    boolean lob(Database database) throws Exception;
}
