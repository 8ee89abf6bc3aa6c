/*
 * Empty subclass of NullObject, declaring no fields or methods.
 */
package com.valdatra.database;

public class NullFloat extends NullObject
{
}
