package com.norbevia.p2pd.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;

public class ServletUtils
{
    
    
    /**
     * Get the initialization parameters from a servlet config and
     * put them into the supplied Map<String, String>
     * 
     * @param  config     A servlet config
     * @param  ipmap      A string string map into which to place init params
     * 
     * @return  the input map either supplied (modified) or created
     */
    public static Map harvestInitParams(ServletConfig config, Map ipmap)
    {
        // A null map is replaced by a new HashMap; otherwise init params go into the caller's map
        // and overwrite entries with the same names.
        if (ipmap == null)
        {
            ipmap = new HashMap();
        }
        
        String name;
        String value;
        for (Enumeration e = config.getInitParameterNames(); e.hasMoreElements();) 
        {
            name = (String) e.nextElement();
            value = config.getInitParameter(name);
            ipmap.put(name, value);
        }
        return ipmap;
    }
    
    /**
     * Return the numeric value associated with a param nmae, or a defualt value.
     * 
     * @param   ipmap    map with the init params, or parmeters
     * @param   name     name of the param
     * @param   def      default value to return if the parameter is not available or not a number
     * 
     * @return the parameter value or default value if not specified explicitly.
     */
    public static int getParmInt(Map ipmap, String name, int def)
    {
        Object o;
        o = ipmap.get(name);
        
        // Only String values are parsed; a missing name, another type, or text parseInt rejects
        // (e.g. " 5" with a space) all yield def.
        if (o != null && o instanceof String)
        {
            try
            {
                return Integer.parseInt((String)o);
            } catch (java.lang.NumberFormatException nfx)
            {
                return def;
            }
        }        
        return def;
    }
}
