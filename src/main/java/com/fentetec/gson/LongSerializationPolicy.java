package com.fentetec.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * Defines how Long and long data types are serialized.
 */
public enum LongSerializationPolicy {
    /**
     * This is the "default" serialization policy that will output a Long object as a JSON number.
     */
    DEFAULT(new DefaultStrategy()),

    /**
     * Serializes Long types (and long types) as Strings
     */
    STRING(new StringStrategy());

    private final Strategy strategy;

    private LongSerializationPolicy(Strategy strategy) {
        this.strategy = strategy;
    }

    /**
     * Serialized the specified Long as the corresponding JsonElement.
     *
     * @param value the Long value to be converted to JsonElement.
     * @return the converted JsonElement.
     */
    public JsonElement serialize(Long value) {
        // STRING emits the decimal text, so 9007199254740993 becomes "9007199254740993". This
        // keeps values beyond a double's exact range intact for readers that parse JSON numbers as
        // doubles.
        return strategy.serialize(value);
    }

    private interface Strategy {
        public JsonElement serialize(Long value);
    }

    private static class DefaultStrategy implements Strategy {
        /**
         * Keeps the value as a JSON number.
         */
        @Override
        public JsonElement serialize(Long src) { return new JsonPrimitive(src); }        
    }

    private static class StringStrategy implements Strategy {
        @Override
        public JsonElement serialize(Long src) { return new JsonPrimitive(String.valueOf(src)); }
    }
}
