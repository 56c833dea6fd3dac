package com.norbevia.pogo.http.mime;

/**
 * Boyer-Moore-Horspool search for one byte pattern, compiled once and searched for in many
 * buffers (the MIME boundary in MimeParseInputStream).
 */
public class BoyerMooreTextSearch
{
    private byte[] pattern;
    private final int[] skip = new int[256];

    public void compile(byte[] pattern)
    {
        this.pattern = pattern;
        java.util.Arrays.fill(skip, pattern.length);
        for (int i = 0; i < pattern.length - 1; i++)
        {
            skip[pattern[i] & 0xff] = pattern.length - 1 - i;
        }
    }

    /**
     * @return the index in text of the first match that lies wholly within [offset, offset+length),
     *         or -1
     */
    public int search(byte[] text, int offset, int length)
    {
        int last = pattern.length - 1;
        int end = offset + length;
        int i = offset;
        while (i + last < end)
        {
            int j = last;
            while (j >= 0 && text[i + j] == pattern[j])
            {
                j--;
            }
            if (j < 0)
            {
                return i;
            }
            i += skip[text[i + last] & 0xff];
        }
        return -1;
    }
}
