/*
 * Inserts the separator before each upper-case letter after the first character; an empty name
 * gives an empty result.
 */
package com.fentetec.gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Splits a camel-cased name into its words, joined by the separator: with "_", 'dealerOfChoice'
 * becomes 'dealer_Of_Choice'. The case of each letter is kept.
 */
final class CamelCaseSeparatorNamingPolicy extends RecursiveFieldNamingPolicy {
    private final String separatorString;

    public CamelCaseSeparatorNamingPolicy(String separatorString) {
        this.separatorString = separatorString;
    }

    @Override
    protected String translateName(String target, Type fieldType, Collection<Annotation> annotations) {
        StringBuilder translation = new StringBuilder();
        for (int i = 0; i < target.length(); i++) {
            char character = target.charAt(i);
            // The length check keeps a leading capital from getting a separator in front, and
            // every capital in a run gets one: with "_", 'URLValue' gives 'U_R_L_Value'.
            if (Character.isUpperCase(character) && translation.length() != 0) {
                translation.append(separatorString);
            }
            translation.append(character);
        }
        return translation.toString();
    }
}
