/*
 * Chains naming policies left to right, passing the field's type and annotations unchanged to each
 * one.
 */
package com.fentetec.gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Applies its policies in the order given, each to the name the one before it produced.
 */
abstract class CompositionFieldNamingPolicy extends RecursiveFieldNamingPolicy {
    private final RecursiveFieldNamingPolicy[] fieldPolicies;

    public CompositionFieldNamingPolicy(RecursiveFieldNamingPolicy... fieldNamingPolicies) {
        this.fieldPolicies = fieldNamingPolicies;
    }

    @Override
    protected String translateName(String target, Type fieldType, Collection<Annotation> annotations) {
        // An empty array returns the name unchanged. For example, CamelCaseSeparator with "_"
        // followed by LowerCase turns 'dealerOfChoice' into 'dealer_of_choice'.
        for (RecursiveFieldNamingPolicy policy : fieldPolicies) {
            target = policy.translateName(target, fieldType, annotations);
        }
        return target;
    }
}
