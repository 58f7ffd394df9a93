package com.fentetec.gson;

import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * An interface for writing custom serializers for objects.
 *
 * @param <T> the type of the java object that this serializer will be
 *               used for.
 */
public interface JsonSerializer<T> {

    /**
     * Gson invokes this call-back method during serialization when it encounters a field of the
     * specified type.
     * <p>
     * <p>In the implementation of this call-back method, you should consider invoking
     * {@link JsonSerializationContext#serialize(Object, Type)} method to create JsonElements for any
     * non-trivial field of the {@code src} object. However, you should never invoke it on the
     * {@code src} object itself since that will cause an infinite loop (Gson will call your
     * call-back method again).</p>
     *
     * @param src the object that needs to be converted to Json.
     * @param typeOfSrc the actual type (fully genericized version) of the source object.
     * @return a JsonElement corresponding to the specified object.
     */
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
