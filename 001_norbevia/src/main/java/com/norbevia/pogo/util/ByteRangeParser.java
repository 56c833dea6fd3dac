/*
 * Parses a "bytes=" range header into CMByteRange values, each holding how many bytes to skip and
 * how many to send. parseRangeHeader strips the prefix and splits the rest on commas, and
 * parseRange turns each trimmed "start-end" piece into a range. Pieces that fail to parse are
 * dropped instead of failing the whole header.
 */
package com.norbevia.pogo.util;

import java.util.ArrayList;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class ByteRangeParser {

    private static final String BYTE_PREFIX = "bytes=";
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ByteRangeParser.class.getName());

    public CMByteRange parseRange(String aRange) {
        if (aRange.indexOf('-') == -1)
            return null;

        CMByteRange aByteRange = new CMByteRange();

        // With limit 2, "5-" splits into ["5", ""], so ranges[1] always exists; any extra dash
        // stays in ranges[1] and makes Long.parseLong fail.
        String[] ranges = aRange.split("-", 2);
        try {
            aByteRange.skipDataBytes = getSkipDataBytes(ranges[0]);
            // For example, "100-199" gives skip 100 and max 100.
            aByteRange.maxDataBytes = getMaxDataBytes(ranges[1], aByteRange.skipDataBytes);
            return aByteRange;
        } catch (Exception ex) {
            if (cat.isDebugEnabled()) {
                cat.debug("Failed to parse ByteRange" + ex.getMessage());
            }
            return null;
        }
    }

    public ArrayList<CMByteRange> parseRangeHeader(String byteRangeHeader) {
        if (byteRangeHeader == null || !byteRangeHeader.startsWith(BYTE_PREFIX))
            return null;
        ArrayList<CMByteRange> ranges = new ArrayList<CMByteRange>();
        String byteRange = byteRangeHeader.substring(BYTE_PREFIX.length());
        // Returns null for a missing prefix or nothing after it; if every piece fails, the result
        // is an empty list.
        if ("".equals(byteRange)) {
            return null;
        } else {
            getCMByteRangeArray(byteRange, ranges);
        }

        return ranges;
    }

    private void addParsedToList(ArrayList<CMByteRange> ranges, String single) {
        CMByteRange range = parseRange(single.trim());
        if (range != null)
            ranges.add(range);
    }

    private long getSkipDataBytes(String astring) throws Exception {
        long startByte = parseLong(astring);
        if (startByte < 0)
            throw new Exception("Unexpected negative number");
        return startByte;
    }

    private long getMaxDataBytes(String astring, long startByte) throws Exception {
        long endByte = parseLong(astring);
        // An empty end parses as 0 and returns here, so "100-" gives skip 100 and max 0.
        if (endByte == 0)
            return endByte;
        if (endByte < 0)
            throw new Exception("Unexpected negative number");
        if (endByte < startByte)
            throw new Exception("Start byte range greater than end byte range");
        // The end is inclusive, hence the +1.
        return endByte - startByte + 1;
    }

    private long parseLong(String aLongStr) throws Exception {
        // An empty start becomes 0, so "-500" gives skip 0 and max 501.
        if (aLongStr == null || aLongStr.length() == 0)
            return 0;
        return Long.parseLong(aLongStr);
    }

    private void getCMByteRangeArray(String byteRange, ArrayList<CMByteRange> ranges) {
        int startPosition = 0;
        int commaPosition;
        while ((commaPosition = byteRange.indexOf(',', startPosition)) != -1) {
            String single = byteRange.substring(startPosition, commaPosition);
            addParsedToList(ranges, single);
            startPosition = commaPosition + 1;
        }
        // The text after the last comma, or the whole string if it has no comma, is parsed here.
        addParsedToList(ranges, byteRange.substring(startPosition));
    }

}
