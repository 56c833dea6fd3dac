package com.norbevia.p2pd.util;

import java.util.Enumeration;

/**
 * Chain class, implements a double-linked list.
 */
public
class Chain {
    //The sentry
    protected ChainLink start = new ChainLink(null);
    
    //the sentry after the back
    protected ChainLink end = new ChainLink(null);
    
    /**
     * Kept in step by ChainLink.insertBetween and unlink, not by Chain itself.
     */
    protected int size =0;
    /**
     * Returns the number of elements in this chain
     */
    public int size()
    {
        return size;
    }
    /**
     * Returns true if this is empty.  I.e., there are no elements in this chain.
     * @return true if there are no elements to iterate over.
     */
    public boolean isEmpty()
    {
        // Emptiness is read from the sentinel links, not from size.
        return start.next==end;
    }
    public Chain() {
        // Two linked sentinels form the empty state. Real links always lie strictly between start
        // and end.
        start.next = end;
        end.prev = start;
    }
    /**
     * method for iterating efficiently
     */
    public ChainLink begin(){
        // Iterate from begin() until reaching end(). end() is the trailing sentinel, not the last
        // element.
        return start.next; 
    }
    /**
     * method for iterating efficiently
     */
    public ChainLink end(){
        return end;
    }
    /**
     * @return  start.next - where start is the leading sentry
     */
    public ChainLink popStart() {
        // An empty chain returns null rather than a sentinel.
        if(isEmpty())
            return null;
        ChainLink c = start.next;
        remove(c);
        return c;
    }
    /**
     * @return the element before the end.
     */
    public ChainLink popEnd() {
        if(isEmpty())
            return null;
        ChainLink c = end.prev;
        remove(c);
        return c;
    }
    /**
     * add after here
     */
    public void addAfter(ChainLink c, ChainLink here)
    {
         // here must be a link of this chain, and c must not currently be linked. insertBetween
         // overwrites c's links without unlinking it first.
         c.insertBetween( here, here.next ,this);
    }
    /**
     * add before here
     */
    public void addBefore(ChainLink c, ChainLink here)
    {
         c.insertBetween( here.prev, here, this);
    }
    public void addEnd(ChainLink c)
    {
         c.insertBetween(end.prev, end, this);
    }
    public void addStart(ChainLink c)
    {
         c.insertBetween(start, start.next,this);
    }
    public void clear()
    {
        // Only the sentinels are reset. Links that were in the chain keep their next and prev, so
        // isInChain still reports true for them.
        start.next = end;
        end.prev = start;
        size = 0;
    }
    public ChainLink remove(ChainLink c)
    {
        // unlink adjusts the size of the chain the link was last inserted into.
        c.unlink();
        return c;
    }
    /**
     * Enumerates the Chain.
     */
    class ChainEnumerator implements Enumeration<Object>
    {
        protected ChainLink it;
        protected ChainLink end;
        ChainEnumerator(ChainLink it, ChainLink end)
        {
            this.it = it;
            this.end = end;
            }
        /**
         * @See Enumeration.
         */
        public boolean hasMoreElements()
        {
            return it != end; 
        }
        /**
         * @See Enumeration.
         */
        public Object nextElement()
        {
            Object current = it.getObject();
            // Advances past the element just read. The end sentinel itself is never returned.
            it = it.next;
            return current;
       }
    }
    /**
     * Enumerates over the objects in this chain.
     */
    public Enumeration<Object> elements()
    {
        return new ChainEnumerator(start.next,end);
    }
}
