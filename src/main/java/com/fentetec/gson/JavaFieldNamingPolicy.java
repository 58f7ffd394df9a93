package com.fentetec.gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * The field names that are provided to gson at runtime are
 * the same field names that are sent to the server.
 */
final class JavaFieldNamingPolicy extends RecursiveFieldNamingPolicy {

    @Override
    protected String translateName(String target, Type fieldType, Collection<Annotation> annotations) {
        return target;
    }

}
