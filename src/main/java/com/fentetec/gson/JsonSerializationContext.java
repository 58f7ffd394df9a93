package com.fentetec.gson;

import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Context for serialization that is passed to a custom serializer during invocation of its
 * {@link JsonSerializer#serialize(Object, Type, JsonSerializationContext)} method.
 */
public interface JsonSerializationContext {

    /**
     * Invokes default serialization on the specified object.
     *
     * @param src the object that needs to be converted to Json.
     * @return a tree of {@link JsonElement}s corresponding to the src.
     */
    public JsonElement serialize(Object src);

    /**
     * Invokes default serialization on the specified object using the given type.
     *
     * @param src the object that needs to be converted to Json.
     * @param typeOfSrc the type to serialize the object as.
     * @return a tree of {@link JsonElement}s corresponding to the src.
     */
    public JsonElement serialize(Object src, Type typeOfSrc);
}
