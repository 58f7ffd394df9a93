package com.fentetec.gson;

import java.lang.reflect.Type;

/**
 * Creates instances of arrays or of other types.
 */
interface ObjectConstructor {

    /**
     * Construct an array instance with the provided type and length
     *
     * @param arrayType The datatype of the array
     * @param length The length of the array
     *
     * @return the created array
     */
    public Object constructArray(Type arrayType, int length);

    /**
     * Construct a object instance with the provided type.
     *
     * @param objectType The datatype of the object
     *
     * @return the created object
     */
    public <T> T construct(Type objectType);
}
