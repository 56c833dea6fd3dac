/*
 * Records a request's timeline as tagged items, kept in the order they were added. formatMsg()
 * writes them as tab-separated text, and fromStringForm() rebuilds a log from base64-encoded Java
 * serialization.
 */
package com.norbevia.pogo.reqlog;

import com.norbevia.pogo.util.base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;

public class RequestLog implements Serializable
{
    private long t0;

    /**
     * An inner, non-static class, so every serialized item also carries its enclosing RequestLog.
     */
    class ReqLogItem implements Serializable {

        private static final long serialVersionUID = 1L;
        String tag;

        ReqLogItem(String tag) {
            this.tag = tag;
        }

        public void formatMsg(StringBuffer sb, long t0) {
            sb.append(tag).append('=');
        }
    }

    /**
     * Captures the wall-clock time when it is created; its output is that time minus the log's t0.
     */
    class Event extends ReqLogItem {

        private static final long serialVersionUID = 1L;
        long timeStamp;

        Event(String tag) {
            super(tag);
            timeStamp = System.currentTimeMillis();
        }

        /**
         * For example, with t0 of 1000 and a timestamp of 1250, this appends "tag=250".
         */
        @Override
        public void formatMsg(StringBuffer sb, long t0) {
            super.formatMsg(sb, t0);
            sb.append(timeStamp - t0);
        }
    }

    class Note extends ReqLogItem {

        private static final long serialVersionUID = 1L;
        String note;

        Note(String tag, String note) {
            super(tag);
            this.note = note;
        }

        @Override
        public void formatMsg(StringBuffer sb, long t0) {
            super.formatMsg(sb, t0);
            sb.append(note);
        }
    }

    private ArrayList<ReqLogItem> events = new ArrayList<ReqLogItem>();

    public RequestLog(long t0)
    {
        this.t0 = t0;
    }

    public RequestLog()
    {
        this.t0 = System.currentTimeMillis();
    }

    public void addNote(String tag, String note)
    {
        events.add(new Note(tag, note));
    }

    public void splitTime(String tag)
    {
        events.add(new Event(tag));
    }

    /**
     * Every item is followed by a tab, including the last, giving output such as
     * "start=0\tuser=bob\t".
     */
    public void formatMsg(StringBuffer sb)
    {
        for (ReqLogItem item : events)
        {
            item.formatMsg(sb, t0);
            sb.append('\t');
        }
    }

    public static RequestLog fromStringForm(String s)
    {
        byte[] bytes = base64.decode(0, s);
        try
        {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // Only RequestLog, its nested classes, ArrayList and String can be resolved;
                    // any other class throws InvalidClassException.
                    if (!isRequestLogClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "unexpected class in RequestLog stream");
                    }
                    return super.resolveClass(desc);
                }
            };
            return (RequestLog) ois.readObject();
        }
        catch (Exception e)
        {
            // Any decode, stream or class failure ends up here, so callers get null instead of an
            // exception.
            System.out.println("failed to deserialize RequestLog from string");
            e.printStackTrace();
            return null;
        }
    }

    private static boolean isRequestLogClass(String name)
    {
        String base = RequestLog.class.getName();
        return name.equals(base)
                || name.startsWith(base + "$")
                || name.equals(ArrayList.class.getName())
                || name.equals(String.class.getName());
    }
}
