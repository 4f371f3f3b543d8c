package com.brivirix.hd3.domain.model;

/**
 * The search text as the user typed it, put in the form SearchSyntax reads.
 */
public final class SearchFilter {

    private SearchFilter() {
    }

    /**
     * The filter without surrounding white space and with each run of white space made one
     * space; "" for null.
     */
    public static String get(String filter) {
        if (filter == null) {
            return "";
        }
        // For example "  a \t b " gives "a b"; text of only white space gives "".
        return filter.trim().replaceAll("\\s+", " ");
    }
}
