/*
 * Maps a reflected Java field to the name used for it.
 */
package com.fentetec.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {
    public String translateName(Field f);
}
