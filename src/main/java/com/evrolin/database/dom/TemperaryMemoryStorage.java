/*
 * An empty class with no fields or methods; it holds no state.
 */
package com.evrolin.database.dom;

public class TemperaryMemoryStorage {
}
