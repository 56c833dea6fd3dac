/*
 * Configuration parameter built with the "DISP." prefix and a fixed default, with
 * default-parameter lookup disabled, whose value is read under the contentManagerCacheService
 * name.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.util.ConfigurationParameter;

public class CacheParameter extends ConfigurationParameter 
{
    public CacheParameter(String key, String defaultVal) 
    {
        super("DISP.", key);
        setDefaultValue(defaultVal);
        disableDefaultParameter();
    }
    
    public String getValue()
    {
        return getValue("contentManagerCacheService");
    }
}
