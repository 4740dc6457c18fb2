/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.ey.performance.android.utils;

public class ModificationKey  {
}
