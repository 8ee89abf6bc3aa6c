/*
 * Empty Serializable class with no fields or methods of its own.
 */
package com.valdatra.database;

import java.io.Serializable;

public class NullObject implements Serializable
{
}
