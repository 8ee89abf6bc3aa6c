/*
 * Declares a callback that binds into a PreparedStatement at an index.
 */
package com.valdatra.database;

import java.sql.PreparedStatement;

public interface Bindable
{
    boolean bind(PreparedStatement preparedStatement, int parameterIndex)
            throws Exception;
}
