/*
 * Holds a value together with its type; the type is read directly within the package, and the
 * object only through getObject.
 */
package com.fentetec.gson;

import java.lang.reflect.Type;

/**
 * An object paired with the type it is being serialized as; MemoryRefStack compares the object by
 * identity and the type by equality.
 */
final class ObjectTypePair {
    private final Object obj;
    final Type type;

    ObjectTypePair(Object obj, Type type) {
        this.obj = obj;
        this.type = type;
    }

    Object getObject() {
        return obj;
    }
}
