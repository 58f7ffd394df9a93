package com.fentetec.gson;

import java.lang.reflect.Type;

/**
 * Creates a new instance of a class of type <code>T</code>. <p>
 *
 * A good use for this interface is when a superclass needs to be
 * instantiated to create a proper instance.
 */
public interface InstanceCreator<T> {

    /**
     * Returns a fully-constructed instance of an object of type T.
     *
     * @param type The actual type being instantiated
     * @return an object of type represented by <code>T</code>
     */
    public T createInstance(Type type);
}
