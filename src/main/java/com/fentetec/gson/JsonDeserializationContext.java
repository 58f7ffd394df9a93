package com.fentetec.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during invocation of its
 * {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)}
 * method.
 */
public interface JsonDeserializationContext {

    /**
     * Invokes default deserialization on the specified object. It should never be
     * invoked on the element received as a parameter of the
     * {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)} method.
     * Doing so will result in an infinite loop since Gson will in-turn call the custom deserializer
     * again.
     *
     * @param json the parsed {@link JsonElement} that needs to be deserialized.
     * @param typeOfT The type of the Object to deserialize to
     * @return an object of type T from the json.
     * @throws JsonParseException if the parsed object graph is not valid input for the
     * specified type or any other parsing error occurred
     */
    public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
