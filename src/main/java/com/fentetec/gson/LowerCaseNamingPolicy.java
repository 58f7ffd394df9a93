/*
 * Lower-cases the whole name in the default locale: 'dealerOfChoice' becomes 'dealerofchoice'.
 */
package com.fentetec.gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Lower-cases the whole field name.
 */
final class LowerCaseNamingPolicy extends RecursiveFieldNamingPolicy {

    @Override
    protected String translateName(String target, Type fieldType, Collection<Annotation> annotations) {
        return target.toLowerCase();
    }
}
