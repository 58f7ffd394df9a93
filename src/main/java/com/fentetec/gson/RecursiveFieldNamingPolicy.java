/*
 * Base of the package's naming policies, turning Gson's FieldAttributes into a plain name, type
 * and annotations.
 */
package com.fentetec.gson;

import com.google.gson.FieldAttributes;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * A naming policy that works on the field's name, declared type and annotations, so that policies
 * can be chained by passing one's result on as the next one's name.
 */
abstract class RecursiveFieldNamingPolicy implements FieldNamingStrategy2 {

    /**
     * Unpacks the attributes once, so subclasses never see FieldAttributes and
     * CompositionFieldNamingPolicy can call their protected method directly.
     */
    public final String translateName(FieldAttributes f) {
        return translateName(f.getName(), f.getDeclaredType(), f.getAnnotations());
    }

    protected abstract String translateName(String target, Type fieldType, Collection<Annotation> annotations);
}
