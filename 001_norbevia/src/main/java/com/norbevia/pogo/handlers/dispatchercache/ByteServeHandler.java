package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.ByteRangeParser;
import com.norbevia.pogo.util.CMByteRange;

import java.util.ArrayList;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 *
 * Handles Byterage request for attachment.
 */

public class ByteServeHandler extends BasicHandler
{
    private static Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(ByteServeHandler.class.getName());

    // Constructor
    public ByteServeHandler()
    {
        super(category);
    }

    @Override
    public void invokeImpl(MessageContext mc) throws PogoException{
        // find out if this request has byte-serving enabled
        InternetHeaders headers = (InternetHeaders) mc.getProperty("request.headers");
        // Multiple Range headers are joined into one comma-separated value. The result is null
        // only when no Range header exists.
        String ranges = headers.getHeader("Range", ",");

        // With no Range header the context is left untouched, so the request is served as a plain
        // request.
        if (ranges == null) { // no range request
            return;
        }

        //
        // now parse the byte-ranges
        //
        ByteRangeParser aByteParser = new ByteRangeParser();
        ArrayList<CMByteRange> rangeList = aByteParser.parseRangeHeader(ranges);

        // if no byte-ranges found reply with an empty response envelope
        if (rangeList == null || rangeList.size() == 0) {
            // A Range header that yields no usable ranges gets an empty envelope, not the file.
            mc.setResponseName("response");
            mc.setProperty("response.envelope", new BIBusEnvelope());
            return;
        }

        //
        // so far only the first byte-range is used
        //
        CMByteRange firstRange = rangeList.get(0);

        // Only the first range is passed on, as decimal strings under "maxBytes" and "offsetByte".
        // Any further ranges are ignored.
        mc.setProperty("maxBytes", Long.toString(firstRange.maxDataBytes));
        mc.setProperty("offsetByte", Long.toString(firstRange.skipDataBytes));
    }
}
