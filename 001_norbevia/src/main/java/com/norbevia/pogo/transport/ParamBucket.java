package com.norbevia.pogo.transport;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.handlers.xts.PowerPlayDrillThruHandler;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.URLEncoderDecoder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Class for holding request parameters and parsing them
 * out of a query string.
 * The request parameters are stored in a hashtable
 * which maps each parameter name to a vector of all values
 * for that name.
 */
public class ParamBucket
{
    private static final PogoLogger cat = PogoLogger.getLogger();

    /**
     * Used when dispatcher.MaxRequestParameters is absent or is not an integer.
     */
    private static final int DEFAULT_MAX_PARAMS = 1024;

    private Map<String,Vector<String>> params = new HashMap<String,Vector<String>>();

    private int maxParams;
    
    public ParamBucket()
    {
        String maxParamsString =
            PropertyInserter.getProperty("dispatcher.MaxRequestParameters", String.valueOf(DEFAULT_MAX_PARAMS));
        try {
            // Zero or negative values are accepted as they are; with 0, every add throws.
            maxParams = Integer.parseInt(maxParamsString);
        } catch (NumberFormatException ex) {
            maxParams = DEFAULT_MAX_PARAMS;
            cat.warn("Invalid property value [", "dispatcher.MaxRequestParameters", "] = [", maxParamsString +
                     "]. Using default value: ", maxParams);
        }
        cat.debug("Using dispatcher.MaxRequestParameters: " + maxParams);
    }

    public Iterator<String> getNames()
    {
        return params.keySet().iterator();
    }

    public Vector<String> getValues(String name)
    {
        return params.get(name);
    }

    public String getValue(String name)
    {
        Vector<String> v = params.get(name);
        if (v == null || v.isEmpty())
            return null; // should not be empty, but this prevent exception if it is 
        // When a name is repeated, the last value added wins, e.g. "a=1&a=2" gives "2".
        return v.lastElement();
    }

    public void add(String name, String value)
    {
        // The cap counts distinct names, not values. Once it is reached, even another value for an
        // existing name is refused.
        if (params.size() >= maxParams) {
            throw new IllegalStateException("Parameter count has exceeded the maximum allowed: " + maxParams);
        }
        Vector<String> v = params.get(name);
        if (v == null)
        {
            v = new Vector<String>();
            params.put(name, v);
        }
        v.add(value);
    }
    
    /**
     * Remove from the bucket exactly (including case) the specified name and value
     * @param name - the name (key) 
     * @param value - the value for the specified name
     * @return - true if the name existed in the bucket and the value was successfully remove, otherwise false
     */
    public boolean remove(String name, String value) {
        Vector<String> v = params.get(name);
        if (v == null) {
            return false;
        } 
        return v.remove(value);
    }

    /**
     * The name must already be present. Only non-null entries are replaced, and the number of
     * values is unchanged.
     */
    protected void replace(String name, String newValue)
    {
        Vector<String> v = params.get(name);
        for (int i = 0; i < v.size(); i++)
        {
            if (v.get(i) != null) v.set(i, newValue);
        }
    }

    /**
     * Parse the request parameters out of a query string.
     * URL escaping and encoding are undone during parsing.
     */
    public void parse(String sq) throws UnsupportedEncodingException
    {
        int iamp = 0;
        String snvp, name, rawval;
        String encoding = "UTF-8";
        // The drill-through handler may choose a charset from the query itself; otherwise names
        // and values decode as UTF-8.
        String drillThruReqEncoding = PowerPlayDrillThruHandler.determineEncoding(sq);
        if (drillThruReqEncoding != null)
            encoding = drillThruReqEncoding;
        boolean encodingSpecified = false;
        while (sq.length() > 0)
        {
            iamp = sq.indexOf('&');     // Find next "&"
            // Empty segments such as a leading "&" or "&&" are skipped, not stored.
            if (iamp == 0)              // Skip initial or consecutive "&"
            {
                sq = sq.substring(1);
                continue;
            }
            if (iamp != -1)
            {
                snvp = sq.substring(0, iamp);  // Get name=val substring
                sq = sq.substring(iamp + 1);
            }
            else
            {
                snvp = sq;
                sq = "";
            }

            int ieq = snvp.indexOf('=');
            if (ieq == -1)
            {
                // A segment without "=" is stored under its raw, undecoded text with an empty
                // value.
                add(snvp, "");
                continue;
            }
            name = snvp.substring(0, ieq);
            rawval = snvp.substring(ieq + 1);
            cat.debug("raw param: ", name, " = \"", rawval, "\"");
            try {
                name = URLEncoderDecoder.decode(name, encoding);
                String val = URLEncoderDecoder.decode(rawval, encoding);
                // The comparison uses the decoded name, so an encoded spelling of "encoding" also
                // matches.
                if ("encoding".equals(name)) {
                    encodingSpecified = true;
                    //If the query string was decoded with an encoding other than UTF-8,
                    //force the value of the encoding parameter to UTF-8 so that a
                    //round-tripped request is not decoded again.
                    if (!encoding.equals("UTF-8")) {
                        cat.debug("Force value of encoding= to UTF-8 to avoid decoding again if request is roundtripped and resubmitted, as in a logon.");
                        val = "UTF-8";
                    }
                }
                cat.debug("decoded param: ", name, " = \"", val, "\"");
                // An IllegalStateException from add at the cap is caught by the generic handler
                // below. That parameter is only logged and skipped, and parsing continues.
                add(name, val);
            } catch (UnsupportedEncodingException uee) {
                //pass this up...if the encoding value is bad, the request cannot be processed
                throw uee;
            } catch (Exception x) {
                // Ignore problem with this parm
                cat.debug("problem processing request parameters", x);
            }
        }
        //If encoding wasn't specified in the request, add it to the ParamBucket.
        //This will ensure it is set in the case where this request is round-tripped (like a
        //logon request), and the data hasn't actually been UTF-8 encoded
        //but 'encoding' will not have a value in its params collection
        if (!encodingSpecified) {
            cat.debug("add encoding=UTF-8 to avoid re-encoding if the request is round-tripped.");
            // Added after the loop, so an explicit encoding parameter always takes precedence.
            // This add sits outside the try and can throw at the cap.
            add("encoding", "UTF-8");
        }
    }

    public int getMaxParams()
    {
        return maxParams;
    }

}
