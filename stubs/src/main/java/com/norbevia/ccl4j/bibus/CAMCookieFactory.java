// Stand-in for the outside client library: parses passport cookie values into CAMCookie objects.
package com.norbevia.ccl4j.bibus;

public class CAMCookieFactory {

    private CAMCookieFactory() {
    }

    /** @return the anonymous session's cookie (no passport id) for a missing value, null for an empty one */
    public static CAMCookie createCAMCookie(String value) {
        if (value == null) {
            return new CAMCookie(null, 0);
        }
        String v = value.trim();
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
            v = v.substring(1, v.length() - 1);
        }
        if (v.length() == 0) {
            return null;
        }
        int colon = v.indexOf(':');
        if (colon > 0 && colon < v.length() - 1) {
            String head = v.substring(0, colon);
            boolean digits = true;
            for (int i = 0; i < head.length(); i++) {
                if (!Character.isDigit(head.charAt(i))) {
                    digits = false;
                    break;
                }
            }
            if (digits && head.length() < 9) {
                return new CAMCookie(v.substring(colon + 1), Integer.parseInt(head));
            }
        }
        return new CAMCookie(v, 0);
    }
}
