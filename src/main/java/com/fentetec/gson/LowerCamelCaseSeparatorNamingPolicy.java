package com.fentetec.gson;

/**
 * The field name sent to the server should be a lower cased string with the given separator
 * between the camel cased words.
 * 
 * Examples:
 *   With a space separator, the field 'dealerOfChoice' would translate to 'dealer of choice'
 */
final class LowerCamelCaseSeparatorNamingPolicy extends CompositionFieldNamingPolicy {
    public LowerCamelCaseSeparatorNamingPolicy(String separatorString) {
        // Order matters. Words are split at camel-case boundaries first and lower-cased
        // afterwards, because lower-casing first would erase the boundaries.
        super(new CamelCaseSeparatorNamingPolicy(separatorString),
              new LowerCaseNamingPolicy());
    }
}
