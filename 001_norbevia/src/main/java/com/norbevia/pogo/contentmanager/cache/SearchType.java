/*
 * Turns request text into a search kind by upper-casing it with English rules; text that matches
 * no constant yields INVALID and is remembered in a static field.
 */
package com.norbevia.pogo.contentmanager.cache;

import java.util.Locale;

public enum SearchType {
    ACCOUNT,
    PACKAGE,
    MODEL,
    DATASOURCESIGNON,
    REPORT,
    NULL,
    INVALID;

    private static final Locale LOCALE = new Locale("en");
    private static String invalidSearchType = null;

    public static SearchType getValueOf(String searchTypeText) {
        SearchType st = null;
        try {
            // For example "report" becomes REPORT, while unknown or null text throws here and ends
            // in the catch below.
            st = SearchType.valueOf(SearchType.class, searchTypeText.toUpperCase(LOCALE));
        } catch (Exception e) {
            invalidSearchType = searchTypeText;
            st = INVALID;
        }
        return st;
    }

    public String getInvalidSearchType() {
        return invalidSearchType;
    }
}
