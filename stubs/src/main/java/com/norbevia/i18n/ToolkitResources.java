// Stand-in for the outside i18n library: locale identifier helpers.
package com.norbevia.i18n;

import java.util.Locale;

public class ToolkitResources {

    private ToolkitResources() {
    }

    /**
     * Normalizes locale identifiers, also a whole Accept-Language list: each tag is trimmed,
     * lower-cased and '_' becomes '-'; parameters such as ";q=0.8" are kept.
     */
    public static String normalizeLocaleIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String[] parts = identifier.split(",");
        for (String part : parts) {
            String p = part.trim();
            if (p.length() == 0) {
                continue;
            }
            int semi = p.indexOf(';');
            String tag = semi < 0 ? p : p.substring(0, semi).trim();
            String params = semi < 0 ? "" : p.substring(semi).replace(" ", "");
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(tag.replace('_', '-').toLowerCase(Locale.ENGLISH)).append(params);
        }
        return sb.toString();
    }
}
