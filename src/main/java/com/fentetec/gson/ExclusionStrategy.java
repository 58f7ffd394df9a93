/*
 * Decides, for each field and each class, whether it is skipped.
 */
package com.fentetec.gson;

import com.google.gson.FieldAttributes;

public interface ExclusionStrategy {
    
    public boolean shouldSkipField(FieldAttributes f);
    
    public boolean shouldSkipClass(Class<?> clazz);
   
}
