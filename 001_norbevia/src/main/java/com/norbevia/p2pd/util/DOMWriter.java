package com.norbevia.p2pd.util;

import com.norbevia.pogo.util.XmlUtils;

/**
 * XML-encodes strings. The second argument of normalize is ignored.
 */
public
class DOMWriter
{
    /**
     * canonical is ignored. Both values give the same output.
     */
    public static String normalize(String s, boolean canonical)
    {
        return XmlUtils.xmlEncode(s);
    }

}; // end DOMWriter
