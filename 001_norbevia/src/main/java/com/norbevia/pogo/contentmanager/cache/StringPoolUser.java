/*
 * Holds one static StringPool shared by every instance; setStringPool must be called before
 * intern, which otherwise uses a null pool.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.util.pool.StringPool;

public class StringPoolUser {
    private static StringPool stringPool;

    public static void setStringPool(StringPool stringPool) {
        StringPoolUser.stringPool = stringPool;
    }

    public static StringPool getStringPool() {
        return stringPool;
    }

    protected String intern(String s) {
        return stringPool.intern(s);
    }

}
