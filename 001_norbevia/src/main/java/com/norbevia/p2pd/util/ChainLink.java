package com.norbevia.p2pd.util;

/**
 * The link in the chain.
 */
public class ChainLink {
    ChainLink next = null;
    ChainLink prev = null;
    Chain chain = null;
    protected Object obj = null;
    /**
     * @param obj if not null then refers to the object this chain is chaining.
     */
    public ChainLink(Object obj)
    {
        this.obj = obj;
        }
    public int size()
    {
        // chain is set only by insertBetween, so this needs the link to have been inserted at
        // least once.
        return chain.size();
        } 
    /**
     * Returns true if the ChainLink is in a chain.
     */
    public boolean isInChain()
    {
        // unlink clears both next and prev, so checking next alone is enough.
        return next != null;
    } 
    public ChainLink getNext()
    {
        return next;
    } 
    /**
     * The object chained.
     * @return object in objects.
     */
    public Object getObject() {
        return obj;
    }
    /**
     * Inserts this ChainLink between a and b in the chain chain.
     * @param a prev direction link
     * @param b next direction link
     * @param chain chain to insert into
     */
    void insertBetween(ChainLink a, ChainLink b, Chain chain) {
        a.next = this;
        next = b;
        b.prev = this;
        prev = a;
        this.chain = chain;
        // Every insertion increments size, even if this link was already counted in a chain.
        chain.size++;
    }
    public void unlink() {
        // An unlinked or never-inserted link is a no-op, so size is not decremented twice.
        if (prev == null && next == null)
            return;
        ChainLink a = prev;
        ChainLink b = next;
        a.next = b;
        b.prev = a;
        prev = null;
        next = null;
        chain.size--;
        
    }
}
