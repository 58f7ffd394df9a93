package com.fentetec.gson;

import com.google.gson.FieldAttributes;

/**
 * Serialization/Deserialization strategy for resolving a field's name. This interface is typically 
 * used for transforming field names based on some convention such as CamelCase vs. underscores.
 */
interface FieldNamingStrategy2 {
    /**
     * Same role as FieldNamingStrategy, but it receives FieldAttributes instead of a raw Field.
     */
    public String translateName(FieldAttributes f);
}
