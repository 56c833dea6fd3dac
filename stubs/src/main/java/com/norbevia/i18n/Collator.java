// Stand-in for the outside i18n library: a locale-aware string comparator backed by
// java.text.Collator.
package com.norbevia.i18n;

import java.util.Comparator;
import java.util.Locale;

@SuppressWarnings("rawtypes")
public class Collator implements Comparator {

    protected java.text.Collator collator;

    public Collator(Locale locale) {
        collator = java.text.Collator.getInstance(locale != null ? locale : Locale.getDefault());
    }

    public int compare(Object source, Object target) {
        return collator.compare(String.valueOf(source), String.valueOf(target));
    }
}
