/*
 * Splits a SOAPAction string into an optional prefix before '#', a root, and a suffix after the
 * last '.', then rebuilds it with getComplete. setSuffix lets a caller replace the final part
 * before rebuilding.
 */
package com.norbevia.pogo.bibus;

public class SOAPAction {
    private String prefix = null;

    private String root = null;

    private String suffix = null;

    public SOAPAction(String action) {
        int pos;

        // sometimes, SOAPAction is "xts.run" without anything else.
        if ("xts.run".equals(action)) {
            root = action;
            return;
        }
        // For "ns#a.b.run" the prefix becomes "ns", the root "a.b" and the suffix "run", because
        // only the last dot splits. Without '#' the prefix stays null. A null action throws
        // NullPointerException here.
        pos = action.indexOf('#');
        if (pos != -1) {
            prefix = action.substring(0, pos);
            action = action.substring(pos + 1);
        }

        pos = action.lastIndexOf('.');
        if (pos != -1) {
            root = action.substring(0, pos);
            suffix = action.substring(pos + 1);
        } else {
            root = action;
            // A null suffix keeps getComplete from appending a dot, so "run" comes back as
            // "run".
            suffix = null;
        }
    }

    public String getComplete() {
        StringBuffer sb = new StringBuffer();
        if (prefix != null) {
            sb.append(prefix).append('#');
        }
        sb.append(root);
        if (suffix != null) {
            sb.append('.').append(suffix);
        }
        return sb.toString();
    }

    public String getPrefix() {
        return prefix;
    }

    public String getRoot() {
        return root;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String string) {
        suffix = string;
    }
}
